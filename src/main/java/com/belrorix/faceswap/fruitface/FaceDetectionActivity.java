/*
 * Lets the user put fruit stickers over a face in a photo, using eye and mouth markers found by
 * face detection. The photo is loaded at a size fitted to the screen and shown in a
 * FaceDetectionView. A background task finds eye and mouth boxes in bitmap pixels, and the
 * activity maps them into view coordinates as markers. Tapping done turns the view's eye and mouth
 * points into an overlay rect, and fruit stickers are placed into that rect. Saving draws the
 * stickers back onto a copy of the photo in bitmap pixels, and the saved file is then passed to
 * SharingActivity.
 */
package com.belrorix.faceswap.fruitface;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvira.road.AdManager;
import com.belrorix.faceswap.R;
import com.belrorix.faceswap.SharingActivity;
import com.belrorix.faceswap.FileSaveListener;
import com.belrorix.faceswap.fruitface.model.FruitFaceItem;
import com.belrorix.faceswap.utils.BitmapHelper;
import com.belrorix.faceswap.utils.SaveImageTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles view clicks by id for the notification close button and the done button, and receives
 * the saved file from SaveImageTask through FileSaveListener.
 */
public class FaceDetectionActivity extends AppCompatActivity implements OnClickListener, FileSaveListener {
    /**
     * Created by FaceDetectionTask only when it is null and set back to null after detection, so
     * at most one detection dialog is showing.
     */
    public ProgressDialog        progressDialog;
    private String               imageUrl;
    private FaceDetectionView    faceView;
    private Point                screenSize;
    private Drawable             eyeDrawable;
    /**
     * Rect in view coordinates that every fruit sticker is placed into; it stays null until the
     * done button has been handled.
     */
    private RectF                overlayRect;
    private Drawable             mouthDrawable;

    /**
     * Order matters: category item i gets view id i + 1000 and maps back through this array, and
     * index 0 is the default selection.
     */
    private int[]                fruitResIds = new int[] { R.mipmap.fruit_1, R.mipmap.fruit_2,
                                                 R.mipmap.fruit_3, R.mipmap.fruit_4,
                                                 R.mipmap.fruit_5,
                                                 R.mipmap.fruit_6,
                                                 R.mipmap.fruit_7, R.mipmap.fruit_8,
                                                 R.mipmap.fruit_9,
                                                 R.mipmap.fruit_10,
                                                 R.mipmap.fruit_11, R.mipmap.fruit_12 };

    private RelativeLayout       infoLayout;
    private int                  selectedResId;
    private RelativeLayout        categoryLayout;
    /**
     * Read from the "activity" extra; when true, the done handler adds the first fruit without
     * waiting for a category tap.
     */
    private boolean              addFruitOnDone;
    private LinearLayout         categoryContainer;
    private Rect leftRect;
    private Rect rightRect;
    private Rect mouthRect;
    private Toolbar toolbar;

    /**
     * Eye and mouth boxes in source-bitmap pixels, filled by detectFaces on the background thread
     * and read by convertDetectedRects after detection.
     */
    ArrayList<RectF> detectedRects = new ArrayList<RectF>();
    /**
     * Boxes in view coordinates, in the order left eye, right eye, mouth; the done handler reads
     * the view's draw rects by index 0, 1 and 2.
     */
    ArrayList<RectF> drawRects     = new ArrayList<RectF>();

