/*
 * Shows a full-screen overlay that cannot be cancelled and plays the frame animation of its
 * layout's image from construction until dismiss is called; StickerLoader creates one for each
 * download and dismisses it when the download ends.
 */
package com.belrorix.library.sticker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.belrorix.library.ResourceIds;

public class LoadingDialog {

	private Activity activity;
	private Dialog dialog;
	AnimationDrawable animation;

	public LoadingDialog(Activity activity) {
		this.activity = activity;
		show();
	}

	// Show Dialog
	private void show() {
		dialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(
				ResourceIds.Layouts.gallery_lib_process_dialog, null);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		ImageView imageView = (ImageView) dialog
				.findViewById(ResourceIds.Ids.imageViewProcess);
		// The layout's image must be an AnimationDrawable or this cast throws; setVisible with
		// restart true rewinds it to the first frame.
		animation = (AnimationDrawable) imageView.getDrawable();
		animation.setCallback(imageView);
		animation.setVisible(true, true);
		animation.start();
		dialog.show();
	}

	// dismiss Dialog
	public void dismiss() {
		if (animation != null) {
			animation.stop();
		}
		this.dialog.dismiss();
	}

}
