/*
 * Holds one media entry's path, preview, thumbnail, label and title strings, plus its width,
 * selection flag and position, with no checks on any value.
 */
package com.pelvira.road.media;

public class MediaItem {

	private String path;
    private String preview;
    private String thumbnail;
    private String label;
    private String title;
    /**
     * New items start unselected.
     */
    private boolean selected = false;
    private int width;
    /**
     * -1 means no position; hasIndex tests this value, so setIndex(-1) clears the position.
     */
    private int index = -1;

    public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Leaves all strings null, width 0, selected false and index -1 until setters run.
	 */
	public MediaItem() {

	}

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }


    public boolean hasIndex() {
        return index != -1;
    }

    public int getIndex() {
        return index;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPath() {
        return path;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getTitle() {
    	
        return title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPreview() {
        return preview;
    }

    public String getLabel() {
        return label;
    }
}
