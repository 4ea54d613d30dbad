/*
 * Lets the user pick stickers from one category and returns their image addresses. The category
 * name and set address arrive as the filename and jsonPath extras; the set comes from StickerCache
 * when a set with that name is cached, and is otherwise downloaded through StickerLoader and added
 * to the cache. Stickers appear in a grid whose toggle buttons record the checked positions in the
 * adapter. Done loads each checked image through the image loader off the main thread and returns
 * the addresses that loaded as StickerpathList with RESULT_OK.
 */
package com.belrorix.library.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvira.road.AdManager;
import com.belrorix.library.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerSelectionActivity extends Activity
{
	private GridView gridView;
	protected ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private RelativeLayout topBar;
	private ImageView backImage;
	private ImageView doneImage;
	StickerLoader stickerLoader;
	/**
	 * The set currently shown, shared by loadStickers, the fetch callback and showStickers.
	 */
	ArrayList<Sticker> stickers;
	private SelectionAdapter adapter;
	String filename, jsonPath;
	private int backButtonRes, doneButtonRes, topBarRes;
	private Toast toast;

	public class SelectionAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		/**
		 * Checked flag for each grid position; a position that was never touched reads as false.
		 */
		SparseBooleanArray checkedStates;
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();

		public SelectionAdapter(Context context, ArrayList<Sticker> stickers) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.checkedStates = new SparseBooleanArray();
			this.stickers = stickers;
		}

		/**
		 * Returns the checked stickers in grid order; with positions 0 and 3 of five stickers
		 * checked, it returns the first and fourth.
		 */
		public ArrayList<Sticker> getSelectedStickers() {
			ArrayList<Sticker> selectedStickers = new ArrayList<Sticker>();
			for (int i = 0; i < this.stickers.size(); i++) {
				if (checkedStates.get(i)) {
					selectedStickers.add(this.stickers.get(i));
				}
			}
			return selectedStickers;
		}

		public int getCount() {
			return stickers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (view == null) {
				view = inflater
						.inflate(
								ResourceIds.Layouts.gallery_lib_sticker_row_multiphoto_item,
								null);
			}

			ToggleButton toggleButton = (ToggleButton) view
					.findViewById(ResourceIds.Ids.toggleButton1);
			ImageView imageView = (ImageView) view.findViewById(ResourceIds.Ids.imageView1);
			// The grid image address is the full URL built in parseStickers.
			StickerSelectionActivity.this.imageLoader.displayImage(stickers.get(position).getUrl(),
					imageView, displayOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								android.graphics.Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
						}
					});

			// The position tag is set before setChecked because a recycled row's listener fires on
			// the change and writes to the position in the tag; with this order it rewrites the
			// new position's own stored value instead of overwriting the old position's.
			toggleButton.setTag(position);
			toggleButton.setChecked(checkedStates.get(position));
			toggleButton.setOnCheckedChangeListener(checkListener);

			return view;
		}

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The tag holds the row's current position, which getView sets.
				checkedStates.put((Integer) buttonView.getTag(), isChecked);
			}
		};

	}

	@SuppressLint("ShowToast")
	private Toast createToast() {
		Toast toast = Toast.makeText(StickerSelectionActivity.this,
				getString(ResourceIds.Strings.check_ntwrk), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;

	}

	/**
	 * Searches the cached sets in order and uses the first map that holds this name; e.g. with
	 * sets for "Cats" then "Dogs", "Dogs" is found at index 1. Otherwise, or when no sets are
	 * cached, it downloads. The cached path shows the grid at once, so imageLoader and
	 * displayOptions must already be set.
	 */
	private void loadStickers(String fileName, String jsonPath) {
		if (StickerCache.stickerSets == null
				|| StickerCache.stickerSets.size() <= 0) {
			fetchStickers(fileName, jsonPath);

		} else {
			boolean found = false;
			for (int i = 0; i < StickerCache.stickerSets.size(); i++) {
				HashMap<String, ArrayList<Sticker>> set = StickerCache.stickerSets
						.get(i);
				if (set.containsKey(fileName)) {
					stickers = set.get(fileName);
					found = true;
					break;
				}
			}
			if (found) {
				showStickers();
			} else {
				fetchStickers(fileName, jsonPath);
			}
		}
	}

	/**
	 * A null or empty set closes the screen without setting a result, and the category screen
	 * treats that as a cancelled selection.
	 */
	private void showStickers() {
		gridView.setVisibility(View.VISIBLE);

		if (stickers != null && stickers.size() > 0) {
			adapter = new SelectionAdapter(StickerSelectionActivity.this,
					stickers);
			gridView.setAdapter(adapter);
		}
		if (stickers == null || stickers.size() <= 0) {
			gridView.setVisibility(View.INVISIBLE);
			finish();
		}
	}

	private void fetchStickers(final String fileName, String jsonPath) {
		// fileName is passed as the loader type, so it comes back as the name in onStickersLoaded
		// and becomes the cache key.
		stickerLoader.fetch(this, new StickerLoader.LoadCallback() {

			@Override
			public void onStickersLoaded(String name, ArrayList<Sticker> list) {
				stickers = list;
				HashMap<String, ArrayList<Sticker>> map = new HashMap<String, ArrayList<Sticker>>();
				map.put(name, list);
				// Each download appends a new single-entry map; the loader calls this only for a
				// non-empty list.
				StickerCache.stickerSets.add(map);
				showStickers();
			}

			@Override
			public void onCategoriesLoaded(ArrayList<StickerCategory> categories) {

			}

			@Override
			public void onCancelled() {
				// Any exception during the download closes the screen without a message.
				finish();
			}

			@Override
			public void onError() {
				// Reported when no connection was found before the download.
				toast.show();
				finish();
			}
		}, fileName, jsonPath);
	}

	/**
	 * Handling the Back button press
	 */
	public void onBackPress(View v) {
		// Always closes the screen, showing a ready ad on the way out.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// When an ad is ready, the key press only shows it and the screen stays open.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layouts.gallery_lib_activity_sticker_selection_list);
		this.toast = createToast();

		filename = getIntent().getStringExtra("filename");
		jsonPath = getIntent().getStringExtra("jsonPath");

		gridView = (GridView) findViewById(ResourceIds.Ids.gridStickersCategory);

		imageLoader = ImageLoader.getInstance();

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(ResourceIds.Drawables.ic_loading).showImageForEmptyUri(ResourceIds.Drawables.ic_loading)
				.cacheInMemory(true).build();

		// Created before loadStickers, which may call fetch on it.
		stickerLoader = new StickerLoader();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		// Called before the top bar views are found; both the download result and the cached path
		// touch only the grid.
		loadStickers(filename, jsonPath);

		backImage = (ImageView) findViewById(ResourceIds.Ids.imageviewback);
		doneImage = (ImageView) findViewById(ResourceIds.Ids.imageviewDone);
		topBar = (RelativeLayout) findViewById(ResourceIds.Ids.topBar);

		backButtonRes = getIntent().getIntExtra("back_button", 0);
		doneButtonRes = getIntent().getIntExtra("done_button", 0);
		topBarRes = getIntent().getIntExtra("top_bar", 0);

		// Unlike the category screen, styling here needs all three resources to be non-zero.
		if (backButtonRes != 0 && doneButtonRes != 0 && topBarRes != 0) {
			backImage.setImageResource(backButtonRes);
			doneImage.setImageResource(doneButtonRes);
			topBar.setBackgroundResource(topBarRes);
		}

		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}

	}

	/**
	 * Before showStickers has set the adapter nothing is selected yet.
	 */
	public void onDoneClick(View v) {

		final ArrayList<Sticker> selectedStickers = adapter != null ? adapter.getSelectedStickers()
				: new ArrayList<Sticker>();

		if (selectedStickers.size() > 0) {
			// The images are loaded off the main thread; the result is set once each has loaded
			// or failed.
			new AsyncTask<Void, Void, ArrayList<String>>() {
				@Override
				protected ArrayList<String> doInBackground(Void... params) {
					ArrayList<String> selectedStickersList = new ArrayList<String>();
					// only stickers the image loader can provide are returned
					for (int i = 0; i < selectedStickers.size(); i++) {
						if (imageLoader
								.loadImageSync(selectedStickers.get(i).getUrl()) != null) {
							selectedStickersList.add(selectedStickers.get(i).getUrl());
						}
					}
					return selectedStickersList;
				}

				@Override
				protected void onPostExecute(ArrayList<String> selectedStickersList) {
					// If no image loaded, the extra is null, and the category screen then shows
					// its warning toast and closes without setting a result.
					if (selectedStickersList.size() < 1) {
						selectedStickersList.clear();
						selectedStickersList = null;
					}
					Intent intent = new Intent();
					intent.putExtra("StickerpathList", selectedStickersList);
					setResult(RESULT_OK, intent);

					if (AdManager.isAdReady(getApplication())) {
						AdManager.showAd();
					}
					finish();
				}
			}.execute();

		} else {
			// Pressing done with nothing checked, or before the set has loaded, only shows this
			// message.
			Toast.makeText(StickerSelectionActivity.this,
					ResourceIds.Strings.please_select_stickers, Toast.LENGTH_LONG).show();
		}
	}

}
