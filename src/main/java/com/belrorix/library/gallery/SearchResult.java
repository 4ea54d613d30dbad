package com.belrorix.library.gallery;

import com.belrorix.library.gallery.web.WebImage;

import java.util.ArrayList;

/**
 * Holds the base URL of a list of web photos and the photos, whose paths are relative to it.
 */
public class SearchResult {

	public String baseUrl;

	public ArrayList<WebImage> photos;
}
