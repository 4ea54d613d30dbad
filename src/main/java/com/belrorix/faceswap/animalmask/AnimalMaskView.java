/*
 * A custom view that fits a source photo inside its bounds, stacks overlay items on top of it and
 * lets touch gestures move and scale those items. onDraw centres the photo into dest, keeping its
 * aspect ratio, then draws the items in list order and, while a finger is down, touch markers.
 * Touch events go to a TouchHandler built with this view as its listener, so picking and placing
 * items run through the TouchListener methods overridden here. setOverlayImage appends a new item
 * and loads it with an offset. getResultBitmap renders the view and crops it to dest, so dest must
 * already be set. Eye, mouth and rectangle values are only stored for callers.
 */
package com.belrorix.faceswap.animalmask;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrorix.faceswap.R;
import com.belrorix.faceswap.fruitface.multitouch.FaceFeatures;
import com.belrorix.faceswap.fruitface.multitouch.FruitFaceItem;
import com.belrorix.faceswap.fruitface.multitouch.TouchHandler;

import java.util.ArrayList;

public class AnimalMaskView extends View implements TouchHandler.TouchListener {

    private Point leftEyePoint;
    private Point rightEyePoint;
    private Point mouthPoint;

    private Context context;

    private boolean mode;
    private float scale;

    /**
     * Drawing order: index 0 is drawn first, so the last element appears on top, and
     * getItemAtPoint searches from the end to meet it first.
     */
    private ArrayList<FruitFaceItem> items = new ArrayList<FruitFaceItem>();
    private TouchHandler touchHandler = new TouchHandler(this);
    private TouchHandler.TouchState touchState = new TouchHandler.TouchState();
    private boolean showLandmarks = true;
    /**
     * Bit flags read in getPositionAndScale as bit 0 (value 1) and bit 1 (value 2); the default of
     * 1 sets bit 0 and clears bit 1.
     */
    private int touchFlags = 1;
    private Paint landmarkPaint = new Paint();
    /**
     * Public, and rewritten by every onDraw that has a source bitmap; its left and top hold the
     * offsets used to build dest.
     */
    public RectF imageRect = new RectF();
    /**
     * Configured in init with DST_ATOP and used only for the source bitmap, and only when an
     * overlay image is present.
     */
    private Paint maskPaint;
    private Bitmap sourceBitmap;
    private Bitmap overlayBitmap;
    private RectF overlayRect;
    private ArrayList<PointF> points = new ArrayList<PointF>();
    private Paint strokePaint = new Paint();
    private Path path;
    protected Drawable eyeDrawable, mouthDrawable;
    private ArrayList<RectF> drawRects;

    PointF startPoint = new PointF();
    PointF endPoint = new PointF();

    private RectF tempRect = new RectF();
    private OnActionListener onActionListener;

    private boolean detecting;
    /**
     * Pixel bounds of the fitted source image in view coordinates; null until onDraw runs with a
     * source bitmap or setDest is called.
     */
    private Rect dest = null;

    public AnimalMaskView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public AnimalMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    public AnimalMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void drawOverlay(Canvas canvas) {
        if (overlayBitmap != null) {
            Paint p = new Paint();
            p.setColor(Color.RED);
            canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
        }
    }

    private void drawLandmarks(Canvas canvas) {
        // Markers are drawn only while a finger is down; touchState is refreshed by selectObject
        // and setPositionAndScale.
        if (touchState.isDown()) {
            landmarkPaint.setColor(Color.GREEN);
            landmarkPaint.setStrokeWidth(1);
            landmarkPaint.setStyle(Paint.Style.STROKE);
            landmarkPaint.setAntiAlias(true);

            float cx[] = touchState.getXs();
            float cy[] = touchState.getYs();
            float pressures[] = touchState.getPressures();
            // At most two pointers are marked, however many are down.
            int n = Math.min(touchState.getNumTouchPoints(), 2);

            for (int i = 0; i < n; i += 1) {
                // The radius is 40 × pressure, so a pressure of 0.5 gives a 20 px circle.
                canvas.drawCircle(cx[i], cy[i], 20.0f * pressures[i] * 2, landmarkPaint);
            }

            if (n == 2) {
                landmarkPaint.setStrokeWidth(2);
                canvas.drawLine(cx[0], cy[0], cx[1], cy[1], landmarkPaint);
            }
        }
    }

