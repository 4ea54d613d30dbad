/*
 * Lets the user pick two photos, finds faces in each with the Play Services Vision face detector,
 * and swaps the faces, building one result per photo. Control runs from onCreate to the gallery
 * picker, then back through onActivityResult, which loads and scales the photos and starts
 * FaceSwapTask. Its background step fills detectedFacesPerImage, which buildSwappedBitmap then
 * reads, so detection must finish before the swap. buildSwappedBitmap outlines each face from its
 * landmarks, cuts it out with cropMaskedRegion, resizes each cut-out to the other face's eye
 * distance, and hands the pieces to BitmapEffects to be combined with the opposite photo. The
 * results go into swapResultA and swapResultB; the toggle button switches between them, and the
 * save menu item writes out the one on screen before onFileSaved opens the sharing screen.
 */
package com.belrorix.faceswap.twophotoswap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.FaceSwapDemoActivity;
import com.belrorix.faceswap.FileSaveListener;
import com.belrorix.faceswap.R;
import com.belrorix.faceswap.SharingActivity;
import com.belrorix.faceswap.utils.BitmapLoader;
import com.belrorix.faceswap.utils.BitmapScaler;
import com.belrorix.faceswap.utils.SaveImageTask;
import com.belrorix.library.gallery.IntentExtras;
import com.belrorix.library.multiselection.GalleryMultiSelectionActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class TwoPhotoSwapActivity extends AppCompatActivity implements FileSaveListener {
    /**
     * Holds the bitmap returned by the background swap, which is the same object as swapResultB;
     * onBackPressed recycles it.
     */
    private Bitmap resultBitmap;
    /**
     * Gets one entry per detectFaces call that found an operational detector, appended in call
     * order. Index 0 belongs to the first photo and index 1 to the second only when both calls
     * recorded a result, and buildSwappedBitmap relies on that order.
     */
    private ArrayList<SparseArray<Face>> detectedFacesPerImage = new ArrayList<>();

    /**
     * Paths returned by the gallery picker; only the first two are read.
     */
    ArrayList<String> selectedPaths;
    private int screenWidth;
    private int screenHeight;
    private Point displaySize;
    private ImageView outputView;
    /**
     * True while outputView shows swapResultA; it starts false because the task first displays
     * swapResultB.
     */
    boolean showingAlternate;
    /**
     * Faces from the most recent detectFaces call; each call overwrites it.
     */
    private SparseArray<Face> detectedFaces;

    /**
     * The two chosen photos after loading and FIT scaling to the screen size; they are passed to
     * FaceSwapTask in this order.
     */
    Bitmap firstPhoto;
    Bitmap secondPhoto;
    /**
     * swapResultA is built on the second photo with the first face's cut-out, and swapResultB on
     * the first photo with the second face's cut-out, both at the end of buildSwappedBitmap.
     */
    Bitmap swapResultA;
    Bitmap swapResultB;

    /**
     * Sets up the toolbar with a white HTML-coloured title and a back arrow, measures the screen,
     * and only then opens the picker. The screen size has to be known first because
     * onActivityResult loads and scales the chosen photos to screenWidth by screenHeight.
     */
    @Override
    @TargetApi(23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_photo_swap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.two_face_swap) + "</font>"));

        outputView = (ImageView) findViewById(R.id.imageViewOutput);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displaySize = getDisplaySize(display);

        updateScreenSize(getResources());
        launchGalleryPicker();
    }

    /**
     * Cuts the area inside edgePath out of photoBitmap and makes everything outside the path
     * transparent. The result is a bitmap the size of bounding, which is passed through
     * BitmapEffects.softenEdges before it is returned.
     */
    private Bitmap cropMaskedRegion(Bitmap photoBitmap, RectF bounding, Path edgePath, float tiltAngle) {
        // Works on a mutable ARGB_8888 copy so that the caller's photo keeps its pixels and the
        // cleared area can hold transparency.
        Bitmap maskedPhoto = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas edgeCanvas = new Canvas(maskedPhoto);
        edgeCanvas.drawBitmap(photoBitmap, 0, 0, null);
        // DIFFERENCE limits drawing to everything outside the face outline, so the CLEAR fill on
        // the next line wipes only the surroundings and leaves the face pixels in place.
        edgeCanvas.clipPath(edgePath, Region.Op.DIFFERENCE);
        edgeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The size is truncated to whole pixels: bounds from 40.7 to 260.2 give a width() of
        // 219.5, so the bitmap is 219 pixels wide.
        Bitmap result = Bitmap.createBitmap((int) bounding.width(), (int) bounding.height(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Rect destRect = new Rect(0, 0, (int) bounding.width(), (int) bounding.height());
        // The source rectangle is the face bounds in photo coordinates, also truncated, and it is
        // copied one to one into the top-left of result. A point at photo (x, y) therefore lands
        // at about (x - left, y - top) in the crop.
        Rect sourceRect = new Rect((int) bounding.left, (int) bounding.top, (int) bounding.right, (int) bounding.bottom);
        resultCanvas.drawBitmap(maskedPhoto, sourceRect, destRect, null);
        return BitmapEffects.softenEdges(result);
    }

    /**
     * Reads the display size into a Point. If getSize is missing at run time and throws
     * NoSuchMethodError, it falls back to the older getWidth and getHeight calls.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Writes bitmap as a PNG at quality 100 into a temp folder under external storage, names the
     * file after the current time in milliseconds, and returns its absolute path. A failure to
     * open or write the stream is only logged, so the path is returned even when no file was
     * written.
     */
    private String saveBitmapToTemp(Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "temp");
        folder.mkdirs();
        File tempFile = new File(folder, System.currentTimeMillis() + ".png");
        String filePath = tempFile.getAbsolutePath();
        Uri imageUri = Uri.fromFile(tempFile);
        if (imageUri != null) {
            OutputStream stream = null;
            try {

                stream = getContentResolver().openOutputStream(imageUri);
                if (stream != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            } catch (IOException e) {
                Log.e("TAG", "Cannot open file: " + imageUri, e);
            } finally {
                // The stream is closed in finally, so it is released whether or not compress
                // succeeded.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("TAG", "uri is null");
        }
        return filePath;
    }

    /**
     * Stores the screen size for the current orientation: in landscape the longer side is the
     * width, otherwise the shorter side is. Metrics of 1080 and 1920 give 1080 by 1920 in portrait
     * and 1920 by 1080 in landscape, whichever order the metrics report them in.
     */
    private void updateScreenSize(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        screenWidth = isLandscape ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = isLandscape ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Opens the multi-selection gallery with a minimum and maximum of two photos. The result
     * arrives in onActivityResult under request code 1011, which must match the case handled
     * there.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent().setClass(this, GalleryMultiSelectionActivity.class);
        intent.putExtra(IntentExtras.titleOfScreen, getString(R.string.gallary_title));
        intent.putExtra(IntentExtras.selectorForMultiselectionDone, R.drawable.selector_done_btn);
        intent.putExtra(IntentExtras.multiSelection, true);
        intent.putExtra(IntentExtras.minPhoto, 2);
        intent.putExtra(IntentExtras.maxPhoto, 2);
        startActivityForResult(intent, 1011);
    }


    /**
     * Runs detection and the swap off the main thread. onPreExecute shows a blocking progress
     * dialog, doInBackground detects faces in both photos and builds the swap, and onPostExecute
     * hands the bitmap, or null, to onSwapResult on the main thread.
     */
    class FaceSwapTask extends AsyncTask<Bitmap, Integer, Bitmap> {

        /**
         * Created in onPreExecute and cleared in onSwapResult, so a second dialog is not stacked
         * over an open one.
         */
        private ProgressDialog progressDialog;

        /**
         * Expects the two photos in order as bitmaps[0] and bitmaps[1]. Detection must run first
         * because buildSwappedBitmap reads detectedFacesPerImage. Null is returned here only when
         * neither photo has a face. If just one photo has a face, the swap still runs, and
         * buildSwappedBitmap returns null because the other photo's eye landmarks are missing.
         */
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            SparseArray<Face> facesInFirst = detectFaces(bitmaps[0], 0);
            SparseArray<Face> facesInSecond = detectFaces(bitmaps[1], 1);
            if ((facesInFirst == null || facesInFirst.size() == 0) && (facesInSecond == null || facesInSecond.size() == 0)) {
                return null;
            } else {
                resultBitmap = swapFaces(bitmaps[0], bitmaps[1]);
                return resultBitmap;
            }
        }


        /**
         * Runs a freshly built detector, with tracking on, over one bitmap and records the result
         * both in detectedFaces and at the end of detectedFacesPerImage. When the detector is not
         * operational, it records nothing and returns null.
         */
        public SparseArray<Face> detectFaces(Bitmap bitmap, int imageIndex) {
            FaceDetector detector = new FaceDetector.Builder(TwoPhotoSwapActivity.this).setTrackingEnabled(true).setLandmarkType(1).setMode(1).build();
            SparseArray<Face> faces = null;

            if (detector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                faces = detectedFaces = detector.detect(frame);
                detectedFacesPerImage.add(detectedFaces);
            }
            // The detector is released after each call, so every call builds its own detector.
            detector.release();
            return faces;
        }

        /**
         * Runs before the background work starts. The dialog cannot be cancelled, so the user
         * waits until onSwapResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(TwoPhotoSwapActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.swapping_faces));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onSwapResult(result);
        }

        /**
         * Dismisses the progress dialog, then handles the outcome. If no swap was produced, it
         * opens FaceSwapDemoActivity with the two-image type flag set and the other two cleared,
         * and closes this screen. A non-null result is shown in outputView and also triggers an ad
         * when one is ready.
         */
        protected void onSwapResult(Bitmap result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result == null) {
                Intent intent = new Intent(TwoPhotoSwapActivity.this, FaceSwapDemoActivity.class);
                intent.putExtra("face_swap_type_animal", false);
                intent.putExtra("face_swap_type_single_image_2_face", false);
                intent.putExtra("face_swap_type_two_image", true);
                startActivity(intent);
                finish();
            }

            if (result != null) {
                outputView.setImageBitmap(result);
                if (AdManager.isAdReady(getApplication())) {
                    AdManager.showAd();
                }
            }
        }
    }

    /**
     * Delegates to buildSwappedBitmap, so it must only be called after detectFaces has filled
     * detectedFacesPerImage for both photos.
     */
    public Bitmap swapFaces(Bitmap bitmap1, Bitmap bitmap2) {
        return buildSwappedBitmap(bitmap1, bitmap2);
    }

    /**
     * Receives the saved file as the FileSaveListener handed to SaveImageTask, then opens
     * SharingActivity with the file path under the key imageUrl.
     */
    @Override
    public void onFileSaved(File file) {
        Intent intent = new Intent(TwoPhotoSwapActivity.this, SharingActivity.class);
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }


    /**
     * Swaps the faces of bitmap1 and bitmap2 using the landmarks stored in detectedFacesPerImage;
     * index 0 must hold the first photo's faces and index 1 the second's. Returns null when either
     * photo lacks both eye landmarks; otherwise it sets both swap fields and returns swapResultB.
     * Each face is outlined as a seven-corner polygon, cut out, and scaled so its eye distance
     * matches the other face's. Offsets are then computed that line up one eye of each cut-out
     * with the matching eye of the other face.
     */
    public Bitmap buildSwappedBitmap(Bitmap bitmap1, Bitmap bitmap2) {

        PointF firstTopRight = null;
        PointF firstTopLeft = null;
        PointF secondTopRight = null;
        PointF secondTopLeft = null;
        PointF firstBottom = null;
        PointF secondBottom = null;
        PointF firstUpperRight = null;
        PointF secondUpperRight = null;
        PointF firstUpperLeft = null;
        PointF secondUpperLeft = null;
        Path firstFacePath = new Path();
        Path secondFacePath = new Path();
        PointF firstLowerRight = null;
        PointF secondLowerRight = null;
        PointF secondLowerLeft = null;
        PointF firstLowerLeft = null;

        // Roll angles in degrees from getEulerZ; they stay 0 when no face was found in a photo.
        float angleLeft = 0.0f;
        float angleRight = 0.0f;

        // collect the landmarks of the face found in each of the two images
        for (int imageIndex = 0; imageIndex < detectedFacesPerImage.size(); imageIndex++) {
            // When a photo holds several faces, a later face overwrites any value it also
            // provides, so the last face in the SparseArray wins for each slot it fills.
            SparseArray<Face> faces = detectedFacesPerImage.get(imageIndex);
            for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
                Face currentFace = faces.valueAt(faceIndex);
                if (imageIndex == 0) {
                    currentFace.getHeight();
                    currentFace.getWidth();
                    currentFace.getEulerY();
                    angleLeft = currentFace.getEulerZ();
                } else if (imageIndex == 1) {
                    currentFace.getHeight();
                    currentFace.getWidth();
                    currentFace.getEulerY();
                    angleRight = currentFace.getEulerZ();
                }

                // Each landmark type fills one slot for the current photo. Whichever eye ends up
                // stored as right or left, the x comparisons below reorder the eyes, and later the
                // cheek and mouth pairs, by position.
                for (Landmark landmark : currentFace.getLandmarks()) {

                    if (landmark.getType() == Landmark.LEFT_EYE) {
                        if (imageIndex == 0) {
                            firstTopRight = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondTopRight = landmark.getPosition();
                        }
                    }
                    if (landmark.getType() == Landmark.LEFT_CHEEK) {
                        if (imageIndex == 0) {
                            firstUpperRight = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondUpperRight = landmark.getPosition();
                        }
                    }
                    if (landmark.getType() == Landmark.RIGHT_CHEEK) {
                        if (imageIndex == 0) {
                            firstUpperLeft = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondUpperLeft = landmark.getPosition();
                        }
                    }
                    if (landmark.getType() == Landmark.RIGHT_EYE) {
                        if (imageIndex == 0) {
                            firstTopLeft = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondTopLeft = landmark.getPosition();
                        }
                    }
                    if (landmark.getType() == Landmark.LEFT_MOUTH) {
                        if (imageIndex == 0) {
                            firstLowerRight = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondLowerRight = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                        if (imageIndex == 0) {
                            firstLowerLeft = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondLowerLeft = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                        if (imageIndex == 0) {
                            firstBottom = landmark.getPosition();
                        } else if (imageIndex == 1) {
                            secondBottom = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.NOSE_BASE) {
                        if (imageIndex == 0) {
                            landmark.getPosition();
                        } else if (imageIndex == 1) {
                            landmark.getPosition();
                        }
                    }
                }
            }
        }

        // Both eyes are needed in both photos because the eye distance sets every other size and
        // the eyes anchor the placement. Without them the method gives up, and onSwapResult falls
        // back to the demo screen.
        if (firstTopRight == null || firstTopLeft == null || secondTopRight == null || secondTopLeft == null) {
            return null;
        }
        // keep the point with the larger x as the right one
        if (!(firstTopRight.x > firstTopLeft.x)) {
            PointF tmp = firstTopLeft;
            firstTopLeft = firstTopRight;
            firstTopRight = tmp;
        }
        if (!(secondTopRight.x > secondTopLeft.x)) {
            PointF tmp = secondTopLeft;
            secondTopLeft = secondTopRight;
            secondTopRight = tmp;
        }

        // The eye distance in whole pixels serves as the face width; eyes at x 100 and 160 give
        // 60.
        int firstFaceWidth = (int) (firstTopRight.x - firstTopLeft.x);
        int secondFaceWidth = (int) (secondTopRight.x - secondTopLeft.x);

        // estimate the landmarks the detector did not return from the distance between the top points
        if (secondBottom == null) {
            // With the eyes at (100, 200) and (160, 200) and a width of 60, the estimated chin
            // lands at (130, 290): half the width across and one and a half widths down from the
            // left eye. The halving uses integer division, so a width of 61 also gives 30.
            secondBottom = new PointF();
            secondBottom.x = secondTopLeft.x + secondFaceWidth / 2;
            secondBottom.y = secondTopLeft.y + secondFaceWidth * 1.5F;
        }
        if (firstBottom == null) {
            firstBottom = new PointF();
            firstBottom.x = firstTopLeft.x + firstFaceWidth / 2;
            firstBottom.y = firstTopLeft.y + firstFaceWidth * 1.5F;
        }

        // Missing mouth corners are placed one eye distance below the eyes; with eyes at y 200 and
        // width 60 that is y 260. When both are missing they go below the two eyes, and when one
        // is missing it goes below the eye on its own side. The x swaps further down sort the pair
        // either way.
        if (firstLowerRight == null && firstLowerLeft == null) {
            firstLowerRight = new PointF();
            firstLowerRight.x = firstTopLeft.x;
            firstLowerRight.y = firstTopLeft.y + firstFaceWidth;
            firstLowerLeft = new PointF();
            firstLowerLeft.x = firstTopRight.x;
            firstLowerLeft.y = firstTopRight.y + firstFaceWidth;
        } else if (firstLowerRight == null && firstLowerLeft != null) {
            firstLowerRight = new PointF();
            firstLowerRight.x = firstTopRight.x;
            firstLowerRight.y = firstTopRight.y + firstFaceWidth;
        } else if (firstLowerRight != null && firstLowerLeft == null) {
            firstLowerLeft = new PointF();
            firstLowerLeft.x = firstTopLeft.x;
            firstLowerLeft.y = firstTopLeft.y + firstFaceWidth;
        }

        if (secondLowerRight == null && secondLowerLeft == null) {
            secondLowerRight = new PointF();
            secondLowerRight.x = secondTopLeft.x;
            secondLowerRight.y = secondTopLeft.y + secondFaceWidth;
            secondLowerLeft = new PointF();
            secondLowerLeft.x = secondTopRight.x;
            secondLowerLeft.y = secondTopRight.y + secondFaceWidth;
        } else if (secondLowerRight == null && secondLowerLeft != null) {
            secondLowerRight = new PointF();
            secondLowerRight.x = secondTopRight.x;
            secondLowerRight.y = secondTopRight.y + secondFaceWidth;
        } else if (secondLowerRight != null && secondLowerLeft == null) {
            secondLowerLeft = new PointF();
            secondLowerLeft.x = secondTopLeft.x;
            secondLowerLeft.y = secondTopLeft.y + secondFaceWidth;
        }

        // Missing cheek points are estimated the same way, but a point filled as the right cheek
        // sits half an eye distance below the eye and one filled as the left cheek sits a full
        // distance below. With width 60 and eyes at y 200, that is y 230 and y 260.
        if (firstUpperRight == null && firstUpperLeft == null) {
            firstUpperRight = new PointF();
            firstUpperRight.x = firstTopLeft.x;
            firstUpperRight.y = firstTopLeft.y + firstFaceWidth / 2;
            firstUpperLeft = new PointF();
            firstUpperLeft.x = firstTopRight.x;
            firstUpperLeft.y = firstTopRight.y + firstFaceWidth;
        } else if (firstUpperRight == null && firstUpperLeft != null) {
            firstUpperRight = new PointF();
            firstUpperRight.x = firstTopRight.x;
            firstUpperRight.y = firstTopRight.y + firstFaceWidth / 2;
        } else if (firstUpperRight != null && firstUpperLeft == null) {
            firstUpperLeft = new PointF();
            firstUpperLeft.x = firstTopLeft.x;
            firstUpperLeft.y = firstTopLeft.y + firstFaceWidth;
        }

        if (secondUpperRight == null && secondUpperLeft == null) {
            secondUpperRight = new PointF();
            secondUpperRight.x = secondTopLeft.x;
            secondUpperRight.y = secondTopLeft.y + secondFaceWidth / 2;
            secondUpperLeft = new PointF();
            secondUpperLeft.x = secondTopRight.x;
            secondUpperLeft.y = secondTopRight.y + secondFaceWidth;
        } else if (secondUpperRight == null && secondUpperLeft != null) {
            secondUpperRight = new PointF();
            secondUpperRight.x = secondTopRight.x;
            secondUpperRight.y = secondTopRight.y + secondFaceWidth / 2;
        } else if (secondUpperRight != null && secondUpperLeft == null) {
            secondUpperLeft = new PointF();
            secondUpperLeft.x = secondTopLeft.x;
            secondUpperLeft.y = secondTopLeft.y + secondFaceWidth;
        }

        // The lower and upper pairs are now ordered by x like the eyes, so the outline below
        // pushes the right-hand points outward to the right and the left-hand points to the left.
        if (!(firstLowerRight.x > firstLowerLeft.x)) {
            PointF tmp = firstLowerLeft;
            firstLowerLeft = firstLowerRight;
            firstLowerRight = tmp;
        }
        if (!(secondLowerRight.x > secondLowerLeft.x)) {
            PointF tmp = secondLowerLeft;
            secondLowerLeft = secondLowerRight;
            secondLowerRight = tmp;
        }
        if (!(firstUpperRight.x > firstUpperLeft.x)) {
            PointF tmp = firstUpperLeft;
            firstUpperLeft = firstUpperRight;
            firstUpperRight = tmp;
        }
        if (!(secondUpperRight.x > secondUpperLeft.x)) {
            PointF tmp = secondUpperLeft;
            secondUpperLeft = secondUpperRight;
            secondUpperRight = tmp;
        }

// outline of the first face
        firstFacePath.moveTo(firstTopLeft.x - firstFaceWidth / 1.5f, firstTopLeft.y - firstFaceWidth / 1.5f);
        // The top corners sit two thirds of the eye distance outside and above each eye, the cheek
        // points a quarter width out, the mouth corners a third out, and the chin half a width
        // lower. With width 60 these offsets are 40, 15, 20 and 30 pixels.
        firstFacePath.lineTo(firstTopRight.x + firstFaceWidth / 1.5f, firstTopRight.y - firstFaceWidth / 1.5f);
        firstFacePath.lineTo(firstUpperRight.x + firstFaceWidth / 4.0f, firstUpperRight.y);
        firstFacePath.lineTo(firstLowerRight.x + firstFaceWidth / 3.0f, firstLowerRight.y);
        firstFacePath.lineTo(firstBottom.x, firstBottom.y + firstFaceWidth / 2.0f);
        firstFacePath.lineTo(firstLowerLeft.x - firstFaceWidth / 3.0f, firstLowerLeft.y);
        firstFacePath.lineTo(firstUpperLeft.x - firstFaceWidth / 4.0f, firstUpperLeft.y);
        firstFacePath.lineTo(firstTopLeft.x - firstFaceWidth / 1.5f, firstTopLeft.y - firstFaceWidth / 1.5f);

// outline of the second face
        secondFacePath.moveTo(secondTopLeft.x - secondFaceWidth / 1.5f, secondTopLeft.y - secondFaceWidth / 1.5f);
        // Same outline for the second face, sized by secondFaceWidth.
        secondFacePath.lineTo(secondTopRight.x + secondFaceWidth / 1.5f, secondTopRight.y - secondFaceWidth / 1.5f);
        secondFacePath.lineTo(secondUpperRight.x + secondFaceWidth / 4.0f, secondUpperRight.y);
        secondFacePath.lineTo(secondLowerRight.x + secondFaceWidth / 3.0f, secondLowerRight.y);
        secondFacePath.lineTo(secondBottom.x, secondBottom.y + secondFaceWidth / 2.0f);
        secondFacePath.lineTo(secondLowerLeft.x - secondFaceWidth / 3.0f, secondLowerLeft.y);
        secondFacePath.lineTo(secondUpperLeft.x - secondFaceWidth / 4.0f, secondUpperLeft.y);
        secondFacePath.lineTo(secondTopLeft.x - secondFaceWidth / 1.5f, secondTopLeft.y - secondFaceWidth / 1.5f);
        // Closing joins the last point back to the start, so each path encloses the face area used
        // for clipping and for bounds.
        firstFacePath.close();
        secondFacePath.close();

        RectF leftBounding = new RectF();
        RectF rightBounding = new RectF();
        // computeBounds with exact set to true measures the real extent of each path. These
        // rectangles decide the crop sizes and the photo-to-crop offsets used later.
        firstFacePath.computeBounds(leftBounding, true);
        secondFacePath.computeBounds(rightBounding, true);

        // Each cut-out is taken from its own photo with its own outline and bounds.
        Bitmap leftCropped = cropMaskedRegion(bitmap1, leftBounding, firstFacePath, angleLeft);
        Bitmap rightCropped = cropMaskedRegion(bitmap2, rightBounding, secondFacePath, angleRight);


        int rightCropWidth = rightCropped.getWidth();
        int rightCropHeight = rightCropped.getHeight();
        int leftCropWidth = leftCropped.getWidth();
        int leftCropHeight = leftCropped.getHeight();
        float leftNewHeight = 0;
        float leftNewWidth = 0;

        // The first pass scales the first cut-out. leftWidth is its eye distance and rightWidth is
        // the target, the second face's eye distance.
        float leftWidth = firstFaceWidth;
        float rightWidth = secondFaceWidth;

        // When the first face is wider, its cut-out shrinks by i percent in steps of 0.25 until
        // the shrunk eye distance is within one pixel of the target. For widths 80 and 60, i =
        // 23.75 gives 61, a difference of exactly 1 that does not qualify. i = 24 gives 60.8, so
        // the crop is scaled to 76 percent.
        if (leftWidth - rightWidth > 0)//to shrink left photo
        {
            for (float i = 0.25f; i < 500; i = (float) (i + 0.25)) {
                leftNewHeight = (leftCropHeight - leftCropHeight * i / 100);
                leftNewWidth = (leftCropWidth - leftCropWidth * i / 100);
                float scaledWidth = leftWidth - leftWidth * i / 100;
                float widthDiff = scaledWidth - rightWidth;
                if (widthDiff > -1 && widthDiff < 1) {
                    break;
                }
            }
        } else {
            // Otherwise the cut-out grows in 0.25 percent steps. For widths 50 and 60, i = 18
            // gives 59, a difference of exactly -1 that does not qualify, and i = 18.25 gives
            // 59.125, so the crop grows by 18.25 percent. Equal widths stop at the first step, i =
            // 0.25. The loop also stops once the grown width overshoots the target by 2 or more.
            for (float i = 0.25f; i < 500; i = (float) (i + 0.25)) {
                leftNewHeight = (leftCropHeight + leftCropHeight * i / 100);
                leftNewWidth = (leftCropWidth + leftCropWidth * i / 100);
                float scaledWidth = leftWidth + leftWidth * i / 100;
                float widthDiff = scaledWidth - rightWidth;
                if (widthDiff > -1 && widthDiff < 1) {
                    break;
                }
                if (widthDiff >= 2) {
                    break;
                }
            }

            Log.e("Face", "newHeight = " + leftNewHeight + "  newWidth = " + leftNewWidth);

        }


        // The second pass swaps the roles. The second face's eye distance becomes the one being
        // scaled and the first face's becomes the target, so the second cut-out is sized by the
        // same stepping.
        leftWidth = secondFaceWidth;
        rightWidth = firstFaceWidth;

        float rightNewWidth = 0;
        float rightNewHeight = 0;


        if (leftWidth - rightWidth > 0)//to shrink right photo
        {

            for (float i = 0.25f; i < 500; i = (float) (i + 0.25)) {
                rightNewHeight = (rightCropHeight - rightCropHeight * i / 100);
                rightNewWidth = (rightCropWidth - rightCropWidth * i / 100);
                float scaledWidth = leftWidth - leftWidth * i / 100;
                float widthDiff = scaledWidth - rightWidth;
                if (widthDiff > -1 && widthDiff < 1) {
                    break;
                }

            }

        } else {

            for (float i = 0.25f; i < 500; i = (float) (i + 0.25)) {
                rightNewHeight = (rightCropHeight + rightCropHeight * i / 100);
                rightNewWidth = (rightCropWidth + rightCropWidth * i / 100);
                float scaledWidth = leftWidth + leftWidth * i / 100;
                float widthDiff = scaledWidth - rightWidth;
                if (widthDiff > -1 && widthDiff < 1) {
                    break;
                }
                // In this growing branch the overshoot limit is 1 pixel rather than the 2 used for
                // the first cut-out.
                if (widthDiff >= 1) {
                    break;
                }
            }
            Log.e("Face", "newHeight = " + rightNewHeight + "  newWidth = " + rightNewWidth);
        }

        Matrix matrix2 = new Matrix();

        // The target sizes are truncated to whole pixels and the copies are scaled with filtering.
        // The unscaled crop sizes are kept for the ratio calculations below.
        Bitmap tobeSwappedRightCropped = Bitmap.createScaledBitmap(rightCropped, (int) rightNewWidth, (int) rightNewHeight, true);
        Bitmap tobeSwappedLeftCropped = Bitmap.createScaledBitmap(leftCropped, (int) leftNewWidth, (int) leftNewHeight, true);


        // Each scaled cut-out is also written to the temp folder as a PNG through
        // saveBitmapToTemp.
        saveBitmapToTemp(tobeSwappedLeftCropped);
        saveBitmapToTemp(tobeSwappedRightCropped);

        float[] newLeftPoints;
        float[] newRightPoints;

        // For left Bitmap
        float offsetLeftX = firstTopLeft.x - leftBounding.left;
        // Subtracting the bounds' top-left corner moves the eye positions from photo coordinates
        // into the unscaled crop.
        float offsetLeftY = firstTopLeft.y - leftBounding.top;

        float offsetRightX = firstTopRight.x - leftBounding.left;
        float offsetRightY = firstTopRight.y - leftBounding.top;

        // Dividing by the ratio of old size to new size maps a crop position into the scaled
        // cut-out: an offset of 40 in a 200-pixel crop scaled to 152 becomes 40 / (200 / 152.0) =
        // 30.4. The int size divided by the float size is a float division.
        float scaledLeftX = offsetLeftX / (leftCropWidth / leftNewWidth);
        float scaledLeftY = offsetLeftY / (leftCropHeight / leftNewHeight);
        float scaledRightX = offsetRightX / (leftCropWidth / leftNewWidth);
        float scaledRightY = offsetRightY / (leftCropHeight / leftNewHeight);

        newLeftPoints = new float[]{scaledLeftX, scaledLeftY, scaledRightX, scaledRightY};


        // for right Bitmap
        offsetLeftX = secondTopLeft.x - rightBounding.left;
        // The same conversion for the second face's eyes, against its own bounds and scaled size.
        offsetLeftY = secondTopLeft.y - rightBounding.top;

        offsetRightX = secondTopRight.x - rightBounding.left;
        offsetRightY = secondTopRight.y - rightBounding.top;

        scaledLeftX = offsetLeftX / (rightCropWidth / rightNewWidth);
        scaledLeftY = offsetLeftY / (rightCropHeight / rightNewHeight);
        scaledRightX = offsetRightX / (rightCropWidth / rightNewWidth);
        scaledRightY = offsetRightY / (rightCropHeight / rightNewHeight);

        newRightPoints = new float[]{scaledLeftX, scaledLeftY, scaledRightX, scaledRightY};


        Matrix matrix1 = new Matrix();
        // The first cut-out's eye points are rotated about its centre, first by the first face's
        // roll and then by minus the second face's roll. The net turn is angleLeft minus
        // angleRight, so rolls of 10 and 4 degrees give 6. The centre uses integer halves of the
        // scaled size.
        matrix1.setRotate(angleLeft, tobeSwappedLeftCropped.getWidth() / 2,
                tobeSwappedLeftCropped.getHeight() / 2);
        matrix1.mapPoints(newLeftPoints);
        // reset clears the first rotation, so postRotate starts from the identity and the two
        // turns are applied to the points one after the other.
        matrix1.reset();
        matrix1.postRotate(-angleRight, tobeSwappedLeftCropped.getWidth() / 2,
                tobeSwappedLeftCropped.getHeight() / 2);
        matrix1.mapPoints(newLeftPoints);
        float firstLeftX = newLeftPoints[0];
        float firstLeftY = newLeftPoints[1];
        float firstRightX = newLeftPoints[2];
        float firstRightY = newLeftPoints[3];


        // The second cut-out's points get the mirror treatment about its own centre: its own roll,
        // then minus the first face's roll.
        matrix2.setRotate(angleRight, tobeSwappedRightCropped.getWidth() / 2,
                tobeSwappedRightCropped.getHeight() / 2);
        matrix2.mapPoints(newRightPoints);
        matrix2.reset();
        matrix2.postRotate(-angleLeft, tobeSwappedRightCropped.getWidth() / 2,
                tobeSwappedRightCropped.getHeight() / 2);
        matrix2.mapPoints(newRightPoints);
        float secondLeftX = newRightPoints[0];
        float secondLeftY = newRightPoints[1];
        float secondRightX = newRightPoints[2];
        float secondRightY = newRightPoints[3];

        // dx and dy shift the second cut-out so that its rotated left-eye point lands on the first
        // face's left eye in bitmap1. swapResultA uses the matching offset computed inline: the
        // second face's left eye minus the first cut-out's rotated left-eye point.
        float dx = firstTopLeft.x - secondLeftX;
        float dy = firstTopLeft.y - secondLeftY;

        // Both results come from BitmapEffects.drawRotatedOverlay, each given a base photo, the
        // other face's scaled cut-out, the placement offset, both roll angles and the base photo's
        // face bounds.
        swapResultA = BitmapEffects.drawRotatedOverlay(bitmap2, tobeSwappedLeftCropped, secondTopLeft.x - firstLeftX, secondTopLeft.y - firstLeftY, angleRight, angleLeft, rightBounding);
        swapResultB = BitmapEffects.drawRotatedOverlay(bitmap1, tobeSwappedRightCropped, dx, dy, angleLeft, angleRight, leftBounding);
        // Only swapResultB is returned, so it becomes resultBitmap and the first image shown;
        // swapResultA is reached through the toggle.
        return swapResultB;
    }


    /**
     * Handles the picker result. Any result other than RESULT_OK shows an ad if one is ready and
     * closes the screen. On success the first two paths are loaded with the screen size, scaled to
     * fit, and passed in order to a new FaceSwapTask. If data or its path list is null, nothing
     * more happens and the screen stays open with an empty view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1011:
                    selectedPaths = new ArrayList<>();
                    if (data != null) {
                        selectedPaths = data.getStringArrayListExtra("arrayImage");
                        if (selectedPaths != null) {
                            try {
                                // A missing file throws FileNotFoundException, which is only
                                // printed. The photo field keeps its earlier value, and the null
                                // check below decides whether to continue.
                                firstPhoto = BitmapLoader.load(selectedPaths.get(0), screenWidth, screenHeight);
                                secondPhoto = BitmapLoader.load(selectedPaths.get(1), screenWidth, screenHeight);

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // Both photos are needed. If either is null, the user sees a
                            // not-supported message, an ad is shown when ready, and the screen
                            // closes.
                            if (firstPhoto != null && secondPhoto != null) {
                                firstPhoto = BitmapScaler.scale(firstPhoto, screenWidth, screenHeight, BitmapScaler.ScaleMode.FIT);
                                secondPhoto = BitmapScaler.scale(secondPhoto, screenWidth, screenHeight, BitmapScaler.ScaleMode.FIT);
                                new FaceSwapTask().execute(firstPhoto, secondPhoto);

                            } else {
                                Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                                if (AdManager.isAdReady(getApplication())) {
                                    AdManager.showAd();
                                }
                                finish();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            finish();
        }
    }

    /**
     * Recycles resultBitmap, which is the same object as swapResultB, before leaving. It then
     * shows an ad when one is ready and lets the default back handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }

        super.onBackPressed();
    }

    /**
     * Switches outputView between swapResultB and swapResultA and flips showingAlternate, which
     * the save menu item reads to pick the bitmap on screen.
     */
    public void onClickSwapFace(View view) {
        if (showingAlternate) {
            outputView.setImageBitmap(swapResultB);
            showingAlternate = false;
        } else {
            outputView.setImageBitmap(swapResultA);
            showingAlternate = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * For the save item, SaveImageTask gets this activity as both context and listener. For the
     * home arrow the screen is finished, and the call still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The bitmap that is currently shown gets saved.
            if (showingAlternate) {
                new SaveImageTask(this, swapResultA, this).execute();
            } else {
                new SaveImageTask(this, swapResultB, this).execute();
            }
            return true;
        }
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
