/*
 * Loads a bitmap in two decodes: a bounds-only pass picks a power-of-two sample, the full pass
 * decodes at that sample, and a result still too large goes through BitmapScaler in FIT mode. Both
 * loaders first read the EXIF angle, swap the asked width and height for 90 and 270 so the bound
 * applies to the upright image, and rotate the decoded bitmap last. A bitmap replaced by scaling
 * or rotating is recycled.
 */
package com.belrorix.faceswap.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image file or Uri no larger than a width and height, turned upright by its EXIF
 * orientation.
 */
public class BitmapLoader {

    public static Bitmap load(String path, int width, int height) throws FileNotFoundException {
        // A null Context is enough here because a file Uri is opened by path in open, never
        // through the content resolver.
        int angle = getExifAngle(path);
        // A photo stored at 90 with 1080x1920 asked is decoded within 1920x1080, so once turned it
        // fits 1080x1920.
        boolean turned = angle == 90 || angle == 270;
        Bitmap bitmap = decode(null, Uri.fromFile(new java.io.File(path)), turned ? height : width,
                turned ? width : height, null);
        if (bitmap == null) {
            return null;
        }
        return rotate(bitmap, angle);
    }

    /**
     * Loads the image the Uri names (content, file or a plain path); when rotate is true it is
     * turned upright by the file's EXIF orientation. A null config decodes as ARGB_8888.
     */
    public static Bitmap loadBitmap(Context context, int width, int height, boolean rotate, Uri uri,
                                    Bitmap.Config config) {
        String scheme = uri.getScheme();
        int angle = 0;
        // EXIF needs a path, so only file or scheme-less Uris are turned; content Uris are decoded
        // as stored.
        if (rotate && (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))) {
            angle = getExifAngle(uri.getPath());
        }
        boolean turned = angle == 90 || angle == 270;
        Bitmap bitmap;
        try {
            bitmap = decode(context, uri, turned ? height : width, turned ? width : height, config);
        } catch (FileNotFoundException e) {
            // Unlike load, a missing file is logged and gives null instead of an exception.
            Log.e("BitmapLoader", "Unable to load " + uri, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        return rotate(bitmap, angle);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static Bitmap decode(Context context, Uri uri, int width, int height, Bitmap.Config config)
            throws FileNotFoundException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened a second time below because the bounds pass reads through it.
            InputStream in = open(context, uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // The sample size halves while the halved image still covers the size asked; the
            // decoded image is then scaled down to fit inside it.
            int sampleSize = 1;
            // A 4000x3000 image with 1000x1000 asked: halving once leaves 2000x1500, which covers
            // it; at 4, 750 falls short, so sample 2 decodes about 2000x1500, which is then scaled
            // to fit.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
            in = open(context, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
            if (bitmap == null) {
                return null;
            }
            if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
                Bitmap scaled = BitmapScaler.scale(bitmap, width, height, BitmapScaler.ScaleMode.FIT);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Log.e("BitmapLoader", "Unable to load " + uri, e);
            return null;
        }
    }

    private static int getExifAngle(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three plain turns give an angle; mirrored orientations and read errors give
            // 0, so the image is not turned.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    private static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
