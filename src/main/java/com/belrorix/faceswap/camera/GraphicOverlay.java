package com.belrorix.faceswap.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws the graphics added to it. Graphics give their
 * positions in preview frame coordinates; the overlay scales them to the view, and mirrors them
 * for the front camera.
 */
public class GraphicOverlay extends View {

	/**
	 * Guards graphics and the camera info. add, remove and setCameraInfo use postInvalidate, so
	 * they may be called off the UI thread.
	 */
	private final Object lock = new Object();
	private final List<Graphic> graphics = new ArrayList<>();
	private int previewWidth;
	private int previewHeight;
	/**
	 * Front by default, so graphics are mirrored until setCameraInfo says otherwise.
	 */
	private int facing = CameraSource.CAMERA_FACING_FRONT;

	/**
	 * Something drawn on the overlay, placed in preview frame coordinates.
	 */
	public static abstract class Graphic {
		private final GraphicOverlay overlay;

		public Graphic(GraphicOverlay overlay) {
			this.overlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		/** A horizontal length in the frame to the view's scale. */
		public float scaleX(float horizontal) {
			return horizontal * overlay.widthScale();
		}

		/** A vertical length in the frame to the view's scale. */
		public float scaleY(float vertical) {
			return vertical * overlay.heightScale();
		}

		/** A frame x to the view's x, mirrored for the front camera like its preview. */
		public float translateX(float x) {
			if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
				// Mirrored: frame x 0 lands on the view's right edge.
				return overlay.getWidth() - scaleX(x);
			}
			return scaleX(x);
		}

		public float translateY(float y) {
			return scaleY(y);
		}

		public void postInvalidate() {
			overlay.postInvalidate();
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void add(Graphic graphic) {
		synchronized (lock) {
			// Adding the same graphic twice keeps one entry, so it is not drawn twice.
			if (!graphics.contains(graphic)) {
				graphics.add(graphic);
			}
		}
		postInvalidate();
	}

	public void remove(Graphic graphic) {
		synchronized (lock) {
			graphics.remove(graphic);
		}
		postInvalidate();
	}

	/**
	 * Size of the frames the graphics are placed in, and the camera they come from.
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized (lock) {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.facing = facing;
		}
		postInvalidate();
	}

	private float widthScale() {
		// Before setCameraInfo the size is 0, and graphics are drawn unscaled instead of dividing
		// by zero. E.g. a view 1080 wide over a 720 frame gives 1.5.
		return previewWidth == 0 ? 1 : (float) getWidth() / previewWidth;
	}

	private float heightScale() {
		return previewHeight == 0 ? 1 : (float) getHeight() / previewHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			// Drawn in the order added, so later graphics sit on top.
			for (Graphic graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}
}
