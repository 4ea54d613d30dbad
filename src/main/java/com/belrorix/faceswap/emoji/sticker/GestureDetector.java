package com.belrorix.faceswap.emoji.sticker;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrorix.faceswap.emoji.sticker.BaseSticker.Renderer;

/**
 * Multi-touch controller for stickers: one finger drags the item found under it, two fingers
 * also scale it (by the change of their distance) and rotate it (by the change of the angle of
 * the line between them). A touch that stays in place is a tap, or a long press when held.
 */
public class GestureDetector {

    /** How far (pixels) a finger may wander and still make a tap or long press. */
    private static final float TOUCH_SLOP = 10.0f;
    /** Two fingers closer than this (pixels) move the item but do not scale or rotate it. */
    private static final float MIN_SPAN = 30.0f;

    private final TouchListener listener;
    /**
     * The long-press callback runs on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Renderer renderer = new Renderer();
    private final StickerEventInfo current = new StickerEventInfo();
    private final StickerEventInfo down = new StickerEventInfo();

    /**
     * The item the current touch grabbed. When null, the gesture only yields taps and long
     * presses.
     */
    private Object item;
    private boolean tapPossible;

    /**
     * Fingers and item state at the last anchor(). Each move is applied relative to these, not to
     * the previous move.
     */
    private float anchorX;
    private float anchorY;
    private float anchorSpan;
    private float anchorAngle;
    private float itemX;
    private float itemY;
    private float itemScale;
    private float itemScaleX;
    private float itemScaleY;
    private float itemAngle;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Fires only if no move, extra finger, lift or cancel ruled the tap out. Clearing
            // tapPossible means the later UP yields no tap.
            if (tapPossible) {
                tapPossible = false;
                // Reports where the finger went down, not where it is now.
                listener.onLongPress(down);
            }
        }
    };

    public GestureDetector(TouchListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        current.read(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Copied, since current is overwritten by the next event.
                down.set(current);
                tapPossible = true;
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                item = listener.findItemAt(current);
                if (item != null) {
                    listener.updateTouchPoint(item, current);
                    anchor();
                }
                break;
            // The finger count changed, so the midpoint, span and angle jump. Re-anchoring keeps
            // the item from leaping. A second finger also rules out a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                cancelTap();
                if (item != null) {
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // E.g. with TOUCH_SLOP 10, a move of 6 by 8 px (distance 10) is still a tap; 7 by
                // 8 is not.
                if (tapPossible && Math.hypot(current.x - down.x, current.y - down.y) > TOUCH_SLOP) {
                    cancelTap();
                }
                if (item != null) {
                    transform();
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (tapPossible) {
                    tapPossible = false;
                    listener.onTap(current);
                }
                item = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTap();
                item = null;
                break;
        }
        return true;
    }

    private void cancelTap() {
        tapPossible = false;
        handler.removeCallbacks(longPress);
    }

    /** Takes the item's state and the fingers' state as the start of the next movement. */
    private void anchor() {
        listener.renderItem(item, renderer);
        itemX = renderer.getXOff();
        itemY = renderer.getYOff();
        itemScale = renderer.getScale();
        itemScaleX = renderer.getScaleX();
        itemScaleY = renderer.getScaleY();
        itemAngle = renderer.getAngle();
        anchorX = current.x;
        anchorY = current.y;
        anchorSpan = current.span;
        anchorAngle = current.angle;
    }

    private void transform() {
        float factor = 1.0f;
        float turn = 0.0f;
        // Scales and rotates only with two fingers at least MIN_SPAN apart, both at the anchor and
        // now. This also keeps the division away from zero.
        if (current.pointerCount > 1 && anchorSpan >= MIN_SPAN && current.span >= MIN_SPAN) {
            factor = current.span / anchorSpan;
            turn = current.angle - anchorAngle;
            // atan2 gives -π..π, so a small turn across the ±π line would show as almost a full
            // circle. E.g. 3.0 - (-3.0) = 6.0 wraps to 6.0 - 2π ≈ -0.28.
            if (turn > Math.PI) {
                turn -= 2 * Math.PI;
            } else if (turn < -Math.PI) {
                turn += 2 * Math.PI;
            }
        }
        // The update flags go back as renderItem set them, so the item decides whether its scale,
        // its x/y scale or its angle change.
        renderer.set(itemX + current.x - anchorX, itemY + current.y - anchorY,
                renderer.isUpdateScale(), itemScale * factor,
                renderer.isUpdateScaleXY(), itemScaleX * factor, itemScaleY * factor,
                renderer.isUpdateAngle(), itemAngle + turn);
        // onItemMove follows only a transform the item took.
        if (listener.onItemTransformed(item, renderer, current)) {
            listener.onItemMove(item, current);
        }
    }

    /** What the view using the detector answers and is told. */
    public interface TouchListener {
        /** The item under the touch, or null. */
        Object findItemAt(StickerEventInfo touchPoint);

        /** Told which item a new touch took. */
        void updateTouchPoint(Object item, StickerEventInfo touchPoint);

        /** Fills the renderer with the item's position, scale and angle and which of them change. */
        void renderItem(Object item, Renderer renderer);

        /** Hands the item its new position, scale and angle; returns whether it took them. */
        boolean onItemTransformed(Object item, Renderer renderer, StickerEventInfo touchPoint);

        /** Told after an item took a movement. */
        void onItemMove(Object item, StickerEventInfo touchPoint);

        boolean onTap(StickerEventInfo touchPoint);

        boolean onLongPress(StickerEventInfo touchPoint);
    }

    /**
     * The fingers at one moment: the point (the middle of the first two fingers when two are
     * down), how many are down, and the distance and angle between the first two.
     */
    public static class StickerEventInfo {
        private float x;
        private float y;
        private int pointerCount;
        private float span;
        private float angle;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void set(StickerEventInfo other) {
            x = other.x;
            y = other.y;
            pointerCount = other.pointerCount;
            span = other.span;
            angle = other.angle;
        }

        /** Reads the fingers still down from the event (a finger being lifted is left out). */
        private void read(MotionEvent event) {
            // On POINTER_UP the lifted finger is still in the event. Skipping it lets anchor() see
            // only the fingers that remain.
            int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            float[] xs = new float[2];
            float[] ys = new float[2];
            int count = 0;
            // Only the first two fingers count; any more are ignored.
            for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
                if (i != skip) {
                    xs[count] = event.getX(i);
                    ys[count] = event.getY(i);
                    count++;
                }
            }
            pointerCount = count;
            if (count > 1) {
                x = (xs[0] + xs[1]) / 2.0f;
                y = (ys[0] + ys[1]) / 2.0f;
                span = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
                angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
            } else {
                // One finger: span and angle 0, so transform neither scales nor rotates.
                x = xs[0];
                y = ys[0];
                span = 0.0f;
                angle = 0.0f;
            }
        }
    }
}
