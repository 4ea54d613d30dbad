// Stand-in for com.google.android.gms.vision.face.LargestFaceFocusingProcessor (Google Play Services
// Vision, not served here): follows the largest face of each frame with one Tracker.
package com.google.android.gms.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

public class LargestFaceFocusingProcessor implements Detector.Processor<Face> {
    /** Frames without a face after which the tracker is told the face is gone. */
    private static final int MAX_MISSING_FRAMES = 3;

    private final Tracker<Face> tracker;
    private boolean focused;
    private int missingFrames;

    private LargestFaceFocusingProcessor(Tracker<Face> tracker) {
        this.tracker = tracker;
    }

    @Override
    public void receiveDetections(Detector.Detections<Face> detections) {
        SparseArray<Face> faces = detections.getDetectedItems();
        Face largest = null;
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                // The largest face is chosen again in each frame. The library's processor keeps
                // following the face it first chose, by id, until that face is lost.
                largest = face;
            }
        }
        if (largest == null) {
            if (focused) {
                if (++missingFrames > MAX_MISSING_FRAMES) {
                    focused = false;
                    tracker.onDone();
                } else {
                    tracker.onMissing(detections);
                }
            }
            return;
        }
        if (!focused) {
            focused = true;
            tracker.onNewItem(largest.getId(), largest);
        }
        missingFrames = 0;
        tracker.onUpdate(detections, largest);
    }

    @Override
    public void release() {
        if (focused) {
            focused = false;
            tracker.onDone();
        }
    }

    public static class Builder {
        private final Tracker<Face> tracker;

        public Builder(Detector<Face> detector, Tracker<Face> tracker) {
            this.tracker = tracker;
        }

        public LargestFaceFocusingProcessor build() {
            return new LargestFaceFocusingProcessor(tracker);
        }
    }
}
