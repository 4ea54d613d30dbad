package com.belrorix.faceswap.helper;

/**
 * Told when a face is chosen in the strip built by FaceListHelper.
 */
public interface FaceSaveListener {
	/**
	 * @param drawableId the drawable id of the chosen face
	 */
	void onFaceSelected(int drawableId);
}
