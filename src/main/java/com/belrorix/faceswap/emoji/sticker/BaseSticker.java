package com.belrorix.faceswap.emoji.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrorix.faceswap.fruitface.multitouch.FruitFaceItem;

/**
 * A sticker drawn at a centre point with a scale and an angle (radians). When selected it shows
 * a border and, if it can be removed, a delete icon on its top-left corner; a tap on that icon
 * removes the sticker. Subclasses give the content and its natural size.
 */
public abstract class BaseSticker {

    /**
     * Centre in view pixels. Scale 1 is the content's natural size, and the angle is in radians.
     */
    private float centerX;
    private float centerY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float angle;

    private boolean selected;
    private boolean locked;
    private boolean removable;
    private boolean removed;

    private Bitmap deleteIcon;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected BaseSticker() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4.0f);
        borderPaint.setColor(Color.WHITE);
    }

    /** Width of the content before scaling. */
    protected abstract float getContentWidth();

    /** Height of the content before scaling. */
    protected abstract float getContentHeight();

    /** Draws the content centred on (0, 0), before scaling. */
    protected abstract void drawContent(Canvas canvas);

    /**
     * Centres the sticker on the rect and scales it to fit inside it, upright.
     */
    public void load(Resources resources, RectF rect) {
        // A 2 dp border (e.g. 6 px at density 3), replacing the 4 px set in the constructor.
        borderPaint.setStrokeWidth(2.0f * resources.getDisplayMetrics().density);
        centerX = rect.centerX();
        centerY = rect.centerY();
        // Fits the content inside the rect; e.g. content 200x100 in a 300x300 rect gives min(1.5,
        // 3) = 1.5.
        float scale = Math.min(rect.width() / getContentWidth(), rect.height() / getContentHeight());
        scaleX = scale;
        scaleY = scale;
        angle = 0.0f;
    }

    public void draw(Canvas canvas) {
        if (removed) {
            return;
        }
        // Half the scaled size, so the border and icon follow the content's size while their
        // stroke and bitmap stay unscaled.
        float halfW = getContentWidth() * scaleX / 2.0f;
        float halfH = getContentHeight() * scaleY / 2.0f;
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        // The inner save limits scaling to the content. The border and icon are drawn after its
        // restore: rotated, but not scaled.
        canvas.save();
        canvas.scale(scaleX, scaleY);
        drawContent(canvas);
        canvas.restore();
        if (selected) {
            canvas.drawRect(-halfW, -halfH, halfW, halfH, borderPaint);
            if (removable && deleteIcon != null) {
                // The icon is centred on the border's top-left corner.
                canvas.drawBitmap(deleteIcon, -halfW - deleteIcon.getWidth() / 2.0f,
                        -halfH - deleteIcon.getHeight() / 2.0f, null);
            }
        }
        canvas.restore();
    }

    /** The point in the sticker's own unrotated frame, centred on the sticker. */
    private float[] toLocal(float x, float y) {
        // Rotating by -angle undoes the sticker's rotation. E.g. at angle π/2, a point 10 px right
        // of the centre gives local (0, -10).
        double cos = Math.cos(-angle);
        double sin = Math.sin(-angle);
        float dx = x - centerX;
        float dy = y - centerY;
        return new float[]{(float) (dx * cos - dy * sin), (float) (dx * sin + dy * cos)};
    }

    public boolean containsPoint(float x, float y) {
        if (removed) {
            return false;
        }
        float[] local = toLocal(x, y);
        // The hit box is the scaled box in local coordinates, so it turns with the sticker. Points
        // on the edge count as inside.
        return Math.abs(local[0]) <= getContentWidth() * scaleX / 2.0f
                && Math.abs(local[1]) <= getContentHeight() * scaleY / 2.0f;
    }

    private boolean deleteIconContains(float x, float y) {
        if (deleteIcon == null) {
            return false;
        }
        float[] local = toLocal(x, y);
        // The same corner the icon is drawn on. Half the icon reaches outside the sticker's box.
        float cornerX = -getContentWidth() * scaleX / 2.0f;
        float cornerY = -getContentHeight() * scaleY / 2.0f;
        return Math.abs(local[0] - cornerX) <= deleteIcon.getWidth() / 2.0f
                && Math.abs(local[1] - cornerY) <= deleteIcon.getHeight() / 2.0f;
    }

    /**
     * A tap on the delete icon of a selected removable sticker removes it; otherwise the sticker
     * is selected when the tap is on it and deselected when not. Returns whether the tap hit it.
     */
    public boolean handleTap(float x, float y) {
        if (removed) {
            return false;
        }
        // Checked before containsPoint because part of the icon lies outside the sticker. Only an
        // icon that is shown (selected and removable) responds.
        if (selected && removable && deleteIconContains(x, y)) {
            removed = true;
            selected = false;
            return true;
        }
        // A miss also deselects, so tapping elsewhere clears the selection.
        selected = containsPoint(x, y);
        return selected;
    }

    /** A long press on the sticker selects it. Returns whether the press hit it. */
    public boolean handleLongPress(float x, float y) {
        // Unlike handleTap, a miss leaves the selection as it was.
        boolean hit = containsPoint(x, y);
        if (hit) {
            selected = true;
        }
        return hit;
    }

    /** Takes the position, scale and angle the gesture gives; a locked sticker keeps its own. */
    public boolean applyTransform(Renderer renderer) {
        // A removed sticker ignores gestures too; false tells the caller nothing changed.
        if (locked || removed) {
            return false;
        }
        centerX = renderer.getXOff();
        centerY = renderer.getYOff();
        // isUpdateScale wins over isUpdateScaleXY. With neither set, the scale is kept.
        if (renderer.isUpdateScale()) {
            scaleX = renderer.getScale();
            scaleY = renderer.getScale();
        } else if (renderer.isUpdateScaleXY()) {
            scaleX = renderer.getScaleX();
            scaleY = renderer.getScaleY();
        }
        if (renderer.isUpdateAngle()) {
            angle = renderer.getAngle();
        }
        return true;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Radians, like getAngle.
     */
    public void setRotation(float angle) {
        this.angle = angle;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setDeleteIcon(Bitmap deleteIcon) {
        this.deleteIcon = deleteIcon;
    }

    /**
     * Position, scale and angle of an item, read from it before a gesture and handed back to it
     * while the gesture goes on: the same record the fruit face items use.
     */
    public static class Renderer extends FruitFaceItem.ItemRenderer {
    }
}
