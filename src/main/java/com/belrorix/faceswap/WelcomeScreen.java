/*
 * Home screen of a face swap app that sends each feature button through a permission check before
 * opening an image picker or a feature screen. Each click handler passes a fixed request code (200
 * to 206) to checkStorageAndLaunch or checkCameraAndLaunch. If the permissions are held, the
 * matching screen starts at once. Otherwise a system request goes out under that same code, and
 * onRequestPermissionsResult either resumes the same launch or offers the app settings. Gallery
 * picks come back through onActivityResult, which forwards the returned "path" as "url" to the
 * feature screen for that code, so a new feature needs a matching case in all three places.
 */
package com.belrorix.faceswap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvira.road.AdManager;
import com.pelvira.road.AppPromoBanner;
import com.belrorix.faceswap.animalmask.AnimalMaskActivity;
import com.belrorix.faceswap.fruitface.FaceDetectionActivity;
import com.belrorix.faceswap.twophotoswap.TwoPhotoSwapActivity;
import com.belrorix.library.gallery.GalleryTabActivity;
import com.belrorix.library.gallery.IntentExtras;

/**
 * Activity for the main menu; its only feature state is selectedPath, and it relies on the
 * main_screen layout providing LinearLayout1 as the Snackbar anchor and adViewBottom as the promo
 * banner container.
 */
public class WelcomeScreen extends Activity {

    final String referrerSuffix = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    /**
     * Path from the most recent gallery pick for codes 203, 205 and 206; each such result
     * overwrites it, and it is passed on as the "url" extra.
     */
    private String selectedPath;
    /**
     * Parallel arrays for the promo banner: the same index in appKeys, appTitles, appPackages and
     * the appImages array built in onCreate describes one app. For example, index 2 pairs
     * "cutpaste" with "Cut Paste Photos" and its package, so any entry must be added or removed at
     * the same position in all four.
     */
    private static String[] appKeys = {"mendress", "snakeprank", "cutpaste", "makeup", "quotes", "waterfalls", "mixer", "multiphoto", "womendress"};
    private static String[] appTitles = {"Men Dress Up", "Snake In Phone", "Cut Paste Photos", "Makeup Editor", "Picture Quotes", "Waterfall Frames", "Photo Mixer", "Multi Photo Camera", "Women Dress Up"};
    private static String[] appPackages = {"com.example.mendress", "com.prankdesk.snakeprank", "com.km.cutpaste.util", "com.km.facemakeup", "com.km.picturequotes", "com.km.waterfallframes", "com.km.photo.mixer", "com.km.multiphoto.camera", "com.example.womendress"};

    /**
     * Opens the gallery picker with Flickr, the top background and landscape all off, and waits
     * for a result under code 200, which onActivityResult turns into a face swap launch.
     */
    private void openGallery() {
        Intent photoGalleryIntent = new Intent(this, GalleryTabActivity.class);
        photoGalleryIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
        photoGalleryIntent.putExtra(IntentExtras.flickrEnable, false);
        photoGalleryIntent.putExtra(IntentExtras.topBackgroundEnable, false);
        photoGalleryIntent.putExtra(IntentExtras.landscapeFlag, false);
        // Code 200 is the value onActivityResult switches on to send the picked path to
        // openFaceSwap.
        startActivityForResult(photoGalleryIntent, 200);
    }

