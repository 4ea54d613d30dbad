package com.belrorix.library.gallery.listener;

/**
 * Receives the path of the image picked in the gallery grid or the web backgrounds.
 */
public interface ImageSelectListener {

	/**
	 * PhotoGridController calls this on the main thread with an absolute file path from the tapped
	 * grid cell.
	 */
	void onPathSelected(String path);
}