    @SuppressLint("NewApi")
    @Deprecated
    private static Point getDisplaySize(final Display display) {
        // Display.getSize is tried first; on platforms without that method the NoSuchMethodError
        // falls back to the older width and height getters.
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    private void loadImage(String imagePath) {

        // ImageScaler picks the decode size from the screen size, so the bitmap is loaded close to
        // display size rather than at full resolution.
        Bitmap sourceBitmap = BitmapHelper.loadBitmap(imagePath, new ImageScaler(this, screenSize.x, screenSize.y).getTargetSize(imagePath, true));

        faceView.setSourceBitmap(sourceBitmap);

        faceView.invalidate();
        // The task reads the bitmap back from the view in onPreExecute, so setSourceBitmap must
        // happen before execute.
        new FaceDetectionTask().execute();
    }

    private void addCategoryViews() {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < fruitResIds.length; i++) {

            RelativeLayout categoryItem = (RelativeLayout) layoutInflater.inflate(R.layout.layout_category, null);
            // The 1000 offset lets the click handler recover the array index: the item for index 3
            // gets id 1003 and maps back to fruitResIds[3].
            categoryItem.setId(i + 1000);
            categoryItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int resId = fruitResIds[v.getId() - 1000];

                    selectedResId = resId;

                    // The fruit is decoded without density scaling and stretched into overlayRect,
                    // which is set only once the done button has been handled.
                    Bitmap fruitBitmap = loadFruitBitmap(resId, false);
                    faceView.addSticker(fruitBitmap, overlayRect);
                    faceView.invalidate();
                }
            });
            categoryItem.findViewById(R.id.imageViewCategoryIcon).setBackgroundResource(fruitResIds[i]);
            categoryContainer.addView(categoryItem);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        // The title goes through Html so the font tag can color it white.
        setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.fruit_faces) + "</font>"));
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // This screen size is used as the viewport in every conversion between bitmap and view
        // coordinates.
        screenSize = getDisplaySize(display);
        faceView = (FaceDetectionView) findViewById(R.id.sticker);
        selectedResId = fruitResIds[0];
        categoryLayout = (RelativeLayout) findViewById(R.id.layoutCategory);
        Resources resources = getResources();

        eyeDrawable = resources.getDrawable(R.mipmap.eye_detection);
        mouthDrawable = resources.getDrawable(R.mipmap.mouth_detection);
        Bundle bundle = getIntent().getExtras();

        infoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        categoryContainer = (LinearLayout) findViewById(R.id.containerCategory);
        // Detection runs only when a "url" extra is present; without one the view gets no bitmap.
        if (bundle != null && bundle.getString("url") != null) {
            addFruitOnDone = bundle.getBoolean("activity", false);
            imageUrl = bundle.getString("url");
            loadImage(imageUrl);
        }
        // Category items are built whether or not an image was loaded.
        addCategoryViews();

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    /**
     * Requests a 16-bit RGB_565 decode with dithering; resize true lets BitmapFactory scale the
     * resource for screen density. A decode exception is logged and null is returned.
     */
    private Bitmap loadFruitBitmap(int resId, boolean resize) {

        Bitmap fruitBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inDither = true;

            options.inPreferredConfig = Config.RGB_565;

            if (resize)
                options.inScaled = true;
            else
                options.inScaled = false;

            fruitBitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }

        return fruitBitmap;

    }

    /**
     * Takes the bitmap on the UI thread, runs detection in the background, and updates drawRects
     * and the view back on the UI thread.
     */
    class FaceDetectionTask extends AsyncTask<Void, Void, Integer> {

        Bitmap sourceBitmap = null;

        @Override
        protected void onPreExecute() {

            sourceBitmap = faceView.getBitmap();
            // The dialog cannot be cancelled, so the user waits until detection finishes.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(FaceDetectionActivity.this);
                progressDialog.setTitle(getString(R.string.text_please_wait));
                progressDialog.setMessage(getString(R.string.text_detecting_faces));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {

            // detectFaces fills detectedRects on the worker thread; the UI thread reads that list
            // only after this returns, in onPostExecute.
            return detectFaces(sourceBitmap);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // A screen closed meanwhile has lost its dialog's window and its views.
            if (isDestroyed()) {
                return;
            }
            onDetectionDone(result);
        }

        protected void onDetectionDone(Integer result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // With no face, default markers are placed in screen coordinates. For a 1080x1920
            // screen: eyeLineY 576, centerX 540, eyeSize 216. The eye centers are (432,576) and
            // (648,576) and the mouth center is (540,792). Each point is inset by -108 into a
            // 216-pixel square, so the left eye spans 324..540 by 468..684.
            if (result == 0) {
                Toast.makeText(FaceDetectionActivity.this, "Unable to detect face!", Toast.LENGTH_SHORT).show();

                // no face found: place default markers around the upper middle of the screen
                int eyeLineY = (int) (screenSize.y * 0.3);
                int centerX = screenSize.x / 2;
                int eyeSize = (int) (screenSize.x * 0.2);

                Point leftEyePoint = new Point();

                leftEyePoint.x = centerX - eyeSize / 2;

                leftEyePoint.y = eyeLineY;

                Point rightEyePoint = new Point();
                rightEyePoint.x = centerX + eyeSize / 2;

                rightEyePoint.y = eyeLineY;

                Point mouthPoint = new Point();

                mouthPoint.x = centerX;

                mouthPoint.y = eyeLineY + eyeSize;

                RectF leftEyeRect = new RectF(leftEyePoint.x, leftEyePoint.y, leftEyePoint.x, leftEyePoint.y);

                RectF rightEyeRect = new RectF(rightEyePoint.x, rightEyePoint.y, rightEyePoint.x, rightEyePoint.y);

                RectF mouthRect = new RectF(mouthPoint.x, mouthPoint.y, mouthPoint.x, mouthPoint.y);

                leftEyeRect.inset(-eyeSize / 2, -eyeSize / 2);

                rightEyeRect.inset(-eyeSize / 2, -eyeSize / 2);

                mouthRect.inset(-eyeSize / 2, -eyeSize / 2);

                drawRects.add(leftEyeRect);
                drawRects.add(rightEyeRect);
                drawRects.add(mouthRect);
            }

            // Only detected boxes are in bitmap pixels and need conversion; the fallback boxes are
            // already in screen space.
            if (result != 0) {

                convertDetectedRects();
            }

            // The view receives the whole accumulated list.
            faceView.setDrawRects(drawRects);
            faceView.invalidate();

        }

    }

    // detects faces and left,right eyes and mouth
    private int detectFaces(Bitmap sourceBitmap) {
        // Returns 0 or 1, since the detector is built for a single face, and forces 0 when the
        // found face is judged too small.
        int numberOfFacesDetected = 0;
        if (sourceBitmap != null) {
            final int width = sourceBitmap.getWidth();
            final int height = sourceBitmap.getHeight();
            FaceDetector faceDetector = new FaceDetector(width, height, 1);

            final FaceDetector.Face[] faces = new FaceDetector.Face[1];

            // The source is redrawn into an RGB_565 bitmap because FaceDetector.findFaces only
            // accepts that pixel format.
            Bitmap faceBitmap = Bitmap.createBitmap(width, height, Config.RGB_565);

            Paint ditherPaint = new Paint();

            Paint dbgRectPaint = new Paint();
            ditherPaint.setDither(true);
            dbgRectPaint.setColor(Color.RED);
            dbgRectPaint.setStyle(Paint.Style.STROKE);
            dbgRectPaint.setStrokeWidth(2);
            Canvas tempCanvas = new Canvas();
            tempCanvas.setBitmap(faceBitmap);

            tempCanvas.drawBitmap(sourceBitmap, 0, 0, ditherPaint);

            numberOfFacesDetected = faceDetector.findFaces(faceBitmap, faces);

            PointF midPoint = new PointF();

            Log.i("FaceDetector", "Number of faces found: " + numberOfFacesDetected);

            if (numberOfFacesDetected > 0) {
                FaceDetector.Face face = faces[0];

                // eyesDistance gives the gap between the eye centers and getMidPoint gives the
                // point midway between them; a scale factor of 1.0 leaves both unchanged.
                final float eyeDistance = face.eyesDistance();

                final float scaleFactor = 1.0f;

                final int eyeGap = (int) (eyeDistance * scaleFactor);

                face.getMidPoint(midPoint);

                midPoint.x = midPoint.x * scaleFactor;

                midPoint.y = midPoint.y * scaleFactor;

                Point leftEyePoint = new Point();

                // Worked case: midpoint (300,400) and eye distance 100 give eye centers (250,400)
                // and (350,400) and mouth center (300,500). Each is inset by -50 into a 100x100
                // box, so the left eye spans 200..300 by 350..450.
                leftEyePoint.x = (int) (midPoint.x - eyeGap / 2);

                leftEyePoint.y = (int) (midPoint.y);

                Point rightEyePoint = new Point();
                rightEyePoint.x = (int) (midPoint.x + eyeGap / 2);

                rightEyePoint.y = (int) midPoint.y;

                Point mouthPoint = new Point();
                mouthPoint.x = (int) (midPoint.x);

                mouthPoint.y = (int) (midPoint.y) + eyeGap;

                RectF leftEyeRect = new RectF(leftEyePoint.x, leftEyePoint.y, leftEyePoint.x, leftEyePoint.y);

                RectF rightEyeRect = new RectF(rightEyePoint.x, rightEyePoint.y, rightEyePoint.x, rightEyePoint.y);

                RectF mouthRect = new RectF(mouthPoint.x, mouthPoint.y, mouthPoint.x, mouthPoint.y);

                leftEyeRect.inset(-eyeGap / 2, -eyeGap / 2);

                rightEyeRect.inset(-eyeGap / 2, -eyeGap / 2);

                mouthRect.inset(-eyeGap / 2, -eyeGap / 2);

                int maxLeftEyeWidth = eyeDrawable.getIntrinsicWidth() / 2;

                int maxMouthHeight = mouthDrawable.getIntrinsicHeight() / 2;

                int maxLeftEyeHeight = eyeDrawable.getIntrinsicHeight() / 2;

                int maxMouthWidth = mouthDrawable.getIntrinsicWidth() / 2;

                double totalEyesWidth = (leftEyeRect.width() + rightEyeRect.width());

                // Both eye boxes are eyeGap wide, so this needs 2 x eyeGap to exceed 15% of the
                // bitmap width. For an 800-pixel bitmap that means eyeGap above 60; otherwise the
                // face is dropped and the fallback markers are used.
                if (totalEyesWidth > (width * 0.15)) {
                    detectedRects.add(leftEyeRect);
                    detectedRects.add(rightEyeRect);
                    detectedRects.add(mouthRect);
                } else {
                    numberOfFacesDetected = 0;
                }

            }

        }
        return numberOfFacesDetected;

    }

    private void convertDetectedRects() {

        // Each detected box is mapped from bitmap pixels into view coordinates. The viewport is
        // the screen minus the image rect's left and top margins taken on both sides, so the image
        // is treated as centered.
        for (RectF detectRectItem : detectedRects) {

            Bitmap bm = faceView.getBitmap().copy(Config.ARGB_8888, true);

            float actualWidth = (float) screenSize.x;
            float actualHeight = (float) screenSize.y;

            float scaleW = 0.0f;
            float scaleH = 0.0f;

            float left = 0.0f;
            float top = 0.0f;
            float right = 0.0f;
            float bottom = 0.0f;

            float leftScaled = 0.0f;
            float leftInView = 0.0f;

            float rightScaled = 0.0f;
            float rightInView = 0.0f;

            float topScaled = 0.0f;
            float topInView = 0.0f;

            float bottomScaled = 0.0f;
            float bottomInView = 0.0f;

            int bitmapHeight = bm.getHeight();
            int bitmapWidth = bm.getWidth();

            RectF rect = null;

            int viewportHeight = 0;
            int viewportWidth = 0;

            // Worked case: a 1080x1920 screen and an imageRect at left 0, top 240 give a 1080x1440
            // viewport. A 720x960 bitmap then scales by 1.5 both ways, so a left of 200 becomes
            // 300 and a top of 350 becomes 525 + 240 = 765.
            viewportHeight = (int) (actualHeight - faceView.imageRect.top * 2);
            viewportWidth = (int) (actualWidth - faceView.imageRect.left * 2);

            // scale value of height
            scaleH = (viewportHeight * 1.0f / bitmapHeight * 1.0f);
            // scale value of width
            scaleW = (viewportWidth * 1.0f / bitmapWidth * 1.0f);

            // rect dimension
            left = detectRectItem.left;
            right = detectRectItem.right;
            top = detectRectItem.top;
            bottom = detectRectItem.bottom;

            leftScaled = left * scaleW;

            rightScaled = right * scaleW;

            topScaled = top * scaleH;

            bottomScaled = bottom * scaleH;

            leftInView = leftScaled + faceView.imageRect.left;
            rightInView = (rightScaled + faceView.imageRect.left);

            topInView = (topScaled + faceView.imageRect.top);
            bottomInView = bottomScaled + faceView.imageRect.top;

            rect = new RectF(leftInView, topInView, rightInView, bottomInView);

            // Boxes are appended in detectedRects order, which keeps the left eye, right eye,
            // mouth sequence.
            drawRects.add(rect);

        }

    }

    @Override
    public void onFileSaved(File file) {

        Intent intent = new Intent(this, SharingActivity.class);
        // The saved path is passed to SharingActivity under the "imageUrl" key.
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }

    /**
     * Works the other way from convertDetectedRects: the scale is bitmap size over viewport size,
     * so sticker positions on screen become pixels of an ARGB_8888 copy of the photo.
     */
    public Bitmap buildResultBitmap() {

        Bitmap resultBitmap = faceView.getBitmap().copy(Config.ARGB_8888, true);

        List layers = faceView.getImages();

        Canvas canvas = new Canvas(resultBitmap);

        float actualWidth = (float) screenSize.x;
        float actualHeight = (float) screenSize.y;

        float scaleW = 0.0f;
        float scaleH = 0.0f;

        float left = 0.0f;
        float top = 0.0f;
        float right = 0.0f;
        float bottom = 0.0f;

        float leftScaled = 0.0f;

        float rightScaled = 0.0f;

        float topScaled = 0.0f;

        float bottomScaled = 0.0f;

        float scrw = actualWidth;
        float scrh = actualHeight;
        float posh = 0.0f;
        float posw = 0.0f;

        posh = (resultBitmap.getHeight() / scrh);
        posw = (resultBitmap.getWidth() / scrw);

        int bitmapHeight = resultBitmap.getHeight();
        int bitmapWidth = resultBitmap.getWidth();

        Rect source = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

        RectF rect = null;

        int viewportHeight = 0;
        int viewportWidth = 0;

        viewportHeight = (int) (actualHeight - faceView.imageRect.top * 2);
        viewportWidth = (int) (actualWidth - faceView.imageRect.left * 2);

        // scale value of height
        scaleH = (bitmapHeight * 1.0f / viewportHeight * 1.0f);
        // scale value of width
        scaleW = (bitmapWidth * 1.0f / viewportWidth * 1.0f);

        // from the line below, we draw all stickers on the original bitmap
        for (Object item : layers) {

            Float fValue = 0.0f;
            // Each layer is cast to FruitFaceItem, and its own alpha is applied to its paint
            // before drawing.
            FruitFaceItem sticker = (FruitFaceItem) item;

            Paint paint = sticker.getPaint();

            paint.setAlpha(sticker.getAlpha());

            Bitmap bitmap = sticker.getBitmap();

            float rotation = sticker.getRotation();

            left = sticker.getLeft();

            right = sticker.getRight();

            bottom = sticker.getBottom();

            top = sticker.getTop();

            // Sticker edges are shifted by the image rect's offsets before being scaled into
            // bitmap pixels.
            left = left - faceView.imageRect.left;
            right = right - faceView.imageRect.right;
            top = top - faceView.imageRect.top;
            bottom = bottom - faceView.imageRect.bottom;

            // scale with real bitmap
            leftScaled = left * scaleW;
            rightScaled = right * scaleW;
            topScaled = top * scaleH;
            bottomScaled = bottom * scaleH;

            // rect for the real bitmap
            rect = new RectF(leftScaled, topScaled, rightScaled, bottomScaled);

            // save and restore keep each sticker's rotation from carrying over to the next one.
            canvas.save();

            // rotate around the sticker's center
            float cx = (leftScaled + rightScaled) / 2;
            float cy = (topScaled + bottomScaled) / 2;

            canvas.translate(cx, cy);
            // The rotation is stored in radians and converted to degrees here. The
            // translate-rotate-translate sequence turns the sticker about its own center instead
            // of the canvas origin.
            canvas.rotate(rotation * 180 / (float) Math.PI);

            canvas.translate(-cx, -cy);

            // A null source rect draws the whole sticker bitmap stretched into the scaled rect.
            canvas.drawBitmap(bitmap, null, rect, paint);

            canvas.restore();

        }

        return resultBitmap;

    }

    @Override
    public void onBackPressed() {
        // Shows the ad when AdManager reports it ready, then closes the screen as usual.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imageButtonActivityStickerCloseNotification:
                infoLayout.setVisibility(View.GONE);
                break;

            case R.id.imageButtonDone:
                findViewById(R.id.imageButtonDone).setVisibility(View.GONE);
                categoryLayout.setVisibility(View.VISIBLE);

                // Needs at least three draw rects in the order left eye, right eye, mouth.
                ArrayList<RectF> listDrawRects = faceView.getDrawRects();

                float leftX = listDrawRects.get(0).left;
                float leftY = listDrawRects.get(0).top;
                float rightX = listDrawRects.get(1).right;
                float rightY = listDrawRects.get(0).bottom;

                RectF eyesRect = new RectF(leftX, leftY, rightX, rightY);

                float mouthX = listDrawRects.get(2).left;
                float mouthY = listDrawRects.get(0).bottom;
                float mouthRight = listDrawRects.get(2).right;
                float mouthBottom = listDrawRects.get(2).bottom;
                RectF mouthRect = new RectF(mouthX, mouthY, mouthRight, mouthBottom);

                // The fruit rect spans from the left eye point across to the right eye's x and
                // down to the mouth's y.
                Point pointLeftEye = faceView.getLeftEyePoint();
                Point pointRightEye = faceView.getRightEyePoint();
                Point pointMouth = faceView.getMouthPoint();
                float fruitLeftX = pointLeftEye.x;
                float fruitLeftY = pointLeftEye.y;
                float fruitRightX = pointRightEye.x;
                float fruitRightY = pointMouth.y;

                RectF fruitRect = new RectF(fruitLeftX, fruitLeftY, fruitRightX, fruitRightY);

                float fruitWidth = fruitRect.width();
                float fruitHeight = fruitRect.height();

                Log.e("W & H", fruitWidth + "," + fruitHeight);

                Log.e("Rect ", "" + fruitRect);

                // The rect is grown to four times its width and 3.75 times its height, mostly
                // upward. Worked case: eyes at (400,600) and (600,600) with the mouth at y 800
                // give a 200x200 rect. The overlay is then 100..900 by 200..950.
                fruitLeftX = fruitRect.left - fruitWidth * 1.5f;
                fruitLeftY = fruitRect.top - fruitHeight * 2;
                fruitRightX = fruitRect.right + fruitWidth * 1.5f;
                fruitRightY = fruitRect.bottom + fruitHeight * 0.75f;

                overlayRect = new RectF(fruitLeftX, fruitLeftY, fruitRightX, fruitRightY);

                Log.e("test", "final " + overlayRect);
                ArrayList<Rect> rectList = new ArrayList<Rect>();
                rectList.add(this.leftRect);
                rectList.add(this.rightRect);
                rectList.add(this.mouthRect);
                if (addFruitOnDone) {
                    // This automatic fruit is decoded with density scaling, unlike the unscaled
                    // decode used for category taps.
                    Bitmap fruitBitmap = loadFruitBitmap(R.mipmap.fruit_1, true);
                    faceView.addSticker(fruitBitmap, overlayRect);
                }
                if (AdManager.isAdReady(getApplication())) {
                    AdManager.showAd();
                }

                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            Bitmap resultBitmap = buildResultBitmap();
            // SaveImageTask writes the composite and calls onFileSaved on this activity, which
            // opens the sharing screen.
            new SaveImageTask(this, resultBitmap, this).execute();
        } else if (id == android.R.id.home) {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            finish();
        }
        // Returns false for every item, including the handled ones.
        return false;
    }
}
