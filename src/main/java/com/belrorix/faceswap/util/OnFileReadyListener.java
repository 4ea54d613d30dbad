package com.belrorix.faceswap.util;

/**
 * Told which mask of the face strip was tapped.
 */
public interface OnFileReadyListener {
    /** id is the index of the tapped mask in the strip. */
    void onAnimalSelected(int id);
}
