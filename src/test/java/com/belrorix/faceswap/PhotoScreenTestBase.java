package com.belrorix.faceswap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the photo screen tests share: storage permissions granted, AsyncTasks held until settle()
 * runs them with what they post back to the main thread.
 */
public abstract class PhotoScreenTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Background tasks wait in here until runAll is called.
	 */
	protected final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdTasksAndGrantStorage() {
		// Has to be in place before any activity is built, or its AsyncTasks would run on the real
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopTasks() {
		// Drops queued tasks so they can't run during the next test.
		background.shutdownNow();
	}

	protected void settle() {
		// Five rounds, because a task can post to the main thread and that handler can queue
		// another task; each round runs one more link. Longer chains stay pending.
		for (int i = 0; i < 5; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Draws the screen as it is shown first, as a device does before background work ends. */
	protected void showAndSettle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Draws before each round, so the views see their first draws before background results
		// arrive. The decor must already be laid out, or createBitmap throws.
		for (int i = 0; i < 4; i++) {
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search; returns the first button in child order whose text matches, or null.
	 * text must not be null.
	 */
	public static Button findButton(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
