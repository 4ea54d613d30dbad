/*
 * Robolectric tests for the gallery picker, plus public static helpers that the multi-selection
 * tests reuse. picture writes small solid images to external storage. waitUntil and waitForAdapter
 * poll while idling the main looper, so results posted from background loading reach the views.
 * tap clicks an adapter item by position. One test goes from the welcome button through the
 * gallery to the face swap screen. The other serves background images from StubServer, which the
 * @After method stops after each test.
 */
package com.belrorix.library.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrorix.faceswap.FaceSwapActivity;
import com.belrorix.faceswap.WelcomeScreen;
import com.belrorix.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTabActivityTest {

	/** Draws a small picture and saves it on the external storage under folder/name. */
	public static File picture(String folder, String name, int color) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		// Parent folders are created first so that nested folders such as DCIM/Camera work on an
		// empty storage.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The format follows the name: .png gives PNG and anything else gives JPEG at quality
			// 90, always on a 40x30 solid bitmap.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Lets the album scan finish in the background and its result reach the screen. */
	public static void waitForAdapter(final AdapterView<?> view, final int count) throws Exception {
		// Requires the exact count, not just a loaded adapter, so a partly filled list keeps the
		// loop waiting.
		waitUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() == count);
	}

	/** Runs the main looper until the condition holds (20 s at most), for work on other threads. */
	public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s of wall time. Between checks the thread sleeps 10 ms so background
		// threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is called again here, so a timeout fails this assertion rather than
		// returning quietly.
		assertTrue(condition.call());
	}

	public static void tap(AdapterView<?> view, int position) {
		// The item view comes fresh from the adapter with no view to reuse, and the position is
		// passed as both the position and the id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void galleryButtonPicksAlbumPhotoAndOpensFaceSwap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted first, before any screen reads the storage.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// a.jpg is a minute newer than b.jpg. Because tapping photo 0 later returns a.jpg, the
		// newest photo must come first.
		File chosen = picture("DCIM/Camera", "a.jpg", Color.RED);
		picture("DCIM/Camera", "b.jpg", Color.GREEN).setLastModified(chosen.lastModified() - 60000);
		picture("Pictures", "c.png", Color.BLUE);
		// An empty folder sits beside the two folders that hold pictures, yet only 2 albums are
		// expected, so folders without images are not listed.
		new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();

		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		ArrayList<View> buttons = new ArrayList<View>();
		// The face swap button is found by its visible text.
		welcome.getWindow().getDecorView().findViewsWithText(buttons,
				welcome.getString(R.string.face_swap), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		// The gallery must be started for a result so that the welcome screen can receive the
		// chosen path.
		ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(GalleryTabActivity.class.getName(), request.intent.getComponent().getClassName());

		GalleryTabActivity gallery = Robolectric.buildActivity(GalleryTabActivity.class,
				request.intent).setup().get();
		assertEquals(welcome.getString(R.string.select_image),
				((TextView) gallery.findViewById(R.id.gallery_lib_txtTitle)).getText().toString());
		// Started this way, the gallery hides the web search tab.
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_lib_webSearchTab).getVisibility());
		AdapterView<?> albums = (AdapterView<?>) gallery.findViewById(R.id.listViewImage);
		waitForAdapter(albums, 2);
		tap(albums, 0);
		AdapterView<?> photos = (AdapterView<?>) gallery.findViewById(R.id.gridGallery);
		assertEquals(View.VISIBLE, photos.getVisibility());
		assertEquals(2, photos.getAdapter().getCount());
		// Tapping a photo finishes the gallery with RESULT_OK and the file's absolute path in the
		// path extra.
		tap(photos, 0);

		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		Intent result = shadowOf(gallery).getResultIntent();
		assertEquals(chosen.getAbsolutePath(), result.getStringExtra("path"));
		// Feeding that result back to the welcome screen must start face swap with the same path
		// in url.
		shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, result);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FaceSwapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(chosen.getAbsolutePath(), next.getStringExtra("url"));
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void backgroundsTabShowsForestFirstAndReturnsTheDownloadedImage() throws Exception {
		StubServer.start();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), GalleryTabActivity.class)
				.putExtra(IntentExtras.titleOfScreen, "Backgrounds")
				.putExtra(IntentExtras.topBackgroundEnable, true);
		final GalleryTabActivity gallery = Robolectric.buildActivity(GalleryTabActivity.class, start).setup().get();
		gallery.findViewById(R.id.gallery_lib_topBackgroundTab).performClick();
		final AdapterView<?> images = (AdapterView<?>) gallery.findViewById(R.id.gridview_web_images);
		waitForAdapter(images, 2);
		assertTrue(StubServer.requests().contains("media.example/topbackgrounds/forests.json"));
		// The forest adapter is kept so the wait after the nature tap can tell when a new adapter
		// replaces it.
		final Object forest = images.getAdapter();

		gallery.findViewById(R.id.imageButtonNature).performClick();
		waitUntil(() -> images.getAdapter() != forest && images.getAdapter().getCount() == 2);
		// an image that cannot be written is not returned, and the screen stays for another tap
		File blocked = new File(Environment.getExternalStorageDirectory(), "fbsource.png");
		// A directory created under the file name makes the write fail.
		blocked.mkdirs();
		tap(images, 1);
		// The failed write ends with the progress dialog closed and the gallery still open for
		// another tap.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(gallery.isFinishing());
		blocked.delete();
		tap(images, 1);
		// After the directory is removed, the same tap downloads, writes a non-empty file and
		// finishes with its path.
		waitUntil(gallery::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		File saved = new File(shadowOf(gallery).getResultIntent().getStringExtra("path"));
		assertTrue(saved.length() > 0);
		assertTrue(StubServer.requests().contains("media.example/topbackgrounds/nature/nature2.png"));
	}
}
