package com.belrorix.faceswap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the current bitmap fitted inside the view, centred and keeping its aspect ratio. The
 * first bitmap given is kept so it can be shown instead while setShowFirstBitmap(true) holds.
 */
public class StickerView extends View {
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when onDraw scales it to fit the view.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF destRect = new RectF();
    private Bitmap firstBitmap;
    private Bitmap currentBitmap;
    private boolean showFirstBitmap;

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the bitmap to show; when first is true it is also kept as the original.
     */
    public void setBitmap(Bitmap bitmap, boolean first) {
        // With first false only what is shown changes; the kept original stays until a later call
        // with first true.
        currentBitmap = bitmap;
        if (first) {
            firstBitmap = bitmap;
        }
        invalidate();
    }

    /**
     * Takes effect at the next onDraw.
     */
    public void setShowFirstBitmap(boolean showFirstBitmap) {
        this.showFirstBitmap = showFirstBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = showFirstBitmap ? firstBitmap : currentBitmap;
        // Nothing to draw yet, a recycled bitmap, or a view not laid out yet.
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio keeps the whole bitmap inside. E.g. a 1000x500 bitmap in a 400x400
        // view: min(0.4, 0.8) = 0.4, so it is drawn 400x200 with top 100.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        destRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, destRect, paint);
    }
}
