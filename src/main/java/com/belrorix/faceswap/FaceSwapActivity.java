/*
 * Shows one photo and swaps the first two faces found in it. onCreate loads the image named by the
 * url extra, downscaled and turned upright, and starts FaceDetectTask. On its background thread,
 * the task runs two detectors. detectLandmarks fills detectedFaces with vision-library faces and
 * landmarks, and detectFaces fills faceRegions with eye points from the platform detector. Both
 * must run before swapFaces, which reads both fields. swapFaces cuts a polygon around each face,
 * scales each cut to the other face's eye spacing and draws each onto the other face's place. With
 * fewer than two landmark faces, the activity opens the demo screen and finishes; otherwise the
 * StickerView shows the result, and the save action hands swappedBitmap to SaveImageTask.
 */
package com.belrorix.faceswap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.utils.SaveImageTask;
import com.belrorix.faceswap.twophotoswap.BitmapEffects;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Acts as the FileSaveListener given to SaveImageTask, so a saved file leads to the sharing screen
 * through onFileSaved.
 */
public class FaceSwapActivity extends AppCompatActivity implements FileSaveListener {

    /**
     * Shows the loaded image first and the swap result later; the touch listener switches which of
     * its bitmaps is drawn.
     */
    private StickerView stickerView;
    /**
     * Assigned by detectLandmarks on the task's background thread and read by swapFaces, which
     * uses only the entries at index 0 and 1.
     */
    private SparseArray<Face> detectedFaces;
    /**
     * One entry per face from detectFaces, each a two-point list: index 0 is the eye point with
     * the smaller x, index 1 the one with the larger x. The list is cleared at the start of every
     * detectFaces call.
     */
    private ArrayList<ArrayList<PointF>> faceRegions = new ArrayList<>();
    private Point screenSize;
    /**
     * The background task first writes the input image here, then the swap result. The UI thread
     * reads it for the save action and recycles it in onBackPressed.
     */
    private Bitmap swappedBitmap;
    private String imagePath;
    private String sourcePath;

    /**
     * The result keeps only the pixels inside path, cut to bound, with transparent pixels
     * elsewhere and softened edges. The angle parameter is not used here.
     */
    private Bitmap cropWithMask(Bitmap bitmap, RectF bound, Path path, float angle) {
        // The mutable ARGB_8888 copy lets the area outside the path turn transparent without
        // touching the caller's bitmap, which swapFaces crops twice.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // DIFFERENCE limits later drawing to everything outside the path, so the CLEAR below wipes
        // only the background and the face inside stays.
        canvas.clipPath(path,Region.Op.DIFFERENCE);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The casts truncate the float bounds, so a bound 120.7 wide gives a 120 pixel bitmap.
        // createBitmap throws when a side truncates to zero.
        Bitmap croppedBitmap = Bitmap.createBitmap((int)bound.width(), (int)bound.height(), Bitmap.Config.ARGB_8888);
        Canvas destinationCanvas = new Canvas(croppedBitmap);

        // src picks the face box out of the masked copy, and dst is the same size at the origin,
        // so this copy moves the box without scaling it.
        android.graphics.Rect src = new android.graphics.Rect((int)bound.left,(int)bound.top,(int)bound.right,(int)bound.bottom);
        android.graphics.Rect dst = new android.graphics.Rect(0, 0, (int)bound.width(),(int)bound.height());
        destinationCanvas.drawBitmap(mutableBitmap, src, dst, null);
        return BitmapEffects.softenEdges(croppedBitmap);
    }

