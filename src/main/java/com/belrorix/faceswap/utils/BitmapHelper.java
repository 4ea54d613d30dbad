package com.belrorix.faceswap.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes an image file at a given size.
 */
public class BitmapHelper {

    /**
     * Decodes the file sampled down by powers of two while it still covers size, then scaled to
     * size exactly. Null when the file cannot be decoded or there is no size.
     */
    public static Bitmap loadBitmap(String path, Point size) {
        // With no size, the method returns null before the file is opened.
        if (size == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be read, outWidth is left at zero or below. The loop then never runs,
        // and the decode below returns null.
        decode(path, options);
        int sampleSize = 1;
        // For example, 4000x3000 aimed at 1000x700: 2000x1500 still covers it, then 1000x750 does,
        // but 500 does not, so the sample size is 4. The result is then scaled to exactly
        // 1000x700, without keeping the aspect.
        while (options.outWidth / (sampleSize * 2) >= size.x && options.outHeight / (sampleSize * 2) >= size.y) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap = decode(path, decodeOptions);
        if (bitmap == null) {
            return null;
        }
        // The copy is skipped when sampling already gave the exact size.
        if (bitmap.getWidth() == size.x && bitmap.getHeight() == size.y) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
        // The source is recycled only after the scaled copy exists. The exact-size check above
        // rules out getting the same bitmap back.
        bitmap.recycle();
        return scaled;
    }

    /** Decodes the file with the options; null when it cannot be read. */
    public static Bitmap decode(String path, BitmapFactory.Options options) {
        // try-with-resources closes the stream even when decoding fails.
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A missing or unreadable file gives null.
            return null;
        }
    }
}
