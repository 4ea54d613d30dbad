/*
 * Shows a centred background bitmap under a stack of BaseSticker and EmojiSticker items and lets
 * touch gestures select, move, scale and rotate them. Items are added with addImage or through the
 * list from getImages, loaded with drawTopItem, and removed together by clearImages. Each
 * MotionEvent goes to a GestureDetector created with this view, which calls back into the
 * TouchListener methods here: findItemAt chooses the target, renderItem reads its centre, scales
 * and angle into a Renderer, and onItemTransformed applies the Renderer back and redraws. Taps,
 * long presses and moves reach the OnTapListener, and getSavedBitmap renders the result cropped to
 * the bitmap area.
 */
package com.belrorix.faceswap.emoji.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrorix.faceswap.emoji.sticker.EmojiSticker;
import com.belrorix.faceswap.emoji.sticker.BaseSticker;
import com.belrorix.faceswap.emoji.sticker.BaseSticker.Renderer;
import com.belrorix.faceswap.emoji.sticker.GestureDetector;
import com.belrorix.faceswap.emoji.sticker.GestureDetector.StickerEventInfo;
import com.belrorix.faceswap.emoji.sticker.GestureDetector.TouchListener;

import java.util.ArrayList;

/**
 * Stickers are stored as Objects, so each callback checks for BaseSticker and then EmojiSticker;
 * any other type is passed over by hit-testing, transforms and tap reports.
 */
public class StickerView extends View implements TouchListener {
    /**
     * Area of the centred bitmap in view coordinates; null until onDraw runs with a bitmap, and
     * afterwards it holds the last computed rectangle.
     */
    private Rect bounds = null;
    private OnTapListener tapListener;
    private ArrayList<Object> layers = new ArrayList();
    private Bitmap bitmap;
    /**
     * Order is stacking order: onDraw paints from index 0 upward while the hit-test loops start at
     * the end, so the last item is on top and is found first.
     */
    private ArrayList<Object> images = new ArrayList();
    /**
     * Created with this view as its TouchListener, so the detector's callbacks land on the methods
     * below.
     */
    private GestureDetector detector = new GestureDetector(this);
    private StickerEventInfo touchPoint = new StickerEventInfo();
    /**
     * Bit flags consumed by renderItem; the starting value 1 makes the three booleans given to
     * Renderer.set true, false and true, and nothing shown alters it.
     */
    private int mode = 1;
    private Paint paint = new Paint();
    /**
     * Picks the onDraw path; false until setIsBGGallery changes it.
     */
    boolean bgGallery;
    /**
     * Top-left of the centred bitmap, refreshed on every onDraw that has a bitmap.
     */
    int offsetX, offsetY;


    /**
     * The black background is set only on this path; inflating from attributes uses the other
     * constructors and skips it.
     */
    public StickerView(Context context) {
        this(context, null);
        this.setBackgroundColor(Color.BLACK);
    }

    public StickerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public StickerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Gives the topmost item whose containsPoint accepts the touch, or null if none does or the
     * list is empty.
     */
    @Override
    public Object findItemAt(StickerEventInfo touchPoint) {
        float x = touchPoint.getX();
        float y = touchPoint.getY();
        int index = this.images.size() - 1;
        while (index >= 0) {
            Object item = this.images.get(index);
            if ((item instanceof BaseSticker) && ((BaseSticker) item).containsPoint(x, y)) {
                return item;
            }
            if ((item instanceof EmojiSticker) && ((EmojiSticker) item).containsPoint(x, y)) {
                return item;
            }
            index--;
        }
        return null;
    }

    /**
     * Removes every item and redraws at once; the background bitmap is kept.
     */
    public void clearImages() {
        this.images.clear();
        invalidate();
    }

    /**
     * Calls load with the app resources and the given rectangle on the last item, the one drawn on
     * top; the list must not be empty, since index size - 1 would then be -1.
     */
    public void drawTopItem(Context context, RectF rectF) {
        Resources resources = context.getResources();
        int size = this.images.size();
        if (this.images.get(size - 1) instanceof BaseSticker) {
            ((BaseSticker) this.images.get(size - 1)).load(resources, rectF);
        } else if (this.images.get(size - 1) instanceof EmojiSticker) {
            ((EmojiSticker) this.images.get(size - 1)).load(resources, rectF);
        }
    }

    /**
     * Appends the sticker on top of the stack without invalidating; it appears on the next draw,
     * and drawTopItem loads it while it is still last.
     */
    public void addImage(EmojiSticker emojiSticker) {
        this.images.add(emojiSticker);
    }

