/*
 * Robolectric tests for the live-camera screen. The DeviceCamera shadow records which camera
 * starts previewing and answers takePicture with a prepared JPEG. setUp registers a back and a
 * front camera, and startTracking opens the screen from the welcome button, fires the surface
 * callbacks by hand so the camera starts, and feeds one synthetic NV21 frame with a face. The
 * tests read the overlay view and the saved pictures to check that the chosen face follows the
 * tracked face, that swipes wrap around the face list, that the face strip hides when idle, and
 * how saving behaves without camera permission or with only a front camera.
 */
package com.belrorix.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrorix.faceswap.camera.CameraSourcePreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * DeviceCamera replaces the camera shadow in every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceTrackerActivityTest.DeviceCamera.class)
public class FaceTrackerActivityTest extends PhotoScreenTestBase {

	/**
	 * SKIN and BACKGROUND are also the colours drawn by frameWithFace.
	 */
	static final int SKIN = Color.rgb(224, 172, 140);
	static final int BACKGROUND = Color.rgb(60, 90, 150);
	/**
	 * The funny-face colours are fully opaque, and assertColor allows a channel distance below 40
	 * around each.
	 */
	static final int CAT = 0xFFFF9800, HORSE = 0xFF8B5A2B, GIRAFFE = 0xFFFDD835;

