/*
 * A view that draws a bitmap scaled to fit, anchored at the top-left corner, and marks every
 * landmark of each detected face with a small red circle at the same scale. Faces are drawn only
 * when a bitmap is set. setBitmap requests a redraw, but setFramesArray does not, so new faces
 * appear on the next draw.
 */
package com.belrorix.faceswap.animalmask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

public class FaceOverlayView extends View {
    private Bitmap bitmap;
    private SparseArray<Face> faceFrames;

    public FaceOverlayView(Context context) {
        this(context, null);
    }

    public FaceOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private double drawImage(Canvas canvas) {

        double viewWidth = canvas.getWidth();
        double viewHeight = canvas.getHeight();
        double imageWidth = bitmap.getWidth();
        double imageHeight = bitmap.getHeight();
        // The smaller ratio keeps the whole image visible: a 2000×1000 image on a 1080×1920 canvas
        // gives min(0.54, 1.92) = 0.54, so it is drawn 1080×540.
        double scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        Rect destBounds = new Rect(0, 0, (int) (imageWidth * scale), (int) (imageHeight * scale));
        canvas.drawBitmap(bitmap, null, destBounds, null);
        return scale;
    }

    private void drawFaces(Canvas canvas, double scale) {
        Paint facePaint = new Paint();
        facePaint.setColor(Color.GREEN);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(5);
        facePaint.setTextSize(25);

        Paint landmarkPaint = new Paint();
        landmarkPaint.setColor(Color.RED);
        landmarkPaint.setStyle(Paint.Style.STROKE);
        landmarkPaint.setStrokeWidth(5);
        landmarkPaint.setTextSize(25);

        for (int i = 0; i < faceFrames.size(); i++) {
            Face face = faceFrames.valueAt(i);
            int count = 0;
            for (Landmark landmark : face.getLandmarks()) {
                // Landmark positions are in image pixels; multiplying by the same scale puts them
                // inside destBounds, whose origin is the canvas origin.
                int cx = (int) (landmark.getPosition().x * scale);
                int cy = (int) (landmark.getPosition().y * scale);
                canvas.drawCircle(cx, cy, 3, landmarkPaint);
                count++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            double scale = drawImage(canvas);
            if (faceFrames != null) {
                drawFaces(canvas, scale);
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setFramesArray(SparseArray<Face> faceFrames) {
        // No invalidate here, so the view must be redrawn before these faces appear.
        this.faceFrames = faceFrames;
    }
}