    /**
     * Keeps the latest touch position and asks for a redraw; the item argument plays no part.
     */
    @Override
    public void updateTouchPoint(Object item, StickerEventInfo touchPoint) {
        this.touchPoint.set(touchPoint);
        invalidate();
    }

    /**
     * Loads the item's centre, scales and angle into the Renderer; the fourth argument averages
     * the scales, so scaleX 1.2 and scaleY 0.8 give 1.0. Other item types leave the Renderer as it
     * was.
     */
    @Override
    public void renderItem(Object item, Renderer renderer) {
        if (item instanceof BaseSticker) {
            BaseSticker sticker = (BaseSticker) item;
            renderer.set(sticker.getCenterX(), sticker.getCenterY(), (this.mode & 2) == 0,
                    (sticker.getScaleX() + sticker.getScaleY()) / 2.0f, (this.mode & 2) != 0,
                    sticker.getScaleX(), sticker.getScaleY(), (this.mode & 1) != 0, sticker.getAngle());
        } else if (item instanceof EmojiSticker) {
            EmojiSticker sticker = (EmojiSticker) item;
            renderer.set(sticker.getCenterX(), sticker.getCenterY(), (this.mode & 2) == 0,
                    (sticker.getScaleX() + sticker.getScaleY()) / 2.0f, (this.mode & 2) != 0,
                    sticker.getScaleX(), sticker.getScaleY(), (this.mode & 1) != 0, sticker.getAngle());
        }
    }

    /**
     * Writes the Renderer back into the item and returns whether applyTransform reported a change;
     * other types return false.
     */
    @Override
    public boolean onItemTransformed(Object item, Renderer renderer,
                                     StickerEventInfo touchPoint) {
        this.touchPoint.set(touchPoint);
        boolean changed = false;
        if (item instanceof BaseSticker) {
            changed = ((BaseSticker) item).applyTransform(renderer);
        } else if (item instanceof EmojiSticker) {
            changed = ((EmojiSticker) item).applyTransform(renderer);
        }
        // Redraws unconditionally, even when nothing changed.
        invalidate();
        return changed;
    }

    /**
     * Passes the move straight to the OnTapListener, so a listener must be set before gestures
     * start.
     */
    @Override
    public void onItemMove(Object item, StickerEventInfo touchPoint) {
        this.tapListener.onItemMoved(item, touchPoint);
    }

    @Override
    public boolean onTap(StickerEventInfo touchPoint) {
        Log.v("test", "outer view");
        float x = touchPoint.getX();
        float y = touchPoint.getY();
        // Goes from top to bottom without breaking on a hit, so every sticker is reported with its
        // handleTap result; two stickers where only the lower one is hit give false for index 1,
        // then true for index 0.
        int index = this.images.size() - 1;
        while (index >= 0) {
            Object item = this.images.get(index);
            if (item instanceof BaseSticker) {
                if (((BaseSticker) item).handleTap(x, y)) {
                    this.tapListener.onItemTapped(item, true);
                    Log.v("test", "viewtrue");
                } else {
                    this.tapListener.onItemTapped(item, false);
                    Log.v("test", "viewfalse");
                }
            } else if (item instanceof EmojiSticker) {
                if (((EmojiSticker) item).handleTap(x, y)) {
                    this.tapListener.onItemTapped(item, true);
                    Log.v("test", "viewtrue");
                } else {
                    this.tapListener.onItemTapped(item, false);
                    Log.v("test", "viewfalse");
                }
            }
            index--;
        }
        // The result is false whatever the loop found.
        return false;
    }

    /**
     * Mirrors onTap with handleLongPress and onItemLongPressed: one call per sticker, top first,
     * and false is always returned.
     */
    @Override
    public boolean onLongPress(StickerEventInfo touchPoint) {

        Log.v("test", "outer view");
        float x = touchPoint.getX();
        float y = touchPoint.getY();
        int index = this.images.size() - 1;
        while (index >= 0) {
            Object item = this.images.get(index);
            if (item instanceof BaseSticker) {
                if (((BaseSticker) item).handleLongPress(x, y)) {
                    this.tapListener.onItemLongPressed(item, true);
                } else {
                    this.tapListener.onItemLongPressed(item, false);
                }
            } else if (item instanceof EmojiSticker) {
                if (((EmojiSticker) item).handleLongPress(x, y)) {
                    this.tapListener.onItemLongPressed(item, true);
                    Log.v("test", "viewtrue");
                } else {
                    this.tapListener.onItemLongPressed(item, false);
                    Log.v("test", "viewfalse");
                }
            }
            index--;
        }
        return false;
    }

