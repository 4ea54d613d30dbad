/*
 * Robolectric tests for the sticker category and sticker selection screens, fed by StubServer and
 * polled with waitFor. Clicking a category starts the selection screen for a result with request
 * code 1001. Toggling stickers and tapping Done returns their URLs once the images have loaded.
 * The category screen then forwards the same list to its own caller and finishes. The other tests
 * check Done with nothing chosen, and a missing network, which closes the category screen during
 * setup.
 */
package com.belrorix.library.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrorix.library.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StickerCategoryActivityTest {

	/**
	 * Stops the stub server after every test, including the one that never starts it.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	// The served categories with their icons; a category's stickers toggled and Done return
	// their URLs through the category screen to its caller.
	@Test
	public void chosenStickersReturnThroughCategoryScreen() throws Exception {
		StubServer.start();
		StickerCategoryActivity categories = Robolectric.buildActivity(StickerCategoryActivity.class).setup().get();
		final GridView grid = (GridView) categories.findViewById(ResourceIds.Ids.gridStickersCategory);
		// The exact centre colour of the first icon shows that its bitmap has loaded, not just
		// that the cell exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == 3 && color(grid.getChildAt(0)) == 0xFF6D4C41;
			}
		});
		assertEquals("Hats", ((TextView) grid.getChildAt(0).findViewById(ResourceIds.Ids.textviewStickername)).getText().toString());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(categories).getNextStartedActivityForResult();
		// 1001 is the request code the result must later be matched against.
		assertEquals(1001, pick.requestCode);
		// The selection screen is built from the intent the category screen requested.
		StickerSelectionActivity selection = Robolectric.buildActivity(StickerSelectionActivity.class, pick.intent).setup().get();
		final GridView stickers = (GridView) selection.findViewById(ResourceIds.Ids.gridStickersCategory);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stickers.getChildCount() == 3;
			}
		});
		((ToggleButton) stickers.getChildAt(0).findViewById(ResourceIds.Ids.toggleButton1)).performClick();
		((ToggleButton) stickers.getChildAt(2).findViewById(ResourceIds.Ids.toggleButton1)).performClick();
		// Done is tapped after stickers 0 and 2 are toggled on.
		selection.findViewById(ResourceIds.Ids.imageviewDone).performClick();
		// the stickers' images load off the main thread; the result follows
		assertFalse(selection.isFinishing());
		waitFor(selection::isFinishing);

		// The result lists the URLs of stickers 0 and 2, in grid order.
		ArrayList<String> chosen = shadowOf(selection).getResultIntent().getStringArrayListExtra("StickerpathList");
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		assertEquals(Arrays.asList("http://stickers.example/v1/hats/hats1.png",
				"http://stickers.example/v1/hats/hats3.png"), chosen);
		// Handing the selection's result back must make the category screen finish with the same
		// list.
		shadowOf(categories).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
		assertTrue(categories.isFinishing());
		assertEquals(chosen, shadowOf(categories).getResultIntent().getStringArrayListExtra("StickerpathList"));
	}

	// Done with nothing selected says so and stays; without network the category screen shows the
	// network message and closes.
	@Test
	public void doneWithNoneAndNoNetworkShowTheirMessages() throws Exception {
		StubServer.start();
		// Opens the selection screen directly with a category name and list location, without
		// going through the category screen.
		StickerSelectionActivity selection = Robolectric.buildActivity(StickerSelectionActivity.class,
				new android.content.Intent().putExtra("filename", "Glasses")
						.putExtra("jsonPath", "http://stickers.example/v1/glasses.json")).setup().get();
		final GridView stickers = (GridView) selection.findViewById(ResourceIds.Ids.gridStickersCategory);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stickers.getChildCount() == 3;
			}
		});
		// Nothing is toggled, so Done shows please_select_stickers and leaves the screen open.
		selection.findViewById(ResourceIds.Ids.imageviewDone).performClick();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(ResourceIds.Strings.please_select_stickers), ShadowToast.getTextOfLatestToast());
		assertFalse(selection.isFinishing());

		// Clearing the static cache forces the next category screen to fetch again, so the missing
		// network is noticed.
		StickerCache.categories.clear();
		// With no active network info, the category screen shows check_ntwrk and finishes during
		// setup.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StickerCategoryActivity categories = Robolectric.buildActivity(StickerCategoryActivity.class).setup().get();
		assertTrue(categories.isFinishing());
		assertEquals(context.getString(ResourceIds.Strings.check_ntwrk), ShadowToast.getTextOfLatestToast());
	}

	// Done before the list has arrived finds nothing selected.
	@Test
	public void doneBeforeTheListArrivesAsksForStickers() {
		// The stub server is not started here, so the sticker list has not arrived when Done is
		// tapped.
		StickerSelectionActivity selection = Robolectric.buildActivity(StickerSelectionActivity.class,
				new android.content.Intent().putExtra("filename", "Missing")
						.putExtra("jsonPath", "http://stickers.example/v1/missing.json")).setup().get();
		selection.findViewById(ResourceIds.Ids.imageviewDone).performClick();
		assertEquals(selection.getString(ResourceIds.Strings.please_select_stickers), ShadowToast.getTextOfLatestToast());
	}

	private static int color(View row) {
		Drawable icon = ((ImageView) row.findViewById(ResourceIds.Ids.imageView1)).getDrawable();
		// An icon that is not a BitmapDrawable, including none at all, reports 0, which never
		// matches the awaited colour.
		if (!(icon instanceof BitmapDrawable)) {
			return 0;
		}
		// Reads the centre pixel: for a 64x64 bitmap, (32,32).
		return ((BitmapDrawable) icon).getBitmap().getPixel(((BitmapDrawable) icon).getBitmap().getWidth() / 2,
				((BitmapDrawable) icon).getBitmap().getHeight() / 2);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 400 times, 25 ms apart, for about 10 s, idling the main looper each round;
		// the final call decides the assertion.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
