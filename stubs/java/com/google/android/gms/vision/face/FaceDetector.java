// Stand-in for com.google.android.gms.vision.face.FaceDetector (Google Play Services Vision, not
// served here). Plain rule: each connected region of skin-toned pixels, small ones dropped, is a
// face; its landmarks sit at fixed fractions of the region's box. Builder settings are kept and
// change nothing here.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector extends Detector<Face> {
    /** A region needs at least this many pixels, and at least 1/MIN_SHARE of the frame. */
    private static final int MIN_PIXELS = 100;
    private static final int MIN_SHARE = 400;

    /** Landmark type, then its x and y as fractions of the face box (subject's left on the image right). */
    private static final float[][] LANDMARKS = {
            {Landmark.LEFT_EYE, 0.70f, 0.38f},
            {Landmark.RIGHT_EYE, 0.30f, 0.38f},
            {Landmark.NOSE_BASE, 0.50f, 0.60f},
            {Landmark.LEFT_CHEEK, 0.75f, 0.62f},
            {Landmark.RIGHT_CHEEK, 0.25f, 0.62f},
            {Landmark.LEFT_EAR, 0.97f, 0.45f},
            {Landmark.RIGHT_EAR, 0.03f, 0.45f},
            {Landmark.LEFT_EAR_TIP, 0.93f, 0.35f},
            {Landmark.RIGHT_EAR_TIP, 0.07f, 0.35f},
            {Landmark.LEFT_MOUTH, 0.65f, 0.75f},
            {Landmark.RIGHT_MOUTH, 0.35f, 0.75f},
            {Landmark.BOTTOM_MOUTH, 0.50f, 0.82f},
    };

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        boolean[] skin = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            skin[i] = isSkin(pixels[i]);
        }

        int minPixels = Math.max(MIN_PIXELS, pixels.length / MIN_SHARE);
        SparseArray<Face> faces = new SparseArray<>();
        int[] stack = new int[pixels.length];
        for (int start = 0; start < pixels.length; start++) {
            if (!skin[start]) {
                continue;
            }
            // flood fill the region (4-neighbours), clearing its pixels and growing its box
            int left = width, top = height, right = -1, bottom = -1, count = 0;
            int size = 0;
            stack[size++] = start;
            skin[start] = false;
            while (size > 0) {
                int p = stack[--size];
                int x = p % width;
                int y = p / width;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                if (x > 0 && skin[p - 1]) {
                    skin[p - 1] = false;
                    stack[size++] = p - 1;
                }
                if (x < width - 1 && skin[p + 1]) {
                    skin[p + 1] = false;
                    stack[size++] = p + 1;
                }
                if (y > 0 && skin[p - width]) {
                    skin[p - width] = false;
                    stack[size++] = p - width;
                }
                if (y < height - 1 && skin[p + width]) {
                    skin[p + width] = false;
                    stack[size++] = p + width;
                }
            }
            if (count >= minPixels) {
                // Ids are only the order in which regions are found in this frame, so the same
                // face can get another id in the next frame. The library, with tracking enabled,
                // keeps a face's id across frames.
                int id = faces.size();
                faces.put(id, makeFace(id, left, top, right - left + 1, bottom - top + 1));
            }
        }
        return faces;
    }

    private static Face makeFace(int id, float left, float top, float width, float height) {
        List<Landmark> landmarks = new ArrayList<>();
        for (float[] landmark : LANDMARKS) {
            PointF point = new PointF(left + landmark[1] * width, top + landmark[2] * height);
            landmarks.add(new Landmark(point, (int) landmark[0]));
        }
        return new Face(id, new PointF(left, top), width, height, landmarks);
    }

    /** A common RGB skin rule: reddish, not grey, red above green and blue. */
    private static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.alpha(color) > 0 && r > 95 && g > 40 && b > 20
                && r - Math.min(g, b) > 15 && r - g > 15 && r > b;
    }

    public static class Builder {
        private int landmarkType;
        private int classificationType;
        private int mode;
        private boolean prominentFaceOnly;
        private boolean trackingEnabled = true;

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            this.classificationType = classificationType;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public FaceDetector build() {
            // Every setting is dropped and all detectors work the same, unlike the library, whose
            // builder applies landmark, classification, mode, prominent-face and tracking
            // settings.
            return new FaceDetector();
        }
    }
}
