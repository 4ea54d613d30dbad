package com.belrorix.library.gallery;

import com.belrorix.library.gallery.web.WebImage;

import java.util.ArrayList;

/**
 * Holds a search query and its list of web photos.
 */
public class SearchResult {

	public String query;

	public ArrayList<WebImage> photos;
}
