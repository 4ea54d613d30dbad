/*
 * Stretches the selected drawable over the latest detected face, mapping the face box from frame
 * to view coordinates through the overlay. Both setters request a redraw.
 */
package com.belrorix.faceswap.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.google.android.gms.vision.face.Face;

/**
 * Draws the chosen funny face drawable over the tracked face, covering the face's box.
 */
public class FaceFilter extends GraphicOverlay.Graphic {

	private final Context context;
	private volatile Face face;
	private volatile Drawable faceDrawable;

	public FaceFilter(GraphicOverlay overlay, Context context) {
		super(overlay);
		this.context = context;
	}

	public void setFaceResource(int drawableId) {
		faceDrawable = context.getResources().getDrawable(drawableId);
		postInvalidate();
	}

	public void updateFace(Face face) {
		this.face = face;
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// Each volatile field is read once, so a concurrent update cannot change it between the
		// null check and its use.
		Face face = this.face;
		Drawable drawable = faceDrawable;
		if (face == null || drawable == null) {
			return;
		}
		PointF position = face.getPosition();
		// The centre is translated, so it is mirrored for the front camera, while half sizes are
		// only scaled. For a 100-wide face at x=50 in a 480-wide frame shown 960 wide, the centre
		// is 960-200=760 and the bounds are 660..860.
		float centerX = translateX(position.x + face.getWidth() / 2);
		float centerY = translateY(position.y + face.getHeight() / 2);
		float halfWidth = scaleX(face.getWidth() / 2);
		float halfHeight = scaleY(face.getHeight() / 2);
		drawable.setBounds((int) (centerX - halfWidth), (int) (centerY - halfHeight),
				(int) (centerX + halfWidth), (int) (centerY + halfHeight));
		drawable.draw(canvas);
	}
}
