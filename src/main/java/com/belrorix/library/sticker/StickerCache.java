/*
 * Process-wide static caches: the downloaded categories, and one single-entry map per fetched
 * sticker set, keyed by category name.
 */
package com.belrorix.library.sticker;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerCache {

	public static ArrayList<StickerCategory> categories = new ArrayList<StickerCategory>();

	public static ArrayList<HashMap<String, ArrayList<Sticker>>> stickerSets = new ArrayList<HashMap<String, ArrayList<Sticker>>>();

}
