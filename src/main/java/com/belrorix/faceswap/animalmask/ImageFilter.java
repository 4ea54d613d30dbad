/*
 * Makes a desaturated ARGB_8888 copy of a bitmap by drawing it through a colour matrix, and leaves
 * the source untouched.
 */
package com.belrorix.faceswap.animalmask;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageFilter {

    /** A grayscale copy of the bitmap; transparency is kept. */
    public static Bitmap toGrayscale(Bitmap source) {
        Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        gray.setDensity(source.getDensity());
        Canvas canvas = new Canvas(gray);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into a luminance-weighted gray, and the matrix leaves
        // alpha as it is.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        return gray;
    }
}
