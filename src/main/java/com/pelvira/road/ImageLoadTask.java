/*
 * Loads the ad images through ImageLoader off the UI thread for the first list passed to execute.
 * Back on the UI thread it sets AdManager.imagesLoaded when loading succeeded; a failure is only
 * logged and leaves the flag as it was.
 */
package com.pelvira.road;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvira.road.media.MediaItem;

import java.util.List;

public class ImageLoadTask extends AsyncTask<List<MediaItem>, Void, Boolean> {

	private Context context;

	public ImageLoadTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(@SuppressWarnings("unchecked")
	List<MediaItem>... params) {
		return loadImage(params);
	}


	protected Boolean loadImage(List<MediaItem>... lists) {
		// Only lists[0] is read, so execute must be given at least one list.
		return ImageLoader.loadImages(lists[0], context);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onImageLoaded(result);
	}
	

	protected void onImageLoaded(Boolean result) {
		if (result) {		
		    Log.e("KM","on image loaded");
			AdManager.imagesLoaded = result;
		} else {
			Log.e("KM","on image loading failed");
		}
		super.onPostExecute(result);
	}
}
