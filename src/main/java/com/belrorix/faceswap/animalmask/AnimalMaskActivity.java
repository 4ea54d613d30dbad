/*
 * Shows a photo with an animal face mask laid over the first detected face. onCreate loads the
 * photo from the "url" extra, downsampled and turned upright by its EXIF tag, and starts a
 * FaceDetectTask. Picking a mask or choosing the colored action starts another task. Each task
 * detects faces in the background, then applyMask scales the chosen mask so its eye spacing
 * matches the face's and stores in maskOffset where it must sit; showResult hands both to the
 * AnimalMaskView. A photo without a usable face leads to FaceSwapDemoActivity, and saving goes
 * through SaveImageTask and ends in SharingActivity.
 */
package com.belrorix.faceswap.animalmask;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.FaceSwapDemoActivity;
import com.belrorix.faceswap.R;
import com.belrorix.faceswap.SharingActivity;
import com.belrorix.faceswap.FileSaveListener;
import com.belrorix.faceswap.util.OnFileReadyListener;
import com.belrorix.faceswap.utils.SaveImageTask;
import com.belrorix.faceswap.utils.BitmapScaler;
import com.belrorix.faceswap.util.FaceLayoutHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Passes itself as the listener both to FaceLayoutHelper for the mask strip and to SaveImageTask
 * for the saved file.
 */
public class AnimalMaskActivity extends AppCompatActivity implements OnFileReadyListener, FileSaveListener {
    private String imageUrl;
    private String imagePath;
    private AnimalMaskView maskView;
    private RelativeLayout outputLayout;
    private Bitmap sourceBitmap;
    private Point displaySize;
    /**
     * Written by FaceDetectTask.detectFaces on the background thread and read by applyMask, which
     * uses only the entry at index 0.
     */
    private SparseArray<Face> detectedFaces;
    /**
     * Face landmarks after applyMask has mapped them from photo pixels into the view's drawing
     * coordinates.
     */
    private PointF faceLeftPoint;
    private PointF faceRightPoint;
    private PointF faceBottomPoint;
    /**
     * Index into both animalMaskResIds and MaskPositions.positions; onAnimalSelected only ever
     * sets values 0 to 13.
     */
    private int selectedAnimal = 0;
    /**
     * Starts false, so the photo and mask show in grayscale; showResult clears it after one
     * colored overlay, so the next mask pick is grayscale again.
     */
    boolean colored;
    /**
     * Top-left spot for the scaled mask: the face's left eye minus the mask's own scaled left-eye
     * point. Written by applyMask and read by showResult.
     */
    int[] maskOffset;
    private Bitmap resultBitmap;
    private float marginX;
    private float marginY;

    /**
     * Fourteen masks; an entry's position here is its selectedAnimal value, and
     * MaskPositions.positions is indexed the same way.
     */
    private int[] animalMaskResIds = new int[] {
            R.mipmap.face11,
            R.mipmap.face12,
            R.mipmap.face13,
            R.mipmap.face14,
            R.mipmap.face1,
            R.mipmap.face2,
            R.mipmap.face3,
            R.mipmap.face4,
            R.mipmap.face5,
            R.mipmap.face6,
            R.mipmap.face7,
            R.mipmap.face8,
            R.mipmap.face9,
            R.mipmap.face10
    };

