/*
 * Shows a non-cancelable dialog of up to nine promoted-app tiles. showCrossPromoDialog sizes the
 * window to 90% of the screen, picks a layout through pickLayout based on the ad count, and lets
 * applyAds fill the numbered icon and name views. applyAds starts one shared, randomly chosen
 * animation on every shown icon and wires each icon to open its ad's link with tracking
 * parameters. The exit button also finishes the activity, while cancel only closes the dialog. If
 * no tile qualifies, applyAds dismisses the dialog.
 */
package com.pelvira.road;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorix.library.ResourceIds;
import com.pelvira.road.media.MediaItem;

import java.io.File;
import java.util.List;
import java.util.Random;

public class CrossPromoDialog {
	public static void showCrossPromoDialog(final Activity activity,
			final List<MediaItem> ads) {

		// Because the dialog is not cancelable, the back key and outside touches do not close it;
		// only the exit and cancel buttons do.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(false);
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Example: on a 1080x1920 screen the window becomes 972x1728 pixels.
		lp.width = (int) (metrics.widthPixels * 0.90f);
		lp.height = (int) (metrics.heightPixels * 0.90f);
		dialog.show();
		dialog.getWindow().setAttributes(lp);

		// The views looked up below come from this layout, so the lookups must follow
		// setContentView.
		dialog.setContentView(pickLayout(ads.size()));
		// Neither button is null-checked, so every layout pickLayout can return must contain
		// btn_exit and btn_cancel.
		final View btnExit = dialog.findViewById(ResourceIds.Ids.btn_exit);
		final View btnCancel = dialog.findViewById(ResourceIds.Ids.btn_cancel);
		applyAds(dialog, ads);

		View aboutAds = dialog.findViewById(ResourceIds.Ids.about_ads);
		// The null check lets a layout leave out the about_ads view.
		if (aboutAds != null) {
			aboutAds.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Uri uri = Uri
							.parse("http://www.promo-host.example/adcross.html");
					Intent aboutAdIntent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(aboutAdIntent);

				}
			});
		}

		// Closes the dialog and finishes the activity that showed it.
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				activity.finish();
			}
		});

		// Closes only the dialog and leaves the activity running.
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	

	/**
	 * Each applyAds call reloads this static field and starts it on every visible icon, so all
	 * tiles of one dialog share a single Animation instance, and a later dialog replaces it.
	 */
	private static Animation animation;

	/**
	 * Nine or more ads get one of three 9-slot layouts, and fewer get one of three 4-slot layouts,
	 * chosen uniformly at random. Example: 5 ads get a 4-slot layout, so the fifth tile's views
	 * are not found and its case in applyAds throws, logs and skips that tile.
	 */
	private static int pickLayout(int numAds) {

		int[] ads4 = new int[] { ResourceIds.Layouts.layout_ads_4_1,
				ResourceIds.Layouts.layout_ads_4_2, ResourceIds.Layouts.layout_ads_4_3 };

		int[] ads9 = new int[] { ResourceIds.Layouts.layout_ads_9_1,
				ResourceIds.Layouts.layout_ads_9_2, ResourceIds.Layouts.layout_ads_9_3 };
		if (numAds >= 9) {
			return ads9[new Random().nextInt(ads9.length)];
		} else
			return ads4[new Random().nextInt(ads4.length)];
	}

	private static void applyAds(final Dialog dialog, final List<MediaItem> ads) {

		// The two arrays are indexed in parallel by the same random animationIndex.
		int[] animationIds = new int[] { ResourceIds.Anims.wobble,
				ResourceIds.Anims.wobble_zoom, ResourceIds.Anims.zoom_in_out };
		String[] animationNames = new String[] { "wobble", "wobble_zoom",
				"zoom_in_out" };
		int animationIndex = new Random().nextInt(animationIds.length);
		animation = AnimationUtils.loadAnimation(dialog.getContext(),
				animationIds[animationIndex]);

		String animationName = animationNames[animationIndex];
		String packageName = null;
		// If the lookup fails, packageName stays null and the tracking suffix carries the literal
		// text "null".
		try {
			packageName = dialog
					.getContext()
					.getPackageManager()
					.getPackageInfo(dialog.getContext().getPackageName(), 0).packageName;
		} catch (Exception e) {
		}

		// The suffix is already percent-encoded (%26 is '&' and %3D is '='), so it sits inside the
		// referrer value. The 1-based tile position is appended after pos_.
		final String from = "%26utm_content%3D" + packageName
				+ "%26utm_campaign%3Dpos_";


		// Maps each clicked icon id to a list position (app_icon_N to ads.get(N-1)). getTitle
		// holds the link that is opened. If the link already contains "referrer" it opens
		// unchanged. Otherwise a referrer value is appended. Example: tile 3, title T, preview P,
		// package com.x gives
		// T&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3DP%26utm_content%3Dcom.x%26utm_campaign%3Dpos_3.
		final OnClickListener appListener = new OnClickListener() {
			public void onClick(View view) {
				if (view.getId() == ResourceIds.Ids.app_icon_1) {
					if (ads.get(0).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(0).getTitle())));
					else {
						String url = ads.get(0).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(0).getPreview() + from + 1;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					// The dialog is dismissed after the view intent starts, on both branches.
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_2) {

					if (ads.get(1).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(1).getTitle())));
					else {
						String url = ads.get(1).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(1).getPreview() + from + 2;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_3) {
					if (ads.get(2).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(2).getTitle())));
					else {
						String url = ads.get(2).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(2).getPreview() + from + 3;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_4) {
					if (ads.get(3).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(3).getTitle())));
					else {
						String url = ads.get(3).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(3).getPreview() + from + 4;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_5) {
					if (ads.get(4).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(4).getTitle())));
					else {
						String url = ads.get(4).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(4).getPreview() + from + 5;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_6) {
					if (ads.get(5).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(5).getTitle())));
					else {
						String url = ads.get(5).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(5).getPreview() + from + 6;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_7) {
					if (ads.get(6).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(6).getTitle())));
					else {
						String url = ads.get(6).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(6).getPreview() + from + 7;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_8) {
					if (ads.get(7).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(7).getTitle())));
					else {
						String url = ads.get(7).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(7).getPreview() + from + 8;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					dialog.dismiss();

				} else if (view.getId() == ResourceIds.Ids.app_icon_9) {
					if (ads.get(8).getTitle().contains("referrer"))
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(ads
										.get(8).getTitle())));
					else {
						String url = ads.get(8).getTitle()
								+ "&referrer=utm_source%3Dcrosspromotionenddialog%26utm_medium%3D"
								+ ads.get(8).getPreview() + from + 9;
						dialog.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					dialog.dismiss();
				}
			}
		};

		// visibleItems counts ads that pass the checks below. It is incremented before the view
		// work, so a tile whose views throw still counts.
		int visibleItems = 0;
		for (int i = 0; i < ads.size(); i++) {
			// An ad qualifies if it has a bundled resource index, or if its cached file path is
			// non-null and that file exists on disk.
			if (ads.get(i).hasIndex()
					|| (AdUtils.getFilePath(AdUtils.cacheDir, ads.get(i)
							.getPath()) != null && new File(AdUtils.getFilePath(
							AdUtils.cacheDir, ads.get(i).getPath())).exists())) {
				
					Log.v("KM", "Resource =" + ads.get(i).getIndex());

				// Only ads without an index get a file URI; indexed ads use setImageResource
				// instead.
				Uri imgUri = null;
				if (!ads.get(i).hasIndex())
					imgUri = Uri.parse(AdUtils.getFilePath(AdUtils.cacheDir,
							ads.get(i).getPath()));
				// Indexed ads have a null imgUri, so they pass only when getIndex() is not -1.
				// File-based ads pass because the path was already found non-null.
				if (imgUri != null || ads.get(i).getIndex() != -1) {
					visibleItems++;
					// The case is the 1-based list position, matching app_icon_N and app_name_N.
					// Positions past 9 match no case but still raise visibleItems.
					switch ((i + 1)) {
					case 1:
						// Each case shows the icon, sets its image, starts the shared animation,
						// attaches appListener and shows the label from getThumbnail. Any
						// exception, such as a slot absent from a 4-slot layout, is logged and
						// ends work on that tile only.
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_1);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);

							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_1);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} catch (Exception e) {
							Log.v("KM", "can't make ad 1 visible");

						}
						break;
					case 2:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_2);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_2);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 2 visible");
						}
						break;
					case 3:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_3);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());

							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_3);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 3 visible");

						}
						break;
					case 4:

						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_4);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_4);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 4 visible");

						}
						break;
					case 5:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_5);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_5);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 5 visible");
						}
						break;

					case 6:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_6);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_6);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 6 visible");
						}
						break;
					case 7:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_7);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_7);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 7 visible");
						}
						break;
					case 8:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_8);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_8);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 8 visible");
						}
						break;
					case 9:
						try {
							ImageView imgView = (ImageView) dialog
									.findViewById(ResourceIds.Ids.app_icon_9);
							imgView.setVisibility(View.VISIBLE);
							if (ads.get(i).hasIndex()) {
								imgView.setImageResource(ads.get(i).getIndex());
							} else
								imgView.setImageURI(imgUri);
							imgView.startAnimation(animation);
							imgView.setOnClickListener(appListener);
							TextView txtView = (TextView) dialog
									.findViewById(ResourceIds.Ids.app_name_9);
							txtView.setVisibility(View.VISIBLE);
							txtView.setText(ads.get(i).getThumbnail());
						} 
						
						
						
						
						catch (Exception e) {
							Log.v("KM", "can't make ad 9 visible");
						}
						break;
					}
				}

			}
		}

		// When no ad qualified, the dialog closes at once.
		if (visibleItems == 0)
			dialog.dismiss();
	}

}
