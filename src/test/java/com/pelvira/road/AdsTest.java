/*
 * Robolectric tests of the ad shown when the user leaves the app, driven through back presses on
 * the app's screens. Tests that start StubServer get the ad list, icons and install report from
 * local files, and stopServer shuts it after each test. waitFor bridges the background fetches and
 * the main thread: it polls a condition while running the tasks queued on the main looper. The
 * checks then read the dialog views, the next started intent and the HTTPS requests StubServer
 * recorded.
 */
package com.pelvira.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorix.faceswap.FaceSwapDemoActivity;
import com.belrorix.faceswap.WelcomeScreen;
import com.belrorix.library.ResourceIds;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Runs after every test, failed ones too. stop() does nothing when no server runs, as in the
	 * test without one. start() returns early while a server is up, so without this the next test
	 * would keep the old server and its request lists.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	// With the ad server up (the ad list fetched over HTTPS), back on the welcome screen shows
	// the end dialog with the served apps and their cached icons; an icon opens its store link and
	// the ad is used up.
	@Test
	public void backOnWelcomeShowsServedAppsThenClosesOnceUsedUp() throws Exception {
		StubServer.start();
		final WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// The fetch runs off the main thread and its result comes back through main-looper tasks,
		// so the readiness check has to be polled with the looper drained between tries.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AdManager.isAdReady(welcome.getApplication());
			}
		});
		// httpsRequests() returns a copy taken at this moment, each entry host + path + query with
		// no scheme, so this proves the endad call went over HTTPS.
		String secure = StubServer.httpsRequests().toString();
		assertTrue(secure, secure.contains("apps.promo-host.example/adserver/api/2/endad?"));

		// With an ad ready, the first back press opens the dialog instead of finishing the screen.
		welcome.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(welcome.isFinishing());
		String[] names = { "Color Puzzle", "Tiny Notes", "Star Camera", "Word Garden" };
		// The expected colour of each served icon at pixel (48, 48), read after the bitmap is
		// decoded, so each icon must be at least 49 pixels wide and high.
		int[] colors = { 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA };
		int[] nameIds = { ResourceIds.Ids.app_name_1, ResourceIds.Ids.app_name_2,
				ResourceIds.Ids.app_name_3, ResourceIds.Ids.app_name_4 };
		int[] iconIds = { ResourceIds.Ids.app_icon_1, ResourceIds.Ids.app_icon_2,
				ResourceIds.Ids.app_icon_3, ResourceIds.Ids.app_icon_4 };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) dialog.findViewById(nameIds[i])).getText().toString());
			ImageView icon = (ImageView) dialog.findViewById(iconIds[i]);
			assertEquals(View.VISIBLE, icon.getVisibility());
			assertEquals(colors[i], ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(48, 48));
		}

		// Clicking the second icon must start a store view of that app whose referrer is
		// URL-encoded (%3D for =, %26 for &) and names the app in utm_medium.
		dialog.findViewById(ResourceIds.Ids.app_icon_2).performClick();
		Intent store = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith(
				"https://play.google.com/store/apps/details?id=com.example.tinynotes&referrer="
						+ "utm_source%3Dcrosspromotionenddialog%26utm_medium%3Dendad_tinynotes"));
		// The click also closes the dialog, and the ad counts as used.
		assertFalse(dialog.isShowing());

		// No ad is left, so this back press finishes the screen.
		welcome.onBackPressed();
		assertTrue(welcome.isFinishing());
	}

	// An ad asked for by a screen that closes in the same call waits for the screen beneath.
	@Test
	public void adAskedForByAClosingScreenShowsOnTheScreenBeneath() throws Exception {
		StubServer.start();
		ActivityController<FaceSwapDemoActivity> demo = Robolectric.buildActivity(FaceSwapDemoActivity.class).setup();
		final ActivityController<WelcomeScreen> welcome = Robolectric.buildActivity(WelcomeScreen.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AdManager.isAdReady(welcome.get().getApplication());
			}
		});
		// Welcome goes to the background and the demo screen comes to the front, so the back press
		// below comes from the screen that closes itself.
		welcome.pause().stop();
		demo.pause().resume();

		demo.get().onBackPressed();
		// Runs every queued main-thread task, so a dialog posted for later would already exist
		// when the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(demo.get().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(AdManager.isAdReady(welcome.get().getApplication()));

		// Bringing welcome back to the front shows the waiting dialog there, and that uses up the
		// ad.
		welcome.restart().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AdManager.isAdReady(welcome.get().getApplication()));
	}

	// Without the ad server: nothing gets ready and back closes the welcome screen.
	@Test
	public void backOnWelcomeClosesWithoutAdServer() throws Exception {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		CountDownLatch fetched = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order they were submitted, so once
		// this task counts down, every task queued there earlier has ended. await fails the test
		// after 20 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		assertTrue(fetched.await(20, TimeUnit.SECONDS));
		// Delivers whatever those tasks posted back to the main thread before readiness is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(AdManager.isAdReady(welcome.getApplication()));
		welcome.onBackPressed();
		assertTrue(welcome.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// The install-referrer broadcast reports the install with the referrer's utm fields, over
	// HTTPS.
	@Test
	public void installReferrerBroadcastReportsInstallToAdServer() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
				"utm_source=crosspromotionenddialog&utm_medium=endad_x&utm_content=com.example.other&utm_campaign=pos_2"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return installReport() != null;
			}
		});
		String report = installReport();
		// The report lists the utm fields in its own order. utm_term reads null because the
		// referrer carries none, and the app's package is added.
		assertTrue(report, report.contains("utm_content=com.example.other&utm_source=crosspromotionenddialog"
				+ "&utm_medium=endad_x&utm_term=null&utm_campaign=pos_2&package=com.belrorix.faceswap&"));
	}

	/**
	 * The first HTTPS request recorded for the appinstall path, or null while none has arrived.
	 */
	private static String installReport() {
		for (String request : StubServer.httpsRequests()) {
			if (request.startsWith("apps.promo-host.example/adserver/api/2/appinstall")) {
				return request;
			}
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 tries of 25 ms each, about ten seconds, draining the main looper after each
		// sleep.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition that turns true on the last try passes;
		// otherwise the test fails with a plain assertion error.
		assertTrue(condition.call());
	}
}
