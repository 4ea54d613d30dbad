/*
 * Exercises the emoji sticker screen end to end, and then the sticker view's touch handling on its
 * own. The first four tests open SwapWithEmojiActivity on a generated 640x480 photo with either no
 * skin-coloured ovals or two of them. They check how many stickers StickerView holds, where those
 * stickers lie in view coordinates (onView maps photo pixels to the view), how the emoji picker
 * behaves, and what the saved file contains. The gesture tests build a bare StickerView with two
 * stickers and feed it hand-built MotionEvents through touch(), which keeps one downTime per
 * gesture in a field. The Tapped listener records only taps that hit.
 */
package com.belrorix.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belrorix.faceswap.emoji.sticker.EmojiSticker;
import com.belrorix.faceswap.emoji.sticker.GestureDetector;
import com.belrorix.faceswap.emoji.view.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwapWithEmojiActivityTest extends PhotoScreenTestBase {

	/**
	 * skinShare compares pixels against this exact value, so only pixels of exactly this colour
	 * count as skin.
	 */
	private static final int SKIN = Color.rgb(224, 172, 138);
	/** The two faces of the drawn photo (photo pixels). */
	private static final RectF[] FACES = {new RectF(100, 140, 260, 340), new RectF(380, 140, 540, 340)};

	/** A 640x480 photo, blue, with a skin-toned oval for each of the given faces. */
	private File photo(RectF... faces) throws Exception {
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(40, 80, 170));
		Paint skin = new Paint();
		skin.setColor(SKIN);
		for (RectF face : faces) {
			canvas.drawOval(face, skin);
		}
		// Every call writes the same faces.png in the cache directory, so each new photo replaces
		// the previous one; tests pass the returned path as the "path" or "url" extra.
		File file = new File(app.getCacheDir(), "faces.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * The inherited settle() runs before the activity is returned, so a test reads the sticker
	 * view only after it.
	 */
	private SwapWithEmojiActivity open(Intent intent) {
		SwapWithEmojiActivity activity = Robolectric.buildActivity(SwapWithEmojiActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Keeps the view's order, and the tests rely on that order: sticker i is checked against
	 * FACES[i]. Any image that is not an EmojiSticker makes the cast throw.
	 */
	private static List<EmojiSticker> stickers(StickerView view) {
		List<EmojiSticker> shown = new ArrayList<>();
		for (Object image : view.getImages()) {
			shown.add((EmojiSticker) image);
		}
		return shown;
	}

	/** Where a photo point is shown in the view: the photo is fitted and centred in it. */
	private static float[] onView(StickerView view, float x, float y) {
		// Worked example: a 320x240 bitmap in a 360x400 view gives scale 0.5 and offsets 20 and
		// 80, so photo point (180, 240) lands at (110, 200).
		float scale = view.getBitmap().getWidth() / 640f;
		return new float[]{(view.getWidth() - view.getBitmap().getWidth()) / 2f + x * scale,
				(view.getHeight() - view.getBitmap().getHeight()) / 2f + y * scale};
	}

	/** Share of the face's box (photo pixels) in a picture of the photo that is still skin. */
	private static float skinShare(Bitmap picture, RectF face) {
		// An oval fills pi/4 (about 0.785) of its box, so an uncovered face scores about 0.78;
		// that is why above 0.7 means untouched and below 0.35 means over half the oval is hidden.
		// A zero-size box gives 0/0, which is NaN and fails both comparisons.
		float scale = picture.getWidth() / 640f;
		int skin = 0;
		int all = 0;
		for (int y = (int) (face.top * scale); y < face.bottom * scale; y++) {
			for (int x = (int) (face.left * scale); x < face.right * scale; x++) {
				all++;
				if (picture.getPixel(x, y) == SKIN) {
					skin++;
				}
			}
		}
		return skin / (float) all;
	}

	/**
	 * Goes the full route from the Welcome button through the photo picker to the emoji screen,
	 * then saves.
	 */
	@Test
	public void emojiButtonPutsAStickerOnEachFaceAndSavesThePicture() throws Exception {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		ArrayList<View> buttons = new ArrayList<>();
		// Takes the first view whose text matches the emoji_swap label and clicks it.
		welcome.getWindow().getDecorView().findViewsWithText(buttons, welcome.getString(R.string.emoji_swap), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(206, picker.requestCode);
		// Answers the picker request with the photo path; the emoji screen must be the next
		// activity the Welcome screen starts.
		shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", photo(FACES).getPath()));
		Intent started = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SwapWithEmojiActivity.class.getName(), started.getComponent().getClassName());

		SwapWithEmojiActivity activity = open(started);
		StickerView view = (StickerView) activity.findViewById(R.id.photoView);
		List<EmojiSticker> shown = stickers(view);
		assertEquals(2, shown.size());
		for (int i = 0; i < 2; i++) {
			float[] centre = onView(view, FACES[i].centerX(), FACES[i].centerY());
			// Each sticker must cover its own face centre, and must not reach a point 20 photo
			// pixels above that face's top. This keeps the stickers fitted to the faces rather
			// than covering the whole photo.
			assertTrue(shown.get(i).containsPoint(centre[0], centre[1]));
			float[] outside = onView(view, FACES[i].centerX(), FACES[i].top - 20);
			assertFalse(shown.get(i).containsPoint(outside[0], outside[1]));
		}

		// Save must open SharingActivity, with the written file's path in the "imageUrl" extra.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		Bitmap saved;
		try (FileInputStream in = new FileInputStream(share.getStringExtra("imageUrl"))) {
			saved = BitmapFactory.decodeStream(in);
		}
		// The saved image must be as wide as the bitmap the view shows, not 640 pixels wide.
		assertEquals(view.getBitmap().getWidth(), saved.getWidth());
		for (RectF face : FACES) {
			// The view's own bitmap must keep its skin while the saved file hides it: the stickers
			// are drawn over the shown bitmap but written into the saved picture.
			assertTrue(skinShare(view.getBitmap(), face) > 0.7f);
			assertTrue(skinShare(saved, face) < 0.35f);
		}
	}

	/**
	 * Covers the picker grid's visibility, replacing stickers, and the two-step back behaviour.
	 */
	@Test
	public void pickerChoiceReplacesEveryStickerAndBackFirstClosesThePicker() throws Exception {
		SwapWithEmojiActivity activity = open(new Intent(app, SwapWithEmojiActivity.class).putExtra("url", photo(FACES).getPath()));
		StickerView view = (StickerView) activity.findViewById(R.id.photoView);
		List<EmojiSticker> before = stickers(view);

		ViewGroup categories = (ViewGroup) activity.findViewById(R.id.emoji_category_bar);
		GridView grid = (GridView) activity.findViewById(R.id.emoji_grid);
		// The grid starts hidden; clicking category index 1 shows it, but only after the main
		// looper has run.
		assertEquals(View.GONE, grid.getVisibility());
		categories.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, grid.getVisibility());
		// With the grid open, the first back only hides the grid and must not finish the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, grid.getVisibility());
		assertFalse(activity.isFinishing());

		categories.getChildAt(1).performClick();
		// Clicking position 0 with a null view hides the grid right away, with no looper run in
		// between.
		grid.performItemClick(null, 0, 0);
		assertEquals(View.GONE, grid.getVisibility());
		List<EmojiSticker> after = stickers(view);
		assertEquals(2, after.size());
		for (int i = 0; i < 2; i++) {
			// Each face must get a new sticker object, placed over the same face centre as before.
			assertNotSame(before.get(i), after.get(i));
			float[] centre = onView(view, FACES[i].centerX(), FACES[i].centerY());
			assertTrue(after.get(i).containsPoint(centre[0], centre[1]));
		}
		// With the grid closed, back finishes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * With no face found, exactly one sticker must sit within 1 pixel of the view's centre.
	 */
	@Test
	public void photoWithoutFacesGetsOneCentredSticker() throws Exception {
		SwapWithEmojiActivity activity = open(new Intent(app, SwapWithEmojiActivity.class).putExtra("url", photo().getPath()));
		StickerView view = (StickerView) activity.findViewById(R.id.photoView);
		List<EmojiSticker> shown = stickers(view);
		assertEquals(1, shown.size());
		assertEquals(view.getWidth() / 2f, shown.get(0).getCenterX(), 1f);
		assertEquals(view.getHeight() / 2f, shown.get(0).getCenterY(), 1f);
	}

	/**
	 * The activity is destroyed before settle(), and the view it left behind must end up with no
	 * stickers.
	 */
	@Test
	public void screenClosedWhileDetectingLeavesItsViewAlone() throws Exception {
		ActivityController<SwapWithEmojiActivity> controller = Robolectric.buildActivity(SwapWithEmojiActivity.class,
				new Intent(app, SwapWithEmojiActivity.class).putExtra("url", photo(FACES).getPath())).setup();
		StickerView view = (StickerView) controller.get().findViewById(R.id.photoView);
		controller.pause().stop().destroy();
		settle();
		assertTrue(view.getImages().isEmpty());
	}

	// Gestures on a sticker view with two stickers: A around (100, 100), B around (250, 250).

	private static final class Tapped implements StickerView.OnTapListener {
		/**
		 * Long presses and moves are ignored and misses are dropped, so this list holds only taps
		 * that hit a sticker, in order.
		 */
		final List<Object> tapped = new ArrayList<>();

		@Override
		public void onItemTapped(Object item, boolean hit) {
			if (hit) {
				tapped.add(item);
			}
		}

		@Override
		public void onItemLongPressed(Object item, boolean hit) {
		}

		@Override
		public void onItemMoved(Object item, GestureDetector.StickerEventInfo info) {
		}
	}

	/**
	 * JUnit builds a new test instance for each test method, so these fields, the listener
	 * included, start fresh in every test; twoStickers() sets them.
	 */
	private StickerView view;
	private EmojiSticker a;
	private EmojiSticker b;
	private final Tapped listener = new Tapped();
	private long downTime;

	/**
	 * The sticker is made removable and given a 20x20 delete icon, which the delete-icon test
	 * needs. drawTopItem gets a 100x100 box centred at (cx, cy), and the gesture tests assume the
	 * sticker's centre ends up at that point.
	 */
	private EmojiSticker sticker(float cx, float cy) {
		EmojiSticker sticker = new EmojiSticker("\uD83D\uDE00", app.getResources());
		sticker.setRemovable(true);
		sticker.setDeleteIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		view.addImage(sticker);
		view.drawTopItem(app, new RectF(cx - 50, cy - 50, cx + 50, cy + 50));
		return sticker;
	}

	/**
	 * The boxes given are 50..150 and 200..300 on both axes, so A and B do not overlap.
	 */
	private void twoStickers() {
		view = new StickerView(app);
		view.setOnTapListener(listener);
		a = sticker(100, 100);
		b = sticker(250, 250);
	}

	/**
	 * Coordinates come in pairs, one per pointer, with ids 0..n-1: (80, 100, 120, 100) gives
	 * pointer 0 at (80, 100) and pointer 1 at (120, 100). downTime changes only on ACTION_DOWN, so
	 * every event of one gesture carries the same down time.
	 */
	private void touch(int action, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The remaining arguments are meta and button state 0, precision 1, and device, edge
		// flags, source and flags all 0. The event goes straight to onTouchEvent, without any
		// dispatch.
		view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Packs pointer index 1 above ACTION_POINTER_INDEX_SHIFT, so the view reads these as the
	 * second pointer going down or up.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/**
	 * Finger-follow dragging, misses on empty space, and the lock flag.
	 */
	@Test
	public void dragMovesOnlyTheStickerUnderTheFingerUnlessLocked() {
		twoStickers();
		// The down point (90, 95) is inside A. The moves add up to (+60, +60), so A's centre goes
		// from 100 to 160, and the middle move checks that it follows step by step.
		touch(MotionEvent.ACTION_DOWN, 90, 95);
		touch(MotionEvent.ACTION_MOVE, 130, 125);
		touch(MotionEvent.ACTION_MOVE, 150, 155);
		touch(MotionEvent.ACTION_UP, 150, 155);
		assertEquals(160, a.getCenterX(), 0.01f);
		assertEquals(160, a.getCenterY(), 0.01f);
		assertEquals(250, b.getCenterX(), 0.01f);
		// A finger that moved is a drag, so no tap is recorded.
		assertTrue(listener.tapped.isEmpty());

		// empty space drags nothing; a locked sticker stays
		b.setLocked(true);
		// (20, 300) hits no sticker and (250, 250) hits the locked B. Each drag moves the finger
		// by (+60, -60), and neither A nor B may move.
		for (float[] from : new float[][]{{20, 300}, {250, 250}}) {
			touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
			touch(MotionEvent.ACTION_MOVE, from[0] + 60, from[1] - 60);
			touch(MotionEvent.ACTION_UP, from[0] + 60, from[1] - 60);
		}
		assertEquals(160, a.getCenterX(), 0.01f);
		assertEquals(250, b.getCenterX(), 0.01f);
		assertEquals(250, b.getCenterY(), 0.01f);
	}

	/**
	 * A pinch and turn with two fingers, then a hand-off back to one finger.
	 */
	@Test
	public void twoFingersScaleAndRotateTheSticker() {
		twoStickers();
		float scale = a.getScaleX();
		touch(MotionEvent.ACTION_DOWN, 80, 100);
		touch(SECOND_DOWN, 80, 100, 120, 100);
		// twice as far apart, turned a quarter turn clockwise about the same middle
		touch(MotionEvent.ACTION_MOVE, 100, 60, 100, 140);
		// The fingers start 40 apart around (100, 100) and end 80 apart around the same middle.
		// The vector between them goes from (40, 0) to (0, 80), so the scale doubles and the angle
		// is atan2(80, 0) = pi/2, with y pointing down.
		assertEquals(2 * scale, a.getScaleX(), 0.001f);
		assertEquals(2 * scale, a.getScaleY(), 0.001f);
		assertEquals(Math.PI / 2, a.getAngle(), 0.001f);
		assertEquals(100, a.getCenterX(), 0.01f);
		// lifting the second finger leaves the sticker as it is; the first drags on from there
		touch(SECOND_UP, 100, 60, 100, 140);
		// Only the first finger is still down, at (100, 60); moving it to (110, 60) shifts the
		// centre by +10 in x, to (110, 100).
		touch(MotionEvent.ACTION_MOVE, 110, 60);
		touch(MotionEvent.ACTION_UP, 110, 60);
		assertEquals(2 * scale, a.getScaleX(), 0.001f);
		assertEquals(110, a.getCenterX(), 0.01f);
		assertEquals(100, a.getCenterY(), 0.01f);
		assertTrue(listener.tapped.isEmpty());
	}

	/** The top-left corner of an upright sticker: where it stops being hit going left and up. */
	private static float[] corner(EmojiSticker sticker) {
		// Steps by half a pixel, along the centre row and then along the centre column, so the
		// result lies within 0.5 of the edge. It is only meaningful while the angle is 0.
		float x = sticker.getCenterX();
		float y = sticker.getCenterY();
		while (sticker.containsPoint(x - 0.5f, sticker.getCenterY())) {
			x -= 0.5f;
		}
		while (sticker.containsPoint(sticker.getCenterX(), y - 0.5f)) {
			y -= 0.5f;
		}
		return new float[]{x, y};
	}

	/**
	 * Selecting by tap, deleting through the delete icon, and which touches count as taps.
	 */
	@Test
	public void tapSelectsAndTheSelectedStickersDeleteIconRemovesIt() {
		twoStickers();
		float[] icon = corner(a);
		// The icon spot is 8 pixels up and left of the corner. While A is not selected, a tap
		// there neither removes A nor hits anything.
		tap(icon[0] - 8, icon[1] - 8); // A's icon spot while A is not selected
		assertTrue(a.containsPoint(100, 100));
		assertTrue(listener.tapped.isEmpty());
		// A tap inside A is reported once, with A as the item.
		tap(100, 100);
		assertEquals(1, listener.tapped.size());
		assertSame(a, listener.tapped.get(0));
		// Once A is selected, the icon spot removes it: A is no longer hit, and drawing it leaves
		// the pixel at (100, 100) fully transparent.
		tap(icon[0] - 8, icon[1] - 8);
		assertFalse(a.containsPoint(100, 100));
		Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		a.draw(new Canvas(picture));
		assertEquals(0, Color.alpha(picture.getPixel(100, 100)));

		// B selected, then deselected by a tap elsewhere: its icon spot does nothing
		icon = corner(b);
		// Selects B with a tap, then clears the selection with a tap on empty space at (20, 350).
		tap(250, 250);
		tap(20, 350);
		tap(icon[0] - 8, icon[1] - 8);
		assertTrue(b.containsPoint(250, 250));

		// a finger that moves is no tap; a held one is a long press, which selects
		int taps = listener.tapped.size();
		touch(MotionEvent.ACTION_DOWN, 250, 250);
		touch(MotionEvent.ACTION_MOVE, 290, 250);
		touch(MotionEvent.ACTION_UP, 290, 250);
		assertEquals(taps, listener.tapped.size());
		touch(MotionEvent.ACTION_DOWN, 290, 250);
		// Advances the looper past the long-press timeout while the finger is down. The listener
		// ignores long presses, yet B ends up selected, because the icon tap below removes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		touch(MotionEvent.ACTION_UP, 290, 250);
		assertEquals(taps, listener.tapped.size());
		// B has moved to (290, 250), so its corner is measured again.
		icon = corner(b);
		tap(icon[0] - 8, icon[1] - 8);
		assertFalse(b.containsPoint(290, 250));
	}
}
