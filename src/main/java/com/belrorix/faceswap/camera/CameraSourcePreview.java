/*
 * Hosts a SurfaceView that fills the view and starts the camera source only when a start has been
 * requested and the surface exists, whichever happens last. It then gives the overlay the preview
 * size for the screen's orientation. An idle timer runs on the main thread: each start and each
 * finger-down reposts one timeout, and stop cancels it. A down event raises the face strip. On
 * release, a mostly horizontal move longer than SWIPE_DP density-scaled pixels steps through the
 * faces.
 */
package com.belrorix.faceswap.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrorix.faceswap.helper.SlideListener;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Holds the camera preview's SurfaceView and starts the camera source once the surface exists.
 * A touch brings the face strip up, a horizontal swipe picks the next or previous face, and after
 * TIMEOUT_MS without a touch the TimeOutListener is told to put the strip away.
 */
public class CameraSourcePreview extends ViewGroup {

	private static final String TAG = "CameraSourcePreview";
	static final long TIMEOUT_MS = 5000;
	/**
	 * The swipe threshold is in dp. At density 2 a release must land more than 100 px sideways
	 * from the down point, and further sideways than vertically.
	 */
	private static final int SWIPE_DP = 50;

	/**
	 * Told when the preview has not been touched for TIMEOUT_MS.
	 */
	public interface TimeOutListener {
		void slideDown();
	}

	private final SurfaceView surfaceView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * startRequested and surfaceAvailable together gate startIfReady, and either one can become
	 * true first.
	 */
	private boolean startRequested;
	private boolean surfaceAvailable;
	private CameraSource cameraSource;
	private GraphicOverlay overlay;
	private TimeOutListener timeOutListener;
	private SlideListener slideListener;
	private float downX, downY;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (timeOutListener != null) {
				timeOutListener.slideDown();
			}
		}
	};

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// If start ran before the surface existed, the pending request is honoured here.
				// Errors are only logged because the callback cannot throw.
				surfaceAvailable = true;
				try {
					startIfReady();
				} catch (IOException e) {
					Log.e(TAG, "Could not start camera source.", e);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceAvailable = false;
			}
		});
		addView(surfaceView);
	}

	public void setTimeOutListener(TimeOutListener timeOutListener) {
		this.timeOutListener = timeOutListener;
	}

	public void setSlideListener(SlideListener slideListener) {
		this.slideListener = slideListener;
	}

	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
		this.cameraSource = cameraSource;
		this.overlay = overlay;
		// A null source records nothing to start and arms no timeout.
		if (cameraSource != null) {
			startRequested = true;
			startIfReady();
			resetTimeout();
		}
	}

	public void stop() {
		handler.removeCallbacks(timeout);
		if (cameraSource != null) {
			cameraSource.stop();
		}
	}

	/**
	 * Starts counting TIMEOUT_MS again.
	 */
	public void resetTimeout() {
		// Removing before posting leaves at most one pending timeout, so the countdown restarts
		// from each reset.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, TIMEOUT_MS);
	}

	private void startIfReady() throws IOException {
		if (startRequested && surfaceAvailable) {
			cameraSource.start(surfaceView.getHolder());
			if (overlay != null) {
				// frames reach the detector upright: portrait frames on a portrait screen
				Size size = cameraSource.getPreviewSize();
				// Sorting the two dimensions makes the result independent of how the camera
				// reports them: a 1280x720 preview gives the overlay 720x1280 in portrait and
				// 1280x720 in landscape.
				int min = Math.min(size.getWidth(), size.getHeight());
				int max = Math.max(size.getWidth(), size.getHeight());
				if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
				} else {
					overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
				}
			}
			// Cleared so that a later surfaceCreated, such as after the surface is recreated, does
			// not start the source again without a new start call.
			startRequested = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			if (slideListener != null) {
				slideListener.slideUp();
			}
			resetTimeout();
			// The down must be consumed for the matching up event to arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (slideListener != null && Math.abs(dx) > Math.abs(dy)
					&& Math.abs(dx) > SWIPE_DP * getResources().getDisplayMetrics().density) {
				if (dx < 0) {
					slideListener.nextFace();
				} else {
					slideListener.previousFace();
				}
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is forced to exactly this view's measured size, and onLayout then places each
		// at the origin, filling the bounds.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}
}
