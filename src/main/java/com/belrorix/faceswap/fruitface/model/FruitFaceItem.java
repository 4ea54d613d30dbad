package com.belrorix.faceswap.fruitface.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A fruit sticker: the movable item framed in a rect of the view, with the bounds, rotation and
 * paint the activity reads to draw it onto the photo.
 */
public class FruitFaceItem extends com.belrorix.faceswap.fruitface.multitouch.FruitFaceItem {

    /** Fills rect, or sits unscaled in the middle of the screen when there is no rect. */
    public FruitFaceItem(Bitmap bitmap, Resources res, RectF rect) {
        super(bitmap, res);
        if (rect != null) {
            // Each side's scale is the rect size over the bitmap size. For example, a 200x100
            // bitmap in a 100x100 rect gets 0.5 and 1.0, so the shape stretches to the rect.
            place(rect.centerX(), rect.centerY(), rect.width() / getWidth(), rect.height() / getHeight(), 0.0f);
        } else {
            // Without a rect, the centre is the middle of the display.
            place(res.getDisplayMetrics().widthPixels / 2.0f, res.getDisplayMetrics().heightPixels / 2.0f,
                    1.0f, 1.0f, 0.0f);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public int getAlpha() {
        return paint.getAlpha();
    }

    /** In radians. */
    public float getRotation() {
        return getAngle();
    }

    public float getLeft() {
        // The bounds are those of the unturned item. For example, a centre of 100 with width 50
        // and scale 2 gives left 50 and right 150.
        return getCenterX() - getWidth() * getScaleX() / 2;
    }

    public float getRight() {
        return getCenterX() + getWidth() * getScaleX() / 2;
    }

    public float getTop() {
        return getCenterY() - getHeight() * getScaleY() / 2;
    }

    public float getBottom() {
        return getCenterY() + getHeight() * getScaleY() / 2;
    }
}
