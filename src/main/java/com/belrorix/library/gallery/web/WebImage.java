/*
 * Holds one listing entry's relative full-image and thumbnail names.
 */
package com.belrorix.library.gallery.web;

public class WebImage {
	public String image;
	public String thumbnail;
}
