/*
 * Starts WelcomeScreen through the package's launcher intent and checks its feature buttons, its
 * promo banner and how it handles runtime permissions. Buttons are found by their label text, and
 * Snackbar views by the support library's ids after the main looper has run. Permission requests
 * are read back through Robolectric's ShadowActivity. Results are fed in by calling
 * onRequestPermissionsResult directly with the request codes the screen uses.
 */
package com.belrorix.faceswap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.faceswap.twophotoswap.TwoPhotoSwapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String CAMERA = Manifest.permission.CAMERA;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Fails early unless the launcher intent names WelcomeScreen, then builds the screen with that
	 * same intent.
	 */
	private WelcomeScreen launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeScreen.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(WelcomeScreen.class, launcher).setup().get();
	}

	/**
	 * Collects texts depth first. Buttons are TextViews, so their labels are included, and unlike
	 * printTexts in Start, hidden views are not skipped.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * findViewsWithText matches views whose text contains the label, ignoring case. The first
	 * match is used, and an empty result or a view that is not a Button throws.
	 */
	private static Button button(WelcomeScreen screen, int label) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found,
				screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	/** The shown Snackbar's text and action, after the main looper has run. */
	private static TextView snackbar(WelcomeScreen screen, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) screen.getWindow().getDecorView().findViewById(id);
	}

	@Test
	public void launcherStartsWelcomeWithSixFeaturesAndPromoBanner() {
		WelcomeScreen screen = launch();
		List<String> shown = new ArrayList<>();
		texts(screen.findViewById(R.id.LinearLayout1), shown);
		for (int label : new int[]{R.string.face_swap, R.string.live_camera, R.string.animal_face,
				R.string.two_photo_swap, R.string.fruit_face, R.string.emoji_swap}) {
			assertTrue(shown.contains(screen.getString(label)));
		}
		LinearLayout banner = (LinearLayout) screen.findViewById(R.id.adViewBottom);
		List<String> bannerTexts = new ArrayList<>();
		texts(banner, bannerTexts);
		// The promo banner must contain this literal text.
		assertTrue(bannerTexts.contains("Men Dress Up"));
	}

	@Test
	public void withoutPermissionsTheSystemRequestIsMade() {
		WelcomeScreen screen = launch();
		ShadowActivity shadow = shadowOf(screen);
		button(screen, R.string.fruit_face).performClick();
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(205, request.requestCode);
		// The fruit-face button asks for read and write storage, with request code 205.
		assertArrayEquals(new String[]{READ, WRITE}, request.requestedPermissions);
		// Robolectric records requestPermissions as a started activity with
		// ACTION_REQUEST_PERMISSIONS.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

		button(screen, R.string.live_camera).performClick();
		request = shadow.getLastRequestedPermission();
		// The live-camera button asks for the camera and write storage, with request code 201.
		assertEquals(201, request.requestCode);
		assertArrayEquals(new String[]{CAMERA, WRITE}, request.requestedPermissions);
	}

	@Test
	public void refusedPermissionOffersTheAppSettings() {
		WelcomeScreen screen = launch();
		// Feeds in a result with both permissions denied for request code 200.
		screen.onRequestPermissionsResult(200, new String[]{READ, WRITE},
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(screen.getString(R.string.permissions_not_granted_rw),
				snackbar(screen, android.support.design.R.id.snackbar_text).getText().toString());
		snackbar(screen, android.support.design.R.id.snackbar_action).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent must point at this package through a "package:" URI.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// After a grant made in the settings, the same result opens the flow.
		shadowOf(app).grantPermissions(READ, WRITE);
		// Both 0 values are PERMISSION_GRANTED; with the grant in place, the result for code 204
		// opens TwoPhotoSwapActivity.
		screen.onRequestPermissionsResult(204, new String[]{READ, WRITE}, new int[]{0, 0});
		assertEquals(TwoPhotoSwapActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rationaleExplainsFirstThenRequests() {
		// The rationale flag is set before launch, so the very first click already sees it.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		WelcomeScreen screen = launch();
		button(screen, R.string.live_camera).performClick();
		// No permission request is made at the click itself.
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertEquals(screen.getString(R.string.all_permissions_not_granted),
				snackbar(screen, android.support.design.R.id.snackbar_text).getText().toString());
		snackbar(screen, android.support.design.R.id.snackbar_action).performClick();
		// The Snackbar action makes the request, with request code 201.
		assertEquals(201, shadowOf(screen).getLastRequestedPermission().requestCode);
	}
}