    /**
     * Decodes the file at a power-of-two sample size chosen from the smaller screen side, then
     * rotates it upright from its EXIF orientation. The file is opened twice: once to read only
     * the header for the size, once to decode the pixels.
     */
    private Bitmap loadScaledBitmap(String filePath) throws IOException {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        File file = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this bounds-only pass, options receives outWidth and outHeight but no pixel memory is
        // allocated.
        options.inJustDecodeBounds = true;
        FileInputStream boundsStream = new FileInputStream(file);
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        int angle = 0;
        // A file whose EXIF cannot be read keeps angle 0 and is shown as stored.
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
                angle = 90;
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
                angle = 180;
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
                angle = 270;
            Log.v("KM", "Angle =" + angle);
        } catch(IOException e) {

        }
        // The target is the smaller screen side, so the image is sampled for the screen in either
        // orientation.
        int bestSize = (screenWidth >= screenHeight) ? screenHeight : screenWidth;
        int height = options.outHeight;
        int width = options.outWidth;
        int scale = 1;
        // The loop halves only while both halves stay at least bestSize. For example, with
        // bestSize 1080 and a 4000 by 3000 image, 2000 by 1500 passes, then 1000 fails, so scale
        // is 2. The sizes used are from before the EXIF rotation.
        while (true) {
            if ((width / 2 < bestSize) || (height / 2 < bestSize))
                break;
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        FileInputStream imageStream = new FileInputStream(file);
        Bitmap resultBitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        // The rotated copy replaces the decoded bitmap, which is recycled at once so that two full
        // images are not held.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap,0,0,resultBitmap.getWidth(),resultBitmap.getHeight(),matrix,true);
            resultBitmap.recycle();
            resultBitmap = rotatedBitmap;
        }
        return resultBitmap;
    }

    /**
     * getSize fills size where the method exists. Where it is missing, the NoSuchMethodError falls
     * back to the older width and height getters.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(Display display) {
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Finds up to 20 faces with the platform android.media.FaceDetector. For each face it stores
     * two points one eye distance apart, level with the eye midpoint; swapFaces uses them to
     * correct landmark eye x values. Every branch returns true, so results reach callers only
     * through faceRegions.
     */
    private boolean detectFaces(Bitmap bmp) {
        faceRegions.clear();
        int num_faces = 0;
        if (bmp != null) {
            int bmp_width = bmp.getWidth();
            int bmp_height = bmp.getHeight();
            int number_of_faces = 20;        /* maximum number of faces to detect */
            FaceDetector fd;
            FaceDetector.Face[] faces = new FaceDetector.Face[number_of_faces];  /* The array of faces to fill */
            fd = new FaceDetector(bmp_width, bmp_height, number_of_faces);

            /* Create a copy of the bitmap that can be drawn on (is not immutable)
             * and uses an RGB_565 pixel model for immediate access. */
            Bitmap bmp_copy = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.RGB_565);

            /* Setup some painting utilities */
            Paint copyPaint = new Paint();
            Paint outlinePaint = new Paint();
            copyPaint.setDither(true);
            outlinePaint.setColor(Color.RED);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(2f);


            Canvas canvas = new Canvas();
            canvas.setBitmap(bmp_copy);

            /* Draw the original Bitmap into the copy. */
            canvas.drawBitmap(bmp, 0f, 0f, copyPaint);

            // findFaces fills faces from index 0 and returns how many it filled; the remaining
            // slots stay null.
            num_faces = fd.findFaces(bmp_copy, faces);

            /*
             * That function returns the number of actual faces found in
             * the Bitmap.
             */
            FaceDetector.Face face;
            PointF eyeMP = new PointF();
            PointF rightEye = new PointF();
            PointF leftEye = new PointF();

            Log.i("FaceDetector", "Number of faces found: " + num_faces);
            Point p = new Point();
            if (num_faces > 0) {

                // The loop walks all 20 slots but returns at the first null one, so it handles
                // exactly the faces found.
                for (int count = 0; count < faces.length; count++) {
                    PointF rightEyeNew = new PointF();
                    PointF leftEyeNew = new PointF();
                    face = faces[count];

                    if (face == null) {
                        return true;
                    }

                    float crop_scale = 1.0f;

                    // Example: an eyes distance of 61.7 gives width 61, and the integer division
                    // width / 2 gives 30. A midpoint of (200.4, 150.8) then yields (170, 150) and
                    // (230, 150) after the int casts.
                    int width = (int) ((face.eyesDistance() * crop_scale) * 1.0f);
                    /* Now get the mid-point between the user's eyes */
                    face.getMidPoint(eyeMP);

                    eyeMP.x = eyeMP.x * 1.0f;
                    eyeMP.y = eyeMP.y * 1.0f;

                    /* Work out the eye positions either side of the mid-point */
                    rightEye.x = (int) (eyeMP.x - (width / 2));
                    rightEye.y = (int) (eyeMP.y);

                    leftEye.x = (int) (eyeMP.x + (width / 2));
                    leftEye.y = (int) (eyeMP.y);

                    // New PointF objects are stored because rightEye and leftEye are reused for
                    // every face. Adding those directly would leave every entry holding the last
                    // face's values.
                    rightEyeNew.x = rightEye.x;
                    rightEyeNew.y = rightEye.y;
                    leftEyeNew.x = leftEye.x;
                    leftEyeNew.y = leftEye.y;

                    ArrayList<PointF> eyes = new ArrayList<>();
                    eyes.add(rightEyeNew);
                    eyes.add(leftEyeNew);
                    faceRegions.add(eyes);
                }
                return true;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Writes bmp as a PNG into a temp folder on external storage, named after the current time in
     * milliseconds. It returns the absolute path even when the write failed. Two calls in the same
     * millisecond get the same name, and the second file replaces the first.
     */
    private String saveBitmapToTemp(Bitmap bmp) {
        String newFolder = "temp";
        File myNewFolder = new File(Environment.getExternalStorageDirectory() + File.separator + newFolder);
        // When the folder cannot be made, opening the stream throws an IOException, which the
        // catch below only logs.
        myNewFolder.mkdirs();
        File file = new File(myNewFolder, System.currentTimeMillis() + ".png");

        String tempPath = file.getAbsolutePath();
        Uri imageUri = Uri.fromFile(file);
        if (imageUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(imageUri);
                if (outputStream != null) {
                    // write the image to the file
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
            } catch (IOException e) {
                Log.e("TAG", "Cannot open file: " + imageUri, e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("TAG", "uri is null");
        }
        return tempPath;
    }

    /**
     * Works only from the first two entries of detectedFaces, called face one and face two below.
     * It needs both eye landmarks of both faces and fills any missing lips, mouth-corner and cheek
     * points from the eye spacing. It builds a polygon per face, crops both from bitmap, and
     * scales each crop to the other face's eye spacing. It rotates each crop's eye points between
     * the two faces' in-plane angles and overlays each crop at the other face's right eye. It
     * returns null when any of the four eye landmarks is missing.
     */
    public Bitmap swapFaces(Bitmap bitmap) {

        Path path1 = new Path();
        Path path2 = new Path();

        float rotatePreviousFace = 0;
        float rotateCurrentFace = 0;
        float tiltPreviousFace = 0;
        float tiltCurrentFace = 0;

        PointF firstRightEye = null;
        PointF firstLeftEye = null;
        PointF firstLeftMouth = null;
        PointF firstRightMouth = null;
        PointF firstRightCheek = null;
        PointF firstLeftCheek = null;
        PointF firstNoseBase = null;
        PointF firstLips = null;
        PointF secondRightEye = null;
        PointF secondLeftEye = null;
        PointF secondLeftMouth = null;
        PointF secondRightMouth = null;
        PointF secondRightCheek = null;
        PointF secondLeftCheek = null;
        PointF secondNoseBase = null;
        PointF secondLips = null;

        // Entry 0 feeds the "first" and "current" variables and entry 1 the "second" and
        // "previous" ones. Later faces are visited, but nothing from them is stored. Euler Y
        // serves as tilt and Euler Z as the in-plane rotation.
        for (int index = 0; index < detectedFaces.size(); index++) {
            Face face = detectedFaces.valueAt(index);
            if (index == 0) {
                face.getHeight();
                face.getWidth();
                tiltCurrentFace = face.getEulerY();
                rotateCurrentFace = face.getEulerZ();
            } else if (index == 1) {
                face.getHeight();
                face.getWidth();
                tiltPreviousFace = face.getEulerY();
                rotatePreviousFace = face.getEulerZ();
            }
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    if (index == 0) {
                        firstLeftEye = landmark.getPosition();
                    } else if (index == 1) {
                        secondLeftEye = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.LEFT_CHEEK) {
                    if (index == 0) {
                        firstLeftCheek = landmark.getPosition();
                    } else if (index == 1) {
                        secondLeftCheek = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_CHEEK) {
                    if (index == 0) {
                        firstRightCheek = landmark.getPosition();
                    } else if (index == 1) {
                        secondRightCheek = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_EYE) {
                    if (index == 0) {
                        firstRightEye = landmark.getPosition();
                    } else if (index == 1) {
                        secondRightEye = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    if (index == 0) {
                        firstLeftMouth = landmark.getPosition();
                    } else if (index == 1) {
                        secondLeftMouth = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    if (index == 0) {
                        firstRightMouth = landmark.getPosition();
                    } else if (index == 1) {
                        secondRightMouth = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                    if (index == 0) {
                        firstLips = landmark.getPosition();
                    } else if (index == 1) {
                        secondLips = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.NOSE_BASE) {
                    if (index == 0) {
                        firstNoseBase = landmark.getPosition();
                    } else {
                        if (index == 1) {
                            secondNoseBase = landmark.getPosition();
                        }
                    }
                }

            }
        }

        if (firstLeftEye != null && firstRightEye != null && secondLeftEye != null && secondRightEye != null){
            PointF leftEye1,rightEye1,leftEye2,rightEye2;
            // "Left" takes whichever eye has the larger x, as the subject's left eye lies on the
            // viewer's right. This keeps faceOneSpace and faceTwoSpace positive.
            if (firstLeftEye.x > firstRightEye.x){
                leftEye1 = firstLeftEye;
                rightEye1 = firstRightEye;
            }else{
                leftEye1 = firstRightEye;
                rightEye1 = firstLeftEye;
            }
            if (secondLeftEye.x > secondRightEye.x){
                leftEye2 = secondLeftEye;
                rightEye2 = secondRightEye;
            }else{
                leftEye2 = secondRightEye;
                rightEye2 = secondLeftEye;
            }

            // Snap tilted faces to the eye positions found by the platform face detector
            if (faceRegions.size() >= 2) {
                for (int count = 0; count < faceRegions.size(); count++) {
                    ArrayList<PointF> eyes = faceRegions.get(count);
                    PointF rightEyeFR = eyes.get(0);
                    PointF leftEyeFR = eyes.get(1);
                    // Each platform eye point becomes a zero-size rect grown by 35 on every side,
                    // a 70 by 70 box. A landmark right eye inside either box of a region matches
                    // that region.
                    RectF regionRE = new RectF(rightEyeFR.x, rightEyeFR.y, rightEyeFR.x, rightEyeFR.y);
                    RectF regionLE = new RectF(leftEyeFR.x, leftEyeFR.y, leftEyeFR.x, leftEyeFR.y);
                    regionRE.inset(-35, -35);
                    regionLE.inset(-35, -35);
                    boolean contain = regionRE.contains(rightEye2.x, rightEye2.y) || regionLE.contains(rightEye2.x, rightEye2.y);
                    // A face whose tilt lies within (-2, 2) degrees keeps its landmark eyes. Only
                    // x values are replaced and y is kept. A later region overwrites an earlier
                    // match, and both faces can take the same region.
                    if (contain && !(tiltPreviousFace > -2 && tiltPreviousFace < 2)) {
                        rightEye2.x = eyes.get(0).x;
                        leftEye2.x = eyes.get(1).x;
                    }
                    contain = regionRE.contains(rightEye1.x, rightEye1.y) || regionLE.contains(rightEye1.x, rightEye1.y);
                    if (contain && !(tiltCurrentFace > -2 && tiltCurrentFace < 2)) {
                        rightEye1.x = eyes.get(0).x;
                        leftEye1.x = eyes.get(1).x;
                    }
                }
            }

            // The int casts truncate: eyes at x 100.2 and 160.8 give a spacing of 60.
            int faceOneSpace = (int) (leftEye1.x - rightEye1.x);
            int faceTwoSpace = (int) (leftEye2.x - rightEye2.x);

            // A missing lips point goes half a spacing right of the smaller-x eye and 1.5 spacings
            // down. For eyes at (100, 200) and (160, 200), that puts the lips at (130, 290).
            if (secondLips == null) {
                secondLips = new PointF();
                secondLips.x = rightEye2.x + (faceTwoSpace / 2);
                secondLips.y = rightEye2.y + (faceTwoSpace * 1.5f);
            }
            if (firstLips == null) {
                firstLips = new PointF();
                firstLips.x = rightEye1.x + (faceOneSpace / 2);
                firstLips.y = rightEye1.y + (faceOneSpace * 1.5f);
            }

            // With both corners missing, each corner sits one spacing below an eye. With one
            // corner missing, the new corner is placed below the eye that the ordering below will
            // make it match.
            if ((firstLeftMouth == null && firstRightMouth == null)) {
                firstLeftMouth = new PointF();
                firstLeftMouth.x = rightEye1.x;
                firstLeftMouth.y = rightEye1.y + faceOneSpace;
                firstRightMouth = new PointF();
                firstRightMouth.x = leftEye1.x;
                firstRightMouth.y = leftEye1.y + faceOneSpace;
            } else if ((firstLeftMouth == null && firstRightMouth != null)) {
                firstLeftMouth = new PointF();
                firstLeftMouth.x = leftEye1.x;
                firstLeftMouth.y = leftEye1.y + faceOneSpace;
            } else if ((firstLeftMouth != null && firstRightMouth == null)) {
                firstRightMouth = new PointF();
                firstRightMouth.x = rightEye1.x;
                firstRightMouth.y = rightEye1.y + faceOneSpace;
            }

            if ((secondLeftMouth == null && secondRightMouth == null)) {
                secondLeftMouth = new PointF();
                secondLeftMouth.x = rightEye2.x;
                secondLeftMouth.y = rightEye2.y + faceTwoSpace;
                secondRightMouth = new PointF();
                secondRightMouth.x = leftEye2.x;
                secondRightMouth.y = leftEye2.y + faceTwoSpace;
            } else if ((secondLeftMouth == null && secondRightMouth != null)) {
                secondLeftMouth = new PointF();
                secondLeftMouth.x = leftEye2.x;
                secondLeftMouth.y = leftEye2.y + faceTwoSpace;
            } else if ((secondLeftMouth != null && secondRightMouth == null)) {
                secondRightMouth = new PointF();
                secondRightMouth.x = rightEye2.x;
                secondRightMouth.y = rightEye2.y + faceTwoSpace;
            }

            // Missing cheeks follow the mouth pattern. The left cheek goes half a spacing below an
            // eye and the right cheek a full spacing below one.
            if ((firstLeftCheek == null && firstRightCheek == null)) {
                firstLeftCheek = new PointF();
                firstLeftCheek.x = rightEye1.x;
                firstLeftCheek.y = rightEye1.y + (faceOneSpace / 2);
                firstRightCheek = new PointF();
                firstRightCheek.x = leftEye1.x;
                firstRightCheek.y = leftEye1.y + faceOneSpace;
            } else if ((firstLeftCheek == null && firstRightCheek != null)) {
                firstLeftCheek = new PointF();
                firstLeftCheek.x = leftEye1.x;
                firstLeftCheek.y = leftEye1.y + (faceOneSpace / 2);
            } else if ((firstLeftCheek != null && firstRightCheek == null)) {
                firstRightCheek = new PointF();
                firstRightCheek.x = rightEye1.x;
                firstRightCheek.y = rightEye1.y + faceOneSpace;
            }

            if ((secondLeftCheek == null && secondRightCheek == null)) {
                secondLeftCheek = new PointF();
                secondLeftCheek.x = rightEye2.x;
                secondLeftCheek.y = rightEye2.y + (faceTwoSpace / 2);
                secondRightCheek = new PointF();
                secondRightCheek.x = leftEye2.x;
                secondRightCheek.y = leftEye2.y + faceTwoSpace;
            } else if ((secondLeftCheek == null && secondRightCheek != null)) {
                secondLeftCheek = new PointF();
                secondLeftCheek.x = leftEye2.x;
                secondLeftCheek.y = leftEye2.y + (faceTwoSpace / 2);
            } else if ((secondLeftCheek != null && secondRightCheek == null)) {
                secondRightCheek = new PointF();
                secondRightCheek.x = rightEye2.x;
                secondRightCheek.y = rightEye2.y + faceTwoSpace;
            }

            // The pairs are swapped if needed so that the left mouth corner and left cheek always
            // have the larger x. The path below assumes that order to trace a closed outline and
            // not a crossed one.
            if (!(firstLeftMouth.x > firstRightMouth.x)) {
                PointF temp = firstRightMouth;
                firstRightMouth = firstLeftMouth;
                firstLeftMouth = temp;
            }
            // The test uses "not greater", so points with equal x are swapped as well.
            if (!(secondLeftMouth.x > secondRightMouth.x)) {
                PointF temp = secondRightMouth;
                secondRightMouth = secondLeftMouth;
                secondLeftMouth = temp;
            }

            if (!(firstLeftCheek.x > firstRightCheek.x)) {
                PointF temp = firstRightCheek;
                firstRightCheek = firstLeftCheek;
                firstLeftCheek = temp;
            }
            if (!(secondLeftCheek.x > secondRightCheek.x)) {
                PointF temp = secondRightCheek;
                secondRightCheek = secondLeftCheek;
                secondLeftCheek = temp;
            }

            // The outline runs from above the smaller-x eye across the brow, down the larger-x
            // side through cheek and mouth corner, under the lips, and back up the other side.
            // With spacing 60 and eyes at (100, 200) and (160, 200), it starts at (60, 160) and
            // its top edge ends at (200, 160).
            path1.moveTo(rightEye1.x - faceOneSpace / 1.5f, rightEye1.y - faceOneSpace / 1.5f);
            path1.lineTo(leftEye1.x + faceOneSpace / 1.5f, leftEye1.y - faceOneSpace / 1.5f);
            path1.lineTo(firstLeftCheek.x + faceOneSpace / 4f, firstLeftCheek.y );
            path1.lineTo(firstLeftMouth.x + faceOneSpace / 3f, firstLeftMouth.y );
            path1.lineTo(firstLips.x , firstLips.y + faceOneSpace/2f );
            path1.lineTo(firstRightMouth.x - faceOneSpace / 3f, firstRightMouth.y );
            path1.lineTo(firstRightCheek.x - faceOneSpace / 4f, firstRightCheek.y );
            path1.lineTo(rightEye1.x - faceOneSpace / 1.5f, rightEye1.y - faceOneSpace / 1.5f );

            path2.moveTo(rightEye2.x - faceTwoSpace / 1.5f, rightEye2.y - faceTwoSpace / 1.5f);
            path2.lineTo(leftEye2.x + faceTwoSpace / 1.5f, leftEye2.y - faceTwoSpace / 1.5f);
            path2.lineTo(secondLeftCheek.x + faceTwoSpace / 4f, secondLeftCheek.y );
            path2.lineTo(secondLeftMouth.x + faceTwoSpace / 3f, secondLeftMouth.y );
            path2.lineTo(secondLips.x , secondLips.y + faceTwoSpace/2f );
            path2.lineTo(secondRightMouth.x - faceTwoSpace / 3f, secondRightMouth.y );
            path2.lineTo(secondRightCheek.x - faceTwoSpace / 4f, secondRightCheek.y );
            path2.lineTo(rightEye2.x - faceTwoSpace / 1.5f, rightEye2.y - faceTwoSpace / 1.5f );

            path1.close();
            path2.close();
            RectF boundPath1 = new RectF(); RectF boundPath2 = new RectF();
            //Compute the bounds of the path
            path1.computeBounds(boundPath1, true);
            path2.computeBounds(boundPath2, true);

            // destinationPathBitmap is face one's cut, and sourcePathBitmap is face two's.
            Bitmap destinationPathBitmap = cropWithMask(bitmap, boundPath1, path1, rotateCurrentFace);
            Bitmap sourcePathBitmap = cropWithMask(bitmap, boundPath2, path2, rotatePreviousFace);

            // The "scaled" sizes belong to face two's crop and the "original" sizes to face one's.
            int scaledWidth = sourcePathBitmap.getWidth();
            int scaledHeight = sourcePathBitmap.getHeight();
            int originalWidth = destinationPathBitmap.getWidth();
            int originalHeight = destinationPathBitmap.getHeight();
            int pathOneSpace = faceOneSpace;
            int pathTwoSpace = faceTwoSpace;

            // Resize the first face until its eye distance matches the second face's
            float newHeight = 0;
            float newWidth = 0;
            // The shrink loop steps in 0.25 percent until the shrunk spacing is within 1 pixel of
            // face two's. For spacings 80 and 60, 80 - 0.8 * 24 = 60.8 stops it at 24 percent, so
            // face one's crop becomes 76 percent size. If no step lands within 1 pixel, the last
            // tried values are kept.
            if (pathOneSpace - pathTwoSpace > 0) {
                for (float percent = 0.25f; percent < 500; percent += 0.25f) {
                    newHeight = originalHeight - originalHeight * percent / 100f;
                    newWidth = originalWidth - originalWidth * percent / 100f;
                    float currentDist = pathOneSpace - pathOneSpace * percent / 100f;
                    float expectedDist = (float) pathTwoSpace;
                    float minDiff = currentDist - expectedDist;
                    if (minDiff > -1 && minDiff < 1) {
                        break;
                    }
                }
            } else {
                // Face one is grown until its spacing is within 1 pixel of face two's, or stops
                // once it is 2 or more pixels past it. For 60 and 80, it stops at 31.75 percent,
                // with 79.05 against 80. Equal spacings stop at the first step, at 100.25 percent.
                for (float percent = 0.25f; percent < 500; percent += 0.25f) {
                    newHeight = originalHeight * percent / 100f + originalHeight;
                    newWidth = originalWidth + originalWidth * percent / 100f;
                    float currentDist = pathOneSpace + pathOneSpace * percent / 100f;
                    float expectedDist = (float) pathTwoSpace;
                    float minDiff = currentDist - expectedDist;
                    if (minDiff > -1 && minDiff < 1) {
                        break;
                    } else if (minDiff >= 2.0f) {
                        break;
                    }
                }
                Log.e("Face", "newHeight = " + newHeight + "  newWidth = " + newWidth);
            }

            // Resize the second face until its eye distance matches the first face's
            float newHeight1 = 0;
            float newWidth1 = 0;

            // This mirrors the loops above for face two's crop toward face one's spacing, except
            // that the growing loop stops on an overshoot of 1 pixel or more.
            if (pathTwoSpace - pathOneSpace > 0) {
                for (float percent = 0.25f; percent < 500; percent += 0.25f) {
                    newHeight1 = scaledHeight - scaledHeight * percent / 100f;
                    newWidth1 = scaledWidth - scaledWidth * percent / 100f;
                    float currentDist = pathTwoSpace - pathTwoSpace * percent / 100f;
                    float expectedDist = (float) pathOneSpace;
                    float minDiff = currentDist - expectedDist;
                    if (minDiff > -1 && minDiff < 1) {
                        break;
                    }
                }
            } else {
                for (float percent = 0.25f; percent < 500; percent += 0.25f) {
                    newHeight1 = scaledHeight * percent / 100f + scaledHeight;
                    newWidth1 = scaledWidth + scaledWidth * percent / 100f;
                    float currentDist = pathTwoSpace + pathTwoSpace * percent / 100f;
                    float expectedDist = (float) pathOneSpace;
                    float minDiff = currentDist - expectedDist;
                    if (minDiff > -1 && minDiff < 1) {
                        break;
                    }
                    if (minDiff >= 1) {
                        break;
                    }
                }
                Log.e("Face", "newHeight = " + newHeight1 + "  newWidth = " + newWidth1);
            }
            // Sizes are truncated to whole pixels, and filtering is on for smoother scaling.
            Bitmap resizedPathTwoBitmap = Bitmap.createScaledBitmap(sourcePathBitmap, (int) newWidth1, (int) newHeight1, true);
            Bitmap resizedPathOneBitmap = Bitmap.createScaledBitmap(destinationPathBitmap, (int) newWidth, (int) newHeight, true);
            // Writes both resized crops as PNG files into the temp folder, on the task's
            // background thread.
            saveBitmapToTemp(resizedPathOneBitmap);
            saveBitmapToTemp(resizedPathTwoBitmap);

            // Each eye is expressed relative to its own crop's top-left corner, taken from the
            // path bounds.
            float x3 = rightEye2.x - boundPath2.left,y3 = rightEye2.y - boundPath2.top;
            float x4 = rightEye1.x - boundPath1.left, y4 = rightEye1.y - boundPath1.top;
            float x5 = leftEye2.x - boundPath2.left,y5 = leftEye2.y - boundPath2.top;
            float x6 = leftEye1.x - boundPath1.left, y6 = leftEye1.y - boundPath1.top;

            // Dividing by original / new multiplies by the resize factor, which moves the eye into
            // the resized crop. For example, x 40 in a 200 wide crop resized to 152 becomes 30.4.
            float[] points1 = new float[]
                    {
                            x4 / (originalWidth / newWidth), y4 / (originalHeight / newHeight),
                            x6 / (originalWidth / newWidth), y6 / (originalHeight / newHeight),
                    };

            float[] points2 = new float[]
                    {
                            x3 / (scaledWidth / newWidth1), y3 / (scaledHeight / newHeight1),
                            x5 / (scaledWidth / newWidth1), y5 / (scaledHeight / newHeight1),
                    };

            Matrix matrix1 = new Matrix();
            Matrix matrix2 = new Matrix();
            // The eye points are rotated by face one's angle, then by minus face two's angle, both
            // about the resized crop's centre. The net turn is the difference between the two
            // faces' in-plane angles.
            matrix1.setRotate(rotateCurrentFace, resizedPathOneBitmap.getWidth() / 2, resizedPathOneBitmap.getHeight() / 2 );
            matrix1.mapPoints(points1);
            matrix1.reset();
            matrix1.postRotate( -rotatePreviousFace, resizedPathOneBitmap.getWidth() / 2, resizedPathOneBitmap.getHeight() / 2);
            matrix1.mapPoints(points1);
            float xBackTransform1 = points1[0];
            float yBackTransform1 = points1[1];
            float xBackTransform2 = points1[2];
            float yBackTransform2 = points1[3];

            matrix2.setRotate(rotatePreviousFace, resizedPathTwoBitmap.getWidth() / 2, resizedPathTwoBitmap.getHeight() / 2 );
            matrix2.mapPoints(points2);
            matrix2.reset();
            matrix2.postRotate( -rotateCurrentFace, resizedPathTwoBitmap.getWidth() / 2, resizedPathTwoBitmap.getHeight() / 2);
            matrix2.mapPoints(points2);
            float xBackTransform3 = points2[0];
            float yBackTransform3 = points2[1];
            float xBackTransform4 = points2[2];
            float yBackTransform4 = points2[3];

            // The offset passed is face two's right eye minus face one's transformed right-eye
            // point in its crop. Face one's cut is drawn at face two's place, with face two's
            // bounds.
            Bitmap halfSwappedBitmap = BitmapEffects.drawRotatedOverlay(bitmap, resizedPathOneBitmap,
                    rightEye2.x - xBackTransform1, rightEye2.y - yBackTransform1, rotatePreviousFace, rotateCurrentFace, boundPath2);
            // Face two's cut is drawn onto the half-swapped image at face one's place, with an
            // offset built the same way from points2.
            return BitmapEffects.drawRotatedOverlay(halfSwappedBitmap, resizedPathTwoBitmap, rightEye1.x - xBackTransform3
                    , rightEye1.y - yBackTransform3, rotateCurrentFace, rotatePreviousFace, boundPath1);
        }
        return null;
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread. doInBackground runs processBitmap off
     * the UI thread, and onPostExecute hands its array to showResult back on the UI thread.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Void, Object[]> {

        private ProgressDialog progressDialog;

        /**
         * Builds a vision-library detector with tracking on, runs it on one frame and also stores
         * the result in detectedFaces for swapFaces. It returns null when the detector reports
         * that it is not operational.
         */
        public SparseArray<Face> detectLandmarks(Bitmap bitmap) {
            com.google.android.gms.vision.face.FaceDetector detector =
                    new com.google.android.gms.vision.face.FaceDetector.Builder(FaceSwapActivity.this)
                            .setTrackingEnabled(true)
                            .setLandmarkType(1)
                            .setMode(1)
                            .build();

            if (detector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                detectedFaces = detector.detect(frame);

                // The detector is released on both paths, so each call builds and frees its own.
                detector.release();
                return detectedFaces;
            }

            detector.release();
            return null;
        }

        @Override
        protected Object[] doInBackground(Bitmap... params) {
            return processBitmap(params);
        }

        /**
         * Returns {faces, bitmap} when at least two landmark faces were found, and null otherwise.
         * A null result also follows a null input bitmap or a non-operational detector.
         */
        protected Object[] processBitmap(Bitmap... params) {
            Bitmap bitmap = params[0];
            swappedBitmap = bitmap;
            Object[] results = null;
            // detectLandmarks and detectFaces both run before swapFaces, which reads detectedFaces
            // and faceRegions.
            SparseArray<Face> landmarkFaces = bitmap != null ? detectLandmarks(swappedBitmap) : null;
            boolean detected = detectFaces(swappedBitmap);
            if (landmarkFaces != null && landmarkFaces.size() != 0 && landmarkFaces.size() != 1) {
                Bitmap swapped = swapFaces(swappedBitmap);
                // When swapFaces returns null because eye landmarks are missing, the input image
                // is kept as the result.
                swappedBitmap = swapped != null ? swapped : bitmap;
                results = new Object[]{landmarkFaces, swappedBitmap};
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            showResult(results);
        }

        /**
         * Dismisses the dialog, then either opens the demo screen on a null result or shows the
         * swapped bitmap.
         */
        protected void showResult(Object[] results) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            stickerView.invalidate();
            // With no usable pair of faces, the demo screen opens in single-image two-face mode,
            // and this activity finishes.
            if (results == null) {
                Intent intent = new Intent(FaceSwapActivity.this, FaceSwapDemoActivity.class);
                intent.putExtra("face_swap_type_animal", false);
                intent.putExtra("face_swap_type_single_image_2_face", true);
                intent.putExtra("face_swap_type_two_image", false);
                startActivity(intent);
                finish();
                return;
            }
            if (results != null && results.length == 2) {
                // results[1] is the swapped bitmap. It is the loaded image when the eye landmarks
                // were incomplete.
                stickerView.setBitmap((Bitmap) results[1], false);
                stickerView.invalidate();
            }

            // This point is reached only after a result is shown, because the null branch returns
            // early.
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays until showResult dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(FaceSwapActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait_dialoge));
                progressDialog.setMessage(getString(R.string.detecting_faces));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    @Override
    public void onFileSaved(File file) {
        Intent shareIntent = new Intent(this, SharingActivity.class);
        shareIntent.putExtra("imageUrl", file.getPath());
        startActivity(shareIntent);
    }

    @Override
    public void onBackPressed() {
        // The pixel memory is freed before leaving, and the field is cleared after recycling.
        if (swappedBitmap != null) {
            swappedBitmap.recycle();
            swappedBitmap = null;
        }
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_swap);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = "<font color=\"#FFFFFF\">" + getString(R.string.one_photo_swap) + "</font>";
        getSupportActionBar().setTitle(Html.fromHtml(title));

        stickerView = (StickerView) findViewById(R.id.sticker);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imagePath = bundle.getString("url");
        }
        sourcePath = imagePath;
        // Without a url extra, no image is loaded and no detection runs. A failed load passes a
        // null bitmap on to the view and the task, which then opens the demo screen.
        if (sourcePath != null) {
            Bitmap bitmap = null;
            try {
                // The decode runs on the UI thread, before the task starts.
                bitmap = loadScaledBitmap(sourcePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            stickerView.setBitmap(bitmap, true);
            stickerView.invalidate();
            FaceDetectTask task = new FaceDetectTask();
            task.execute(bitmap);
        }

        // Where getSize is missing, getDisplaySize falls back to the older width and height calls.
        screenSize = getDisplaySize(((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Other actions such as MOVE leave the current bitmap choice as it is.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerView.setShowFirstBitmap(true);
                        stickerView.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        stickerView.setShowFirstBitmap(false);
                        stickerView.invalidate();
                        break;
                }
                // Returning false leaves the event to the view's own touch handling.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSaved = false;
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // The bitmap passed is the one in the field at tap time: null before the task starts,
            // the input image while it runs, and the result afterwards.
            new SaveImageTask(FaceSwapActivity.this, swappedBitmap, this).execute();
            isSaved = true;
        } else if (id == android.R.id.home) {
            finish();
        }

        // Save is reported as handled. Home finishes the activity and still passes the item to
        // super.
        return isSaved || super.onOptionsItemSelected(item);
    }
}
