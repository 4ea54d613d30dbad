/*
 * Shows a photo picked from the gallery, finds the faces in it and covers each face with an emoji
 * sticker that the user can move, swap and save. onCreate loads the image at screen size, scales
 * it to fit and hands it to the sticker view, then starts detectFaces. The background step of
 * detectFaces fills the parallel faceRects and faceAngles lists. When it finishes, addEmoji places
 * one random emoji on each face, or a single centered emoji if no face was found. Picking from the
 * emoji fragment replaces every sticker with the chosen emoji, and saving renders the view to a
 * file whose path goes to the sharing screen.
 */
package com.belrorix.faceswap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.utils.BitmapLoader;
import com.belrorix.faceswap.utils.BitmapScaler;
import com.belrorix.faceswap.utils.SaveImageTask;
import com.belrorix.faceswap.emoji.EmojiCallbacks;
import com.belrorix.faceswap.emoji.EmojiPickerFragment;
import com.belrorix.faceswap.emoji.model.Emoji;
import com.belrorix.faceswap.emoji.sticker.EmojiSticker;
import com.belrorix.faceswap.emoji.sticker.GestureDetector;
import com.belrorix.faceswap.emoji.view.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Besides its own lifecycle, the activity receives the saved file, the picker's selection and
 * sticker gestures; the three gesture callbacks have empty bodies here.
 */
public class SwapWithEmojiActivity extends AppCompatActivity implements FileSaveListener, EmojiCallbacks.EmojiSelectionListener, StickerView.OnTapListener {

    /**
     * The shared loader singleton; this class only uses it to clear its caches in onDestroy.
     */
    private ImageLoader imageLoader;
    private StickerView stickerView;
    /**
     * The image as loaded, before fit scaling; savePhoto uses its null state to tell whether any
     * image was loaded.
     */
    Bitmap sourceBitmap;
    private Bitmap processedBitmap;
    /**
     * Set by updateScreenSize before the image is loaded, and used both for the load bounds and
     * for the face offsets.
     */
    private int screenWidth;
    private int screenHeight;

    private EmojiPickerFragment emojiFragment;
    /**
     * Written on the detection worker thread by the latest detectFaces run.
     */
    private SparseArray<Face> detectedFaces;

    /**
     * faceRects and faceAngles are parallel lists: index i in both describes the same face, and
     * each detection clears and refills both.
     */
    private ArrayList<RectF> faceRects = new ArrayList<RectF>();
    private ArrayList<Float> faceAngles = new ArrayList<Float>();
    Resources savedResources;

