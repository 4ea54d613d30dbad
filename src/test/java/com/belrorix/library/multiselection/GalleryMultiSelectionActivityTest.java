/*
 * Robolectric tests for the multi-photo picker that TwoPhotoSwapActivity starts for a result
 * during its own setup. They reuse the gallery tests' storage, polling and tap helpers. The tests
 * check the counter text, the strip of chosen photos and a two-photo limit. They also check that a
 * selection survives moving between albums and that Done returns the paths in the order they were
 * picked. A storage holding only an empty folder shows the no-gallery message.
 */
package com.belrorix.library.multiselection;

import static com.belrorix.library.gallery.GalleryTabActivityTest.picture;
import static com.belrorix.library.gallery.GalleryTabActivityTest.tap;
import static com.belrorix.library.gallery.GalleryTabActivityTest.waitForAdapter;
import static com.belrorix.library.gallery.GalleryTabActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrorix.faceswap.twophotoswap.TwoPhotoSwapActivity;
import com.belrorix.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryMultiSelectionActivityTest {

	private GalleryMultiSelectionActivity openFromTwoPhotoSwap() {
		TwoPhotoSwapActivity swap = Robolectric.buildActivity(TwoPhotoSwapActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(swap).getNextStartedActivityForResult();
		assertEquals(GalleryMultiSelectionActivity.class.getName(),
				request.intent.getComponent().getClassName());
		// The picker is built from the very intent TwoPhotoSwapActivity requested, so its limits
		// come from that caller.
		return Robolectric.buildActivity(GalleryMultiSelectionActivity.class, request.intent)
				.setup().get();
	}

	/**
	 * Reads the counter label under the photo grid.
	 */
	private static String counter(Activity picker) {
		return ((TextView) picker.findViewById(R.id.textview_photo_counter)).getText().toString();
	}

	@Test
	public void picksBetweenMinAndMaxPhotosAcrossAlbumsForTwoPhotoSwap() throws Exception {
		File first = picture("DCIM/Camera", "a.jpg", Color.RED);
		File second = picture("Pictures", "b.png", Color.GREEN);
		// c.png is made a minute older than b.png, so b.png is photo 0 in the Pictures album.
		picture("Pictures", "c.png", Color.BLUE).setLastModified(second.lastModified() - 60000);

		GalleryMultiSelectionActivity picker = openFromTwoPhotoSwap();
		AdapterView<?> albums = (AdapterView<?>) picker.findViewById(R.id.listViewImage);
		AdapterView<?> photos = (AdapterView<?>) picker.findViewById(R.id.gridGallery);
		ViewGroup strip = (ViewGroup) picker.findViewById(R.id.hListView1);
		View done = picker.findViewById(R.id.imageDone1);
		// Two albums are expected: DCIM/Camera and Pictures.
		waitForAdapter(albums, 2);

		tap(albums, 0);
		tap(photos, 0);
		assertEquals("1 " + picker.getString(R.string.photo_is_selected), counter(picker));
		// With one photo chosen, Done shows the select_atleast toast with 2 and the picker stays
		// open.
		done.performClick();
		assertEquals(picker.getString(R.string.select_atleast, 2), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// Back from the photo grid returns to the album list and keeps the first pick.
		picker.onBackPressed();
		assertEquals(View.VISIBLE, albums.getVisibility());
		// In album 1, photo 0 brings the count to 2. Tapping photo 1 then exceeds the limit of 2:
		// it shows the limit toast and is not added, so the strip keeps 2 children.
		tap(albums, 1);
		tap(photos, 0);
		tap(photos, 1);
		assertEquals(picker.getString(R.string.label_advanced_photo_selection_limit, 2),
				ShadowToast.getTextOfLatestToast());
		assertEquals("2 " + picker.getString(R.string.photos_are_selected), counter(picker));
		assertEquals(2, strip.getChildCount());

		done.performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The paths come back in the order they were picked, across albums: a.jpg then b.png.
		assertEquals(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath()),
				shadowOf(picker).getResultIntent().getStringArrayListExtra("arrayImage"));
	}

	@Test
	public void tappingChosenPhotoAgainOrInStripDropsIt() throws Exception {
		picture("DCIM", "a.jpg", Color.RED);
		GalleryMultiSelectionActivity picker = openFromTwoPhotoSwap();
		AdapterView<?> albums = (AdapterView<?>) picker.findViewById(R.id.listViewImage);
		AdapterView<?> photos = (AdapterView<?>) picker.findViewById(R.id.gridGallery);
		ViewGroup strip = (ViewGroup) picker.findViewById(R.id.hListView1);
		waitForAdapter(albums, 1);
		tap(albums, 0);
		tap(photos, 0);
		// A second tap on a chosen photo drops it from the strip.
		tap(photos, 0);
		assertEquals(0, strip.getChildCount());
		tap(photos, 0);
		// A photo can also be dropped by clicking its entry in the strip.
		strip.getChildAt(0).performClick();
		assertEquals(0, strip.getChildCount());
		assertEquals("0 " + picker.getString(R.string.photos_are_selected), counter(picker));
	}

	@Test
	public void storageWithoutPicturesShowsNoGalleryImageMessage() throws Exception {
		// Only an empty folder exists, so the scan finds no album.
		new File(Environment.getExternalStorageDirectory(), "DCIM/Empty").mkdirs();
		GalleryMultiSelectionActivity picker = openFromTwoPhotoSwap();
		final View message = picker.findViewById(R.id.textview_no_gallery_image);
		// The message appears only after the background scan finishes, hence the wait.
		waitUntil(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(0, ((AdapterView<?>) picker.findViewById(R.id.listViewImage)).getAdapter().getCount());
	}
}
