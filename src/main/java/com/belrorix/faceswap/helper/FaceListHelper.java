/*
 * Builds the face strip anew: earlier views are removed, then each drawable id becomes a square
 * ImageView, 64dp with 6dp padding, whose click hands that id to the listener.
 */
package com.belrorix.faceswap.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Fills a strip with the face drawables; tapping one hands its drawable id to the listener.
 */
public class FaceListHelper {

	private static final int FACE_SIZE_DP = 64;
	private static final int FACE_PADDING_DP = 6;

	public static void addFaces(Context context, LinearLayout container,
			final FaceSaveListener listener, int[] drawables) {
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are turned from dp to pixels by the screen density and cut to an int: density
		// 2.625 gives 168 px per face and 15 px of padding.
		int size = (int) (FACE_SIZE_DP * density);
		int padding = (int) (FACE_PADDING_DP * density);

		container.removeAllViews();
		for (final int drawable : drawables) {
			ImageView face = new ImageView(context);
			face.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			face.setPadding(padding, padding, padding, padding);
			face.setScaleType(ImageView.ScaleType.FIT_CENTER);
			face.setImageResource(drawable);
			face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onFaceSelected(drawable);
				}
			});
			container.addView(face);
		}
	}
}
