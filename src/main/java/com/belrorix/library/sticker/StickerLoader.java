/*
 * Downloads one JSON document on a background task and turns it into either a category list or a
 * sticker list for a LoadCallback. fetch records the request type and starts LoadTask;
 * onPreExecute shows a LoadingDialog, doInBackground reads the body, and onPostExecute dismisses
 * the dialog and hands the text to deliverResult, which parses it by type. The type, callback and
 * dialog are fields of the loader that the task reads, so each fetch overwrites those of the one
 * before.
 */
package com.belrorix.library.sticker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerLoader {

	LoadTask task;
	private LoadCallback listener;
	private String type;
	private LoadingDialog progressDialog;

	/**
	 * Both activities implement this, and each ignores the method that does not match the type it
	 * asks for.
	 */
	public interface LoadCallback {
		void onCategoriesLoaded(ArrayList<StickerCategory> categories);

		void onStickersLoaded(String categoryFile, ArrayList<Sticker> stickers);

		void onCancelled();

		void onError();
	}

	public class LoadTask extends AsyncTask<String, Integer, String> {

		private Context context;

		/**
		 * The callback is stored in the loader's listener field, not in the task.
		 */
		public LoadTask(Context context, LoadCallback callback) {
			super();
			this.context = context;
			listener = callback;
		}

		private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... urls) {
			return downloadString(urls);
		}

		@Override
		protected void onPostExecute(String result) {

			finishLoad(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The context must be an Activity; the dialog is built here because onPreExecute runs
			// on the main thread.
			progressDialog = new LoadingDialog((Activity) context);
		}

		protected String downloadString(String... urls) {
			if (isNetworkAvailable()) {
				try {
					// The body is read from the connection connected just above.
					URL url = new URL(urls[0]);
					URLConnection connection = url.openConnection();
					connection.connect();
					InputStream input = new BufferedInputStream(
							connection.getInputStream(), 8192);

					try {
						// Bodies of up to exactly 1,048,576 bytes are kept: the limit is checked
						// before each new chunk is added, so only a read past that total returns
						// the empty string.
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						// The bytes are decoded as a whole, so no character is split between reads.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						while ((count = input.read(data)) != -1) {
							// gives up once 1 MB has been read
							if (total >= 1024 * 1024) {
								return "";
							} else {
								total += count;
								bytes.write(data, 0, count);
							}

						}
						return new String(bytes.toByteArray(), "UTF-8");
					} finally {
						input.close();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// The callback and the dialog belong to the main thread.
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onCancelled();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			} else {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						listener.onError();
					}
				});
			}
			// After either failure null is returned, so onPostExecute still runs finishLoad with
			// null; parsing then yields nothing and no further callback is made.
			return null;
		}

		protected void finishLoad(String jsonStr) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			deliverResult(context, listener, jsonStr);

			super.onPostExecute(jsonStr);
		}

	}

	/**
	 * Returns an empty list when the root has no "base" key or when any parsing step fails; an
	 * entry lacking icon, name or url still produces a category with that field null.
	 */
	public static ArrayList<StickerCategory> parseCategories(String jsonStr) {
		ArrayList<StickerCategory> list = new ArrayList<StickerCategory>();
		try {
			JSONObject root = new JSONObject(jsonStr);
			if (root.has("base")) {
				JSONArray entries = root.getJSONArray("categories");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);

					StickerCategory category = new StickerCategory();
					if (entry.has("icon")) {
						category.setIcon(entry.getString("icon"));
					}
					if (entry.has("name")) {
						category.setName(entry.getString("name"));
					}
					if (entry.has("url")) {
						category.setUrl(entry.getString("url"));
					}
					category.setBase(root.getString("base"));

					list.add(category);

				}

			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Follows the same rules as parseCategories, except that the base is joined to each url here,
	 * e.g. base "b/" and url "1.png" give "b/1.png"; an entry without a url adds a sticker whose
	 * url is null.
	 */
	private ArrayList<Sticker> parseStickers(String jsonStr) {
		ArrayList<Sticker> list = new ArrayList<Sticker>();
		try {
			JSONObject root = new JSONObject(jsonStr);
			if (root.has("base")) {
				JSONArray entries = root.getJSONArray("stickers");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);

					Sticker sticker = new Sticker();

					if (entry.has("url")) {
						sticker.setUrl(root.getString("base") + entry.getString("url"));
					}

					list.add(sticker);
				}

			}
		} catch (Exception e) {
		}
		return list;
	}

	public void deliverResult(Context context, LoadCallback callback,
			String result) {
		listener = callback;
		// type is the string passed to the latest fetch; "Index" in any letter case means
		// categories, and any other value is handed back as the sticker set's name.
		if (type.equalsIgnoreCase("Index")) {
			ArrayList<StickerCategory> categories = parseCategories(result);
			// An empty result calls nothing, so the caller gets no reply for a valid but empty
			// document.
			if (categories != null && categories.size() > 0) {
				listener.onCategoriesLoaded(categories);
			}
		} else {

			ArrayList<Sticker> stickers = parseStickers(result);
			if (stickers != null && stickers.size() > 0) {
				listener.onStickersLoaded(type, stickers);
			}
		}
	}

	public void fetch(Context context, LoadCallback callback, String type,
			String url) {
		// The task stores the callback, and type is set before execute so it is in place when
		// onPostExecute calls deliverResult.
		task = new LoadTask(context, callback);
		this.type = type;
		task.execute(url);
	}

}
