/*
 * Holds a bitmap's centre, per-axis scale and angle in radians, draws it with them and tests
 * touches against them. setPos takes a new centre, scale and angle from an ItemRenderer, which
 * TouchHandler fills during a gesture, and accepts them only while the item stays at least a pixel
 * on each side and partly on the display. place writes all five values together. The display size
 * read from Resources bounds that test, and load reads it again.
 */
package com.belrorix.faceswap.fruitface.multitouch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * A bitmap drawn at its centre, scale and angle (radians), moved by the TouchHandler.
 */
public class FruitFaceItem {

    protected Bitmap bitmap;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int width;
    private int height;
    private float centerX;
    private float centerY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float angle;
    private boolean locked;
    /**
     * Screen size in pixels, used only by setPos to refuse a place wholly off the display.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Reused by each draw, so drawing a frame allocates no rect.
     */
    private RectF drawRect = new RectF();

    public FruitFaceItem(Bitmap bitmap, Resources res) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        readDisplaySize(res);
        // Until place is called the item sits with its top-left at the origin: a 200x100 bitmap is
        // centred at 100,50.
        centerX = width / 2.0f;
        centerY = height / 2.0f;
    }

    private void readDisplaySize(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
    }

    /** Places the item unscaled and unturned with its top-left at offset[0], offset[1]. */
    public void load(Resources res, int[] offset) {
        readDisplaySize(res);
        // The centre is the offset plus half the bitmap: offset 10,20 with a 200x100 bitmap gives
        // centre 110,70.
        place(offset[0] + width / 2.0f, offset[1] + height / 2.0f, 1.0f, 1.0f, 0.0f);
    }

    protected void place(float centerX, float centerY, float scaleX, float scaleY, float angle) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.angle = angle;
    }

    /**
     * Takes the renderer's centre, scale and angle. A single scale changes both sides by the same
     * ratio, so the item keeps its shape. Refused (false) when the item would leave the screen
     * entirely or shrink to nothing.
     */
    public boolean setPos(ItemRenderer renderer) {
        float newScaleX = scaleX;
        float newScaleY = scaleY;
        if (renderer.isUpdateScaleXY()) {
            newScaleX = renderer.getScaleX();
            newScaleY = renderer.getScaleY();
        } else if (renderer.isUpdateScale()) {
            // The single scale is compared with the mean of the two: scales 1.0 and 2.0 with scale
            // 3.0 give ratio 2, so 2.0 and 4.0.
            float ratio = renderer.getScale() / (0.5f * (scaleX + scaleY));
            newScaleX = scaleX * ratio;
            newScaleY = scaleY * ratio;
        }
        // The angle stays as it is unless the gesture may turn the item.
        float newAngle = renderer.isUpdateAngle() ? renderer.getAngle() : angle;
        float halfW = width * newScaleX / 2;
        float halfH = height * newScaleY / 2;
        // Written as a negated test so NaN sizes are refused too, since any comparison with NaN is
        // false.
        if (!(halfW >= 0.5f && halfH >= 0.5f)) {
            return false;
        }
        float x = renderer.getXOff();
        float y = renderer.getYOff();
        // Refused only when the whole unturned box lies beyond one edge: on a 1080 px wide display
        // with halfW 50, x 1130 is kept (left edge 1080) and x 1131 is refused.
        if (x + halfW < 0 || x - halfW > displayWidth || y + halfH < 0 || y - halfH > displayHeight) {
            return false;
        }
        place(x, y, newScaleX, newScaleY, newAngle);
        return true;
    }

    /** Whether the point lies on the item, its turn taken into account. */
    public boolean containsPoint(float x, float y) {
        // Turns the point back by the item's angle about its centre, so it can be tested against
        // the unturned box of the scaled size.
        double cos = Math.cos(-angle);
        double sin = Math.sin(-angle);
        float dx = x - centerX;
        float dy = y - centerY;
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        return Math.abs(localX) <= width * scaleX / 2 && Math.abs(localY) <= height * scaleY / 2;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // Canvas rotation takes degrees while the item keeps radians.
        canvas.rotate(angle * 180.0f / (float) Math.PI);
        // The rect is centred on the origin because the canvas was already moved to the item's
        // centre.
        drawRect.set(-width * scaleX / 2, -height * scaleY / 2, width * scaleX / 2, height * scaleY / 2);
        canvas.drawBitmap(bitmap, null, drawRect, paint);
        canvas.restore();
    }

    public boolean isLocked() {
        return locked;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
     * A centre, scale and angle handed between the TouchHandler and the items; the flags say which
     * of scale, separate x/y scales and angle a gesture may change.
     */
    public static class ItemRenderer {
        private float xOff;
        private float yOff;
        private float scale = 1.0f;
        private float scaleX = 1.0f;
        private float scaleY = 1.0f;
        private float angle;
        private boolean updateScale;
        private boolean updateScaleXY;
        private boolean updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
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

        public boolean isUpdateScale() {
            return updateScale;
        }

        public boolean isUpdateScaleXY() {
            return updateScaleXY;
        }

        public boolean isUpdateAngle() {
            return updateAngle;
        }
    }
}
