/*
 * Fills a block with up to six promoted apps. It inflates a three-slot or six-slot layout, fills
 * the first slots from the parallel arrays with an icon and a title, hides the remaining slots,
 * and then replaces the block's previous content. Both the icon and the title open the Play Store
 * page of the app's package, with a referrer that carries the slot's key as utm medium.
 */
package com.pelvira.road;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.library.ResourceIds;

/**
 * The bottom block of promoted apps: the first count of the given apps, each icon and title
 * opening the store page of its package with the welcome referrer.
 */
public class AppPromoBanner {

	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
	/**
	 * An already URL-encoded referrer value; the key is appended right after utm_medium%3D.
	 */
	private static final String REFERRER = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";

	/**
	 * Slot i uses AD_IDS[i], IMAGE_IDS[i] and TEXT_IDS[i], so the three arrays must keep the same
	 * length and order.
	 */
	private static final int[] AD_IDS = { ResourceIds.Ids.ad1, ResourceIds.Ids.ad2,
			ResourceIds.Ids.ad3, ResourceIds.Ids.ad4, ResourceIds.Ids.ad5, ResourceIds.Ids.ad6 };
	private static final int[] IMAGE_IDS = { ResourceIds.Ids.imageLabel1,
			ResourceIds.Ids.imageLabel2, ResourceIds.Ids.imageLabel3, ResourceIds.Ids.imageLabel4,
			ResourceIds.Ids.imageLabel5, ResourceIds.Ids.imageLabel6 };
	private static final int[] TEXT_IDS = { ResourceIds.Ids.textLabel1, ResourceIds.Ids.textLabel2,
			ResourceIds.Ids.textLabel3, ResourceIds.Ids.textLabel4, ResourceIds.Ids.textLabel5,
			ResourceIds.Ids.textLabel6 };

	/**
	 * keys, titles, packages and images are parallel arrays; keys become the utm medium.
	 */
	public static void show(Application application, LinearLayout adsBlock, int count,
			String[] keys, String[] titles, String[] packages, Integer[] images) {
		// The count is capped by the requested count, the number of packages and the six slots.
		// For example, count 8 with 5 packages shows 5.
		int shown = Math.min(Math.min(count, packages.length), AD_IDS.length);
		// More than three apps picks the six-slot layout, so 4 apps use it with two slots hidden.
		int layoutId = shown > 3 ? ResourceIds.Layouts.adlibbottom6 : ResourceIds.Layouts.adlibbottom3;
		View banner = LayoutInflater.from(adsBlock.getContext()).inflate(layoutId, adsBlock, false);

		for (int i = 0; i < AD_IDS.length; i++) {
			View ad = banner.findViewById(AD_IDS[i]);
			// The three-slot layout has no fourth to sixth slots, so those ids find nothing and
			// are skipped.
			if (ad == null) {
				continue;
			}
			if (i >= shown) {
				ad.setVisibility(View.GONE);
				continue;
			}
			// For package p and key k this gives the details page for id p with referrer
			// utm_source=socialsharehome&utm_medium=k, encoded.
			final Uri storePage = Uri.parse(STORE_PAGE + packages[i] + REFERRER + keys[i]);
			OnClickListener openStore = new OnClickListener() {
				@Override
				public void onClick(View view) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, storePage));
				}
			};
			ImageView icon = (ImageView) banner.findViewById(IMAGE_IDS[i]);
			icon.setImageResource(images[i]);
			icon.setOnClickListener(openStore);
			TextView title = (TextView) banner.findViewById(TEXT_IDS[i]);
			title.setText(titles[i]);
			title.setOnClickListener(openStore);
		}
		// The old content is removed only after the new banner is fully built.
		adsBlock.removeAllViews();
		adsBlock.addView(banner);
	}
}
