package com.belrorix.faceswap.fruitface;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.belrorix.faceswap.utils.BitmapHelper;

/**
 * Works out the size an image file is shown at within a maximum width and height.
 */
public class ImageScaler {

    private final int maxWidth;
    private final int maxHeight;

    public ImageScaler(Context context, int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * With keepAspect the image's own size shrunk, never grown, to fit the maximum; otherwise the
     * maximum itself. Null when the file is no image.
     */
    public Point getTargetSize(String path, boolean keepAspect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without loading pixels. A file that cannot be
        // decoded leaves the sizes at zero or below.
        BitmapHelper.decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        if (!keepAspect) {
            return new Point(maxWidth, maxHeight);
        }
        // The ratio is capped at 1, so images are never enlarged. For example, 4000x3000 into
        // 1000x1000 gives 0.25 and 1000x750, while 500x400 stays 500x400.
        float ratio = Math.min(1.0f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
        // Each side is kept at least 1 for very thin images.
        return new Point(Math.max(1, Math.round(options.outWidth * ratio)), Math.max(1, Math.round(options.outHeight * ratio)));
    }
}
