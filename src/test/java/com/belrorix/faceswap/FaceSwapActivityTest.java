/*
 * Robolectric tests that drive the face-swap screens on synthetic photos. photo draws coloured
 * ovals into a PNG in the cache dir, and startSwap launches FaceSwapActivity and settles its held
 * background work. shown reads back what the sticker view displays in photo coordinates, so that
 * assertFaceColor can tell which face colour sits where. The tests cover a two-face swap reached
 * from the welcome screen with hold-to-compare and save, a one-face photo sent to the demo screen
 * and back to the picker, a detector whose second face lacks an eye, and a missing file.
 */
package com.belrorix.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrorix.library.gallery.GalleryTabActivity;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceSwapActivityTest extends PhotoScreenTestBase {

	/**
	 * LIGHT and DARK lie far apart: their channel distance is 66 + 88 + 90 = 244, so a pixel from
	 * either face is clearly nearer one of them.
	 */
	static final int LIGHT = Color.rgb(236, 192, 160);
	static final int DARK = Color.rgb(170, 104, 70);
	/** Two faces of different size in a 400x300 photo. */
	static final RectF FACE_A = new RectF(40, 60, 160, 210);
	/**
	 * The centres used by the tests are (100, 135) for FACE_A and (280, 152.5) for FACE_B; the
	 * faces are 120x150 and 100x125.
	 */
	static final RectF FACE_B = new RectF(230, 90, 330, 215);

	/** A 400x300 blue photo with a skin-toned oval per face, written as a PNG. */
	static File photo(String name, RectF[] faces, int[] colors) throws Exception {
		// The size 400x300 must match the photo size that the tests pass to shown().
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(60, 90, 150));
		Paint paint = new Paint();
		// colors must be at least as long as faces, one colour per oval.
		for (int i = 0; i < faces.length; i++) {
			paint.setColor(colors[i]);
			canvas.drawOval(faces[i], paint);
		}
		// The file is written to the app's cache dir so that its path can travel as the "path" or
		// "url" extra.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Sum of absolute channel differences, ignoring alpha; it ranges from 0 to 765.
	 */
	static double distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	/** The pixel at photo point (x, y) is closer to the expected face colour than to the other one. */
	static void assertFaceColor(int expected, int other, Bitmap bitmap, float x, float y) {
		// The cast truncates, so FACE_B.centerY() of 152.5 reads row 152.
		int pixel = bitmap.getPixel((int) x, (int) y);
		assertTrue(Integer.toHexString(pixel), distance(pixel, expected) < distance(pixel, other));
	}

	/** What the StickerView shows, mapped back to photo pixels (the view fits the photo, centred). */
	private static Bitmap shown(View view, int photoWidth, int photoHeight) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// The view fits the photo whole and centres it. Example: an 800x900 view gives scale
		// min(2, 3) = 2, a drawn photo of 800x600, left 0 and top (900 - 600) / 2 = 150.
		float scale = Math.min((float) view.getWidth() / photoWidth, (float) view.getHeight() / photoHeight);
		int left = Math.round((view.getWidth() - photoWidth * scale) / 2);
		int top = Math.round((view.getHeight() - photoHeight * scale) / 2);
		// Crops the photo's rectangle out of the drawn view and scales it back to the photo size
		// with filtering, so photo coordinates index the result directly.
		Bitmap cut = Bitmap.createBitmap(drawn, left, top, Math.round(photoWidth * scale), Math.round(photoHeight * scale));
		return Bitmap.createScaledBitmap(cut, photoWidth, photoHeight, true);
	}

	private FaceSwapActivity startSwap(Intent intent) {
		// setup() runs the activity through create, start, resume and visible; settle() then runs
		// the held AsyncTasks and what they post back.
		FaceSwapActivity activity = Robolectric.buildActivity(FaceSwapActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	@Test
	public void galleryPhotoWithTwoFacesIsSwappedShownAndSaved() throws Exception {
		File photo = photo("two.png", new RectF[]{FACE_A, FACE_B}, new int[]{LIGHT, DARK});
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// The button is found by its label text, so a change to R.string.face_swap moves the test
		// with it.
		findButton(welcome.getWindow().getDecorView(), welcome.getString(R.string.face_swap)).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(GalleryTabActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The gallery is started for a result with request code 200; the same code is checked on
		// the retry path.
		assertEquals(200, picker.requestCode);
		// Stands in for the gallery answering with the chosen file under "path"; the welcome
		// screen is expected to forward it to the swap screen as "url".
		shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("path", photo.getPath()));
		Intent swap = shadowOf(welcome).getNextStartedActivity();
		assertEquals(photo.getPath(), swap.getStringExtra("url"));

		FaceSwapActivity activity = startSwap(swap);
		View sticker = activity.findViewById(R.id.sticker);
		Bitmap result = shown(sticker, 400, 300);
		// After the swap, B's centre shows A's colour and A's centre shows B's.
		assertFaceColor(LIGHT, DARK, result, FACE_B.centerX(), FACE_B.centerY());
		assertFaceColor(DARK, LIGHT, result, FACE_A.centerX(), FACE_A.centerY());

		// holding a finger on the picture shows the original, lifting it the swap again
		int[] at = new int[2];
		// Touches go through the decor view in window coordinates, so the sticker's window offset
		// plus 10 pixels lands just inside it.
		sticker.getLocationInWindow(at);
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		Bitmap original = shown(sticker, 400, 300);
		// While the finger is down, the original photo is shown: A's centre is LIGHT again.
		assertFaceColor(LIGHT, DARK, original, FACE_A.centerX(), FACE_A.centerY());
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		assertFaceColor(DARK, LIGHT, shown(sticker, 400, 300), FACE_A.centerX(), FACE_A.centerY());

		// Saving runs in the background, so settle() must run before the started activity is read.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		// The saved file is named by the "imageUrl" extra and is checked at the same photo
		// coordinates.
		Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("imageUrl"));
		assertNotNull(saved);
		assertFaceColor(LIGHT, DARK, saved, FACE_B.centerX(), FACE_B.centerY());
		assertFaceColor(DARK, LIGHT, saved, FACE_A.centerX(), FACE_A.centerY());
	}

	@Test
	public void photoWithOneFaceGoesToDemoScreenAndRetryPicksAgain() throws Exception {
		File photo = photo("one.png", new RectF[]{FACE_A}, new int[]{LIGHT});
		// Starts the swap screen directly with the "url" extra, skipping the welcome screen.
		FaceSwapActivity activity = startSwap(new Intent(app, FaceSwapActivity.class).putExtra("url", photo.getPath()));
		Intent demo = shadowOf(activity).getNextStartedActivity();
		assertEquals(FaceSwapDemoActivity.class.getName(), demo.getComponent().getClassName());
		// The swap screen hands off to the demo screen and finishes itself.
		assertTrue(activity.isFinishing());

		FaceSwapDemoActivity demoActivity = Robolectric.buildActivity(FaceSwapDemoActivity.class, demo).setup().get();
		assertEquals(demoActivity.getString(R.string.please_select_photo_with_2_face),
				((TextView) demoActivity.findViewById(R.id.txtViewAlertMessage)).getText().toString());
		// The retry button re-opens the gallery picker, with the same class and request code 200
		// as from the welcome screen.
		findButton(demoActivity.getWindow().getDecorView(), demoActivity.getString(R.string.swap_retry)).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(demoActivity).getNextStartedActivityForResult();
		assertEquals(GalleryTabActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(200, picker.requestCode);
		shadowOf(demoActivity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("path", photo.getPath()));
		// The picked path goes straight back to FaceSwapActivity as "url", and the demo screen
		// finishes.
		Intent again = shadowOf(demoActivity).getNextStartedActivity();
		assertEquals(FaceSwapActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(photo.getPath(), again.getStringExtra("url"));
		assertTrue(demoActivity.isFinishing());
	}

	/** A detector that finds two faces, the second without its left eye. */
	@Implements(FaceDetector.class)
	public static class SecondFaceOneEyed {
		@Implementation
		protected SparseArray<Face> detect(Frame frame) throws Exception {
			SparseArray<Face> faces = new SparseArray<>();
			faces.put(0, FaceSwapRulesTest.face(0, FaceSwapRulesTest.BIG, Landmark.RIGHT_EYE, Landmark.LEFT_EYE));
			// A left type of -1 makes face() leave out the left eye, so this face has a single
			// landmark.
			faces.put(1, FaceSwapRulesTest.face(1, FaceSwapRulesTest.SMALL, Landmark.RIGHT_EYE, -1));
			return faces;
		}
	}

	/**
	 * Only this test swaps in SecondFaceOneEyed; the others use the detector as Robolectric leaves
	 * it.
	 */
	@Test
	@Config(shadows = SecondFaceOneEyed.class)
	public void photoThatCannotBeSwappedStaysShownAndIsSaved() throws Exception {
		File photo = photo("one-eyed.png", new RectF[]{FACE_A, FACE_B}, new int[]{LIGHT, DARK});
		FaceSwapActivity activity = startSwap(new Intent(app, FaceSwapActivity.class).putExtra("url", photo.getPath()));
		// No swap happens, yet the photo stays shown: A's centre keeps its own LIGHT colour.
		assertFaceColor(LIGHT, DARK, shown(activity.findViewById(R.id.sticker), 400, 300), FACE_A.centerX(), FACE_A.centerY());
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("imageUrl"));
		// The saved picture is the photo unchanged, each face in its own colour.
		assertFaceColor(LIGHT, DARK, saved, FACE_A.centerX(), FACE_A.centerY());
		assertFaceColor(DARK, LIGHT, saved, FACE_B.centerX(), FACE_B.centerY());
	}

	@Test
	public void unreadablePhotoGoesToDemoScreen() {
		// The file does not exist, so the photo cannot be read and the screen must go to the demo
		// screen.
		FaceSwapActivity activity = startSwap(new Intent(app, FaceSwapActivity.class)
				.putExtra("url", new File(app.getCacheDir(), "missing.png").getPath()));
		assertEquals(FaceSwapDemoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
