/*
 * Robolectric tests for SharingActivity, started with an "imageUrl" extra naming a saved image.
 * installSharingApp registers a fake package with an activity that accepts ACTION_SEND of
 * image/jpeg. The tests check the preview, that per-app buttons appear only for installed packages
 * once the screen is paused and resumed, which intents the generic and per-app shares start, and
 * that nothing starts when the image file is missing.
 */
package com.belrorix.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The five per-app button containers, all expected GONE while no sharing package is installed.
	 */
	private static final int[] APP_LAYOUTS = {R.id.layout_facebook, R.id.layout_instagram, R.id.layout_twitter,
			R.id.layout_whatsapp, R.id.layout_snapchat};

	/** Installs a package with an activity that receives image shares. */
	private void installSharingApp(String packageName) throws Exception {
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packageManager.installPackage(info);
		// Both the package and an activity with an ACTION_SEND image/jpeg filter are registered
		// for the package name.
		ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/jpeg");
		packageManager.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void previewGenericShareAndButtonsOnlyForInstalledApps() throws Exception {
		Bitmap image = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		// A uniform colour saved as a lossless PNG lets the preview's centre pixel be compared
		// exactly, even after scaling.
		new Canvas(image).drawColor(Color.rgb(200, 40, 40));
		File file = new File(app.getExternalFilesDir(null), "saved.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<SharingActivity> controller = Robolectric.buildActivity(SharingActivity.class,
				new Intent(app, SharingActivity.class).putExtra("imageUrl", file.getPath())).setup();
		SharingActivity activity = controller.get();

		Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.drawingView)).getDrawable()).getBitmap();
		assertEquals(Color.rgb(200, 40, 40), preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
		for (int id : APP_LAYOUTS) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_share).getVisibility());

		// The generic share opens a system chooser that wraps an ACTION_SEND of image/jpeg
		// carrying the file as EXTRA_STREAM.
		activity.findViewById(R.id.imgView_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		installSharingApp("com.facebook.katana");
		installSharingApp("com.whatsapp");
		// The packages are installed after setup, so the screen is paused and resumed before the
		// buttons are checked again.
		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_facebook).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_whatsapp).getVisibility());
		// A package that was never installed keeps its button hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_twitter).getVisibility());

		activity.findViewById(R.id.imgView_facebook).performClick();
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, facebook.getAction());
		// Each per-app share targets its package directly instead of going through a chooser.
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertNotNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.imgView_whatsapp).performClick();
		Intent whatsapp = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", whatsapp.getPackage());
		// The stream Uri's string form is the file's plain path.
		assertEquals(file.getPath(), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void sharesOfAnImageThatDidNotLoadDoNothing() throws Exception {
		installSharingApp("com.facebook.katana");
		installSharingApp("com.instagram.android");
		installSharingApp("com.snapchat.android");
		SharingActivity activity = Robolectric.buildActivity(SharingActivity.class, new Intent(app, SharingActivity.class)
				.putExtra("imageUrl", new File(app.getCacheDir(), "missing.png").getPath())).setup().get();
		for (int id : new int[]{R.id.imgView_share, R.id.imgView_facebook, R.id.imgView_instagram, R.id.imgView_snapchat}) {
			activity.findViewById(id).performClick();
		}
		// None of the four share clicks started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
