package com.belrorix.faceswap.twophotoswap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapEffects {

	/**
	 * Fades each border of the image to transparent and returns a new ARGB_8888 bitmap. The input
	 * bitmap is recycled, so callers must not use it after this call.
	 */
	public static Bitmap softenEdges(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The copy is made because the pixels are changed with setPixel, which needs a mutable
		// ARGB_8888 bitmap.
		Bitmap softEdged = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(softEdged);
		Paint paint = new Paint();
		paint.setAlpha(255);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		// The source is released as soon as its pixels are copied. From here on only softEdged is
		// read or written.
		bitmap.recycle();

		int rampAlpha;
		// For example, w = 200 gives bandWidth = 31.9, so the band is about 32 pixels wide.
		float bandWidth = w * .1595f; // Width of the band that gets faded at each edge
		// With w = 200, (int) bandWidth is 31 and alphaStep = 255 / 31 = 8. Widths below 7 make
		// (int) bandWidth zero, and this division then throws ArithmeticException.
		int alphaStep = 255 / (int) bandWidth; // Alpha step per pixel inside the band

		// Fade from the top edge
		for (int i = 0; i < w; i++) {
			rampAlpha = 0;
			// The scan stops once the ramp passes 255, which bounds the band. It also stops at the
			// far edge if the column is shorter than the band.
			for (int j = 0; j < h && rampAlpha <= 255; j++) {
				int color = softEdged.getPixel(i, j);
				float alpha = Color.alpha(color);
				// Fully transparent pixels are skipped and do not advance the ramp, so the fade
				// starts at the first visible pixel.
				if (alpha != 0) {
					// A pixel is only lowered, never raised, so later passes keep the fade made by
					// earlier passes near the corners.
					if ((alpha > rampAlpha) || (alpha == 255)) {

						softEdged.setPixel(i, j, Color.argb(rampAlpha, Color.red(color),
								Color.green(color), Color.blue(color)));
					}
					rampAlpha += alphaStep;
				}
			}
		}

		// Fade from the bottom edge
		for (int i = 0; i < w; i++) {
			rampAlpha = 0;
			// Same ramp as the top pass, run upward from the last row.
			for (int j = h - 1; j >= 0 && rampAlpha <= 255; j--) {
				int color = softEdged.getPixel(i, j);
				float alpha = Color.alpha(color);
				if (alpha != 0) {
					if ((alpha > rampAlpha) || (alpha == 255)) {

						softEdged.setPixel(i, j, Color.argb(rampAlpha, Color.red(color),
								Color.green(color), Color.blue(color)));
					}
					rampAlpha += alphaStep;
				}
			}
		}

		// Fade from the left edge
		for (int i = 0; i < h; i++) {
			rampAlpha = 0;
			// Same ramp applied along each row from the left column.
			for (int j = 0; j < w && rampAlpha <= 255; j++) {
				int color = softEdged.getPixel(j, i);
				float alpha = Color.alpha(color);
				if (alpha != 0) {
					if ((alpha > rampAlpha) || (alpha == 255)) {

						softEdged.setPixel(j, i, Color.argb(rampAlpha, Color.red(color),
								Color.green(color), Color.blue(color)));
					}
					rampAlpha += alphaStep;
				}

			}
		}

		// Fade from the right edge
		for (int i = 0; i < h; i++) {
			rampAlpha = 0;
			// Same ramp applied along each row from the right column.
			for (int j = w - 1; j >= 0 && rampAlpha <= 255; j--) {
				int color = softEdged.getPixel(j, i);
				float alpha = Color.alpha(color);
				if (alpha != 0) {
					if ((alpha > rampAlpha) || (alpha == 255)) {

						softEdged.setPixel(j, i, Color.argb(rampAlpha, Color.red(color),
								Color.green(color), Color.blue(color)));
					}
					rampAlpha += alphaStep;
				}

			}
		}

		return softEdged;

	}

	/**
	 * Returns a new bitmap the size of bitmapBG with bitmapFG drawn at (x, y), rotated by
	 * fgBitmapRotation minus bgBitmapRotation. faceRect is modified: it is moved to (x, y) and
	 * enlarged.
	 */
	public static Bitmap drawRotatedOverlay(Bitmap bitmapBG, Bitmap bitmapFG,
			float x, float y, float bgBitmapRotation, float fgBitmapRotation,
			RectF faceRect) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Bitmap cloneBitmap = Bitmap.createBitmap(bitmapBG.getWidth(),
				bitmapBG.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cloneBitmap);
		canvas.drawBitmap(bitmapBG, 0, 0, paint);

		// All later draws use 230 of 255 alpha, so the background stays slightly visible through
		// the overlay.
		paint.setAlpha(230);

		canvas.save();
		// (fgW + x + x) / 2 equals x + fgW / 2, the centre of the foreground placed at (x, y).
		// This is the rotation pivot.
		canvas.translate((bitmapFG.getWidth() + x + x) / 2,
				(bitmapFG.getHeight() + y + y) / 2);
		canvas.rotate(-bgBitmapRotation); // Undo bg rotation
		canvas.rotate(fgBitmapRotation); // new rotation
		// Moving the origin back keeps drawing coordinates in bitmap space while the rotation
		// stays around the pivot.
		canvas.translate(-(bitmapFG.getWidth() + x + x) / 2, -(bitmapFG
				.getHeight() + y + y) / 2);

		Rect src = new Rect(0, 0, bitmapFG.getWidth(), bitmapFG.getHeight());
		// Only the size of faceRect is kept. Its position is replaced by (x, y).
		faceRect.set(x, y, faceRect.width() + x, faceRect.height() + y);
		// Grow the target rect by 5% of its width on every side
		float padding = faceRect.width() * 0.05f;
		// For example, a width of 100 gives a padding of 5, so the destination rect becomes 110 by
		// 110 plus the height change.
		faceRect.inset(-padding, -padding);
		canvas.drawBitmap(bitmapFG, src, faceRect, paint);

		// The restore pairs with save, so cloneBitmap's canvas is left unrotated.
		canvas.restore();
		return cloneBitmap;
	}
}
