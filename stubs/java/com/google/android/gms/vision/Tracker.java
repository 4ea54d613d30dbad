// Stand-in for com.google.android.gms.vision.Tracker (Google Play Services Vision, not served here):
// told by a processor when a followed item appears, moves, goes missing and is gone.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
