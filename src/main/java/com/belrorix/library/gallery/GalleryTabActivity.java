/*
 * Hosts a tabbed picker that ends by returning an image file path to the caller. Intent extras
 * read in onCreate decide the orientation, which tabs show and which drawables mark selection.
 * setupTabs then wires three tabs that each lazily inflate one panel into the shared container and
 * hide the other two: a local gallery grid, a Flickr text search, and a set of web photo
 * categories. A Flickr result click runs DownloadImageTask, which saves the bitmap to external
 * storage and reports back through onResultReady. onResultReady packs the path and optional
 * licence into the result Intent and finishes.
 */
package com.belrorix.library.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvira.road.AdManager;
import com.belrorix.library.R;
import com.belrorix.library.gallery.flickr.Photo;
import com.belrorix.library.gallery.flickr.PhotoAdapter;
import com.belrorix.library.gallery.listener.ImageSelectListener;
import com.belrorix.library.gallery.listener.ResultCallback;
import com.belrorix.library.gallery.web.PhotoGridController;
import com.belrorix.library.gallery.web.WebGallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryTabActivity extends Activity implements ResultCallback,
		ImageSelectListener {

	private TextView titleText;
	private TextView galleryTabView;
	private TextView webSearchTabView;
	private TextView topBackgroundTabView;
	/**
	 * After setupTabs at most one of these flags is true; each tab listener sets its own flag,
	 * clears the other two, and ignores clicks on the tab that is already selected.
	 */
	private boolean galleryTabSelected = false;
	private boolean searchTabSelected = false;
	private boolean topBackgroundTabSelected = false;

	// Gallery
	private String screenTitle;
	private View galleryView;
	private LinearLayout photoLayout;
	private PhotoGridController photoGridController;
	private View containerView;
	/**
	 * Points at this activity itself, so onPathSelected and DownloadImageTask both end in this
	 * class's onResultReady.
	 */
	private ResultCallback callback = this;
	private String photoPageUrl;
	/**
	 * Created in the grid item click handler and dismissed by DownloadImageTask.onDownloaded, so
	 * it spans one image download.
	 */
	private ProgressDialog progressDialog;

	// FlickrSearch
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	private GridView gridView;
	private PhotoAdapter photoAdapter;
	private View searchView;
	/**
	 * Written on the UI thread before FlickrSearchTask starts and read from its background thread
	 * to build the request.
	 */
	String searchQuery = null;
	private TextView warnText;
	private TextView noResultsText;
	private EditText searchInput;
	private ImageView searchButton;

	// Top background
	private View topBackgroundView;
	private RelativeLayout remotePhotoLayout;
	private WebGallery webGallery;
	private LinearLayout bottomIcons;
	private Button natureButton, forestButton, tajButton, waterfallButton;
	/**
	 * Holds the last category passed to webGallery.loadCategory; it starts as "forest" when the
	 * panel is first built.
	 */
	String selectedCategory;

	/**
	 * These six values come from onCreate's Intent extras and must be set before setupTabs and the
	 * show methods run, since those read them.
	 */
	private boolean searchEnabled;
	private boolean topBackgroundEnabled;
	private int searchIconRes;
	private int selectedTabRes;
	private int topBackgroundRes;
	private int selectedBgRes;

	private boolean landscape;

	private void setupTabs() {
		galleryTabView = (TextView) findViewById(R.id.gallery_lib_galleryTab);
		webSearchTabView = (TextView) findViewById(R.id.gallery_lib_webSearchTab);
		topBackgroundTabView = (TextView) findViewById(R.id.gallery_lib_topBackgroundTab);

		if (searchEnabled) {
			webSearchTabView.setVisibility(View.VISIBLE);
		} else {
			webSearchTabView.setVisibility(View.GONE);
		}
		if (topBackgroundEnabled) {
			topBackgroundTabView.setVisibility(View.VISIBLE);
		} else {
			topBackgroundTabView.setVisibility(View.GONE);
		}
		// When neither web tab is enabled the gallery tab label is hidden too, so a lone gallery
		// shows no tab bar entry.
		if (webSearchTabView.getVisibility() == View.GONE
				&& topBackgroundTabView.getVisibility() == View.GONE) {
			galleryTabView.setVisibility(View.GONE);
		} else {
			galleryTabView.setVisibility(View.VISIBLE);
		}
		// The flag is set before showing the gallery so a first click on the already visible
		// gallery tab does nothing.
		galleryTabSelected = true;
		showGallery();

		galleryTabView.setBackgroundResource(selectedTabRes);
		galleryTabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a change of tab repaints the three labels; the chosen tab gets
				// selectedTabRes and the others go transparent.
				if (!galleryTabSelected) {
					galleryTabSelected = true;
					searchTabSelected = false;
					topBackgroundTabSelected = false;
					galleryTabView.setBackgroundResource(selectedTabRes);
					webSearchTabView.setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					topBackgroundTabView.setBackgroundColor(getResources()
							.getColor(R.color.transparent));

					showGallery();
				}
			}
		});

		webSearchTabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!searchTabSelected) {
					galleryTabSelected = false;
					searchTabSelected = true;
					topBackgroundTabSelected = false;
					webSearchTabView.setBackgroundResource(selectedTabRes);
					galleryTabView.setBackgroundColor(getResources().getColor(
							R.color.transparent));
					topBackgroundTabView.setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					showSearchView();
				}
			}
		});

		topBackgroundTabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!topBackgroundTabSelected) {
					galleryTabSelected = false;
					searchTabSelected = false;
					topBackgroundTabSelected = true;
					topBackgroundTabView.setBackgroundResource(selectedTabRes);
					galleryTabView.setBackgroundColor(getResources().getColor(
							R.color.transparent));
					webSearchTabView.setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					showTopBackgroundView();
				}
			}
		});

	}

	/**
	 * Clears all four category buttons, then gives only the button whose id matches buttonId the
	 * selected background; an unknown id leaves all four cleared.
	 */
	private void highlightButton(int buttonId) {
		forestButton.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		natureButton.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		tajButton.setBackgroundColor(getResources()
				.getColor(R.color.transparent));
		waterfallButton.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		forestButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		natureButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		tajButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		waterfallButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		if (buttonId == R.id.imageButtonForest) {
			forestButton.setBackgroundResource(selectedBgRes);
			forestButton.setTextColor(getResources().getColor(
					R.color.black_color));
		} else if (buttonId == R.id.imageButtonNature) {
			natureButton.setBackgroundResource(selectedBgRes);
			natureButton.setTextColor(getResources().getColor(
					R.color.black_color));
		} else if (buttonId == R.id.imageButtonTaj) {
			tajButton.setBackgroundResource(selectedBgRes);
			tajButton.setTextColor(getResources().getColor(
					R.color.black_color));
		} else if (buttonId == R.id.imageButtonWaterFall) {
			waterfallButton.setBackgroundResource(selectedBgRes);
			waterfallButton
					.setTextColor(getResources().getColor(R.color.black_color));
		}
	}

	/**
	 * Inflates the gallery panel on first use and later only makes it visible again, so its grid
	 * state survives tab switches.
	 */
	private void showGallery() {
		if (galleryView == null) {
			galleryView = ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(
							R.layout.gallery_lib_singleselection_gallery,
							null);
			photoLayout = (LinearLayout) galleryView
					.findViewById(R.id.layoutGalleryPhoto);
			// Built once per activity, using the landscape flag from onCreate.
			photoGridController = new PhotoGridController(getBaseContext(),
					photoLayout, this, landscape);
			// Inserting at index 0 puts the panel beneath any views already in the container; all
			// three panels are added this way.
			containerView = findViewById(R.id.container);
			((ViewGroup) containerView).addView(galleryView, 0,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			galleryView.setVisibility(View.VISIBLE);
		}
		// The other panels may not exist yet if their tabs were never opened, hence the null
		// checks.
		if (searchView != null) {
			searchView.setVisibility(View.GONE);
		}
		if (topBackgroundView != null) {
			topBackgroundView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the search panel once and wires both the search button and the keyboard action to
	 * FlickrSearchTask.
	 */
	private void showSearchView() {
		if (searchView == null) {
			searchView = ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.gallery_lib_flickrgrid, null);
			gridView = (GridView) searchView.findViewById(R.id.gridView);
			warnText = (TextView) searchView.findViewById(R.id.textWarn);
			noResultsText = (TextView) searchView.findViewById(R.id.textWarn2);
			searchInput = (EditText) searchView
					.findViewById(R.id.txtViewSearch);
			searchButton = (ImageView) searchView
					.findViewById(R.id.btnSearch);
			searchButton.setImageResource(searchIconRes);

			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The input is trimmed, so a query of only spaces counts as empty and shows
					// the enter-text message instead of searching.
					searchQuery = searchInput.getText().toString().trim();
					if (searchQuery != null && searchQuery.length() > 0) {
						if (isNetworkAvailable()) {
							new FlickrSearchTask(GalleryTabActivity.this).execute();
						} else {
							Toast.makeText(getBaseContext(),
									getString(R.string.lable_check_internet),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								getBaseContext(),
								getString(R.string.msg_enter_some_text_for_search),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			TextView.OnEditorActionListener searchEditorAction = new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only the IME GO action starts a search; other editor actions pass through
					// untouched.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						searchQuery = searchInput.getText().toString().trim();
						if (isNetworkAvailable()) {
							new FlickrSearchTask(GalleryTabActivity.this).execute();
						} else {
							Toast.makeText(getBaseContext(),
									getString(R.string.lable_check_internet),
									Toast.LENGTH_SHORT).show();
						}
					}
					// Returning false leaves the editor's default handling of the action in place.
					return false;
				}
			};
			searchInput.setOnEditorActionListener(searchEditorAction);
			containerView = findViewById(R.id.container);
			((ViewGroup) containerView).addView(searchView, 0,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			searchView.setVisibility(View.VISIBLE);
		}
		if (galleryView != null) {
			galleryView.setVisibility(View.GONE);
		}
		if (topBackgroundView != null) {
			topBackgroundView.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when there is an active network and it reports itself connected; no active network
	 * gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void showTopBackgroundView() {
		if (topBackgroundView == null) {
			topBackgroundView = ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(
							R.layout.gallery_lib_activity_topbackground,
							null);
			remotePhotoLayout = (RelativeLayout) topBackgroundView
					.findViewById(R.id.layout_remote_photo);
			bottomIcons = (LinearLayout) topBackgroundView
					.findViewById(R.id.bottomicons);
			// The category bar takes the background drawable passed in the launching Intent, or
			// the library default.
			bottomIcons.setBackgroundResource(topBackgroundRes);
			natureButton = (Button) topBackgroundView
					.findViewById(R.id.imageButtonNature);
			forestButton = (Button) topBackgroundView
					.findViewById(R.id.imageButtonForest);
			tajButton = (Button) topBackgroundView
					.findViewById(R.id.imageButtonTaj);
			waterfallButton = (Button) topBackgroundView
					.findViewById(R.id.imageButtonWaterFall);

			// setting the default category as selected.
			resetTopBackgroundButtons();

			// Each category button records its category, asks webGallery to load it and moves the
			// highlight to itself.
			natureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedCategory = "nature";
					webGallery.loadCategory(selectedCategory);
					highlightButton(v.getId());
				}
			});

			forestButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedCategory = "forest";
					webGallery.loadCategory(selectedCategory);
					highlightButton(v.getId());
				}
			});

			tajButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedCategory = "taj";
					webGallery.loadCategory(selectedCategory);
					highlightButton(v.getId());
				}
			});

			waterfallButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedCategory = "waterfall";
					webGallery.loadCategory(selectedCategory);
					highlightButton(v.getId());
				}
			});

			// The click listeners read webGallery only when clicked, and clicks cannot arrive
			// before this method returns, so creating it after them is fine.
			webGallery = new WebGallery(this, remotePhotoLayout, this);
			// setting selected category
			selectedCategory = "forest";
			// Forest is loaded first, which matches the button that resetTopBackgroundButtons
			// highlights.
			webGallery.loadCategory(selectedCategory);

			containerView = findViewById(R.id.container);
			((ViewGroup) containerView).addView(topBackgroundView, 0,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			topBackgroundView.setVisibility(View.VISIBLE);
		}
		if (galleryView != null) {
			galleryView.setVisibility(View.GONE);
		}
		if (searchView != null) {
			searchView.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the forest button the selected background and the other three a transparent one,
	 * matching the initial "forest" category.
	 */
	private void resetTopBackgroundButtons() {
		forestButton.setBackgroundResource(selectedBgRes);
		natureButton.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		tajButton.setBackgroundColor(getResources()
				.getColor(R.color.transparent));
		waterfallButton.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		forestButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		natureButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		tajButton.setTextColor(getResources()
				.getColor(R.color.black_color));
		waterfallButton.setTextColor(getResources()
				.getColor(R.color.black_color));
	}

	/**
	 * Turns Flickr's photo array into Photo objects. Any missing field in any entry makes the
	 * whole result null rather than a partial list.
	 */
	public ArrayList<Photo> parsePhotos(JSONArray photosJSON) {
		ArrayList<Photo> photoArray = new ArrayList<Photo>();
		try {
			for (int i = 0; i < photosJSON.length(); i++) {
				JSONObject photo = photosJSON.getJSONObject(i);
				String imageUrl = "https://farm" + photo.getString("farm")
						+ ".staticflickr.com/" + photo.getString("server") + "/"
						+ photo.getString("id") + "_"
						+ photo.getString("secret") + "_q.jpg";
				String largeImageUrl = "https://farm" + photo.getString("farm")
						+ ".staticflickr.com/" + photo.getString("server") + "/"
						+ photo.getString("id") + "_"
						+ photo.getString("secret") + "_c.jpg";
				// Id and owner are stored so a click can later build the photo's page URL.
				String photoId = photo.getString("id");
				String photoOwner = photo.getString("owner");
				Photo parsedPhoto = new Photo(photo.getString("title"), imageUrl,
						largeImageUrl);
				parsedPhoto.setId(photoId);
				parsedPhoto.setOwner(photoOwner);

				photoArray.add(parsedPhoto);
			}
		} catch (JSONException e) {
			Log.v("KM", "Error with Photo Parse ", e);
			// A null return signals a parse failure to the caller.
			photoArray = null;
		}
		return photoArray;
	}

	/**
	 * Reports a path chosen elsewhere with no licence, so the result Intent carries only "path".
	 */
	@Override
	public void onPathSelected(String path) {
		callback.onResultReady(path, null);
	}

	@Override
	public void onResultReady(String path, String licence) {
		// A non-null path returns RESULT_OK with the extras and closes the activity. A null path,
		// for example after a failed download, only sets RESULT_CANCELED and the activity stays
		// open.
		if (path != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("path", path);
			if (licence != null) {
				resultIntent.putExtra("licence", licence);
			}
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else
			setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Each call builds a new adapter over the given list rather than updating the old one.
	 */
	public void showPhotos(ArrayList<Photo> photoList) {
		photoAdapter = new PhotoAdapter(this,
				R.layout.gallery_lib_flickrrow, photoList);

		gridView.setAdapter(photoAdapter);
	}

	@Override
	public void onBackPressed() {
		// When an ad is ready the back press shows it instead of leaving; otherwise normal back
		// handling runs.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_lib_activity_gallery_tab);
		// Absent the extra, the activity locks to portrait.
		landscape = getIntent().getBooleanExtra(IntentExtras.landscapeFlag,
				false);

		if (landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		titleText = (TextView) findViewById(R.id.gallery_lib_txtTitle);
		Intent intent = getIntent();
		// Each extra falls back to a library default when missing. The title is set straight from
		// the extra, even when that extra is absent.
		if (intent != null) {
			screenTitle = intent.getStringExtra(IntentExtras.titleOfScreen);
			titleText.setText(screenTitle);
			searchEnabled = intent.getBooleanExtra(
					IntentExtras.flickrEnable, false);
			topBackgroundEnabled = intent.getBooleanExtra(
					IntentExtras.topBackgroundEnable, false);
			searchIconRes = intent.getIntExtra(IntentExtras.flickrSearchIcon,
					R.drawable.gallery_lib_selector_btn_search);
			selectedTabRes = intent.getIntExtra(
					IntentExtras.selectedIconForGallery,
					R.drawable.gallery_lib_tab_selected);
			topBackgroundRes = intent.getIntExtra(
					IntentExtras.bgImageOfTopBackground,
					R.drawable.gallery_lib_bg_topbackground);
			selectedBgRes = intent.getIntExtra(
					IntentExtras.selectedIconForTopBackground,
					R.drawable.gallery_lib_top_background_selected);
		}
		// Runs after the extras are read because tab visibility and highlight drawables depend on
		// them.
		setupTabs();
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Repeats the search button's checks: a non-empty trimmed query and a connected network are
	 * both needed to start FlickrSearchTask.
	 */
	public void searchPerform() {
		searchQuery = searchInput.getText().toString().trim();
		if (searchQuery != null && searchQuery.length() > 0) {
			if (isNetworkAvailable()) {
				new FlickrSearchTask(this).execute();
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.lable_check_internet),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getBaseContext(),
					getString(R.string.msg_enter_some_text_for_search),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Downloads one image on a worker thread, saves it as a PNG and hands its saved path and
	 * photoPageUrl to onResultReady.
	 */
	private class DownloadImageTask extends
			AsyncTask<String, URL, String> {

		String savedPath = null;
		boolean isLandscape;

		/**
		 * Writes the bitmap to a fixed file name in the external storage root, overwriting any
		 * earlier file there.
		 */
		private void saveBitmap(Bitmap bitmap) throws IOException {
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/fbsource.png";
			File pictureFile = new File(path);
			// Creates the parent directory if missing before the stream is opened.
			pictureFile.getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(pictureFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
			} finally {
				fout.close();
			}
			// Set only once the file is written.
			savedPath = path;
		}

		/**
		 * A failure anywhere is only logged, leaving savedPath null.
		 */
		protected String downloadImage(String... params) {
			try {
				InputStream content = (InputStream) new URL(params[0]).getContent();
				Bitmap src;
				try {
					src = BitmapFactory.decodeStream(content);
				} finally {
					content.close();
				}
				// decodeStream yields null for data it cannot decode; then nothing is saved.
				if (src != null) {
					isLandscape = src.getWidth() > src.getHeight();
					saveBitmap(src);
				}
			} catch (Exception e) {
				Log.d("KM", "unable to download facebook Image", e);
			}
			// The return value is always null; the outcome travels through savedPath instead.
			return null;
		}

		/**
		 * Runs on the UI thread, dismisses the download dialog and passes savedPath, null on
		 * failure, to onResultReady.
		 */
		protected void onDownloaded(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			callback.onResultReady(savedPath, photoPageUrl);
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadImage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloaded(result);
		}
	}

	/**
	 * AsyncTask that handles the search.
	 */
	public class FlickrSearchTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null if the request, the read or the JSON parsing fails, which onPostExecute
		 * treats as no result.
		 */
		JSONObject jsonResponse;
		ProgressDialog loadingDialog;
		Context context;

		public FlickrSearchTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder response = new StringBuilder();

			try {
				// The user's query is URL-encoded into the text parameter; the response is asked
				// for as plain JSON without a callback wrapper.
				String query = "https://api.flickr.com/services/rest/"
						+ "?method=flickr.photos.search"
						+ "&api_key=YOUR_FLICKR_API_KEY" + "&text="
						+ URLEncoder.encode(searchQuery)
						+ "&safe_search=1&format=json&nojsoncallback=1" + "&license=4%2C5%2C8";
				URL url = new URL(query);
				URLConnection connection = url.openConnection();

				// Wrap the resultant data in a buffered reader
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				try {
					String line;
					// The response lines are joined without separators, which does not affect the
					// JSON parse.
					while ((line = bufferedReader.readLine()) != null) {
						response.append(line);
					}
				} finally {
					bufferedReader.close();
				}
				jsonResponse = new JSONObject(response.toString());

			} catch (Exception e) {
				Log.v("KM", "Error parsing data doInBackground ", e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown on the UI thread before the background request starts and is
			// dismissed in onPostExecute.
			loadingDialog = ProgressDialog.show(context, "", getString(R.string.msg_searching_flickr));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// With no response only the dialog is closed; the grid keeps its previous contents.
			if (jsonResponse != null) {
				try {
					JSONArray photosArray = jsonResponse
							.getJSONObject("photos").getJSONArray("photo");

					// The parsed list replaces the photos field so that the click handler below
					// indexes the same list the adapter shows.
					photos = parsePhotos(photosArray);
					showPhotos(photos);

					// The no-results label depends on the raw array length: an empty array shows
					// it, any entries hide it.
					if (photosArray.length() == 0) {
						noResultsText.setVisibility(View.VISIBLE);
					} else {
						noResultsText.setVisibility(View.GONE);
					}

					// The listener is reset after each search; a click shows a progress dialog,
					// records the page URL and downloads that photo's image URL.
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							progressDialog = new ProgressDialog(
									FlickrSearchTask.this.context);
							progressDialog
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							progressDialog
									.setMessage(getString(R.string.msg_download_flickr_photo));
							progressDialog.show();
							DownloadImageTask downloadImageTask = new DownloadImageTask();
							photoPageUrl = "https://www.flickr.com/photos/"
									+ photos.get(position).getOwner() + "/"
									+ photos.get(position).getId() + "/";
							downloadImageTask.execute(photos.get(position)
									.getImageUrl());
						}

					});

					// The grid is shown and the warning text hidden only after a response parsed
					// successfully.
					gridView.setVisibility(View.VISIBLE);
					warnText.setVisibility(View.GONE);
				} catch (JSONException e) {
					Log.v("KM", "Error parsing data. onPostExecute ", e);
				}
			}
		}
	}
}
