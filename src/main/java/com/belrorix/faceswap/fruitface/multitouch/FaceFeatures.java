/*
 * Keeps an eye or mouth marker's rect in step with a gesture: setPos takes the centre and scale
 * from an ItemRenderer and rebuilds the rect around that centre at the base size times the scales.
 * Scales are read back from the rect against the size it had when built, so a later gesture starts
 * from the current size. The RectF handed in is changed in place, not copied.
 */
package com.belrorix.faceswap.fruitface.multitouch;

import android.graphics.RectF;

/**
 * A face feature marker (an eye or the mouth) over a rect of the view; dragging it moves the rect
 * itself, two fingers resize it. Markers are not turned.
 */
public class FaceFeatures {

    private final RectF rect;
    private final float baseWidth;
    private final float baseHeight;

    public FaceFeatures(RectF rect) {
        this.rect = rect;
        // A zero or negative starting side falls back to 1, so the scale getters never divide by
        // zero.
        baseWidth = rect.width() > 0 ? rect.width() : 1.0f;
        baseHeight = rect.height() > 0 ? rect.height() : 1.0f;
    }

    public boolean containsPoint(float x, float y) {
        return rect.contains(x, y);
    }

    public boolean setPos(FruitFaceItem.ItemRenderer renderer) {
        float scaleX = getScaleX();
        float scaleY = getScaleY();
        if (renderer.isUpdateScaleXY()) {
            scaleX = renderer.getScaleX();
            scaleY = renderer.getScaleY();
        } else if (renderer.isUpdateScale()) {
            float ratio = renderer.getScale() / (0.5f * (scaleX + scaleY));
            scaleX *= ratio;
            scaleY *= ratio;
        }
        float halfW = baseWidth * scaleX / 2;
        float halfH = baseHeight * scaleY / 2;
        // A marker less than a pixel wide or high is refused and its rect is left as it was.
        if (!(halfW >= 0.5f && halfH >= 0.5f)) {
            return false;
        }
        float x = renderer.getXOff();
        float y = renderer.getYOff();
        rect.set(x - halfW, y - halfH, x + halfW, y + halfH);
        return true;
    }

    public RectF getRect() {
        return rect;
    }

    public float getCenterX() {
        return rect.centerX();
    }

    public float getCenterY() {
        return rect.centerY();
    }

    public float getScaleX() {
        return rect.width() / baseWidth;
    }

    public float getScaleY() {
        return rect.height() / baseHeight;
    }

    public float getAngle() {
        return 0.0f;
    }
}
