/*
 * Fetches the image of each media item, using the item's path as a URL, into a file under
 * AdUtils.cacheDir, and skips files that already exist. loadImages walks the list. download
 * streams one URL into a ".part" file and renames it onto the final name only after the whole body
 * is written, so with this code a final file that exists is a finished download.
 */
package com.pelvira.road;

import android.content.Context;
import android.util.Log;

import com.pelvira.road.media.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the ad icons into AdUtils.cacheDir (ImageLoadTask's loader, not the gallery's).
 */
public class ImageLoader {

	/**
	 * Blocking; true once every item's icon (its path) is in the cache folder.
	 */
	public static boolean loadImages(List<MediaItem> items, Context context) {
		boolean allLoaded = true;
		for (MediaItem item : items) {
			// A null path from AdUtils.getFilePath counts as a failure, but the loop goes on, so
			// every other item is still tried.
			String filePath = AdUtils.getFilePath(AdUtils.cacheDir, item.getPath());
			if (filePath == null) {
				allLoaded = false;
			} else if (!new File(filePath).exists() && !download(item.getPath(), new File(filePath))) {
				allLoaded = false;
			}
		}
		return allLoaded;
	}

	private static boolean download(String address, File file) {
		// The body goes to a sibling ".part" file first, so a half-written image is never seen by
		// the exists() check in loadImages.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 fails without reading the body; the outer finally still
			// disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// The download's result is whether the rename succeeds.
			return part.renameTo(file);
		} catch (Exception e) {
			Log.v("KM", "Error while loading ad image " + address, e);
			part.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
