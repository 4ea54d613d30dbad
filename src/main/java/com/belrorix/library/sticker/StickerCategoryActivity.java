/*
 * Shows the sticker categories in a grid, taking them from StickerCache or downloading the index
 * through StickerLoader with this activity as its callback. Tapping a category opens
 * StickerSelectionActivity with that category's name, its set address and the styling extras this
 * activity received. When the selection returns RESULT_OK with a path list, the list is passed on
 * as this activity's own result and the activity closes. Without a network connection it shows a
 * centered warning toast and closes.
 */
package com.belrorix.library.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvira.road.AdManager;
import com.belrorix.library.ResourceIds;

import java.util.ArrayList;

public class StickerCategoryActivity extends Activity implements StickerLoader.LoadCallback {
	private GridView gridView;
	private CategoryAdapter adapter;
	private ImageView backImage;
	private LinearLayout topBar;
	protected ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private StickerLoader stickerLoader;
	private int backButtonRes, doneButtonRes, topBarRes;
	private Toast toast;

	/**
	 * Grid adapter that reads the same list object as StickerCache.categories; it relies on
	 * imageLoader and displayOptions, which setupGrid assigns before creating it.
	 */
	public class CategoryAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		ArrayList<StickerCategory> categories = new ArrayList<StickerCategory>();

		public CategoryAdapter(Context context,
				ArrayList<StickerCategory> categories) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.categories = categories;
		}

		public int getCount() {
			return categories.size();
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

			// Recycled rows are reused as they are; the name and icon below are rewritten for the
			// new position.
			if (view == null) {
				view = inflater.inflate(
						ResourceIds.Layouts.gallery_lib_sticker_row_category_item, null);
			}

			ImageView imageView = (ImageView) view.findViewById(ResourceIds.Ids.imageView1);
			TextView nameView = (TextView) view.findViewById(ResourceIds.Ids.textviewStickername);
			nameView.setText(categories.get(position).getName());

			// The icon address is the category's base followed by its icon name.
			StickerCategoryActivity.this.imageLoader.displayImage(categories.get(position).getBase()
					+ categories.get(position).getIcon(), imageView,
					displayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								android.graphics.Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
						}
					});

			return view;
		}

	}

	/**
	 * An empty or null cache starts a download whose result arrives in onCategoriesLoaded, while a
	 * filled cache builds the grid at once. Offline with no cache, the toast is shown and the
	 * activity closes, so the toast must exist before this runs.
	 */
	private void loadCategories() {

		if (StickerCache.categories == null
				|| StickerCache.categories.size() <= 0) {
			if (!isNetworkAvailable()) {
				toast.show();
				finish();
			} else {
				stickerLoader
						.fetch(this, this, "Index",
								"http://stickers.example/v1/index.json");
			}
		} else {
			setupGrid();
		}
	}

	private void setupGrid() {
		gridView = (GridView) findViewById(ResourceIds.Ids.gridStickersCategory);

		imageLoader = ImageLoader.getInstance();

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(ResourceIds.Drawables.ic_loading).showImageForEmptyUri(ResourceIds.Drawables.ic_loading)
				.cacheInMemory(true).build();

		adapter = new CategoryAdapter(this, StickerCache.categories);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String file, jsonPath;

				// The category name becomes the selection screen's filename, which that screen
				// uses as its cache key and loader type.
				file = StickerCache.categories.get(position).getName();
				jsonPath = StickerCache.categories.get(position).getBase()
						+ StickerCache.categories.get(position).getUrl();

				Intent intent = new Intent(StickerCategoryActivity.this,
						StickerSelectionActivity.class);
				intent.putExtra("back_button", backButtonRes);
				intent.putExtra("done_button", doneButtonRes);
				intent.putExtra("top_bar", topBarRes);

				intent.putExtra("filename", file);
				intent.putExtra("jsonPath", jsonPath);
				// Request code 1001 is the one onActivityResult checks.
				startActivityForResult(intent, 1001);
			}
		});
	}

	@SuppressLint("ShowToast")
	private Toast createToast() {
		Toast toast = Toast.makeText(StickerCategoryActivity.this,
				getString(ResourceIds.Strings.check_ntwrk), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onStickersLoaded(String name, ArrayList<Sticker> stickers) {

	}

	@Override
	public void onCategoriesLoaded(ArrayList<StickerCategory> categories) {
		// The loader calls this only for a non-empty parsed list, so the cache is never replaced
		// by an empty one.
		StickerCache.categories = categories;
		setupGrid();
	}

	@Override
	public void onCancelled() {
		// If a connection is still present, nothing happens and the screen stays without a grid.
		if (!isNetworkAvailable()) {
			toast.show();
			finish();
		}
	}

	@Override
	public void onError() {
		// StickerLoader reports an error only after finding no connection, so this normally closes
		// the screen.
		if (!isNetworkAvailable()) {
			toast.show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Other request codes and cancelled results are ignored, so a cancelled selection
			// leaves this screen open.
			if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
				ArrayList<String> selectedStickers = data
						.getStringArrayListExtra("StickerpathList");
				if (selectedStickers != null) {
					Intent returnedIntent = new Intent();
					returnedIntent.putExtra("StickerpathList", selectedStickers);
					setResult(Activity.RESULT_OK, returnedIntent);
					finish();
				} else {
					// A RESULT_OK without a path list closes this screen without setting a result.
					toast.show();
					finish();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handling the Back button press
	 */
	public void onBackPress(View v) {
		// This handler always closes the screen, showing a ready ad on the way out.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// When an ad is ready, the key press only shows it and the screen stays open; otherwise
		// the default back handling closes it.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layouts.gallery_lib_activity_sticker_category);
		this.toast = createToast();

		backButtonRes = getIntent().getIntExtra("back_button", 0);
		doneButtonRes = getIntent().getIntExtra("done_button", 0);
		topBarRes = getIntent().getIntExtra("top_bar", 0);
		backImage = (ImageView) findViewById(ResourceIds.Ids.imageviewback);
		topBar = (LinearLayout) findViewById(ResourceIds.Ids.topBar);

		// The loader must exist before loadCategories, which may call fetch on it.
		stickerLoader = new StickerLoader();

		loadCategories();

		// Styling applies only when both the back and done resources were passed; the top bar
		// resource is applied in that case even if it is zero.
		if (backButtonRes != 0 && doneButtonRes != 0) {
			backImage.setImageResource(backButtonRes);
			topBar.setBackgroundResource(topBarRes);
		}

		if (AdManager.isAdReady(getApplication())) {

			AdManager.showAd();
		}

	}

	@Override
	protected void onStop() {
		// Cancels a warning toast that is still showing once the screen is no longer visible.
		this.toast.cancel();
		super.onStop();
	}

}
