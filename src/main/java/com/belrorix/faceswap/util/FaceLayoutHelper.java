/*
 * Appends one 64dp square ImageView per resource id to the strip, each reporting its position in
 * resIds when tapped, and records them in a static list so release can drop their listeners and
 * drawables. Views are appended, not replaced, so a second addFaces without release adds a second
 * set to both the strip and the list.
 */
package com.belrorix.faceswap.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Fills the face strip with one image per mask; tapping one tells the listener its index.
 */
public class FaceLayoutHelper {

    /**
     * Static, so the views stay held across screens until release clears the list.
     */
    private static ArrayList<ImageView> faceViews = new ArrayList<ImageView>();

    public static void addFaces(Context context, LinearLayout layout, final OnFileReadyListener listener, int[] resIds) {
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < resIds.length; i++) {
            final int index = i;
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(resIds[i]);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAnimalSelected(index);
                }
            });
            layout.addView(imageView);
            faceViews.add(imageView);
        }
    }

    /** Lets go of the strip's images and listeners when the screen closes. */
    public static void release() {
        for (ImageView imageView : faceViews) {
            imageView.setOnClickListener(null);
            imageView.setImageDrawable(null);
        }
        faceViews.clear();
    }
}
