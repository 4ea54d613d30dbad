package com.belrorix.library.gallery.flickr;

/**
 * One Flickr search hit: its title and square image URL (_q), with the id and owner that make its
 * page URL. The larger image URL (_c) is not kept.
 */
public class Photo {

	private String title;
	private String imageUrl;
	private String id;
	private String owner;

	/**
	 * Only title and imageUrl are set here. id and owner stay null until their setters are called.
	 */
	public Photo(String title, String imageUrl, String largeImageUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
