/*
 * Checks the two-photo swap flow, from the Welcome screen's button through the multi-selection
 * picker. pickPhotos starts the screen, answers its picker request with a result code and a list
 * of photo paths, and settles. shown reads the output ImageView's bitmap scaled back to the
 * 400x300 frame the faces are given in. The photos and colour checks come from
 * FaceSwapActivityTest. The tests cover swapping and toggling, saving twice, a cancelled picker,
 * faceless photos, and a detector that is operational only after its first call.
 */
package com.belrorix.faceswap;

import static com.belrorix.faceswap.FaceSwapActivityTest.DARK;
import static com.belrorix.faceswap.FaceSwapActivityTest.FACE_A;
import static com.belrorix.faceswap.FaceSwapActivityTest.FACE_B;
import static com.belrorix.faceswap.FaceSwapActivityTest.LIGHT;
import static com.belrorix.faceswap.FaceSwapActivityTest.assertFaceColor;
import static com.belrorix.faceswap.FaceSwapActivityTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belrorix.faceswap.twophotoswap.TwoPhotoSwapActivity;
import com.belrorix.library.multiselection.GalleryMultiSelectionActivity;
import com.google.android.gms.vision.Detector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TwoPhotoSwapActivityTest extends PhotoScreenTestBase {

	/** Starts the screen as the Welcome button does and answers its picker with the given photos. */
	private TwoPhotoSwapActivity pickPhotos(int resultCode, File... photos) {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// The null view stands in for the button the click handler would get; the next activity
		// the Welcome screen starts is then built with that intent.
		welcome.onClickTwoPhoto(null);
		Intent start = shadowOf(welcome).getNextStartedActivity();
		TwoPhotoSwapActivity activity = Robolectric.buildActivity(TwoPhotoSwapActivity.class, start).setup().get();
		// The swap screen itself must open GalleryMultiSelectionActivity for a result, with
		// request code 1011.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GalleryMultiSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(1011, picker.requestCode);
		ArrayList<String> paths = new ArrayList<>();
		for (File photo : photos) {
			paths.add(photo.getPath());
		}
		// The paths go under "arrayImage" whatever the result code is; with no photos the list is
		// empty.
		shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().putStringArrayListExtra("arrayImage", paths));
		settle();
		return activity;
	}

	private static Bitmap shown(TwoPhotoSwapActivity activity) {
		// The cast fails unless the ImageView holds a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewOutput)).getDrawable()).getBitmap();
		// the photos are fitted to the screen: back to the 400x300 the faces are given in
		return Bitmap.createScaledBitmap(bitmap, 400, 300, true);
	}

	/**
	 * Checks the swap on both photos, the toggle button, and that each save writes the picture
	 * being shown.
	 */
	@Test
	public void eachPhotoGetsTheOtherFaceSwapTogglesAndSaveShares() throws Exception {
		File first = photo("first.png", new RectF[]{FACE_A}, new int[]{LIGHT});
		File second = photo("second.png", new RectF[]{FACE_B}, new int[]{DARK});
		TwoPhotoSwapActivity activity = pickPhotos(Activity.RESULT_OK, first, second);

		// first photo with the second photo's face where its own face was
		Bitmap swapped = shown(activity);
		// The first result is the first photo with a DARK face at FACE_A's centre, where its own
		// LIGHT face was.
		assertFaceColor(DARK, LIGHT, swapped, FACE_A.centerX(), FACE_A.centerY());
		// The button switches to the second photo, which now has a LIGHT face at FACE_B's centre.
		activity.findViewById(R.id.btnSwapFace).performClick();
		Bitmap other = shown(activity);
		assertFaceColor(LIGHT, DARK, other, FACE_B.centerX(), FACE_B.centerY());

		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
		Bitmap saved = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(share.getStringExtra("imageUrl")), 400, 300, true);
		// The saved file, scaled to the same 400x300 frame, shows the second photo, which is the
		// one on screen.
		assertFaceColor(LIGHT, DARK, saved, FACE_B.centerX(), FACE_B.centerY());

		activity.findViewById(R.id.btnSwapFace).performClick();
		// A second press must bring back exactly the first result, compared pixel by pixel.
		assertTrue(swapped.sameAs(shown(activity)));
		// a second save still writes the one shown
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();
		saved = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("imageUrl")), 400, 300, true);
		// Compares saved and shown pixels at both face centres, so the check holds whichever photo
		// is on screen.
		assertEquals(shown(activity).getPixel((int) FACE_A.centerX(), (int) FACE_A.centerY()), saved.getPixel((int) FACE_A.centerX(), (int) FACE_A.centerY()));
		assertEquals(shown(activity).getPixel((int) FACE_B.centerX(), (int) FACE_B.centerY()), saved.getPixel((int) FACE_B.centerX(), (int) FACE_B.centerY()));
	}

	@Test
	public void cancelledPickerClosesAndFacelessPhotosGoToTheDemoScreen() throws Exception {
		// With a cancelled picker and no paths, the screen finishes.
		assertTrue(pickPhotos(Activity.RESULT_CANCELED).isFinishing());

		File faceless = photo("faceless.png", new RectF[0], new int[0]);
		TwoPhotoSwapActivity activity = pickPhotos(Activity.RESULT_OK, faceless, faceless);
		Intent demo = shadowOf(activity).getNextStartedActivity();
		assertEquals(FaceSwapDemoActivity.class.getName(), demo.getComponent().getClassName());
		// Photos with no faces send the user to the demo screen with the two-image flag set, and
		// the swap screen finishes.
		assertTrue(demo.getBooleanExtra("face_swap_type_two_image", false));
		assertTrue(activity.isFinishing());

		FaceSwapDemoActivity demoActivity = Robolectric.buildActivity(FaceSwapDemoActivity.class, demo).setup().get();
		// Retry on the demo screen must start TwoPhotoSwapActivity again.
		demoActivity.onClickRetry(null);
		assertEquals(TwoPhotoSwapActivity.class.getName(),
				shadowOf(demoActivity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A face detector whose native parts become ready only after the first call. */
	@Implements(Detector.class)
	public static class ReadyAfterFirstCall {
		/**
		 * This count is static, so it is shared by every Detector; "calls++ > 0" is false on the
		 * first call only.
		 */
		static int calls;

		@Implementation
		protected boolean isOperational() {
			return calls++ > 0;
		}
	}

	@Test
	@Config(shadows = ReadyAfterFirstCall.class)
	public void detectorReadyForOnlyOnePhotoGoesToTheDemoScreen() throws Exception {
		// The static count is reset first, so a count left over from earlier use cannot make the
		// first call report ready.
		ReadyAfterFirstCall.calls = 0;
		File first = photo("first.png", new RectF[]{FACE_A}, new int[]{LIGHT});
		File second = photo("second.png", new RectF[]{FACE_B}, new int[]{DARK});
		TwoPhotoSwapActivity activity = pickPhotos(Activity.RESULT_OK, first, second);
		// Both photos have faces, but because the first isOperational call answers false, the
		// screen still goes to the demo screen.
		assertEquals(FaceSwapDemoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