    private Bitmap getFruitFaceBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawOverlay(canvas);
        int left = (int) (overlayRect.left < 0 ? 0 : overlayRect.left);
        int right = (int) (overlayRect.right < canvas.getWidth() ? overlayRect.right : canvas.getWidth() - 1);
        int top = (int) (overlayRect.top < 0 ? 0 : overlayRect.top);
        int bottom = (int) (overlayRect.bottom < canvas.getHeight() ? overlayRect.bottom : canvas.getHeight() - 1);
        overlayRect.set(left, top, right, bottom);
        return Bitmap.createBitmap(bitmap, (int) overlayRect.left, (int) overlayRect.top,
                (int) overlayRect.width(), (int) overlayRect.height());
    }

    public int setSourceBitmap(Bitmap sourceBitmap) {
        int orientation;
        // Returns 0 when the image is wider than tall and 1 otherwise, so a square image gives 1.
        // The bitmap is stored in both cases, and no redraw is requested, so the next onDraw picks
        // it up.
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            this.sourceBitmap = sourceBitmap;
            orientation = 0;
        } else {
            this.sourceBitmap = sourceBitmap;
            orientation = 1;
        }
        return orientation;
    }

    /**
     * Returns the topmost item under the touch point, or null if none is hit or the hit item is locked.
     */
    public FruitFaceItem getItemAtPoint(TouchHandler.TouchState touchState) {
        float cx = touchState.getX();
        float cy = touchState.getY();

        // A hit on a locked item ends the search with null, so an unlocked item lying beneath it
        // can't be grabbed at that point.
        for (int i = items.size() - 1; i >= 0; --i) {
            FruitFaceItem item = items.get(i);
            if (item.containsPoint(cx, cy)) {
                return item.isLocked() ? null : item;
            }
        }

        return null;
    }

    void init() {
        Resources res = context.getResources();
        eyeDrawable = res.getDrawable(R.mipmap.eye_detection);
        mouthDrawable = res.getDrawable(R.mipmap.mouth_detection);
        scale = 1f;
        detecting = false;
        TouchHandler.debugMode = false;
        path = new Path();

        //Paint properties for stroke
        float density = getResources().getDisplayMetrics().density;
        // The stroke is 3 dp wide, for example 9 px at a density of 3.
        strokePaint.setStrokeWidth(3 * density);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
    }

    public void updateItems(Context context, boolean selfie, int[] offset) {
        Resources res = context.getResources();
        int length = items.size();
        // Only the last item in the list is loaded, and only when selfie is true; the list must
        // not be empty then, because index length − 1 would be −1.
        if (selfie && items.get(length - 1) instanceof FruitFaceItem) {
            items.get(length - 1).load(res, offset);
        }
    }

    public void setOverlayImage(Bitmap overlayBitmap, int[] offset) {
        this.overlayBitmap = overlayBitmap;
        // The new item is appended, so it is the one updateItems loads, and it draws above all
        // earlier items.
        addItem(new FruitFaceItem(this.overlayBitmap, getResources()));
        // offset needs at least two entries; only the first two are passed on.
        int[] itemOffset = new int[]{offset[0], offset[1]};
        updateItems(context, true, itemOffset);
        invalidate();
    }

    public void addItem(FruitFaceItem item) {
        items.add(item);
    }

    @Override
    public void selectObject(Object item, TouchHandler.TouchState state) {
        // Only copies the touch state and redraws so the markers follow the finger; nothing is
        // recorded about the item.
        touchState.set(state);
        invalidate();
    }

    @Override
    public boolean setPositionAndScale(Object item, FruitFaceItem.ItemRenderer itemRenderer, TouchHandler.TouchState state) {
        touchState.set(state);
        boolean placed;
        // Anything that isn't a FruitFaceItem is cast to FaceFeatures, so the handler may pass
        // only these two types.
        if (item instanceof FruitFaceItem) {
            placed = ((FruitFaceItem) item).setPos(itemRenderer);
        } else {
            placed = ((FaceFeatures) item).setPos(itemRenderer);
        }
        // The view redraws only when setPos accepts the placement, and that result goes back to
        // the touch handler unchanged.
        if (placed) {
            invalidate();
        }
        return placed;
    }

    @Override
    public void releaseObject(Object item, TouchHandler.TouchState state) {
    }

    @Override
    public Object getDraggableObjectAtPoint(TouchHandler.TouchState touchState) {
        // A miss, or a hit on a locked item, returns null, which leaves nothing to drag.
        return getItemAtPoint(touchState);
    }

    @Override
    public void getPositionAndScale(Object item, final FruitFaceItem.ItemRenderer renderer) {
        if (item instanceof FaceFeatures) {
            FaceFeatures face = (FaceFeatures) item;
            // The shared scale is the mean of both axes: scaleX 1.2 and scaleY 0.8 give 1.0. With
            // touchFlags = 1, the third argument is true, the fifth false and the eighth true.
            renderer.set(face.getCenterX(), face.getCenterY(), (touchFlags & 2) == 0,
                    0.5f * (face.getScaleX() + face.getScaleY()), (touchFlags & 2) != 0,
                    face.getScaleX(), face.getScaleY(), (touchFlags & 1) != 0, face.getAngle());
        } else {
            // Same mapping as for FaceFeatures; any other type is cast to FruitFaceItem.
            FruitFaceItem face = (FruitFaceItem) item;
            renderer.set(face.getCenterX(), face.getCenterY(), (touchFlags & 2) == 0,
                    0.5f * (face.getScaleX() + face.getScaleY()), (touchFlags & 2) != 0,
                    face.getScaleX(), face.getScaleY(), (touchFlags & 1) != 0, face.getAngle());
        }
    }

    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    public ArrayList<RectF> getDrawRects() {
        return drawRects;
    }

    public Point getLeftEyePoint() {
        return leftEyePoint;
    }

    public Point getMouthPoint() {
        return mouthPoint;
    }

    public Point getRightEyePoint() {
        return rightEyePoint;
    }

    public Bitmap getResultBitmap() {
        // draw runs onDraw into this off-screen canvas, and the crop then uses dest. dest must be
        // set beforehand, by an earlier onDraw with a source bitmap or by setDest.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return Bitmap.createBitmap(bitmap, dest.left, dest.top, dest.width(), dest.height());
    }

    public Rect getDest() {
        return dest;
    }

    public ArrayList<FruitFaceItem> getImages() {
        return items;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Every pixel is cleared to transparent, so the source draw and the items start from an
        // empty canvas on each frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (sourceBitmap != null) {
            // ratio is width / height. The image is first fitted to the view width and centred
            // vertically. If it would then be too tall, it is fitted to the height and centred
            // horizontally. Example: a 2000×1000 image in a 1080×1920 view gives ratio 2 and a
            // height of 540. The top is (1920 − 540) / 2 = 690, so dest is (0, 690, 1080, 1230).
            float ratio = sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight() * 1.0f;
            float newHeight = 1.0f * getWidth() / ratio;
            float newWidth = getWidth();
            imageRect.top = (getHeight() - newHeight) / 2;
            imageRect.bottom = (getHeight() - newHeight) / 2;
            imageRect.left = 0;
            imageRect.right = 0;
            // Fitting to the width is kept unless the result is too tall. For example, a 1000×2000
            // image in a 1080×1920 view gives a height of 2160, which exceeds 1920, so the width
            // becomes 960 and the left edge (1080 − 960) / 2 = 60.
            if (newHeight > getHeight() * 1.0f) {
                newHeight = getHeight();
                newWidth = getHeight() * 1.0f * ratio;
                imageRect.left = (getWidth() - newWidth) / 2;
                imageRect.right = (getWidth() - newWidth) / 2;
                imageRect.top = 0;
                imageRect.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newHeight);
            }
            // The int casts drop fractions, so a top of 690.6 becomes 690.
            dest = new Rect((int) imageRect.left,
                    (int) imageRect.top,
                    (int) (newWidth + imageRect.left),
                    (int) (newHeight + imageRect.top));
            if (overlayBitmap != null)
                canvas.drawBitmap(sourceBitmap, null, dest, maskPaint);
            else {
                canvas.drawBitmap(sourceBitmap, null, dest, null);
            }
            landmarkPaint.setColor(Color.BLUE);
        }

        //draw all items
        int itemCount = items.size();
        // Items are drawn after the source and in list order, so later items cover earlier ones;
        // the touch markers come last, over everything.
        for (int i = 0; i < itemCount; ++i) {
            items.get(i).draw(canvas);
        }
        if (showLandmarks) {
            drawLandmarks(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The handler was built with this view as its listener, so picking and moving items goes
        // through the TouchListener methods overridden here.
        return touchHandler.onTouchEvent(event);
    }

    public void setDest(Rect dest) {
        this.dest = dest;
    }

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setDrawRects(ArrayList<RectF> drawRects) {
        this.drawRects = drawRects;
    }

    public void setLeftEyePoint(Point leftEyePoint) {
        this.leftEyePoint = leftEyePoint;
    }

    public void setMouthPoint(Point mouthPoint) {
        this.mouthPoint = mouthPoint;
    }

    public void setRightEyePoint(Point rightEyePoint) {
        this.rightEyePoint = rightEyePoint;
    }

    public interface OnActionListener {
    }
}
