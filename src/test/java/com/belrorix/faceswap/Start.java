/*
 * Starts the app as the launcher would and records what its first screen shows. It reads the
 * launch intent, loads the named class as an Activity, and runs it through Robolectric's setup().
 * It then draws the window's decor view into a bitmap of the same size, writes it as a PNG, and
 * prints the visible texts in the view tree.
 */
package com.belrorix.faceswap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does from its launcher icon: the Application, then the launcher
 * intent's activity. Writes a picture of the screen to target/start.png and prints its texts.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The launch intent names whichever activity the manifest marks as the launcher entry, so
		// this follows the manifest rather than a fixed class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so the decor view
		// has been laid out and has a size before it is drawn.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a width or height of 0, so this line depends on the layout done by
		// setup().
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File out = new File("target/start.png");
		// Creates the target directory relative to the working directory when it does not exist
		// yet.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println(activity.getClass().getSimpleName() + " (picture: " + out.getAbsolutePath() + ")");
		printTexts(root);
	}

	/**
	 * Walks the tree depth first and prints each non-empty TextView text before the texts of its
	 * children.
	 */
	private static void printTexts(View view) {
		// Both INVISIBLE and GONE stop the walk here, so nothing inside a hidden group is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
