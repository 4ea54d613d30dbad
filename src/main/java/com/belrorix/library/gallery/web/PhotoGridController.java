/*
 * Scans external storage on a background thread for folders that hold pictures and lists them as
 * albums. Tapping an album swaps the list for a grid of its photos, and tapping a photo passes
 * that photo's absolute path to the listener. Both inner adapters read the shared albums and
 * photos fields, so those fields must be replaced before notifyDataSetChanged is called. When
 * selectedPaths is set, grid rows use a layout with a toggle that marks the chosen photos. refresh
 * redraws those marks, and showAlbums steps back from a grid to the list.
 */
package com.belrorix.library.gallery.web;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorix.library.R;
import com.belrorix.library.gallery.listener.ImageSelectListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fills the gallery container with the device albums (folders on external storage that hold
 * pictures); a tapped album shows its photos, and a tapped photo goes to the listener.
 */
public class PhotoGridController {

	private Context context;
	private ImageSelectListener listener;
	private ListView albumListView;
	private GridView photoGridView;
	private TextView noImageView;
	/**
	 * LoadAlbumsTask replaces this list as a whole. It stays empty until the scan finishes, so the
	 * album list starts blank.
	 */
	private ArrayList<Album> albums = new ArrayList<Album>();
	/**
	 * Refers to the tapped album's own list rather than a copy. It is empty before any album is
	 * opened.
	 */
	private ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Set for multi selection: the grid then marks the photos in this list.
	 */
	private ArrayList<String> selectedPaths;
	private AlbumAdapter albumAdapter = new AlbumAdapter();
	private PhotoAdapter photoAdapter = new PhotoAdapter();
	private DisplayImageOptions displayOptions;

	private static class Album {
		String name;
		ArrayList<String> photos = new ArrayList<String>();
	}

	public PhotoGridController(Context context, LinearLayout container,
			ImageSelectListener listener, boolean landscape) {
		this.context = context;
		this.listener = listener;
		this.displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.gallery_lib_loader)
				.showImageOnFail(R.drawable.gallery_lib_loader)
				.cacheInMemory(true).build();
		albumListView = (ListView) container.findViewById(R.id.listViewImage);
		photoGridView = (GridView) container.findViewById(R.id.gridGallery);
		noImageView = (TextView) container.findViewById(R.id.textview_no_gallery_image);
		// Five columns in landscape, three in portrait.
		photoGridView.setNumColumns(landscape ? 5 : 3);
		albumListView.setAdapter(albumAdapter);
		photoGridView.setAdapter(photoAdapter);
		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid adapter reads this field, so it must change before the notify call.
				photos = albums.get(position).photos;
				photoAdapter.notifyDataSetChanged();
				albumListView.setVisibility(View.GONE);
				photoGridView.setVisibility(View.VISIBLE);
			}
		});
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PhotoGridController.this.listener.onPathSelected(photos.get(position));
			}
		});
		// The scan starts at once from the external storage root, and its result reaches the main
		// thread in onPostExecute.
		new LoadAlbumsTask().execute(Environment.getExternalStorageDirectory());
	}

	public void setSelectedPaths(ArrayList<String> selectedPaths) {
		this.selectedPaths = selectedPaths;
		// Redraws the visible rows so their toggles reflect the new list.
		photoAdapter.notifyDataSetChanged();
	}

	public void refresh() {
		// Used after the selection list changes in place, so the toggles follow it.
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Goes back from an album's photos to the album list; false when the list is already shown.
	 */
	public boolean showAlbums() {
		// The album list counts as shown whenever the grid is not visible.
		if (photoGridView.getVisibility() != View.VISIBLE) {
			return false;
		}
		photoGridView.setVisibility(View.GONE);
		albumListView.setVisibility(View.VISIBLE);
		return true;
	}

	private static boolean isPicture(File file) {
		String name = file.getName().toLowerCase();
		// The extension check uses the lowercased name, so "IMG.JPG" counts. Only regular files
		// qualify.
		return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
				|| name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".webp"));
	}

	/**
	 * Walks the folders under root, skipping hidden ones; each folder holding pictures is an
	 * album, its photos newest first, the albums by name.
	 */
	private static ArrayList<Album> findAlbums(File root) {
		ArrayList<Album> found = new ArrayList<Album>();
		ArrayList<File> folders = new ArrayList<File>();
		// A null root gives an empty result.
		if (root != null) {
			folders.add(root);
		}
		while (!folders.isEmpty()) {
			// Folders are taken from the end of a list that serves as a stack, so the walk is
			// depth-first without recursion.
			File folder = folders.remove(folders.size() - 1);
			File[] files = folder.listFiles();
			// listFiles returns null for a folder it cannot read, and such folders are skipped.
			if (files == null) {
				continue;
			}
			ArrayList<File> pictures = new ArrayList<File>();
			for (File file : files) {
				if (file.isDirectory()) {
					// A folder whose name starts with a dot is skipped, together with everything
					// below it. The root itself is never checked.
					if (!file.getName().startsWith(".")) {
						folders.add(file);
					}
				} else if (isPicture(file)) {
					pictures.add(file);
				}
			}
			if (!pictures.isEmpty()) {
				Collections.sort(pictures, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						// Comparing b to a sorts newest first. For example, modification times 200
						// and 100 put the 200 file first.
						return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
					}
				});
				Album album = new Album();
				// Only the folder name is kept, so same-named folders on different paths become
				// separate albums with equal names.
				album.name = folder.getName();
				for (File picture : pictures) {
					album.photos.add(picture.getAbsolutePath());
				}
				found.add(album);
			}
		}
		Collections.sort(found, new Comparator<Album>() {
			@Override
			public int compare(Album a, Album b) {
				// The order ignores case, so "camera" sorts before "Download".
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return found;
	}

	private class LoadAlbumsTask extends AsyncTask<File, Void, ArrayList<Album>> {

		@Override
		protected ArrayList<Album> doInBackground(File... params) {
			return findAlbums(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			// This runs on the main thread, so swapping the list and notifying do not overlap with
			// getView.
			albums = result;
			albumAdapter.notifyDataSetChanged();
			noImageView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_lib_row_album_item, parent, false);
			}
			Album album = albums.get(position);
			((TextView) convertView.findViewById(R.id.albumName)).setText(album.name
					+ " (" + album.photos.size() + ")");
			ImageLoader.getInstance().displayImage("file://" + album.photos.get(0),
					(ImageView) convertView.findViewById(R.id.imageView1), displayOptions);
			return convertView;
		}
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row layout depends on whether multi selection is on when the row is first
				// inflated.
				convertView = LayoutInflater.from(context).inflate(
						selectedPaths == null ? R.layout.gallery_lib_row_multiphoto_item
								: R.layout.gallery_lib_row_multiphoto_item_multiselection,
						parent, false);
			}
			String path = photos.get(position);
			ImageLoader.getInstance().displayImage("file://" + path,
					(ImageView) convertView.findViewById(R.id.gallerylibImgViewMultiphoto),
					displayOptions);
			// The toggle is set only in multi selection, where the layout has one. contains is a
			// linear search of the selected paths.
			if (selectedPaths != null) {
				((CompoundButton) convertView.findViewById(R.id.toggleButton1))
						.setChecked(selectedPaths.contains(path));
			}
			return convertView;
		}
	}
}
