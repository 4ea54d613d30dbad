package com.belrorix.faceswap.helper;

/**
 * Told by CameraSourcePreview about touches on the preview: a touch brings the face strip back up,
 * a swipe to the left or right picks the next or the previous face.
 */
public interface SlideListener {
	/**
	 * Called when the preview is touched.
	 */
	void slideUp();

	void nextFace();

	void previousFace();
}
