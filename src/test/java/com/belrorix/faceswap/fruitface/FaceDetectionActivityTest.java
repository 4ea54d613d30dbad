/*
 * Robolectric tests that drive the fruit-face screen from a generated photo to the share screen.
 * The first test checks where the view places its default eye and mouth markers, drags one of
 * them, and taps Done to place a fruit around them. It then saves through the menu and compares
 * the decoded result against a fresh render of the view. A second test closes the screen right
 * after setup and checks that the view's draw rects are still null afterwards. A third test fits a
 * narrow photo between side bands, turns a fruit with two fingers and checks the saved image still
 * matches what is shown. Each user step is followed by showAndSettle or settle from the base class
 * before the test asserts anything.
 */
package com.belrorix.faceswap.fruitface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrorix.faceswap.PhotoScreenTestBase;
import com.belrorix.faceswap.R;
import com.belrorix.faceswap.SharingActivity;
import com.belrorix.faceswap.animalmask.AnimalMaskActivityTest;
import com.belrorix.faceswap.fruitface.model.FruitFaceItem;
import com.belrorix.faceswap.utils.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionActivityTest extends PhotoScreenTestBase {

	/**
	 * Builds a single-pointer event at (x, y) with zero down and event times and no meta state,
	 * and hands it straight to the view's dispatchTouchEvent, so it goes through the view's own
	 * touch handling without any window involved.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Saves through the menu and returns the image handed to the share screen. */
	private Bitmap save(FaceDetectionActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_save);
		showAndSettle(activity);
		// Saving is checked only through the next activity it starts, which must be the sharing
		// screen.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		// The saved file's path arrives in the imageUrl extra and is decoded with default options
		// at full size, so the caller can compare it against the photo's own width.
		Bitmap saved = BitmapHelper.decode(share.getStringExtra("imageUrl"), new BitmapFactory.Options());
		assertNotNull(saved);
		return saved;
	}

	/**
	 * The saved photo matches what the view shows over the photo (view mapped to photo pixels) at
	 * nearly every point of a grid; only edge pixels may differ.
	 */
	private static void assertSavedAsShown(FaceDetectionView view, Bitmap saved) {
		// Renders the view into an offscreen bitmap of the view's own size so its pixels can be
		// read back.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		Rect dest = view.getDest();
		int points = 0;
		int differ = 0;
		// Samples every sixth pixel starting at 2. A 300x400 photo gives 50 columns and 67 rows,
		// which is 3350 points.
		for (int y = 2; y < saved.getHeight(); y += 6) {
			for (int x = 2; x < saved.getWidth(); x += 6) {
				// Maps a photo pixel into view pixels through the dest rect, using integer
				// division. For example, with a dest 1080 wide starting at 0 and a photo 300 wide,
				// x = 2 lands on view column 7, because 2160/300 truncates to 7.
				int shown = drawn.getPixel(dest.left + x * dest.width() / saved.getWidth(),
						dest.top + y * dest.height() / saved.getHeight());
				int pixel = saved.getPixel(x, y);
				points++;
				// Alpha is ignored here. The three channel differences are summed, and a point
				// counts as differing when the sum is over 40: red off by 30 and green off by 15
				// gives 45.
				if (Math.abs(Color.red(shown) - Color.red(pixel)) + Math.abs(Color.green(shown) - Color.green(pixel))
						+ Math.abs(Color.blue(shown) - Color.blue(pixel)) > 40) {
					differ++;
				}
			}
		}
		// Fewer than one point in fifty may differ. With 3350 points, 66 mismatches pass (3300 <
		// 3350) and 67 fail.
		assertTrue(differ + " of " + points + " differ", differ * 50 < points);
	}

	@Test
	public void fruitButtonPutsMarkersThenFramesFruitAroundThemAndSavesItAsShown() throws Exception {
		File photo = AnimalMaskActivityTest.photo("fruit.png", 300, 400, new RectF(60, 80, 240, 320));
		Intent intent = AnimalMaskActivityTest.pickThroughWelcome(R.string.fruit_face, 205, photo);
		// The welcome flow must route this pick to the face detection screen before that screen is
		// built from the same intent.
		assertEquals(FaceDetectionActivity.class.getName(), intent.getComponent().getClassName());
		FaceDetectionActivity activity = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup().get();
		showAndSettle(activity);

		// the platform detector finds no face here: default markers around the upper middle
		assertEquals("Unable to detect face!", ShadowToast.getTextOfLatestToast());
		FaceDetectionView view = (FaceDetectionView) activity.findViewById(R.id.sticker);
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		assertEquals(screen.x, view.getWidth());
		assertEquals(screen.y, view.getHeight());
		float eye = screen.x * 0.2f;
		float eyeLine = (int) (screen.y * 0.3f);
		assertEquals(3, view.getDrawRects().size());
		assertEquals(new Point((int) (screen.x / 2 - eye / 2), (int) eyeLine), view.getLeftEyePoint());
		assertEquals(new Point((int) (screen.x / 2 + eye / 2), (int) eyeLine), view.getRightEyePoint());
		assertEquals(new Point(screen.x / 2, (int) (eyeLine + (int) eye)), view.getMouthPoint());
		// The third draw rect is as wide as the eye spacing, within one pixel.
		assertEquals(eye, view.getDrawRects().get(2).width(), 1);

		// the mouth marker is dragged lower
		Point mouth = view.getMouthPoint();
		// Touching down exactly on the mouth marker picks it up, so the move drags that marker
		// alone. The marker ends exactly 20 px lower.
		touch(view, MotionEvent.ACTION_DOWN, mouth.x, mouth.y);
		touch(view, MotionEvent.ACTION_MOVE, mouth.x, mouth.y + 20);
		touch(view, MotionEvent.ACTION_UP, mouth.x, mouth.y + 20);
		assertEquals(new Point(mouth.x, mouth.y + 20), view.getMouthPoint());

		// Done hides itself, reveals the category strip with 12 entries and adds one fruit item.
		activity.findViewById(R.id.imageButtonDone).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.imageButtonDone).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCategory).getVisibility());
		assertEquals(12, ((ViewGroup) activity.findViewById(R.id.containerCategory)).getChildCount());
		// the fruit frames the eye-to-mouth box: 1.5 widths each side, 2 heights above, 0.75 below
		assertEquals(1, view.getImages().size());
		FruitFaceItem fruit = (FruitFaceItem) view.getImages().get(0);
		// With the 480x800 defaults (box 96 wide and 96 high), the fruit spans from left 192 - 144
		// = 48 to right 288 + 144 = 432, and from top 240 - 192 = 48 to bottom 336 + 72 = 408.
		float boxWidth = view.getRightEyePoint().x - view.getLeftEyePoint().x;
		float boxHeight = view.getMouthPoint().y - view.getLeftEyePoint().y;
		assertEquals(view.getLeftEyePoint().x - 1.5f * boxWidth, fruit.getLeft(), 0.5f);
		assertEquals(view.getRightEyePoint().x + 1.5f * boxWidth, fruit.getRight(), 0.5f);
		assertEquals(view.getLeftEyePoint().y - 2 * boxHeight, fruit.getTop(), 0.5f);
		assertEquals(view.getMouthPoint().y + 0.75f * boxHeight, fruit.getBottom(), 0.5f);

		// The saved image is 300 wide like the photo, not screen-sized, so saving works in photo
		// pixels. One point near the bottom-left corner keeps the background colour and one point
		// must match an exact colour.
		Bitmap saved = save(activity);
		assertEquals(300, saved.getWidth());
		assertEquals(AnimalMaskActivityTest.BACKGROUND, saved.getPixel(3, 396));
		assertEquals(0xffe74c3c, saved.getPixel(150, 120));
		assertSavedAsShown(view, saved);
	}

	@Test
	public void screenClosedWhileDetectingLeavesItsViewAlone() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDetectionActivity.class)
				.putExtra("url", AnimalMaskActivityTest.photo("closed.png", 300, 400, null).getPath());
		ActivityController<FaceDetectionActivity> controller = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup();
		// The screen is paused, stopped and destroyed before settling, so whatever detection
		// delivers arrives only after the screen is gone.
		controller.pause().stop().destroy();
		settle();
		// Null draw rects show that the late result was not applied to the view.
		assertNull(((FaceDetectionView) controller.get().findViewById(R.id.sticker)).getDrawRects());
	}

	@Test
	public void turnedFruitOnANarrowPhotoIsSavedWhereShown() throws Exception {
		// a narrow photo is fitted to the view's height, with bands left and right
		File photo = AnimalMaskActivityTest.photo("narrow.png", 200, 400, new RectF(20, 100, 180, 300));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDetectionActivity.class)
				.putExtra("url", photo.getPath()).putExtra("activity", true);
		FaceDetectionActivity activity = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup().get();
		showAndSettle(activity);
		FaceDetectionView view = (FaceDetectionView) activity.findViewById(R.id.sticker);
		assertTrue(view.getDest().left > 0);

		activity.findViewById(R.id.imageButtonDone).performClick();
		// a triangle fruit from the strip takes the first one's place, turned a quarter by two fingers
		((ViewGroup) activity.findViewById(R.id.containerCategory)).getChildAt(2).performClick();
		// Picking strip entry 2 replaces the fruit rather than adding one, so the view still holds
		// one image.
		assertEquals(1, view.getImages().size());
		FruitFaceItem fruit = (FruitFaceItem) view.getImages().get(0);
		float x = fruit.getCenterX();
		float y = fruit.getCenterY();
		// The first finger goes down 40 px left of the fruit's centre. The second joins 40 px
		// right, and both then move to a vertical line through the centre. The line between the
		// fingers turns from horizontal to vertical, a quarter turn.
		touch(view, MotionEvent.ACTION_DOWN, x - 40, y);
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Distinct pointer ids let the view track the two fingers apart; the first keeps the
		// default id 0.
		properties[1].id = 1;
		float[][] steps = {{x - 40, y, x + 40, y}, {x, y - 40, x, y + 40}, {x, y - 40, x, y + 40}};
		// Shifting 1 into the pointer-index bits makes the pointer-down and pointer-up actions
		// refer to the second finger.
		int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
		for (int i = 0; i < 3; i++) {
			coords[0].x = steps[i][0];
			coords[0].y = steps[i][1];
			coords[1].x = steps[i][2];
			coords[1].y = steps[i][3];
			// Each event carries both pointers, with precision 1 and zero for the other fields.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		touch(view, MotionEvent.ACTION_UP, x, y - 40);
		// The rotation is read in radians: a quarter turn is π/2, within 0.001.
		assertEquals(Math.PI / 2, fruit.getRotation(), 0.001);

		// The side bands must be handled by the dest mapping for the saved image to match the
		// render.
		assertSavedAsShown(view, save(activity));
	}
}
