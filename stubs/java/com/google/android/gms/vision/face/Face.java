// Stand-in for com.google.android.gms.vision.face.Face (Google Play Services Vision, not served here):
// one detected face: id, box (top-left position, width, height), Euler angles and landmarks.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    Face(int id, PointF position, float width, float height, List<Landmark> landmarks) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = landmarks;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The plain rule of the stand-in finds upright faces only. */
    public float getEulerY() {
        return 0;
    }

    /**
     * Always 0 too, where Play Services gives the head's tilt in degrees.
     */
    public float getEulerZ() {
        return 0;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
