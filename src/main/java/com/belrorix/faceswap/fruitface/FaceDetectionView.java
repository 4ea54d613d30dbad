package com.belrorix.faceswap.fruitface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrorix.faceswap.animalmask.AnimalMaskView;
import com.belrorix.faceswap.fruitface.model.FruitFaceItem;
import com.belrorix.faceswap.fruitface.multitouch.FaceFeatures;
import com.belrorix.faceswap.fruitface.multitouch.TouchHandler;

import java.util.ArrayList;

/**
 * The fruit face view: the photo and items of AnimalMaskView, plus the eye and mouth markers the
 * user drags onto the face (shown until the first fruit is added) and fruit stickers.
 */
public class FaceDetectionView extends AnimalMaskView {

    private ArrayList<FaceFeatures> markers = new ArrayList<FaceFeatures>();

    public FaceDetectionView(Context context) {
        super(context);
    }

    public FaceDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceDetectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows a fruit framed in rect in place of the one shown before. */
    public void addSticker(Bitmap bitmap, RectF rect) {
        // Clearing first keeps at most one fruit. Once any item exists, showMarkers() is false, so
        // the markers are no longer drawn or hit-tested.
        getImages().clear();
        addItem(new FruitFaceItem(bitmap, getResources(), rect));
        invalidate();
    }

    /** The rects in left eye, right eye, mouth order; each becomes a draggable marker. */
    @Override
    public void setDrawRects(ArrayList<RectF> drawRects) {
        super.setDrawRects(drawRects);
        // Each marker wraps the given RectF object itself, so dragging a marker changes that rect
        // in place.
        markers.clear();
        // A null list leaves no markers at all.
        if (drawRects != null) {
            for (RectF rect : drawRects) {
                markers.add(new FaceFeatures(rect));
            }
        }
        updatePoints();
    }

    private boolean showMarkers() {
        return getImages().isEmpty();
    }

    /** The eye and mouth points are the centres of the first three marker rects. */
    private void updatePoints() {
        ArrayList<RectF> rects = getDrawRects();
        // With fewer than three rects, the eye and mouth points keep their earlier values.
        if (rects == null || rects.size() < 3) {
            return;
        }
        // The centres are cut to whole pixels; for example, a centre x of 10.7 becomes 10.
        setLeftEyePoint(new Point((int) rects.get(0).centerX(), (int) rects.get(0).centerY()));
        setRightEyePoint(new Point((int) rects.get(1).centerX(), (int) rects.get(1).centerY()));
        setMouthPoint(new Point((int) rects.get(2).centerX(), (int) rects.get(2).centerY()));
    }

    @Override
    public Object getDraggableObjectAtPoint(TouchHandler.TouchState touchState) {
        if (showMarkers()) {
            // The search runs from last to first because the last marker is drawn on top, so it
            // wins where markers overlap.
            for (int i = markers.size() - 1; i >= 0; --i) {
                if (markers.get(i).containsPoint(touchState.getX(), touchState.getY())) {
                    return markers.get(i);
                }
            }
        }
        // When the markers are hidden or none is hit, the search falls back to the items.
        return super.getDraggableObjectAtPoint(touchState);
    }

    @Override
    public boolean setPositionAndScale(Object item, com.belrorix.faceswap.fruitface.multitouch.FruitFaceItem.ItemRenderer itemRenderer,
                                       TouchHandler.TouchState state) {
        boolean moved = super.setPositionAndScale(item, itemRenderer, state);
        // Only a successful marker drag changes the face points; moving a fruit leaves them as
        // they are.
        if (moved && item instanceof FaceFeatures) {
            updatePoints();
        }
        return moved;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The markers are drawn after super, so they sit above the photo and the items.
        super.onDraw(canvas);
        if (showMarkers()) {
            for (int i = 0; i < markers.size(); i++) {
                // The third marker is the mouth; the others are eyes.
                Drawable marker = i == 2 ? mouthDrawable : eyeDrawable;
                RectF rect = markers.get(i).getRect();
                // Drawable bounds take whole pixels, so the rect edges are cut toward zero.
                marker.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                marker.draw(canvas);
            }
        }
    }
}
