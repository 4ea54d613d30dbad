/*
 * Shows a preview of the image named by the "imageUrl" intent extra and offers buttons that send
 * it to a generic share chooser or to particular installed apps. onCreate loads the preview into
 * imageBitmap and looks up the layouts; updateShareButtons then hides the row of each app whose
 * package is missing, and it runs again on every resume. A tap goes through onShareClick to a
 * share method. Each one builds an ACTION_SEND intent with an image stream and a link text tagged
 * with that medium's referrer, and pins the intent to the target package when one resolves.
 * Because the share methods read imageBitmap, imageUrl and the layouts, they depend on onCreate
 * having run first.
 */
package com.belrorix.faceswap;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.utils.BitmapLoader;

import java.util.List;

public class SharingActivity extends AppCompatActivity {
    /**
     * Loaded once in onCreate at half the screen size. It is the source for every share that
     * copies the image into the media store, and onDestroy recycles it and sets it to null.
     */
    Bitmap imageBitmap;
    private ImageView previewImageView;
    final String referrerQuery = "&referrer=utm_source%3Dsocialshare%26utm_medium%3D";
    private Point screenSize;
    private Toolbar toolbar;
    private FloatingActionButton facebookButton, instagramButton, twitterButton, whatsappButton, snapchatButton;
    private Bitmap thumbBitmap;
    private Bitmap scratchBitmap;
    /**
     * Raw string from the launching intent. It is parsed once to load the preview and parsed again
     * by the shares that send the original image without copying it.
     */
    private String imageUrl;
    private LinearLayout layoutFacebook, layoutInstagram, layoutTwitter, layoutWhatsapp, layoutSnapchat;

