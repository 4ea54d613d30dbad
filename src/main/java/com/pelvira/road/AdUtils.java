package com.pelvira.road;

import android.content.Context;
import android.util.Log;

import com.pelvira.road.media.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the ad server's end-ad list and keeps the folder the ad icons are cached in. The list is
 * {"ads": [{"name", "link", "medium", "icon"}, ...]}; icon is either an http address of the icon
 * or the name of an icon drawable bundled with the app.
 */
public class AdUtils {

	/**
	 * Folder of the cached ad icons; AdManager.loadAd sets it inside the app's own cache folder.
	 */
	public static String cacheDir;

	/**
	 * Makes the icon cache folder; runs on the fetch thread before each request.
	 */
	public static void initialize() {
		// Before loadAd has set cacheDir, no folder is made.
		if (cacheDir != null) {
			new File(cacheDir).mkdirs();
		}
	}

	/**
	 * Ads are used only while their icons can be cached.
	 */
	public static boolean isEnabled(Context context) {
		// False until loadAd has set cacheDir and the folder exists.
		return cacheDir != null && new File(cacheDir).isDirectory();
	}

	/**
	 * One MediaItem per ad: title = store link, preview = utm medium, thumbnail = name shown,
	 * path = icon address, or index = resource of a bundled icon. Entries without a link are
	 * skipped.
	 */
	public static List<MediaItem> parseAds(Context context, JSONObject json) {
		List<MediaItem> ads = new ArrayList<MediaItem>();
		JSONArray entries = json.optJSONArray("ads");
		if (entries == null) {
			return ads;
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			// Non-object entries and entries with a missing or empty link are skipped.
			if (entry == null || entry.optString("link", "").length() == 0) {
				continue;
			}
			MediaItem ad = new MediaItem();
			ad.setTitle(entry.optString("link"));
			ad.setPreview(entry.optString("medium", ""));
			ad.setThumbnail(entry.optString("name", ""));
			String icon = entry.optString("icon", "");
			// An icon that is neither an http(s) address nor a bundled drawable leaves the ad with
			// neither path nor index, but the ad is still kept.
			if (isRemote(icon)) {
				ad.setPath(icon);
			} else {
				int resId = context.getResources().getIdentifier(icon, "drawable",
						context.getPackageName());
				if (resId != 0) {
					ad.setIndex(resId);
				} else {
					Log.v("KM", "no bundled icon " + icon);
				}
			}
			ads.add(ad);
		}
		return ads;
	}

	/**
	 * The icons to download: one MediaItem per distinct remote icon, its address in path.
	 */
	public static List<MediaItem> parseImages(Context context, JSONObject json) {
		List<MediaItem> images = new ArrayList<MediaItem>();
		// Ads sharing an icon address download it once.
		List<String> seen = new ArrayList<String>();
		for (MediaItem ad : parseAds(context, json)) {
			if (ad.getPath() != null && !seen.contains(ad.getPath())) {
				seen.add(ad.getPath());
				MediaItem image = new MediaItem();
				image.setPath(ad.getPath());
				images.add(image);
			}
		}
		return images;
	}

	/**
	 * The cache file of an icon address, named after the whole address; null without a folder
	 * or an address.
	 */
	public static String getFilePath(String dir, String path) {
		if (dir == null || path == null || path.length() == 0) {
			return null;
		}
		return new File(dir, path.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	private static boolean isRemote(String icon) {
		return icon.startsWith("http://") || icon.startsWith("https://");
	}
}
