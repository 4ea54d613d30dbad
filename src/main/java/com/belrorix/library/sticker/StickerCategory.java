/*
 * One category from the index: its display name, icon file, set file and the shared base that both
 * files are appended to, e.g. base "b/" and url "cats.json" give "b/cats.json".
 */
package com.belrorix.library.sticker;

public class StickerCategory {

	String name;
	String url;
	String base;
	String icon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;

	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

}