    /**
     * The instance returned is the one onDraw uses and setBitmap later recycles.
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }


    /**
     * Returns the live list; changes through it affect drawing and hit-testing once the view is
     * invalidated.
     */
    public ArrayList<Object> getImages() {
        return this.images;
    }

    public ArrayList<Object> getLayers() {
        return this.layers;
    }

    // Renders the whole view and crops it to the area covered by the background bitmap inside the
    // view; without a background bitmap the whole view is kept.
    public Bitmap getSavedBitmap() {
        Bitmap rendered = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
        // draw triggers onDraw, which refreshes bounds for the current view size before the crop
        // is worked out.
        draw(new Canvas(rendered));
        // Starts from the full view, so a null bounds keeps everything.
        Rect crop = new Rect(0, 0, getWidth(), getHeight());
        if (bounds != null) {
            // Clamps a bitmap larger than the view: a 1080-wide view with a 1200-wide bitmap gives
            // bounds from -60 to 1140, and crop becomes 0 to 1080, so createBitmap never gets a
            // negative x. When the two do not overlap, intersect leaves crop unchanged.
            crop.intersect(bounds);
        }
        // A 720x960 bitmap in a 1080x1920 view yields crop (180, 480, 900, 1440) and a 720x960
        // result.
        return Bitmap.createBitmap(rendered, crop.left, crop.top, crop.width(), crop.height());
    }

  
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size;
        // Gallery mode paints stickers with or without a bitmap; without one they are not clipped.
        if (bgGallery) {
            if (this.bitmap != null) {
                // Centring uses integer division: view 1080x1920 and bitmap 720x960 give 180 and
                // 480; odd sizes round down, so 1081 and 721 give 180 too.
                offsetX = getWidth() / 2 - bitmap.getWidth() / 2;
                offsetY = getHeight() / 2 - bitmap.getHeight() / 2;
                bounds = new Rect(offsetX, offsetY, offsetX + bitmap.getWidth(), offsetY + bitmap.getHeight());
                // The clip holds for the rest of this draw, trimming sticker parts that fall
                // outside the bitmap.
                canvas.clipRect(bounds);
                canvas.drawBitmap(this.bitmap, (float)(getWidth() / 2 - this.bitmap.getWidth() / 2), (float)(getHeight() / 2 - this.bitmap.getHeight() / 2), null);
            }
            // Stickers come after the bitmap so they are painted over it, lowest index first.
            size = this.images.size();
            for (int i = 0; i < size; i++) {
                if (this.images.get(i) instanceof BaseSticker) {
                    ((BaseSticker) this.images.get(i)).draw(canvas);
                }
                else if (this.images.get(i) instanceof EmojiSticker) {
                    ((EmojiSticker) this.images.get(i)).draw(canvas);
                }
            }
        } else if (this.bitmap != null) {
            // Outside gallery mode only the background shows until a bitmap is set, and bounds is
            // not updated.
            offsetX = getWidth() / 2 - bitmap.getWidth() / 2;
            offsetY = getHeight() / 2 - bitmap.getHeight() / 2;
            bounds = new Rect(offsetX, offsetY, offsetX + bitmap.getWidth(), offsetY + bitmap.getHeight());
            canvas.clipRect(bounds);
            canvas.drawBitmap(this.bitmap, (float)(getWidth() / 2 - this.bitmap.getWidth() / 2), (float)(getHeight() / 2 - this.bitmap.getHeight() / 2), null);
            size = this.images.size();
            for (int i = 0; i < size; i++) {
                ((BaseSticker) this.images.get(i)).draw(canvas);
            }
        }
    }


    /**
     * All touch input is routed to the detector, whose return value reports whether the event was
     * used.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return this.detector.onTouchEvent(motionEvent);
    }


    /**
     * Replaces the background and redraws; the view owns what it holds, so the old bitmap is
     * recycled first and must not be used by callers afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
            System.gc();
        }
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Only changes the flag; the new path shows on the next redraw.
     */
    public void setIsBGGallery(boolean bgGallery) {
        this.bgGallery = bgGallery;
    }

    /**
     * Needed before any gesture, since onTap, onLongPress and onItemMove call the listener
     * directly.
     */
    public void setOnTapListener(OnTapListener onTapListener) {
        this.tapListener = onTapListener;
    }

    /**
     * Gets sticker gesture reports; hit carries the sticker's own handleTap or handleLongPress
     * answer at the touch point.
     */
    public interface OnTapListener {
        void onItemLongPressed(Object item, boolean hit);

        void onItemMoved(Object item, StickerEventInfo touchPoint);

        void onItemTapped(Object item, boolean hit);
    }



}
