package com.belrorix.library.gallery.listener;

/**
 * Receives the chosen image path and, for a web photo, its licence page; a null path means
 * nothing was chosen.
 */
public interface ResultCallback {

	/**
	 * Implementations check path for null before using it or the licence.
	 */
	void onResultReady(String path, String licence);
}