    /**
     * Launches the storage-based feature for requestCode when both read and write storage are
     * granted. Otherwise it asks for both, either at once or after a Snackbar, under the same code
     * so that onRequestPermissionsResult can finish the launch. When permission is granted, codes
     * other than 200, 203, 204, 205 and 206 match no case and do nothing.
     */
    private void checkStorageAndLaunch(final int requestCode) {
        // On SDK levels below HONEYCOMB neither branch runs, so the click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 200:
                        openGallery();
                        break;
                    case 203:
                        // Same picker setup as openGallery, but under code 203, so the picked
                        // image goes to the animal mask screen in onActivityResult.
                        Intent animalIntent = new Intent(this, GalleryTabActivity.class);
                        animalIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                        animalIntent.putExtra(IntentExtras.flickrEnable, false);
                        animalIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                        animalIntent.putExtra(IntentExtras.landscapeFlag, false);
                        startActivityForResult(animalIntent, 203);
                        break;

                    // Two-photo swap needs no image picked here, so it starts directly and no
                    // result is expected.
                    case 204:
                        Intent twophotoswapIntent = new Intent(this, TwoPhotoSwapActivity.class);
                        startActivity(twophotoswapIntent);
                        break;
                    case 205:
                        Intent fruitfaceIntent = new Intent(this, GalleryTabActivity.class);
                        fruitfaceIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                        fruitfaceIntent.putExtra(IntentExtras.flickrEnable, false);
                        fruitfaceIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                        fruitfaceIntent.putExtra(IntentExtras.landscapeFlag, false);
                        startActivityForResult(fruitfaceIntent, 205);
                        break;
                    case 206:
                        Intent swapwithemojiIntent = new Intent(this, GalleryTabActivity.class);
                        swapwithemojiIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                        swapwithemojiIntent.putExtra(IntentExtras.flickrEnable, false);
                        swapwithemojiIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                        swapwithemojiIntent.putExtra(IntentExtras.landscapeFlag, false);

                        startActivityForResult(swapwithemojiIntent, 206);
                        break;
                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Both storage permissions are requested in one dialog under the caller's
                    // code; onRequestPermissionsResult then re-checks write storage before
                    // launching.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            } else {
                // When the system says a rationale is due, an indefinite Snackbar explains it, and
                // the request is repeated only when the user taps the action, still under
                // requestCode.
                Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(WelcomeScreen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                }).show();
            }
        }
    }

    /**
     * Opens this app's system details page, where the user can grant permissions that can no
     * longer be requested in a dialog; it is public static so any Activity can call it.
     */
    public static void openAppSettings(Activity activity) {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen in its own task rather than on top of this
        // activity's stack.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(settingsIntent);

    }

    /**
     * Starts the face swap editor with the picked image path in the "url" extra; a null path is
     * passed through unchanged.
     */
    private void openFaceSwap(String imgPath) {
        Intent openFaceSwap = new Intent();
        openFaceSwap.setClass(WelcomeScreen.this, FaceSwapActivity.class);
        openFaceSwap.putExtra("url", imgPath);
        startActivity(openFaceSwap);

    }

    /**
     * FaceTrackerActivity gets no extras and is reached only after the camera and storage checks
     * have passed.
     */
    private void openLiveCamera() {
        Intent cameraIntent = new Intent(this, FaceTrackerActivity.class);
        startActivity(cameraIntent);
    }

    /**
     * Camera counterpart of checkStorageAndLaunch: it requires write storage plus camera, and when
     * both are granted only code 201 launches anything.
     */
    private void checkCameraAndLaunch(final int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 201) {
                    openLiveCamera();
                }

            } else {
                // A request is made without any user action only when no rationale is due for
                // either permission; otherwise the Snackbar at 164 is used.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    requestCode);
                        }
                    } else {
                        // Requests camera and write storage together under requestCode, so the
                        // combined answer arrives at case 201 of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                } else {
                    // Indefinite Snackbar whose action requests both permissions again; it stays
                    // visible until the user taps it.
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(WelcomeScreen.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Checks only the write storage permission through checkCallingOrSelfPermission; this is the
     * check onRequestPermissionsResult uses to decide whether to resume a storage feature.
     */
    private boolean hasStoragePermission() {
        // Check if we have write permission
        int permission = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern as hasStoragePermission but for CAMERA; it is used only by case 201 of
     * onRequestPermissionsResult.
     */
    private boolean hasCameraPermission() {
        // Check if we have camera permission
        int permission = checkCallingOrSelfPermission(Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    /**
     * Receives results from the gallery picker; any result other than RESULT_OK, such as the user
     * backing out, is ignored and no screen opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    try {
                        if (data != null) {
                            // "path" is the key under which the gallery screen returns the chosen
                            // file; it becomes "url" for the next screen.
                            String imgPath = data.getStringExtra("path");
                            openFaceSwap(imgPath);

                        } else {
                            // When no data intent comes back, this screen marks its own result as
                            // cancelled; it stays open because finish is not called.
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        // Exceptions from reading the extra or starting the activity are printed
                        // and swallowed, which leaves the user on this screen.
                        e.printStackTrace();
                    }
                    break;
                case 201:
                    try {
                        openLiveCamera();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 203:
                    try {

                        if (data != null) {
                            // The path is stored in the field before launch, so the field always
                            // holds the latest pick for codes 203, 205 and 206.
                            selectedPath = data.getStringExtra("path");
                            Intent animalMaskIntent = new Intent();
                            animalMaskIntent.setClass(WelcomeScreen.this, AnimalMaskActivity.class);
                            animalMaskIntent.putExtra("url", selectedPath);
                            startActivity(animalMaskIntent);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 205:
                    try {

                        if (data != null) {
                            selectedPath = data.getStringExtra("path");

                            Intent faceDetectionIntent = new Intent();
                            faceDetectionIntent.setClass(WelcomeScreen.this, FaceDetectionActivity.class);
                            faceDetectionIntent.putExtra("url", selectedPath);
                            // Besides the path, the fruit face and emoji screens receive an
                            // "activity" boolean set to true; the animal mask and face swap
                            // screens do not.
                            faceDetectionIntent.putExtra("activity", true);
                            startActivity(faceDetectionIntent);

                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 206:
                    try {

                        if (data != null) {
                            selectedPath = data.getStringExtra("path");
                            Intent swapWithEmojiIntent = new Intent();
                            swapWithEmojiIntent.setClass(WelcomeScreen.this, SwapWithEmojiActivity.class);
                            swapWithEmojiIntent.putExtra("url", selectedPath);
                            swapWithEmojiIntent.putExtra("activity", true);
                            startActivity(swapWithEmojiIntent);

                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * If AdManager has an ad ready, back shows it instead of leaving; super is called, and the
     * activity closes, only when no ad is ready.
     */
    @Override
    public void onBackPressed() {
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd(WelcomeScreen.this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each click handler is bound from the layout and only chooses a request code; the routing
     * lives in the check methods and the result callbacks.
     */
    public void onClickAnimalSwap(View view) {
        checkStorageAndLaunch(203);

    }

    public void onClickEmojiSwap(View view) {
        checkStorageAndLaunch(206);

    }

    public void onClickFruitFace(View view) {
        checkStorageAndLaunch(205);

    }

    public void onClickGallaryBtn(View view) {
        checkStorageAndLaunch(200);
    }

    /**
     * The live camera is the only feature that goes through the camera check, with code 201.
     */
    public void onClickLiveCamera(View view) {
        checkCameraAndLaunch(201);
    }

    public void onClickTwoPhoto(View view) {
        checkStorageAndLaunch(204);

    }

    /**
     * Starts loading an ad at creation so it can be ready by the time back is pressed, then fills
     * the bottom container with the promo banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        AdManager.loadAd(getApplication());

        LinearLayout adsBlock = (LinearLayout)findViewById(R.id.adViewBottom);
        // Drawable ids in the same order as appKeys, so for example index 8 is the women dress app
        // in every array.
        Integer[] appImages = {R.drawable.mendress, R.drawable.snakephone, R.drawable.cutpaste, R.drawable.makeup, R.drawable.quotes, R.drawable.waterfalls, R.drawable.photomixer, R.drawable.multiphoto, R.drawable.womendress};
        // The banner shows at most 6 of the nine apps.
        AppPromoBanner.show(getApplication(), adsBlock, 6, appKeys, appTitles, appPackages, appImages);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called after a request made by either check method, with requestCode choosing which feature
     * to resume. It re-checks the permissions through hasStoragePermission and hasCameraPermission
     * rather than reading grantResults. When a check fails, it shows a Snackbar whose action opens
     * the app settings instead of asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Resumes the gallery-to-face-swap flow once write storage is held.
            case 200: {
                if (hasStoragePermission()) {
                    openGallery();
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);
                        }
                    }).show();
                }
                break;
            }
            // The live camera needs both checks to pass; if either permission is missing, the
            // all-permissions message appears.
            case 201: {
                if (hasStoragePermission() && hasCameraPermission()) {
                    openLiveCamera();
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);

                        }
                    }).show();

                }
                break;

            }

            // Builds the same picker intent as case 203 of checkStorageAndLaunch, so the result
            // still goes to the animal mask screen; the two copies must be kept alike.
            case 203: {
                if (hasStoragePermission()) {
                    Intent animalMaskIntent = new Intent(this, GalleryTabActivity.class);
                    animalMaskIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                    animalMaskIntent.putExtra(IntentExtras.flickrEnable, false);
                    animalMaskIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                    animalMaskIntent.putExtra(IntentExtras.landscapeFlag, false);
                    startActivityForResult(animalMaskIntent, 203);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);

                        }
                    }).show();
                }
                break;
            }
            // No picker is used here; the two-photo swap opens directly, as it does in
            // checkStorageAndLaunch.
            case 204: {
                if (hasStoragePermission()) {
                    Intent twoPhotoSwapIntent = new Intent(this, TwoPhotoSwapActivity.class);
                    startActivity(twoPhotoSwapIntent);
                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);

                        }
                    }).show();
                }
                break;
            }
            // Same picker setup under code 205, so the pick is delivered to FaceDetectionActivity
            // through onActivityResult.
            case 205: {
                if (hasStoragePermission()) {
                    Intent fruitSwapIntent = new Intent(this, GalleryTabActivity.class);
                    fruitSwapIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                    fruitSwapIntent.putExtra(IntentExtras.flickrEnable, false);
                    fruitSwapIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                    fruitSwapIntent.putExtra(IntentExtras.landscapeFlag, false);
                    startActivityForResult(fruitSwapIntent, 205);

                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);

                        }
                    }).show();
                }
                break;
            }
            // Same picker setup under code 206, so the pick is delivered to SwapWithEmojiActivity
            // through onActivityResult.
            case 206: {
                if (hasStoragePermission()) {
                    Intent swapWithEmojiIntent = new Intent(this, GalleryTabActivity.class);
                    swapWithEmojiIntent.putExtra(IntentExtras.titleOfScreen, getString(R.string.select_image));
                    swapWithEmojiIntent.putExtra(IntentExtras.flickrEnable, false);
                    swapWithEmojiIntent.putExtra(IntentExtras.topBackgroundEnable, false);
                    swapWithEmojiIntent.putExtra(IntentExtras.landscapeFlag, false);
                    startActivityForResult(swapWithEmojiIntent, 206);

                } else {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(WelcomeScreen.this);

                        }
                    }).show();
                }
                break;
            }

        }
        // Passes the result on to the Activity superclass after this class has handled it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
