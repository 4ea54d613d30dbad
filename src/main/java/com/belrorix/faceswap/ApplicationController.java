package com.belrorix.faceswap;

import android.app.Application;

import com.a.a.b.a.d;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.a.a.c.e;

public class ApplicationController extends Application {

	public static final String TAG = ApplicationController.class
			.getSimpleName();

	private static ApplicationController instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Runs once per process, before any activity is created, so the configuration below is in
		// place when screens first load images.
		e.a(getApplicationContext(), "UniversalImageLoader/Cache");

		c_2 options = new c_2.a()
				.a(R.drawable.ic_launcher)
				.a()
				.b()
				.a(d.EXACTLY)
				
				.c();

		d_2.a().a(
				new e_2.a(getApplicationContext()).a(5)
						.b(4)
						.a()
						.a(new com.a.a.a.b.a.d())
						.a(new com.a.a.a.b.a.b(10 * 1024 * 1024))
						.a(new com.a.a.a.a.b.b())
						.a(options).b());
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