	/**
	 * The device's camera as far as Robolectric leaves it to the host: remembers the camera that
	 * previews, and delivers a JPEG picture on the main thread like a camera does.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * These statics outlive a single test: setUp resets previewing, and save() sets picture
		 * just before the save menu click.
		 */
		static DeviceCamera previewing;
		static byte[] picture;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			// Holds the last camera that started previewing, so startTracking can feed frames to
			// it.
			previewing = this;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				final Camera.PictureCallback jpeg) {
			// Posting instead of calling back at once means the picture arrives at the next
			// main-looper idle, which settle() provides.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, null));
		}
	}

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Back at 90 degrees and front at 270 are the usual sensor mountings on a portrait phone.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		// Cleared so that a camera from an earlier test cannot satisfy the check in startTracking.
		DeviceCamera.previewing = null;
	}

	@After
	public void tearDown() {
		// Camera info is static in the shadow, so ids 0 and 1 would otherwise carry over into the
		// next test.
		ShadowCamera.clearCameraInfo();
	}

	/** A 320x240 NV21 preview frame: a skin-toned oval in the middle of a blue background. */
	static byte[] frameWithFace() {
		int width = 320, height = 240;
		// NV21 is a full-size Y plane (320 * 240 = 76800 bytes) followed by interleaved V/U at
		// quarter resolution (38400 bytes), 115200 in all.
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The face is an ellipse centred at (160, 120) with radii of 60 across and 50
				// down.
				float dx = (x - 160) / 60f, dy = (y - 120) / 50f;
				int c = dx * dx + dy * dy < 1 ? SKIN : BACKGROUND;
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// BT.601 luma. For SKIN: 0.299*224 + 0.587*172 + 0.114*140 ≈ 183.9, stored in the
				// byte's low 8 bits as 183.
				nv21[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
				if (x % 2 == 0 && y % 2 == 0) {
					// One chroma pair serves each 2x2 block. Chroma row y / 2 is width bytes long,
					// and an even x is the offset of its V byte, with U right after it.
					int uv = width * height + (y / 2) * width + x;
					// V (red difference) comes first in NV21, then U (blue difference) on the next
					// line, each offset by 128.
					nv21[uv] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
					nv21[uv + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
				}
			}
		}
		return nv21;
	}

	static double distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	static void assertColor(int expected, int pixel) {
		assertTrue(Integer.toHexString(pixel), distance(pixel, expected) < 40);
	}

	/** Welcome's live camera button → FaceTrackerActivity, its surface made, a face in the frames. */
	private FaceTrackerActivity startTracking() {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		findButton(welcome.getWindow().getDecorView(), welcome.getString(R.string.live_camera)).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FaceTrackerActivity.class.getName(), intent.getComponent().getClassName());
		FaceTrackerActivity activity = Robolectric.buildActivity(FaceTrackerActivity.class, intent).setup().get();

		// Robolectric never creates surfaces, so the preview's SurfaceView callbacks are fired by
		// hand to let the camera start.
		SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertNotNull("front camera previewing", DeviceCamera.previewing);
		// Hands the frame to the preview callback the camera registered; settle() runs the
		// detection work and redraws.
		DeviceCamera.previewing.invokePreviewCallback(frameWithFace());
		settle();
		return activity;
	}

	private static Bitmap drawOverlay(FaceTrackerActivity activity) {
		View overlay = activity.findViewById(R.id.faceOverlay);
		Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(drawn));
		return drawn;
	}

	private static int overlayCenter(FaceTrackerActivity activity) {
		Bitmap drawn = drawOverlay(activity);
		return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
	}

	/**
	 * Children of face_container are the face choices in list order; index 4 shows as "Cat" and 7
	 * as "Giraffe".
	 */
	private static void chooseFace(FaceTrackerActivity activity, int index) {
		((ViewGroup) activity.findViewById(R.id.face_container)).getChildAt(index).performClick();
	}

	/**
	 * A down and an up 100 ms apart at y 100, with no move events in between.
	 */
	private static void swipe(FaceTrackerActivity activity, float fromX, float toX) {
		View preview = activity.findViewById(R.id.preview);
		long now = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static String shownName(FaceTrackerActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtFaceName)).getText().toString();
	}

	/** Save with the camera taking a 640x480 picture of the background; the files saved. */
	private File[] save(FaceTrackerActivity activity) {
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(BACKGROUND);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		DeviceCamera.picture = jpeg.toByteArray();
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		// Lists the app-named folder under Pictures; listFiles gives null when that folder was
		// never made, which the permission test relies on.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app.getString(R.string.app_name)).listFiles();
	}

	@Test
	public void chosenFaceIsDrawnOverTrackedFaceAndSaved() throws Exception {
		FaceTrackerActivity activity = startTracking();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.face_container).getVisibility());

		chooseFace(activity, 4);
		settle();
		assertEquals("Cat", shownName(activity));
		Bitmap overlay = drawOverlay(activity);
		assertColor(CAT, overlay.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2));
		// The overlay stays transparent away from the face.
		assertEquals(0, Color.alpha(overlay.getPixel(2, 2)));

		// the face leaves the frames: the funny face goes with it
		DeviceCamera.previewing.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		settle();
		assertEquals(0, Color.alpha(overlayCenter(activity)));
		// The face comes back before saving, so the saved picture has a face to carry the overlay.
		DeviceCamera.previewing.invokePreviewCallback(frameWithFace());
		settle();

		File[] saved = save(activity);
		assertNotNull(saved);
		// Exactly one picture file is expected in the folder.
		assertEquals(1, saved.length);
		byte[] png = Files.readAllBytes(saved[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The saved picture combines the camera JPEG (background at the corner) with the chosen
		// face drawn in the middle.
		assertColor(CAT, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertColor(BACKGROUND, picture.getPixel(2, 2));
	}

	@Test
	public void swipesWrapAroundTheFaceList() {
		FaceTrackerActivity activity = startTracking();
		chooseFace(activity, 7);
		assertEquals("Giraffe", shownName(activity));

		// Giraffe at index 7 is last, and the next face wraps to Horse, the first.
		swipe(activity, 250, 50); // to the left: next, past the last face
		assertEquals("Horse", shownName(activity));
		assertColor(HORSE, overlayCenter(activity));

		swipe(activity, 50, 250); // to the right: previous, before the first face
		assertEquals("Giraffe", shownName(activity));
		assertColor(GIRAFFE, overlayCenter(activity));
	}

	@Test
	public void faceStripHidesAfterIdleTimeoutAndComesBackOnTouch() {
		FaceTrackerActivity activity = startTracking();
		View strip = activity.findViewById(R.id.face_container);

		// Worked timing: 4 s, then a choice, then 4 s more, and the strip is still shown, so the
		// choice restarted the count. After 2 s more (6 s since the choice) it is gone, so the
		// timeout lies between 4 and 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		chooseFace(activity, 0); // a choice restarts the count
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, strip.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, strip.getVisibility());

		// A swipe of zero distance still counts as a touch and brings the strip back.
		swipe(activity, 100, 100);
		assertEquals(View.VISIBLE, strip.getVisibility());
	}

	@Test
	public void saveWithoutCameraPermissionSavesNothing() {
		// Without camera permission nothing is saved, so the pictures folder is never made and
		// save() returns null.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		FaceTrackerActivity activity = Robolectric.buildActivity(FaceTrackerActivity.class).setup().get();
		assertNull(save(activity));
	}

	@Test
	public void deviceWithOnlyAFrontCameraSavesThePicture() {
		// Only a front camera at id 0 is left; startTracking still needs a camera to preview, and
		// saving must still write one picture.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		assertEquals(1, save(startTracking()).length);
	}
}
