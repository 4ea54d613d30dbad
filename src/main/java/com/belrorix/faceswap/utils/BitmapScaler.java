package com.belrorix.faceswap.utils;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to a width and height.
 */
public class BitmapScaler {

    public enum ScaleMode {
        /** Fits inside the width and height, keeping the aspect ratio. */
        FIT
    }

    /**
     * Returns the input itself when it is null, when either bound is zero or negative, or when the
     * fitted size equals its own size.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, ScaleMode scaleMode) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // For example, 400x300 into 200x200 gives ratios 0.5 and 0.667, and the smaller one yields
        // 200x150. Ratios above 1 enlarge the bitmap.
        float ratioX = (float) width / bitmap.getWidth();
        float ratioY = (float) height / bitmap.getHeight();
        float ratio = Math.min(ratioX, ratioY);
        // The floor of 1 keeps a very thin bitmap from rounding to a zero size, which
        // createScaledBitmap rejects.
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        // Callers can get the same instance back, so recycling the input may also recycle the
        // result.
        if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
