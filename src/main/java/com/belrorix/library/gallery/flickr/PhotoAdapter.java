/*
 * Binds a list of Flickr photos to a grid. Each row reuses a recycled view when Android passes
 * one, shows the photo's title and loads its image URL asynchronously through Universal Image
 * Loader. The loader shows the loader drawable while loading or on failure, and caches images in
 * memory and on disk.
 */
package com.belrorix.library.gallery.flickr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorix.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid adapter for Flickr search hits: each row shows the photo's image and title. A null list
 * shows nothing.
 */
public class PhotoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int layoutRes;
	private ArrayList<Photo> photos;
	private DisplayImageOptions displayOptions;

	public PhotoAdapter(Context context, int layoutRes, ArrayList<Photo> photos) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.photos = photos;
		this.displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.gallery_lib_loader)
				.showImageOnFail(R.drawable.gallery_lib_loader)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		// With a null list the count is zero, so the grid asks for no items or views.
		return photos == null ? 0 : photos.size();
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
		// A recycled row keeps its old contents, so every view in the row must be set again below.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
		}
		Photo photo = photos.get(position);
		((TextView) convertView.findViewById(R.id.text)).setText(photo.getTitle());
		// The image loads asynchronously into this row's ImageView using the shared options built
		// in the constructor.
		ImageLoader.getInstance().displayImage(photo.getImageUrl(),
				(ImageView) convertView.findViewById(R.id.image), displayOptions);
		return convertView;
	}
}