    /**
     * Decodes in RGB_565, which carries no alpha channel. Returns null if decoding throws, after
     * logging the exception.
     */
    private Bitmap decodeMaskResource(int resId, boolean resize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // With inScaled false the bitmap keeps the resource's own pixel size, the space in
            // which the MaskPositions points are given; applyMask always passes false.
            if (resize) {
                options.inScaled = true;
            } else {
                options.inScaled = false;
            }
            bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }
        return bitmap;
    }

    /**
     * Throws IOException only if the file cannot be opened; a missing or unreadable EXIF tag just
     * means no rotation.
     */
    private Bitmap loadScaledBitmap(String url) throws IOException {
        Bitmap scaledBitmap;
        int sampleSize = 1;

        Display display = getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int displayWidth = display.getWidth();
        @SuppressWarnings("deprecation")
        int displayHeight = display.getHeight();
        // The smaller display side is the floor: the photo is halved only while both halves stay
        // at least this large.
        int maxDimen = Math.min(displayWidth, displayHeight);

        File imageFile = new File(url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(imageFile)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        int rotate = 0;
        // Maps the three rotated EXIF orientations to a clockwise angle; every other value,
        // including mirrored ones, gives 0.
        try {
            ExifInterface exif = new ExifInterface(url);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            } else {
                rotate = 0;
            }
            Log.v("KM", "Angle =" + rotate);

        } catch (IOException e) {
        }

        int w = options.outWidth;
        int h = options.outHeight;
        // Example: display 1080 by 1920 gives maxDimen 1080; a 4000 by 3000 photo halves once to
        // 2000 by 1500 (sampleSize 2) and stops because 1000 < 1080. If bounds decoding failed,
        // outWidth is -1, so the loop breaks at once with sampleSize 1.
        while (true) {
            if ((w / 2 < maxDimen) || (h / 2 < maxDimen)) {
                break;
            }
            w /= 2;
            h /= 2;
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        try (FileInputStream in = new FileInputStream(imageFile)) {
            scaledBitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Rotates the decoded pixels so the face detector and the view both see an upright photo;
        // the unrotated copy is recycled right away.
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap rotated = Bitmap.createBitmap(
                    scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            scaledBitmap.recycle();
            scaledBitmap = rotated;
        }
        return scaledBitmap;
    }

    /**
     * Uses Display.getSize and falls back to the older width and height getters on platforms where
     * getSize does not exist.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Fills the horizontal mask strip with one entry per animalMaskResIds item, with this activity
     * as the selection listener.
     */
    private void setupFaceLayout() {
        LinearLayout faceLayout = (LinearLayout) findViewById(R.id.animal_face_layout);
        FaceLayoutHelper.addFaces(this, faceLayout, this, animalMaskResIds);
    }

    /**
     * Every id from 0 to 13 stores that id as the chosen mask and reruns detection and masking on
     * the unchanged source bitmap.
     */
    @Override
    public void onAnimalSelected(int id) {
        switch (id) {
            case 0:
                selectedAnimal = 0;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 1:
                selectedAnimal = 1;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 2:
                selectedAnimal = 2;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 3:
                selectedAnimal = 3;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 4:
                selectedAnimal = 4;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 5:
                selectedAnimal = 5;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 6:
                selectedAnimal = 6;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 7:
                selectedAnimal = 7;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 8:
                selectedAnimal = 8;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 9:
                selectedAnimal = 9;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 10:
                selectedAnimal = 10;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 11:
                selectedAnimal = 11;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 12:
                selectedAnimal = 12;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            case 13:
                selectedAnimal = 13;
                new FaceDetectTask().execute(sourceBitmap);
                break;

            // Ids outside 0 to 13 are ignored, leaving the current mask as it is.
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Frees both large bitmaps and the strip's resources before leaving; shows an ad first
        // when one is ready.
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        FaceLayoutHelper.release();
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_mask);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.animal_mask) + "</font>"));

        // Without extras or a "url" string, imagePath stays null and no photo is loaded or
        // scanned.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUrl = extras.getString("url");
        }

        imagePath = imageUrl;
        maskView = (AnimalMaskView)findViewById(R.id.animal_mask_view);
        outputLayout = (RelativeLayout)findViewById(R.id.layoutOutput);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        this.displaySize = getDisplaySize(display);
        this.selectedAnimal = 0;
        setupFaceLayout();

        if (imagePath != null) {
            sourceBitmap = null;
            try {
                sourceBitmap = loadScaledBitmap(imagePath);
                // The view has no size until layout, so the source bitmap is set only once the
                // first layout has run.
                maskView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener first makes this body run only once, not
                                // on every later layout pass.
                                maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (sourceBitmap == null) {
                                    return;
                                }

                                if (colored) {
                                    maskView.setSourceBitmap(sourceBitmap);
                                } else {
                                    maskView.setSourceBitmap(ImageFilter.toGrayscale(sourceBitmap));
                                }
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even if loading failed, in which case sourceBitmap is null and the task goes to
            // the demo screen as for a photo without a face.
            new FaceDetectTask().execute(sourceBitmap);
        }

        // An ad is shown when one is ready, whether or not a photo was loaded.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_animal_mask, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save always returns true without calling super; every other item also falls through to
        // super.
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Saves whatever the view currently renders; onFileSaved runs when the file is
            // written.
            new SaveImageTask(AnimalMaskActivity.this, maskView.getResultBitmap(), this).execute();
        } else {
            // Sets colored and redraws the current mask in color; showResult resets the flag after
            // that draw.
            if (id == R.id.action_colored) {
                colored = true;
                new FaceDetectTask().execute(sourceBitmap);
            } else if (id == android.R.id.home) {
                // Same cleanup as onBackPressed, minus the ad, before closing the screen.
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                if (sourceBitmap != null) {
                    sourceBitmap.recycle();
                    sourceBitmap = null;
                }

                FaceLayoutHelper.release();

                AnimalMaskActivity.this.finish();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Needs detectedFaces to hold at least one face and maskView to be laid out; processImage
     * calls it only after a non-empty detection. Returns the mask scaled to the face, or null when
     * any of the three landmark points is unset.
     */
    public Bitmap applyMask(Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        // The photo as fitted into the view; its size against the source size converts landmark
        // pixels to view pixels.
        Bitmap displayBitmap = BitmapScaler.scale(
                sourceBitmap,
                maskView.getWidth(),
                maskView.getHeight(),
                BitmapScaler.ScaleMode.FIT);

        Point eyeLeftPoint = null;
        Point eyeRightPoint = null;
        Point eyeBottomPoint = null;

        // Mask position lists with more than two points give left eye, right eye and mouth bottom;
        // shorter ones give left eye and mouth bottom only.
        if (MaskPositions.positions[selectedAnimal].length > 2) {
            eyeLeftPoint = MaskPositions.positions[selectedAnimal][0];
            eyeRightPoint = MaskPositions.positions[selectedAnimal][1];
            eyeBottomPoint  = MaskPositions.positions[selectedAnimal][2];
        } else {
            eyeLeftPoint = MaskPositions.positions[selectedAnimal][0];
            eyeBottomPoint = MaskPositions.positions[selectedAnimal][1];
        }

        int leftPosX = eyeLeftPoint.x;
        int leftPosY = eyeLeftPoint.y;

        int widthFromMask = 0;

        // Stays 0 for masks without a right-eye point, so the whole face eye distance becomes the
        // size offset.
        if (! (eyeLeftPoint == null || eyeRightPoint == null))
            widthFromMask = (eyeRightPoint.x - eyeLeftPoint.x);


        int maskResId = animalMaskResIds[selectedAnimal];
        Bitmap mask = decodeMaskResource(maskResId, false);

        // Only the first detected face gets a mask.
        Face face = detectedFaces.valueAt(0);

        // Face box height and width, used as margins around the eyes and mouth.
        marginY = face.getHeight();
        marginX = face.getWidth();

        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == Landmark.LEFT_EYE) {
                faceLeftPoint = landmark.getPosition();
                // Example: source 2000 px wide fitted to 1000 px with getDest().left 40; a
                // landmark at x 600 maps to 600 * 0.5 + 40 = 340.
                faceLeftPoint.x = faceLeftPoint.x * ((float)displayBitmap.getWidth() / width) + maskView.getDest().left;
                faceLeftPoint.y = faceLeftPoint.y * ((float)displayBitmap.getHeight() / height) + maskView.getDest().top;
            }

            if (landmark.getType() == Landmark.RIGHT_EYE) {
                faceRightPoint = landmark.getPosition();
                faceRightPoint.x = faceRightPoint.x * ((float)displayBitmap.getWidth() / width) + maskView.getDest().left;
                faceRightPoint.y = faceRightPoint.y * ((float)displayBitmap.getHeight() / height) + maskView.getDest().top;
            }

            if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                faceBottomPoint = landmark.getPosition();
                faceBottomPoint.x = faceBottomPoint.x * ((float)displayBitmap.getWidth() / width) + maskView.getDest().left;
                faceBottomPoint.y = faceBottomPoint.y * ((float)displayBitmap.getHeight() / height) + maskView.getDest().top;
            }
        }

        Bitmap bitmap;

        if (faceLeftPoint != null && faceRightPoint != null && faceBottomPoint != null) {
            // Ensures faceLeftPoint has the smaller x, so the eye distance below is not negative.
            if (faceLeftPoint.x > faceRightPoint.x) {
                PointF tmp = faceLeftPoint;
                faceLeftPoint = faceRightPoint;
                faceRightPoint = tmp;
            }

            // Eye and mouth points widened by the face size on each side, then clamped to the
            // fitted photo's bounds.
            int left = (int) (faceLeftPoint.x - marginX);
            int top = (int) (faceLeftPoint.y - marginY);
            int right = (int) (faceRightPoint.x + marginX);
            int bottom = (int) (faceBottomPoint.y + marginY);

            if (left < 0) {
                left = 0;
            }

            if (right > displayBitmap.getWidth()) {
                right = displayBitmap.getWidth();
            }

            if (top < 0) {
                top = 0;
            }

            if (bottom > displayBitmap.getHeight()) {
                bottom = displayBitmap.getHeight();
            }

            Rect rect = new Rect(left, top, right, bottom);
            int offset = 0;

            // Positive offset means the face's eyes are farther apart than the mask's, so the mask
            // must grow.
            if (faceLeftPoint != null && faceRightPoint != null) {
                int widthFromFace = (int)(faceRightPoint.x - faceLeftPoint.x);
                offset = widthFromFace - widthFromMask;
            }

            int maskWidth = mask.getWidth();
            int maskHeight = mask.getHeight();

            float scaledMaskWidth = 0;
            float scaledMaskHeight = 0;

            // The mask grows by one percent per pixel of eye distance difference and shrinks by the
            // inverse factor, so its size stays above zero however small the face is
            if (offset > 0) {
                // Example: offset 50 makes a 400 px mask 600 px; offset -50 makes it 400 / 1.5,
                // about 266 px.
                scaledMaskHeight = maskHeight + maskHeight * (offset * 1.0f / 100.0f);
                scaledMaskWidth = maskWidth + maskWidth * (offset * 1.0f / 100.0f);
            } else {
                int offs = Math.abs(offset);
                scaledMaskHeight = maskHeight / (1 + offs * 1.0f / 100.0f);
                scaledMaskWidth = maskWidth / (1 + offs * 1.0f / 100.0f);
            }

            // The mask's left-eye point is moved by the same ratio as the mask: at 1.5 times, x
            // 120 becomes 120 / 0.667 = 180, truncated back to int.
            float scaleFactorW = maskWidth / scaledMaskWidth;
            float scaleFactorH = maskHeight / scaledMaskHeight;
            leftPosX /= scaleFactorW;
            leftPosY /= scaleFactorH;

            int newWidth = (int) scaledMaskWidth;
            int newHeight = (int) scaledMaskHeight;

            // Width and height are truncated to whole pixels, so the point scale and the bitmap
            // can differ by under one pixel.
            bitmap = Bitmap.createScaledBitmap(mask, newWidth, newHeight, true);

            if (faceLeftPoint != null && faceRightPoint != null && faceBottomPoint != null) {
                Point leftPoint = new Point((int)faceLeftPoint.x, (int)faceLeftPoint.y);
                Point bottomPoint = new Point((int)faceBottomPoint.x, (int)faceBottomPoint.y);

                if (faceLeftPoint.x > faceRightPoint.x) {
                    PointF tmp = faceLeftPoint;
                    faceLeftPoint = faceRightPoint;
                    faceRightPoint = tmp;
                }

                // Aligns the scaled mask's left eye on the face's left eye in view coordinates.
                maskOffset = new int[2];
                maskOffset[0] = (int)(faceLeftPoint.x - leftPosX);
                maskOffset[1] = (int)(faceLeftPoint.y - leftPosY);
            } else {
                bitmap = displayBitmap;
            }
        } else {
            // showResult treats a null mask as a failed detection and opens the demo screen.
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public void onFileSaved(File file) {
        // open sharing activity
        Intent intent = new Intent(AnimalMaskActivity.this, SharingActivity.class);
        // SharingActivity reads the saved file's path from the "imageUrl" extra.
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }

    /**
     * One task per render: onPreExecute shows a dialog, doInBackground detects and masks, and
     * onPostExecute updates the view on the UI thread.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Void, Object[]> {
        private ProgressDialog progressDialog;

        /**
         * Returns null without a bitmap or when the detector is not operational. Detected faces are
         * also stored on the activity because applyMask reads them from there.
         */
        public SparseArray<Face> detectFaces(Bitmap bitmap) {
            SparseArray<Face> faces = null;
            // A new detector is built and released for each run, so no detector outlives a task.
            FaceDetector detector = new FaceDetector.Builder(AnimalMaskActivity.this)
                    .setTrackingEnabled(true)
                    .setLandmarkType(1)
                    .setMode(1)
                    .build();

            // Skipped when the detector is not operational, which yields null and sends the user
            // to the demo screen.
            if (bitmap != null && detector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                detectedFaces = detector.detect(frame);
                faces = detectedFaces;
            }
            detector.release();

            return faces;
        }

        /**
         * Dismisses the dialog first so it never remains over the demo screen or the result.
         */
        protected void showResult(Object[] result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // No faces, or no photo, opens the demo screen in its animal mode and closes this one.
            if (result == null) {
                Intent intent = new Intent(AnimalMaskActivity.this, FaceSwapDemoActivity.class);
                intent.putExtra("face_swap_type_animal", true);
                intent.putExtra("face_swap_type_single_image_2_face", false);
                intent.putExtra("face_swap_type_two_image", false);
                AnimalMaskActivity.this.startActivity(intent);
                AnimalMaskActivity.this.finish();
            }

            // Resets the view's source and clears earlier overlays, so only one mask is ever
            // shown.
            if (result != null && result.length == 2) {
                outputLayout.setVisibility(View.VISIBLE);

                if (colored) {
                    maskView.setSourceBitmap(sourceBitmap);
                } else {
                    maskView.setSourceBitmap(ImageFilter.toGrayscale(sourceBitmap));
                }

                if (maskView.getImages().size() > 0)
                    maskView.getImages().clear();

                if (result[1] != null) {
                    if (colored) {
                        maskView.setOverlayImage((Bitmap) result[1], maskOffset);
                        // The colored flag lasts for one render; the next mask pick falls back to
                        // grayscale.
                        colored = false;
                    } else {
                        // The mask is turned grayscale to match the grayscale photo set above.
                        maskView.setOverlayImage(ImageFilter.toGrayscale((Bitmap) result[1]), maskOffset);
                    }
                    maskView.invalidate();
                } else {
                    Intent intent = new Intent(AnimalMaskActivity.this, FaceSwapDemoActivity.class);
                    intent.putExtra("face_swap_type_animal", true);
                    intent.putExtra("face_swap_type_single_image_2_face", false);
                    intent.putExtra("face_swap_type_two_image", false);
                    AnimalMaskActivity.this.startActivity(intent);
                    AnimalMaskActivity.this.finish();
                }
            }
        }

        /**
         * Returns a pair of faces and mask bitmap, or null when there is no usable face.
         */
        protected Object[] processImage(Bitmap... params) {
            Bitmap source = params[0];
            SparseArray<Face> faces = detectFaces(source);

            Log.e("test", "arr " + faces);
            Log.e("test", "size " + (faces != null ? faces.size() : 0));

            if (faces == null || faces.size() == 0) {
                return null;
            }

            // The mask is also kept in resultBitmap so the back and home handlers can recycle it.
            resultBitmap = applyMask(source);
            return new Object[]{faces, resultBitmap};
        }

        @Override
        protected Object[] doInBackground(Bitmap... params) {
            return processImage(params);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // A screen closed meanwhile has lost its dialog's window and its views.
            if (isDestroyed()) {
                return;
            }
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits until showResult dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AnimalMaskActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait));
                if (colored)
                    progressDialog.setMessage(getString(R.string.applying_color_on_animal_face));
                else
                    progressDialog.setMessage(getString(R.string.masking_animal_face));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }
}
