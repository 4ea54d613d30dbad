/*
 * Checks the animal-mask screen: placing a mask from the eyes found in the photo, its grey and
 * coloured renderings, saving, falling back to the demo screen, and the touch handling of
 * AnimalMaskView. Test photos are blue PNGs written to the cache directory, with an optional
 * skin-toned oval and two dark eyes at fixed fractions of that oval; photo and pickThroughWelcome
 * are public static. Positions are compared in view pixels. Photo pixels are converted through the
 * view's dest rectangle, and mask pixels through the item's scaled width.
 */
package com.belrorix.faceswap.animalmask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrorix.faceswap.PhotoScreenTestBase;
import com.belrorix.faceswap.FaceSwapDemoActivity;
import com.belrorix.faceswap.R;
import com.belrorix.faceswap.SharingActivity;
import com.belrorix.faceswap.WelcomeScreen;
import com.belrorix.faceswap.fruitface.multitouch.FruitFaceItem;
import com.belrorix.faceswap.utils.BitmapHelper;
import com.belrorix.library.gallery.GalleryTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AnimalMaskActivityTest extends PhotoScreenTestBase {

	/** The face oval of the 300x400 test photo; its eyes are drawn where the detector puts them. */
	static final RectF FACE = new RectF(60, 80, 240, 320);
	/**
	 * For FACE this gives EYE_Y = 80 + 0.38 x 240 = 171.2 and EYE_X = 114 and 186.
	 */
	static final float EYE_Y = FACE.top + 0.38f * FACE.height();
	static final float[] EYE_X = {FACE.left + 0.30f * FACE.width(), FACE.left + 0.70f * FACE.width()};
	static final float EYE_RADIUS = 12;
	public static final int BACKGROUND = Color.rgb(60, 90, 150);
	/** Colour of the first mask placeholder (face11). */
	static final int MASK = 0xff1abc9c;

	/** A blue photo, with a skin-toned oval face with darker eyes when a face box is given. */
	public static File photo(String name, int width, int height, RectF face) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(BACKGROUND);
		// With a null face the photo is background only. Otherwise the eyes use the same 0.3, 0.7
		// and 0.38 fractions as EYE_X and EYE_Y, so for FACE they land exactly on those constants.
		if (face != null) {
			Paint paint = new Paint();
			paint.setColor(Color.rgb(236, 192, 160));
			canvas.drawOval(face, paint);
			paint.setColor(Color.rgb(80, 50, 30));
			for (float x : new float[]{face.left + 0.3f * face.width(), face.left + 0.7f * face.width()}) {
				canvas.drawCircle(x, face.top + 0.38f * face.height(), EYE_RADIUS, paint);
			}
		}
		// A file with the same name is overwritten.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The path the WelcomeScreen button with this text leads to, through the picker with a photo. */
	public static Intent pickThroughWelcome(int buttonText, int requestCode, File photo) {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// findButton comes from the base class; the picker must be GalleryTabActivity, opened with
		// the request code the caller passes.
		findButton(welcome.getWindow().getDecorView(), welcome.getString(buttonText)).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(GalleryTabActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(requestCode, picker.requestCode);
		shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		// Returns the intent the Welcome screen starts after the result, without starting it; the
		// caller builds the activity.
		return shadowOf(welcome).getNextStartedActivity();
	}

	/**
	 * Only the colour channels are compared and alpha is ignored, so white and black both count as
	 * grey.
	 */
	static boolean isGray(int pixel) {
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
	}

	/**
	 * The qualifiers fix the screen at 360x640 dp at xhdpi, so the view size and its dest
	 * rectangle come out the same on every run.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void animalButtonMasksTheFaceByItsEyesAndSavesPhotoWithMask() throws Exception {
		Intent intent = pickThroughWelcome(R.string.animal_face, 203, photo("animal.png", 300, 400, FACE));
		AnimalMaskActivity activity = Robolectric.buildActivity(AnimalMaskActivity.class, intent).setup().get();
		showAndSettle(activity);

		AnimalMaskView view = (AnimalMaskView) activity.findViewById(R.id.animal_mask_view);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOutput).getVisibility());
		assertEquals(1, view.getImages().size());
		FruitFaceItem mask = view.getImages().get(0);
		Rect dest = view.getDest();
		// The photo is 300 pixels wide, so a dest 600 pixels wide would give toView 2.
		float toView = dest.width() / 300f;
		// maskScale treats the MaskPositions points as lying in a 300-wide mask frame. maskLeft
		// and maskTop are the top-left corner of the mask before any turn.
		float maskScale = mask.getWidth() * mask.getScaleX() / 300f;
		float maskLeft = mask.getCenterX() - mask.getWidth() * mask.getScaleX() / 2;
		float maskTop = mask.getCenterY() - mask.getHeight() * mask.getScaleY() / 2;
		// the mask's own eye points lie on the photo's eyes
		for (int i = 0; i < 2; i++) {
			Point maskEye = MaskPositions.positions[0][i];
			float dx = maskLeft + maskEye.x * maskScale - (dest.left + EYE_X[i] * toView);
			float dy = maskTop + maskEye.y * maskScale - (dest.top + EYE_Y * toView);
			// Each mask eye must fall within the drawn eye circle as shown on the view; with
			// toView 2 that is 24 view pixels.
			assertTrue("eye " + i + " off by " + dx + "," + dy, Math.hypot(dx, dy) < EYE_RADIUS * toView);
		}
		Bitmap shown = view.getResultBitmap();
		// The corner pixel is grey too, so by default the whole result is grey, not just the mask.
		assertTrue(isGray(shown.getPixel(2, 2)));
		// The result bitmap starts at dest's top-left corner, so view points are shifted by
		// dest.left and dest.top.
		int grayMask = shown.getPixel((int) (mask.getCenterX() - dest.left), (int) (mask.getCenterY() - dest.top));
		assertTrue(isGray(grayMask));
		// the grey mask keeps its size: its bottom-right corner, outside the oval, shows the photo
		assertTrue(grayMask != shown.getPixel((int) (maskLeft + 292 * maskScale - dest.left), (int) (maskTop + 312 * maskScale - dest.top)));

		// Switches to colour before saving; each step is followed by showAndSettle.
		shadowOf(activity).clickMenuItem(R.id.action_colored);
		showAndSettle(activity);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		showAndSettle(activity);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		Bitmap saved = BitmapHelper.decode(share.getStringExtra("imageUrl"), new BitmapFactory.Options());
		assertNotNull(saved);
		// The saved picture must be exactly as wide as the photo's area on the view.
		assertEquals(dest.width(), saved.getWidth());
		// In colour mode the background keeps the photo's exact colour, and the mask centre the
		// mask's own colour.
		assertEquals(BACKGROUND, saved.getPixel(2, 2));
		// The centre is taken from the item the view holds now, after the colour switch.
		mask = view.getImages().get(0);
		assertEquals(MASK, saved.getPixel((int) (mask.getCenterX() - dest.left), (int) (mask.getCenterY() - dest.top)));
	}

	@Test
	public void photoWithoutFaceGoesToTheAnimalDemoScreen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimalMaskActivity.class)
				.putExtra("url", photo("none.png", 300, 400, null).getPath());
		AnimalMaskActivity activity = Robolectric.buildActivity(AnimalMaskActivity.class, intent).setup().get();
		showAndSettle(activity);
		Intent demo = shadowOf(activity).getNextStartedActivity();
		assertEquals(FaceSwapDemoActivity.class.getName(), demo.getComponent().getClassName());
		// The demo screen must be started with the animal flag set, and this screen must finish.
		assertTrue(demo.getBooleanExtra("face_swap_type_animal", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingOrEmptyPhotoGoesToTheAnimalDemoScreen() throws Exception {
		// A zero-byte file; the loop also tries a path that was never written.
		File empty = new File(app.getCacheDir(), "empty.png");
		empty.createNewFile();
		for (File file : new File[]{new File(app.getCacheDir(), "missing.png"), empty}) {
			AnimalMaskActivity activity = Robolectric.buildActivity(AnimalMaskActivity.class,
					new Intent(app, AnimalMaskActivity.class).putExtra("url", file.getPath())).setup().get();
			showAndSettle(activity);
			assertEquals(FaceSwapDemoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void maskWithWideEyesStillCoversASmallFace() throws Exception {
		Intent intent = new Intent(app, AnimalMaskActivity.class)
				.putExtra("url", photo("small.png", 1200, 1600, new RectF(500, 600, 660, 820)).getPath());
		AnimalMaskActivity activity = Robolectric.buildActivity(AnimalMaskActivity.class, intent).setup().get();
		showAndSettle(activity);
		// this mask's eyes lie over 100 pixels further apart than the face's on the view
		((ViewGroup) activity.findViewById(R.id.animal_face_layout)).getChildAt(12).performClick();
		showAndSettle(activity);
		AnimalMaskView view = (AnimalMaskView) activity.findViewById(R.id.animal_mask_view);
		FruitFaceItem mask = view.getImages().get(0);
		// The mask's shown width must be greater than the face's shown width, which is dest.width
		// x 160 / 1200, and the screen must stay open.
		assertTrue(mask.getWidth() * mask.getScaleX() > view.getDest().width() * 160 / 1200f);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void screenClosedWhileMaskingOpensNoDemoScreen() throws Exception {
		// The screen is destroyed before settle(), and no demo screen may be started afterwards.
		ActivityController<AnimalMaskActivity> controller = Robolectric.buildActivity(AnimalMaskActivity.class,
				new Intent(app, AnimalMaskActivity.class).putExtra("url", photo("none.png", 300, 400, null).getPath())).setup();
		controller.pause().stop().destroy();
		settle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/**
	 * Down and event times are 0, and every pointer gets pressure 1; the pairs map to pointer ids
	 * the same way as in the emoji test's touch helper.
	 */
	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Tolerances are 0.01 for position and 0.001 for scale and angle.
	 */
	private static void assertPlace(FruitFaceItem item, float x, float y, float scale, float angle) {
		assertEquals(x, item.getCenterX(), 0.01f);
		assertEquals(y, item.getCenterY(), 0.01f);
		assertEquals(scale, item.getScaleX(), 0.001f);
		assertEquals(scale, item.getScaleY(), 0.001f);
		assertEquals(angle, item.getAngle(), 0.001f);
	}

	@Test
	public void touchesDragScaleAndTurnTheItemUnderTheFingers() {
		AnimalMaskView view = new AnimalMaskView(RuntimeEnvironment.getApplication());
		FruitFaceItem item = new FruitFaceItem(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888), view.getResources());
		view.addItem(item);
		item.load(view.getResources(), new int[]{50, 60});
		// After load, the 100x80 item sits at (100, 100) with scale 1 and angle 0, so its box is
		// 50..150 by 60..140.
		assertPlace(item, 100, 100, 1, 0);

		// a touch beside the item moves nothing
		touch(view, MotionEvent.ACTION_DOWN, 20, 20);
		// (20, 20) lies outside that box.
		touch(view, MotionEvent.ACTION_MOVE, 60, 60);
		touch(view, MotionEvent.ACTION_UP, 60, 60);
		assertPlace(item, 100, 100, 1, 0);

		// one finger drags
		touch(view, MotionEvent.ACTION_DOWN, 120, 110);
		// The finger moves by (+30, -10), taking the centre from (100, 100) to (130, 90).
		touch(view, MotionEvent.ACTION_MOVE, 150, 100);
		touch(view, MotionEvent.ACTION_UP, 150, 100);
		assertPlace(item, 130, 90, 1, 0);

		// two fingers around the centre: spreading scales, turning turns, the centre stays
		touch(view, MotionEvent.ACTION_DOWN, 110, 90);
		// The fingers sit 40 apart with their middle on the centre (130, 90). Spreading them to 80
		// apart gives scale 2; making the line vertical at the same length gives pi/2.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 90, 150, 90);
		touch(view, MotionEvent.ACTION_MOVE, 90, 90, 170, 90);
		assertPlace(item, 130, 90, 2, 0);
		touch(view, MotionEvent.ACTION_MOVE, 130, 50, 130, 130);
		assertPlace(item, 130, 90, 2, (float) Math.PI / 2);
		// lifting one finger hands the drag to the other without a jump
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 50, 130, 130);
		// The remaining finger at (130, 50) moves +10 in x, taking the centre to (140, 90) with no
		// jump.
		touch(view, MotionEvent.ACTION_MOVE, 140, 50);
		touch(view, MotionEvent.ACTION_UP, 140, 50);
		assertPlace(item, 140, 90, 2, (float) Math.PI / 2);
		// the turned item is hit where it now lies, not where its unturned box was
		assertTrue(item.containsPoint(140, 180));
		// Doubled and turned, the item spans x 60..220 and y -10..190, so (140, 180) hits it.
		// (230, 90) would lie inside the unturned 200x160 box, but it misses the turned item.
		assertTrue(!item.containsPoint(230, 90));
	}
}