    /**
     * Skips the transaction when the fragment is already attached, so calling this twice does not
     * add a second copy.
     */
    private void replaceFragment(int containerId, Fragment fragment, String tag) {
        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment, tag);
            transaction.commit();
        }
    }

    /**
     * The larger display side becomes the width in landscape and the height otherwise. For
     * example, metrics of 1920x1080 in portrait give screenWidth 1080 and screenHeight 1920, even
     * if the metrics still report the old orientation.
     */
    private void updateScreenSize(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            screenHeight = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        } else {
            screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        }
    }

    /**
     * Runs detection on a worker thread, with a blocking dialog shown from onPreExecute to
     * onPostExecute, and places the stickers only after the face lists are complete.
     */
    private void detectFaces(final Bitmap image) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(SwapWithEmojiActivity.this);
                // The user cannot dismiss the dialog; only onPostExecute closes it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.detecting_face));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // A new detector is built for each call with tracking off, since it sees one still
                // frame.
                FaceDetector detector =
                        new FaceDetector.Builder(SwapWithEmojiActivity.this)
                                .setTrackingEnabled(false)
                                .setLandmarkType(0)
                                .setMode(1)
                                .build();

                Frame frame = new Frame.Builder().setBitmap(image).build();
                detectedFaces = detector.detect(frame);
                // The detector is released straight after its single use.
                detector.release();


                Log.e("SwapWithEmojiActivity", "doInBackground: faces.size() = " + detectedFaces.size());
                // Clearing first keeps a second detection from appending to the previous faces.
                faceRects.clear();
                faceAngles.clear();

                for (int index = 0; index < detectedFaces.size(); ++index) {
                    int key = detectedFaces.keyAt(index);
                    Face face = detectedFaces.get(key);
                    // shift the face position from bitmap coordinates to the centered view coordinates
                    int left = (int) (face.getPosition().x + (screenWidth - image.getWidth()) / 2);
                    // Same centering shift as the horizontal one. For example, a 1920 screen width
                    // and a 1440-wide image give an offset of (1920 - 1440) / 2 = 240 pixels.
                    int top = (int) (face.getPosition().y + (screenHeight - image.getHeight()) / 2);
                    RectF faceRect = new RectF(left, top, left + face.getWidth(), top + face.getHeight());
                    faceRects.add(faceRect);
                    // The negated in-plane tilt of the face is kept for the sticker's rotation in
                    // addEmoji.
                    faceAngles.add(-face.getEulerZ());
                    Log.e("SwapWithEmojiActivity", "doInBackground: faceRects.size() = " + faceRects.size());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A screen closed meanwhile has lost its dialog's window and its views.
                if (isDestroyed()) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // centerOnScreen is true here, so with no faces the single sticker goes to the
                // screen center rather than the view center.
                addEmoji(randomEmoji(), true);
            }
        };
        task.execute();
    }

    /**
     * Returns on null text without touching the view. Otherwise it clears every sticker, then adds
     * one sticker per face rect, or one 200-pixel square sticker when no faces are known.
     */
    private void addEmoji(String emojiText, boolean centerOnScreen) {
        if (emojiText == null) {
            return;
        }

        // Any sticker added earlier is dropped, so each call replaces all stickers instead of
        // adding to them.
        stickerView.clearImages();
        if (faceRects.size() > 0) {
            for (int i = 0; i < faceRects.size(); i++) {
                EmojiSticker emojiSticker =
                        new EmojiSticker(emojiText, getResources());
                emojiSticker.setLocked(false);
                emojiSticker.setRemovable(true);
                // The sticker is added before drawTopItem gets the rect, so it is the newest item
                // when that call runs.
                stickerView.addImage(emojiSticker);

                emojiSticker.setText(emojiText);
                RectF rect = faceRects.get(i);

                emojiSticker.setBorderColor(ContextCompat.getColor(SwapWithEmojiActivity.this, R.color.colorPrimary));
                emojiSticker.setDeleteIcon(BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal));

                stickerView.drawTopItem(SwapWithEmojiActivity.this, rect);
                Log.e("SwapWithEmojiActivity", "addEmoji 1: rect=rect.width() " + rect.width() + "rect.height() " + rect.height());
                // The stored angle is divided by 60: a face tilted by -30 stores 30 and gives a
                // rotation of 0.5.
                emojiSticker.setRotation(faceAngles.get(i) * 1/60.0f);
                Log.e("SwapWithEmojiActivity", "faceAngle.get(i): " + String.valueOf(faceAngles.get(i)));

                stickerView.invalidate();
            }
        } else {
            EmojiSticker emojiSticker =
                    new EmojiSticker(emojiText, getResources());
            emojiSticker.setLocked(false);
            emojiSticker.setRemovable(true);
            stickerView.addImage(emojiSticker);

            emojiSticker.setText(emojiText);
            int x;
            int y;
            // The screen center is used after detection; picker selections use the view's current
            // center.
            if (centerOnScreen) {
                x = screenWidth / 2;
                y = screenHeight / 2;
            } else {
                x = stickerView.getWidth() / 2;
                y = stickerView.getHeight() / 2;
            }
            // For a center of (540, 960) this gives the square from (440, 860) to (640, 1060).
            RectF rect = new RectF(x - 100, y - 100, x + 100, y + 100);
            Log.e("SwapWithEmojiActivity", "addEmoji 2: rect=rect.width() " + rect.width() + "rect.height() " + rect.height());

            emojiSticker.setBorderColor(ContextCompat.getColor(SwapWithEmojiActivity.this, R.color.colorPrimary));
            emojiSticker.setDeleteIcon(BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal));

            stickerView.drawTopItem(SwapWithEmojiActivity.this, rect);
            stickerView.invalidate();
        }
    }

    /**
     * Picks one of the fifteen fixed strings uniformly, with a new Random on each call.
     */
    private String randomEmoji() {
        String[] emojis = new String[]{"\uD83D\uDE00", "\uD83D\uDE2C", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05", "\uD83D\uDE06", "\uD83D\uDE07", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE42", "\uD83D\uDE43", "\uD83D\uDE0B", "\uD83D\uDE0C"};
        return emojis[new Random().nextInt(emojis.length)];
    }

    @Override
    public void onItemTapped(Object item, boolean hit) {
    }

    @Override
    public void onItemLongPressed(Object item, boolean hit) {
    }

    @Override
    public void onItemMoved(Object item, GestureDetector.StickerEventInfo touchPoint) {
    }

    /**
     * Collapses the picker, then rebuilds all stickers with the chosen emoji, one per detected
     * face when there are any.
     */
    @Override
    public void onEmojiSelected(Emoji emoji) {

        emojiFragment.collapse();
        addEmoji(emoji.getText(), false);
    }

    /**
     * Passes the saved file's path to the sharing screen under the "imageUrl" extra.
     */
    @Override
    public void onFileSaved(File file) {
        Intent intent = new Intent(this, SharingActivity.class);
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }

    /**
     * Deselection runs before getSavedBitmap, so the captured bitmap shows every sticker
     * unselected.
     */
    public void savePhoto() {

        if (sourceBitmap != null) {
            deselectAllStickers();
            SaveImageTask saveImageTask = new SaveImageTask(this, stickerView.getSavedBitmap(), this);
            saveImageTask.execute();
        } else {
            Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only EmojiSticker items are touched; other kinds of image in the view keep their selection.
     */
    public void deselectAllStickers() {
        for (int i = 0; i < stickerView.getImages().size(); i++) {
            if (stickerView.getImages().get(i) instanceof EmojiSticker) {
                ((EmojiSticker) stickerView.getImages().get(i)).setSelected(false);
                stickerView.invalidate();
            }
        }
    }

    /**
     * A first back press hides a visible picker; the next one shows an ad if one is ready and
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (emojiFragment.getVisibility() == View.VISIBLE) {
            emojiFragment.setVisibility(View.GONE);
        } else {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            super.onBackPressed();
        }
    }

    /**
     * Only a gallery image is loaded here; a failed or unreadable load shows a message and closes
     * the screen before any detection starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_with_emoji);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.emoji_face_swap) + "</font>"));

        // Full screen is set before the screen size is read.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        updateScreenSize(getResources());

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_image));
        progressDialog.setCancelable(false);

        imageLoader = ImageLoader.getInstance();
        stickerView = (StickerView) findViewById(R.id.photoView);
        stickerView.setOnTapListener(this);
        savedResources = getResources();

        Intent intent = getIntent();
        if (intent != null) {
            String filePath = intent.getStringExtra("url");
            // A missing "isGallery" extra counts as a gallery image; when it is false, nothing is
            // loaded.
            boolean isGallery = intent.getBooleanExtra("isGallery", true);
            if (isGallery) {
                try {
                    // Loads the file at a size bounded by the screen dimensions.
                    sourceBitmap = BitmapLoader.load(filePath, screenWidth, screenHeight);
                    if (sourceBitmap != null) {
                        // Detection runs on the scaled bitmap that the view shows, so face
                        // positions use the displayed size, and detectFaces then shifts them by
                        // the centering offset.
                        Bitmap bitmap = BitmapScaler.scale(sourceBitmap, screenWidth, screenHeight, BitmapScaler.ScaleMode.FIT);
                        stickerView.setIsBGGallery(true);
                        stickerView.setBitmap(bitmap);
                        detectFaces(bitmap);
                    } else {
                        Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        float widthPixels = metrics.widthPixels;
        // Each picker item is a tenth of the display width, for example 108 pixels on a
        // 1080-pixel-wide display.
        int itemWidth = (int) (widthPixels / 10);

        emojiFragment = EmojiPickerFragment.newInstance(EmojiPickerFragment.CategoryMode.SHOW_ONLY_CATEGORY, EmojiPickerFragment.EmojiPosition.EMOJIS_ABOVE_CATEGORY, R.layout.emoji_item_sticker_activity, itemWidth);
        // The selection listener is set right after the fragment is placed.
        replaceFragment(R.id.fragment_container, emojiFragment, "emojiFragment");
        emojiFragment.setEmojiSelectionListener(this);

        // If an ad is ready, it is shown once setup is done.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // The bitmaps are recycled and the fields nulled so that later code checking for null does
        // not touch a recycled bitmap. A source the view shows unscaled is left alone: detection may
        // still be reading it.
        if (sourceBitmap != null && sourceBitmap != stickerView.getBitmap()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (processedBitmap != null) {
            processedBitmap.recycle();

            processedBitmap = null;
        }
        // Both the memory and disk caches of the shared loader are emptied when this screen ends.
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        // Requests a collection after the bitmaps above are released.
        System.gc();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // 選択中のフリップを選択解除して保存するメソッドを呼ぶ。
            savePhoto();
            return true;
        }

        // The home arrow finishes the screen and still passes the item on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing beyond the superclass pause handling.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
