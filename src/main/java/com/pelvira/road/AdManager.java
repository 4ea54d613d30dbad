package com.pelvira.road;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvira.road.media.MediaItem;

import java.io.File;
import java.util.List;

/**
 * Cross-promotion ads: loadAd fetches the end-ad list (AdFetchTask), setAds keeps it and caches
 * its icons (ImageLoadTask); once they are cached an ad is ready. Showing it opens
 * CrossPromoDialog and uses it up; a show asked for by a closing screen waits for the next screen
 * in front. Without a reachable ad server nothing is ever ready.
 */
public class AdManager {

	/**
	 * Reset to false whenever a new list arrives or an ad is shown.
	 */
	public static boolean imagesLoaded = false;

	private static List<MediaItem> ads;
	private static Application application;
	private static Activity currentActivity;
	private static boolean showPending;

	// Keeps the screen in front, for the show calls that name none.
	private static final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			currentActivity = activity;
		}

		@Override
		public void onActivityStarted(Activity activity) {
			currentActivity = activity;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			currentActivity = activity;
			// The flag is cleared before showing, so one pending request shows an ad at most once.
			if (showPending) {
				showPending = false;
				showAd(activity);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// A newer screen may already be current, so only the destroyed current one is
			// forgotten.
			if (currentActivity == activity) {
				currentActivity = null;
			}
		}
	};

	/**
	 * Starts fetching an ad unless one is ready already.
	 */
	public static void loadAd(Application application) {
		// Registers the tracker and sets the cache folder once per Application; repeated calls
		// with the same one skip this.
		if (AdManager.application != application) {
			AdManager.application = application;
			application.registerActivityLifecycleCallbacks(activityTracker);
			AdUtils.cacheDir = new File(application.getCacheDir(), "promo").getAbsolutePath();
		}
		// No new fetch is started while an ad is ready.
		if (!isReady()) {
			new AdFetchTask(application).execute();
		}
	}

	/**
	 * Called with the fetched ads and the icons they need; the ad is ready once the icons are
	 * cached.
	 */
	@SuppressWarnings("unchecked")
	public static void setAds(List<MediaItem> ads, List<MediaItem> images) {
		AdManager.ads = ads;
		imagesLoaded = false;
		// With no remote icons to cache, the ad is ready at once.
		if (images.isEmpty()) {
			imagesLoaded = true;
		} else {
			new ImageLoadTask(application).execute(images);
		}
	}

	private static boolean isReady() {
		return ads != null && !ads.isEmpty() && imagesLoaded;
	}

	public static boolean isAdReady(Application application) {
		return isReady();
	}

	/**
	 * Shows the ready ad over the given screen; the ad is used up.
	 */
	public static void showAd(Activity activity) {
		if (activity == null || !isReady()) {
			return;
		}
		// The list is cleared before the dialog opens, so a second call cannot show the same ads
		// again.
		List<MediaItem> shown = ads;
		ads = null;
		imagesLoaded = false;
		CrossPromoDialog.showCrossPromoDialog(activity, shown);
	}

	/**
	 * Shows the ready ad over the screen in front once the current call is done; when that screen
	 * is closing by then, over the next screen that comes to the front.
	 */
	public static void showAd() {
		// The screen is read now, on the calling thread; it is checked and used later on the main
		// thread.
		final Activity activity = currentActivity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no screen in front, showAd(null) returns and no show is left pending.
				if (activity != null && activity.isFinishing()) {
					showPending = true;
				} else {
					showAd(activity);
				}
			}
		});
	}
}