    @Deprecated
    @SuppressLint({"NewApi"})
    private static Point getDisplaySize(Display display) {
        // The Point is filled in place by getSize. On older platforms the catch branch fills the
        // same object from the separate width and height getters, so both paths return one Point.
        Point size = new Point();
        try {
            display.getSize(size);
            return size;
        } catch (NoSuchMethodError e) {
            // Older platforms lack getSize
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    private Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * The back button, the home arrow and the close action all pass through here or repeat this
     * step. An ad is shown only when AdManager reports one ready, and the activity finishes either
     * way.
     */
    private void exitActivity() {
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        finish();
    }

    /**
     * Shares through the system chooser rather than a fixed package. The text carries the
     * "genericshare" referrer medium.
     */
    private void shareGenericImage() {
        Bitmap bitmap = getImageBitmap();
        ContentResolver resolver = getContentResolver();

        // insertImage writes a new copy of the bitmap to the shared media store on every tap, so
        // repeated shares leave several entries. The URI it returns is what the receiving app
        // reads; when the write fails it returns null and nothing is shared.
        String insertedUrl = MediaStore.Images.Media.insertImage(resolver, bitmap, "SnappyPhotoStickers", null);
        if (insertedUrl == null) {
            return;
        }
        Uri uri = Uri.parse(insertedUrl);
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        // This second setType replaces the "text/plain" set just above, so the intent goes out
        // typed image/jpeg.
        intent.setType("image/jpeg");
        String shareText = getString(R.string.shared_by_dexati);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        shareText = shareText + " " + getString(R.string.share_link);
        shareText = shareText + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dgenericshare";
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareText);
        // Wrapping the intent in createChooser makes the system always show the picker, even when
        // one app is set as default.
        startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_img)));
    }

    /**
     * Reports presence by whether getPackageInfo succeeds. A missing package throws
     * NameNotFoundException, which maps to false, and the activity info requested by the flag is
     * never read.
     */
    public Boolean isFacebookInstalled() {
        Boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            installed = true;
            Log.v("KM", "Facebook app installed");
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void shareToFacebook() {
        Bitmap bitmap = getImageBitmap();
        ContentResolver resolver = getContentResolver();
        String insertedUrl = MediaStore.Images.Media.insertImage(resolver, bitmap, "SnappyPhotoStickers", null);
        if (insertedUrl == null) {
            return;
        }
        Uri uri = Uri.parse(insertedUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        // Same text layout as the generic share, but tagged with the "facebook" medium. Each share
        // method writes its referrer suffix inline.
        String shareText = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dfacebook";
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareText);

        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        PackageManager pm = getPackageManager();
        // Lists the activities that can take this image/jpeg SEND intent, so the loop below pins
        // the intent only to a package that actually accepts it.
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : appsList) {
            String resolvedPackage = resolveInfo.activityInfo.packageName;
            // A lowercase prefix match, so any resolved package whose name starts with this string
            // counts. The loop stops at the first hit.
            if (resolvedPackage.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(resolvedPackage);
                break;
            }
        }

        // When no resolved package matched, the intent stays implicit and the system chooses the
        // handler itself.
        startActivity(intent);
    }

    public Boolean isTwitterInstalled() {
        Boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void shareToTwitter() {
        // Unlike the media-store shares, this sends the original imageUrl as the stream. No copy
        // is written, and no null check guards the step.
        Uri uri = Uri.parse(imageUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        String shareText = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName;
        // The TEXT extra sent here is built separately. It has only the link and twitter referrer,
        // without the leading phrase in shareText.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link) + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dtwitter");


        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : appsList) {
            String resolvedPackage = resolveInfo.activityInfo.packageName;
            if (resolvedPackage.toLowerCase().startsWith("com.twitter.android")) {
                intent.setPackage(resolvedPackage);
                break;
            }
        }

        startActivity(intent);
    }

    public Boolean isInstagramInstalled() {
        Boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void shareToInstagram() {

        Bitmap bitmap = getImageBitmap();
        ContentResolver resolver = getContentResolver();

        // Each tap writes a new media-store entry, as in the generic share. A null result ends the
        // share silently.
        String insertedUrl = MediaStore.Images.Media.insertImage(resolver, bitmap, "SnappyPhotoStickers", null);
        if (insertedUrl == null) {
            return;
        }
        Uri uri = Uri.parse(insertedUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        String shareText = getString(R.string.shared_by_dexati);
        shareText = shareText + " " + getString(R.string.share_link);
        shareText = shareText + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dinstagram";
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareText);


        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : appsList) {
            String resolvedPackage = resolveInfo.activityInfo.packageName;

            if (resolvedPackage.toLowerCase().startsWith("com.instagram.android")) {
                intent.setPackage(resolvedPackage);
                break;
            }
        }

        startActivity(intent);
    }

    /**
     * Back goes through exitActivity, so it can show an ad before finishing.
     */
    public void onBackPressed() {
        exitActivity();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        previewImageView = (ImageView) findViewById(R.id.drawingView);
        screenSize = getDisplaySize(windowManager.getDefaultDisplay());
        toolbar = (Toolbar) findViewById(R.id.sticker_action_bar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().show();
        // The title is wrapped in a font tag so the HTML span renders it white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.share_label) + "</font>"));

        imageUrl = getIntent().getStringExtra("imageUrl");
        // The requested bounds are half the screen. A 1080x1920 display asks for 540x960.
        imageBitmap = BitmapLoader.loadBitmap(this, screenSize.x / 2, screenSize.y / 2, false, Uri.parse(imageUrl), null);
        previewImageView.setImageBitmap(imageBitmap);

        facebookButton = (FloatingActionButton) findViewById(R.id.imgView_facebook);
        layoutFacebook = (LinearLayout) findViewById(R.id.layout_facebook);

        instagramButton = (FloatingActionButton) findViewById(R.id.imgView_instagram);
        layoutInstagram = (LinearLayout) findViewById(R.id.layout_instagram);

        twitterButton = (FloatingActionButton) findViewById(R.id.imgView_twitter);
        layoutTwitter = (LinearLayout) findViewById(R.id.layout_twitter);

        whatsappButton = (FloatingActionButton) findViewById(R.id.imgView_whatsapp);
        layoutWhatsapp = (LinearLayout) findViewById(R.id.layout_whatsapp);

        snapchatButton = (FloatingActionButton) findViewById(R.id.imgView_snapchat);
        layoutSnapchat = (LinearLayout) findViewById(R.id.layout_snapchat);


        // This must come after the layout lookups above, because it sets their visibility.
        // onResume calls it again right after onCreate, so on first launch it runs twice.
        updateShareButtons();

        // As on exit, an ad appears on entry only when AdManager reports one ready.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sticker_activity_for_love, menu);
        return true;
    }

    /**
     * Recycles each bitmap that is still held and nulls the field, then calls super last. Once
     * this runs, a share that reads imageBitmap would get null.
     */
    protected void onDestroy() {
        if (this.scratchBitmap != null) {
            this.scratchBitmap.recycle();
            this.scratchBitmap = null;
        }
        if (this.imageBitmap != null) {
            this.imageBitmap.recycle();
            this.imageBitmap = null;
        }
        if (this.thumbBitmap != null) {
            this.thumbBitmap.recycle();
            this.thumbBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false even for the items it handles. The close action repeats exitActivity's steps
     * inline, and home calls it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                if (AdManager.isAdReady(getApplication())) {
                    AdManager.showAd();
                }
                finish();
                break;
            case android.R.id.home:
                exitActivity();
        }
        return false;
    }

    protected void onResume() {
        super.onResume();
        // Re-checks the installed packages on every return to the screen, so an app installed or
        // removed while away shows or hides its row.
        updateShareButtons();

    }

    /**
     * Dispatches on the tapped view's id. Any id not listed, in whatever position the default case
     * sits, does nothing.
     */
    public void onShareClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.imgView_share:
                shareGenericImage();
                break;
            case R.id.imgView_facebook:
                shareToFacebook();
                break;
            case R.id.imgView_instagram:
                shareToInstagram();
                break;
            case R.id.imgView_twitter:
                shareToTwitter();
                break;
            case R.id.imgView_whatsapp:
                shareToWhatsapp();
                break;
            case R.id.imgView_snapchat:
                shareToSnapchat();
                break;
        }
    }

    public Boolean isWhatsappInstalled() {
        Boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void shareToWhatsapp() {
        // Like the other direct share, this sends the original imageUrl without a media-store
        // copy. The text is tagged "whatsapp".
        Uri uri = Uri.parse(imageUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        String shareText = getString(R.string.shared_by_dexati);
        shareText = shareText + " " + getString(R.string.share_link);
        shareText = shareText + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dwhatsapp";
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareText);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : appsList) {
            String resolvedPackage = resolveInfo.activityInfo.packageName;
            // The prefix "com.whatsapp" also matches other packages that begin with it, and the
            // first one in the query order wins.
            if (resolvedPackage.toLowerCase().startsWith("com.whatsapp")) {
                intent.setPackage(resolvedPackage);
                break;
            }
        }

        startActivity(intent);
    }

    public Boolean isSnapchatInstalled() {
        Boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void shareToSnapchat() {
        Bitmap bitmap = getImageBitmap();
        ContentResolver resolver = getContentResolver();

        // Copies the bitmap into the media store before sharing, tagged "snapchat". A null insert
        // result ends the share without starting any activity.
        String insertedUrl = MediaStore.Images.Media.insertImage(resolver, bitmap, "SnappyPhotoStickers", null);
        if (insertedUrl == null) {
            return;
        }
        Uri uri = Uri.parse(insertedUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        String shareText = getString(R.string.shared_by_dexati);
        shareText = shareText + " " + getString(R.string.share_link);
        shareText = shareText + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dsnapchat";
        intent.putExtra(Intent.EXTRA_TEXT, " " + shareText);


        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : appsList) {
            String resolvedPackage = resolveInfo.activityInfo.packageName;

            if (resolvedPackage.toLowerCase().startsWith("com.snapchat.android")) {
                intent.setPackage(resolvedPackage);
                break;
            }
        }

        startActivity(intent);
    }

    /**
     * GONE removes a missing app's row from the layout, so the rows that remain close up with no
     * gap. The rows are checked one at a time, each with its own package lookup.
     */
    public void updateShareButtons() {
        if (isFacebookInstalled()) {
            layoutFacebook.setVisibility(View.VISIBLE);
        } else {
            layoutFacebook.setVisibility(View.GONE);
        }
        if (isInstagramInstalled()) {
            layoutInstagram.setVisibility(View.VISIBLE);
        } else {
            layoutInstagram.setVisibility(View.GONE);
        }
        if (isTwitterInstalled()) {
            layoutTwitter.setVisibility(View.VISIBLE);
        } else {
            layoutTwitter.setVisibility(View.GONE);
        }
        if (isWhatsappInstalled()) {
            layoutWhatsapp.setVisibility(View.VISIBLE);
        } else {
            layoutWhatsapp.setVisibility(View.GONE);
        }
        if (isSnapchatInstalled()) {
            layoutSnapchat.setVisibility(View.VISIBLE);
        } else {
            layoutSnapchat.setVisibility(View.GONE);
        }

    }
}
