/*
 * Defines the string keys under which a caller puts options on the Intent that opens the gallery
 * picker. GalleryTabActivity.onCreate reads the title, the tab flags, the drawable resource ids
 * and the landscape flag under these keys, with a default for each.
 */
package com.belrorix.library.gallery;

public class IntentExtras {
	
	public static String  titleOfScreen="title_of_screen";
	public static String  galleryEnable="gallery_enable";
	public static String  flickrEnable="flickr_enable";
	public static String  topBackgroundEnable="top_background_enable";
	public static String  flickrSearchIcon="flickr_search_icon";
	public static String  selectedIconForGallery="selected_icon_for_gallery_tab";
	public static String  selectedIconForTopBackground="selected_icon_for_top_background_tab";
	public static String  bgImageOfTopBackground="bg_image_of_top_background";
	public static String  landscapeFlag="landscape";
	
	/**
	 * The remaining keys name selection-count and multi-selection options.
	 */
	public static String  selectorForMultiselectionDone="selector_for_mutliselection_done_btn";
	public static String  minPhoto="min_photo";
	public static String  maxPhoto="max_photo";
	public static String  multiSelection="multi_selection";
}
