/*
 * Saves a bitmap as a PNG in a folder named after the app inside the shared Pictures directory,
 * doing the work on a background thread, then passes the written file to the listener on the main
 * thread. A null bitmap, a folder that cannot be made, a failed compress or an IO error all yield
 * null, and the listener is then not called.
 */
package com.belrorix.faceswap.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.belrorix.faceswap.FileSaveListener;
import com.belrorix.faceswap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a PNG file in the app's pictures folder on external storage, off the main
 * thread, and hands the written file to the listener.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {
    private final Activity activity;
    private final Bitmap bitmap;
    private final FileSaveListener listener;

    public SaveImageTask(Activity activity, Bitmap bitmap, FileSaveListener listener) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... params) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        // mkdirs is tried only when the folder is missing, and a failed creation ends the save
        // with null.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // The name is "IMG_" plus the current time in milliseconds plus ".png", so each save
        // normally gets its own file.
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect. A false return means the
            // bitmap was not written.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e("SaveImageTask", "Unable to save image", e);
            return null;
        } finally {
            // The stream is closed on every path, including the early returns. A close failure is
            // ignored because the result is already decided.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Null means the save did not complete, so the listener hears only about saves that
        // succeeded.
        if (file != null && listener != null) {
            listener.onFileSaved(file);
        }
    }
}
