/*
 * Shows a grid of remote background images for a category and hands the chosen image to an
 * ImageSelectListener as a local file path. The constructor wires up the grid and immediately
 * loads the forest category. loadCategory runs LoadImagesTask, which fetches and parses a JSON
 * listing off the main thread. showResult then stores the parsed list and installs a
 * WebImageAdapter, whose constructor also sets the shared baseUrl. A grid tap joins baseUrl with
 * the tapped entry's image name, downloads the bitmap through ImageLoader, saves it as a PNG and
 * passes that path to the listener.
 */
package com.belrorix.library.gallery.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrorix.library.R;
import com.belrorix.library.gallery.NetworkUtil;
import com.belrorix.library.gallery.SearchResult;
import com.belrorix.library.gallery.ServiceHandler;
import com.belrorix.library.gallery.listener.ImageSelectListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGallery {

	private RelativeLayout container;
	private Context context;
	private ImageLoader imageLoader;
	private String category;
	/**
	 * Replaced as a whole by showResult with each newly parsed list. The click handler indexes it
	 * by grid position, so it must be the same list the adapter displays.
	 */
	private ArrayList<WebImage> images;
	/**
	 * Prefix joined to every relative image and thumbnail name. It is assigned in
	 * WebImageAdapter's constructor, not in showResult.
	 */
	private String baseUrl; 
	private DisplayImageOptions displayOptions;
	private ProgressDialog progressDialog;
	private ImageSelectListener listener;
	private TextView messageView;
	private GridView gridView;
	
	public WebGallery(Context context,RelativeLayout container, ImageSelectListener listener) {
		this.images = new ArrayList<WebImage>();
		this.context = context;
		this.listener = listener;
		this.container = container;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		// Not cancelable, so it stays on screen until one of downloadImage's terminal callbacks
		// dismisses it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.loading_image));
		progressDialog.setCancelable(false);
		// Empty URIs and failed loads both show the loader drawable. Thumbnails are cached in
		// memory and on disk, so cells that scroll back into view can reuse them.
		this.displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gallery_lib_loader).showImageOnFail(R.drawable.gallery_lib_loader).cacheInMemory(true).cacheOnDisk(true).build();
		this.imageLoader = ImageLoader.getInstance();
		gridView = (GridView)this.container.findViewById(R.id.gridview_web_images);
		messageView = (TextView)this.container.findViewById(R.id.textview_msg);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isNetworkAvailable()) {
					// For example, base "img/" plus image "a.jpg" gives "img/a.jpg".
					String imagePath = baseUrl + images.get(position).image;
					downloadImage(imagePath);
				} else {
					Toast.makeText(WebGallery.this.context, WebGallery.this.context.getString(R.string.lable_check_internet), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Starts the first fetch straight away, so the grid fills with no further call from the
		// owner.
		loadCategory("forest");
	}

	/**
	 * Loads the full-size bitmap with no target view. The progress dialog is shown from the start
	 * callback until the failed, cancelled or complete callback.
	 */
	protected void downloadImage(String imagePath) {
		imageLoader.loadImage(imagePath, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressDialog.show();
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressDialog.dismiss();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage != null){
					int width = loadedImage.getWidth();
					int height = loadedImage.getHeight();
					// Every selection writes to this same file at the external storage root,
					// replacing the previous image.
					String path = Environment.getExternalStorageDirectory().toString()+"/fbsource.png";
					File file = new File(path);
					file.getParentFile().mkdirs();
					FileOutputStream out;
					try {
						out = new FileOutputStream(file);
						try {
							// PNG is lossless, so the encoder ignores the quality value of 90.
							loadedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
						} finally {
							out.close();
						}
						// Reached only after the stream has closed without an IOException. On an
						// IOException the listener is not called and only a stack trace is
						// printed.
						listener.onPathSelected(path);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					// A null bitmap is reported to the user as an unsupported photo format.
					Toast.makeText(context, context.getString(R.string.text_photo_format_not_supported), Toast.LENGTH_LONG).show();
				}
				// Runs on both branches, so the dialog closes whether or not the save succeeded.
				progressDialog.dismiss();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressDialog.dismiss();
			}
		});
		
	}

	/**
	 * Blocking network call, made from LoadImagesTask's background thread. Expects an object with
	 * a "base" string and an "images" array whose entries each hold "image" and "thumbnail"
	 * strings. Returns null when no response arrives. If parsing throws after the result is
	 * created, photos or baseUrl stays null, and showResult rejects such a result.
	 */
	private SearchResult fetchImageList(String url) {
		SearchResult result = null;

		ServiceHandler serviceHandler = new ServiceHandler();

		// Making a request to url and getting response
		String jsonStr = serviceHandler.makeServiceCall(url, 1);
		ArrayList<WebImage> webImages = new ArrayList<WebImage>();
		
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
					result = new SearchResult();
					result.baseUrl = jsonObj.getString("base");
					// Getting JSON Array node
					JSONArray imageArray = jsonObj.getJSONArray("images");
					// looping through all images
					for (int i = 0; i < imageArray.length(); i++) {						
						JSONObject entry = imageArray.getJSONObject(i);
						String image = entry.getString("image");
						String thumbnail = entry.getString("thumbnail");
					    WebImage item = new WebImage();
					    item.image = image;
					    item.thumbnail = thumbnail;
					    webImages.add(item);
					}
					result.photos = webImages;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("ServiceHandler", "Couldn't get any data from the url");
		}

		return result;
	}
	
	public class WebImageAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		ArrayList<WebImage> images;

		/**
		 * Besides holding the list, it writes the outer baseUrl, so the click handler builds
		 * full-image URLs from the same base as the thumbnails.
		 */
		public WebImageAdapter(Context context, String baseUrl, ArrayList<WebImage> images) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.images = images;
			WebGallery.this.baseUrl = baseUrl;
		}

		public WebImage getWebImage(int position) {
			return images.get(position);
		}

		@Override
		public int getCount() {
				return images.size();
		}

		@Override
		public Object getItem(int position) {
			return getWebImage(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since entries carry no identifier of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled cell is offered; otherwise the old cell is rebound to
			// the new position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_lib_item_web_image,
						null);
			}
			final ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageview_web_image);
			
			// The thumbnail URL is built the same way as the full-image URL. The fade-in plays
			// only once the bitmap has arrived.
			WebGallery.this.imageLoader.displayImage(WebGallery.this.baseUrl + images.get(position).thumbnail, imageView, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
					imageView.setAnimation(anim);
					anim.start();
				}
			});
			return convertView;
		}
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A null result means there is no active network, so it counts as offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void loadCategory(String category) {
		this.category = category;
		// A fresh task instance is needed because an AsyncTask can execute only once.
		new LoadImagesTask().execute();
	}
	
	private class LoadImagesTask extends AsyncTask<Void, Void, SearchResult> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}

		@Override
		protected SearchResult doInBackground(Void... params) {
			SearchResult result = null;
			// When offline, result stays null and showResult shows the message view instead of the
			// grid.
			if (NetworkUtil.isOnline(context) && NetworkUtil.isOnline()) {
				try {
					// Matches the category case-insensitively against four fixed listings. Any
					// other value leaves result null.
					if(category.equalsIgnoreCase("forest")) {
						result = fetchImageList("http://media.example/topbackgrounds/forests.json");
					} else if(category.equalsIgnoreCase("nature")) {
						result = fetchImageList("http://media.example/topbackgrounds/nature.json");
					} else if(category.equalsIgnoreCase("taj")) {
						result = fetchImageList("http://media.example/topbackgrounds/tajmahal.json");
					} else if(category.equalsIgnoreCase("waterfall")) {
						result = fetchImageList("http://media.example/topbackgrounds/waterfall.json");
					}
				} catch (Exception e) {
					// Any fetch failure is only logged, and the task returns null.
					e.printStackTrace();
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(SearchResult result) {
			// onPostExecute runs on the main thread, which lets showResult change view visibility
			// and the adapter.
			showResult(result);
			super.onPostExecute(result);
		}
		
		protected void showResult(SearchResult result) {
			// A base and at least one entry are required. An empty or partly parsed result falls
			// through to the message view.
			if(result != null && result.baseUrl != null && result.photos != null && result.photos.size() > 0) {
				// The images field is replaced before the adapter is set, so tapped positions
				// index the list being displayed.
				images = result.photos;
				WebImageAdapter adapter = new WebImageAdapter(context, result.baseUrl, images);
				gridView.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.GONE);
				gridView.setAdapter(adapter);
			} else {
				// The text depends only on current connectivity. With a connection it shows the
				// fetching label, without one the check-internet label.
				if(isNetworkAvailable()) {
					messageView.setText(context.getString(R.string.lable_fetching_image));
				} else {
					messageView.setText(context.getString(R.string.lable_check_internet));
				}
				messageView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
		}
	}
}
