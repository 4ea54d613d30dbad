/*
 * Holds one sticker image address, which StickerLoader sets as base plus entry url.
 */
package com.belrorix.library.sticker;

public class Sticker {
	
	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
