/*
 * Robolectric tests for FaceSwapActivity.swapFaces, called directly on a drawn photo. Hand-built
 * Face objects are planted in the activity's private detectedFaces field by reflection. face
 * builds a Face through non-public constructors with only eye landmarks, and photo draws matching
 * face ovals with black eye dots. The tests check that eye order comes from x position rather than
 * from the landmark label, that eyes-only faces are still swapped and rescaled to each other's eye
 * gap, and that a missing eye gives null.
 */
package com.belrorix.faceswap;

import static com.belrorix.faceswap.FaceSwapActivityTest.DARK;
import static com.belrorix.faceswap.FaceSwapActivityTest.LIGHT;
import static com.belrorix.faceswap.FaceSwapActivityTest.assertFaceColor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The rules FaceSwapActivity.swapFaces rests on, fed faces with only the landmarks given. */
@RunWith(RobolectricTestRunner.class)
public class FaceSwapRulesTest {

	/** Eye pairs (right eye x, left eye x, y): a big face with an eye gap of 60 and a small one with 30. */
	static final float[] BIG = {80, 140, 120};
	/**
	 * The eye gap of SMALL is 300 - 270 = 30, half of BIG's 60, so a swap must scale each face by
	 * 2 or by one half.
	 */
	static final float[] SMALL = {270, 300, 140};

	/** Skin-toned face ovals around the eyes with dark eye dots on them. */
	private static Bitmap photo() {
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(60, 90, 150));
		Paint paint = new Paint();
		float[][] eyes = {BIG, SMALL};
		int[] colors = {LIGHT, DARK};
		for (int i = 0; i < 2; i++) {
			float[] e = eyes[i];
			float gap = e[1] - e[0];
			paint.setColor(colors[i]);
			// The oval spans 0.7 gaps beyond each eye sideways, one gap above the eyes and two
			// below. For BIG (gap 60) that is (38, 60) to (182, 240); for SMALL (gap 30) it is
			// (249, 110) to (321, 200).
			canvas.drawOval(new RectF(e[0] - gap * 0.7f, e[2] - gap, e[1] + gap * 0.7f, e[2] + gap * 2f), paint);
			paint.setColor(Color.BLACK);
			// Eye dots have a radius of gap / 6: 10 pixels for BIG and 5 for SMALL.
			canvas.drawCircle(e[0], e[2], gap / 6, paint);
			canvas.drawCircle(e[1], e[2], gap / 6, paint);
		}
		return photo;
	}

	static Face face(int id, float[] eyes, int rightType, int leftType) throws Exception {
		// Landmark has no public constructor for this, so the (PointF, int) one is opened by
		// reflection.
		Constructor<Landmark> landmark = Landmark.class.getDeclaredConstructor(PointF.class, int.class);
		landmark.setAccessible(true);
		List<Landmark> landmarks = new ArrayList<>();
		landmarks.add(landmark.newInstance(new PointF(eyes[0], eyes[2]), rightType));
		// A negative leftType leaves out the second landmark and gives a face with one eye.
		if (leftType >= 0) {
			landmarks.add(landmark.newInstance(new PointF(eyes[1], eyes[2]), leftType));
		}
		Constructor<Face> face = Face.class.getDeclaredConstructor(int.class, PointF.class, float.class, float.class, List.class);
		face.setAccessible(true);
		// The position is the right-eye point, and both float arguments get the eye gap.
		return face.newInstance(id, new PointF(eyes[0], eyes[2]), eyes[1] - eyes[0], eyes[1] - eyes[0], landmarks);
	}

	private static Bitmap swap(Face first, Face second) throws Exception {
		// Only create() runs; swapFaces is called directly, with no detection started.
		FaceSwapActivity activity = Robolectric.buildActivity(FaceSwapActivity.class).create().get();
		SparseArray<Face> faces = new SparseArray<>();
		faces.put(0, first);
		faces.put(1, second);
		// swapFaces is handed the two faces through this private field, in keys 0 and 1.
		Field detected = FaceSwapActivity.class.getDeclaredField("detectedFaces");
		detected.setAccessible(true);
		detected.set(activity, faces);
		return activity.swapFaces(photo());
	}

	private static boolean dark(Bitmap bitmap, float x, float y) {
		int pixel = bitmap.getPixel((int) x, (int) y);
		// The threshold is a channel sum under 200. Black eye dots (0) pass, while LIGHT (588),
		// DARK (344) and the blue background (300) do not, so only eye pixels count as dark.
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200;
	}

	@Test
	public void eyesAreOrderedByPositionNotByLabel() throws Exception {
		Bitmap labelled = swap(face(0, BIG, Landmark.RIGHT_EYE, Landmark.LEFT_EYE),
				face(1, SMALL, Landmark.RIGHT_EYE, Landmark.LEFT_EYE));
		Bitmap mislabelled = swap(face(0, BIG, Landmark.LEFT_EYE, Landmark.RIGHT_EYE),
				face(1, SMALL, Landmark.LEFT_EYE, Landmark.RIGHT_EYE));
		assertNotNull(labelled);
		// sameAs compares every pixel, so swapping the labels must not change a single one.
		assertTrue(labelled.sameAs(mislabelled));
	}

	@Test
	public void eyesOnlyFacesAreEstimatedAndResizedToTheOtherEyeGapButBothEyesAreNeeded() throws Exception {
		Bitmap result = swap(face(0, BIG, Landmark.RIGHT_EYE, Landmark.LEFT_EYE),
				face(1, SMALL, Landmark.RIGHT_EYE, Landmark.LEFT_EYE));
		// the outline estimated from the eyes alone carries each face's cheeks onto the other
		assertFaceColor(DARK, LIGHT, result, 110, BIG[2] + 50);
		// BIG[2] + 50 = 170 at x 110 lies inside BIG's oval, and SMALL[2] + 25 = 165 at x 285
		// inside SMALL's, below the eyes and on the cheeks.
		assertFaceColor(LIGHT, DARK, result, 285, SMALL[2] + 25);
		// the big face shrunk and the small face grown: the pasted eyes land on the other face's eyes
		for (float[] eyes : new float[][]{BIG, SMALL}) {
			// Each original eye point must be dark in the result. That holds only if the other
			// face's pasted eye dots were scaled to this face's eye gap and placed on its eyes.
			assertTrue(dark(result, eyes[0], eyes[2]));
			assertTrue(dark(result, eyes[1], eyes[2]));
		}

		// With the first face missing its left eye, swapFaces gives null instead of a bitmap.
		assertNull(swap(face(0, BIG, Landmark.RIGHT_EYE, -1), face(1, SMALL, Landmark.RIGHT_EYE, Landmark.LEFT_EYE)));
	}
}
