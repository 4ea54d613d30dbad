package com.belrorix.faceswap.fruitface.multitouch;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Turns one- and two-finger touches into drag, scale and rotate of the object under the finger.
 * The object keeps the point under the fingers' midpoint under it: one finger drags it, two
 * fingers also scale it by the change of their distance and turn it by the change of their angle.
 */
public class TouchHandler {

    /**
     * This is a public static switch; when true, every touch event is logged.
     */
    public static boolean debugMode = false;

    /** Two fingers closer than this are not used for scale and angle. */
    private static final float MIN_DISTANCE = 10.0f;

    private final TouchListener listener;
    private final TouchState state = new TouchState();
    private final FruitFaceItem.ItemRenderer start = new FruitFaceItem.ItemRenderer();
    private final FruitFaceItem.ItemRenderer current = new FruitFaceItem.ItemRenderer();
    private Object selected;

    private float startMidX;
    private float startMidY;
    private float startDistance;
    private float startFingerAngle;
    private boolean startMulti;

    public TouchHandler(TouchListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On POINTER_UP the lifting finger is still in the event. Skipping its index leaves only
        // the fingers that stay down for the midpoint and the anchor.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // UP and CANCEL mark the touch as no longer down.
        boolean down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        state.set(event, skip, down);
        if (debugMode) {
            Log.i("TouchHandler", "action " + action + " points " + state.getNumTouchPoints()
                    + " at " + state.getX() + "," + state.getY());
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture takes the object under the first finger. This may be null, and
                // selectObject is told of null as well.
                selected = listener.getDraggableObjectAtPoint(state);
                listener.selectObject(selected, state);
                anchor();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // If the first finger hit nothing, an added or lifted finger may still pick an
                // object at the new midpoint.
                if (selected == null) {
                    selected = listener.getDraggableObjectAtPoint(state);
                    listener.selectObject(selected, state);
                }
                // Re-anchoring on every change of fingers stops the object jumping, since the
                // midpoint shifts when a finger is added or lifted.
                anchor();
                break;

            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    move();
                }
                break;

            // UP, CANCEL and any other action end the gesture. The selection is always cleared.
            default:
                if (selected != null) {
                    listener.releaseObject(selected, state);
                }
                selected = null;
                listener.selectObject(null, state);
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    /** Remembers the object's place and the fingers at the start of a gesture or of a change of fingers. */
    private void anchor() {
        if (selected == null) {
            return;
        }
        // The listener fills start with the object's current centre, scale, angle and the flags
        // for what the gesture may change.
        listener.getPositionAndScale(selected, start);
        startMidX = state.getX();
        startMidY = state.getY();
        // Scale and turn are used only if two fingers were at least MIN_DISTANCE apart at the
        // anchor. Otherwise they stay off until the next re-anchor.
        startMulti = state.getNumTouchPoints() > 1 && state.getDistance() >= MIN_DISTANCE;
        startDistance = state.getDistance();
        startFingerAngle = state.getAngle();
    }

    private void move() {
        float ratio = 1.0f;
        float turn = 0.0f;
        // If the fingers come closer than MIN_DISTANCE mid-gesture, the ratio is 1 and the turn is
        // 0, so the object goes back to its start scale and angle while still following the
        // midpoint.
        if (startMulti && state.getNumTouchPoints() > 1 && state.getDistance() >= MIN_DISTANCE) {
            if (start.isUpdateScale() || start.isUpdateScaleXY()) {
                // For example, fingers 100 apart at the start and 150 apart now give a ratio of
                // 1.5.
                ratio = state.getDistance() / startDistance;
            }
            if (start.isUpdateAngle()) {
                turn = state.getAngle() - startFingerAngle;
            }
        }
        // The object's centre keeps its offset from the fingers' midpoint, scaled and turned with
        // the object.
        float dx = (start.getXOff() - startMidX) * ratio;
        float dy = (start.getYOff() - startMidY) * ratio;
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        // For example, an object at 200,100 with the start midpoint at 100,100 has an offset of
        // 100,0. Ratio 2 makes it 200,0, a quarter turn makes it 0,200, and a midpoint now at
        // 150,150 puts the object at 150,350.
        float x = state.getX() + (float) (dx * cos - dy * sin);
        float y = state.getY() + (float) (dx * sin + dy * cos);
        // All three scales are multiplied by the same ratio, and the start flags are passed on so
        // the item knows which fields apply.
        current.set(x, y, start.isUpdateScale(), start.getScale() * ratio, start.isUpdateScaleXY(),
                start.getScaleX() * ratio, start.getScaleY() * ratio, start.isUpdateAngle(),
                start.getAngle() + turn);
        // The result is ignored. A refused move leaves the object and start unchanged, and the
        // next move is worked out from start again.
        listener.setPositionAndScale(selected, current, state);
    }

    /**
     * The view the handler works for: it finds the object under a touch and reads and sets its
     * centre, scale and angle.
     */
    public interface TouchListener {
        Object getDraggableObjectAtPoint(TouchState touchState);

        void getPositionAndScale(Object item, FruitFaceItem.ItemRenderer renderer);

        boolean setPositionAndScale(Object item, FruitFaceItem.ItemRenderer renderer, TouchState touchState);

        void selectObject(Object item, TouchState touchState);

        void releaseObject(Object item, TouchState touchState);
    }

    /**
     * The fingers of one touch event: their points and pressures, and whether any is down.
     */
    public static class TouchState {
        /**
         * At most ten fingers are copied; any further fingers are dropped.
         */
        private static final int MAX_POINTS = 10;

        private float[] xs = new float[MAX_POINTS];
        private float[] ys = new float[MAX_POINTS];
        private float[] pressures = new float[MAX_POINTS];
        private int numPoints;
        private boolean down;

        void set(MotionEvent event, int skipIndex, boolean isDown) {
            numPoints = 0;
            // numPoints counts the kept fingers, so it is one less than count when a finger is
            // skipped.
            int count = Math.min(event.getPointerCount(), MAX_POINTS);
            for (int i = 0; i < count; i++) {
                if (i == skipIndex) {
                    continue;
                }
                xs[numPoints] = event.getX(i);
                ys[numPoints] = event.getY(i);
                pressures[numPoints] = event.getPressure(i);
                numPoints++;
            }
            down = isDown;
        }

        /**
         * This copies whole arrays, including stale slots beyond numPoints.
         */
        public void set(TouchState other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            numPoints = other.numPoints;
            down = other.down;
        }

        public boolean isDown() {
            return down;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }

        /**
         * These are the internal arrays. Only the first getNumTouchPoints() entries are current,
         * and the next event overwrites them.
         */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        /** The single finger, or the midpoint of the first two. */
        public float getX() {
            // Fingers beyond the second do not move the midpoint.
            return numPoints > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return numPoints > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        float getDistance() {
            return numPoints > 1 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0.0f;
        }

        /** Angle of the line from the first finger to the second, in radians. */
        float getAngle() {
            return numPoints > 1 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0.0f;
        }
    }
}
