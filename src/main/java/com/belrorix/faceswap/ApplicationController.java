/*
 * Sets up the application-wide image loader once per process start, before any activity runs, and
 * keeps the Application object in a static field.
 */
package com.belrorix.faceswap;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

/**
 * onCreate here runs only if the manifest names this class as the application class.
 */
public class ApplicationController extends Application {

	public static final String TAG = ApplicationController.class
			.getSimpleName();

	private static ApplicationController instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first, so the static reference is set before image loader setup begins.
		instance = this;

		StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");

		// Every display call made without its own options uses these defaults: show the launcher
		// icon while loading, cache in memory and on disk, and scale exactly to the target size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				
				.build();

		// The LRU memory cache holds 10 * 1024 * 1024 = 10,485,760 bytes.
		ImageLoader.getInstance().init(
				new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(5)
						.threadPriority(4)
						.denyCacheImageMultipleSizesInMemory()
						.memoryCache(new WeakMemoryCache())
						.memoryCache(new LruMemoryCache(10 * 1024 * 1024))
						.diskCacheFileNameGenerator(new Md5FileNameGenerator())
						.defaultDisplayImageOptions(options).build());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
