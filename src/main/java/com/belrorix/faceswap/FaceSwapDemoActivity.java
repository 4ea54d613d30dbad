/*
 * Shows a demo picture and hint text for one of three face-swap modes, chosen by boolean extras,
 * then on retry opens a gallery picker or the two-photo screen. Picker results carry a "path"
 * extra. Request code 200 forwards it to FaceSwapActivity and 203 to AnimalMaskActivity, each
 * under the key "url", and then this screen closes. The mode flags set in onCreate are read again
 * in onClickRetry, so both methods check them in the same order: animal, then single image, then
 * two photos. An ad is shown when ready on create, on back and on the up arrow.
 */
package com.belrorix.faceswap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvira.road.AdManager;
import com.belrorix.faceswap.animalmask.AnimalMaskActivity;
import com.belrorix.faceswap.twophotoswap.TwoPhotoSwapActivity;
import com.belrorix.library.gallery.GalleryTabActivity;
import com.belrorix.library.gallery.IntentExtras;

public class FaceSwapDemoActivity extends AppCompatActivity {

	ImageView demoImageView;
	TextView alertMessageView;
	/**
	 * If several mode flags are true, animal mode wins, then single-face mode; if none is true, no
	 * demo is shown and retry does nothing.
	 */
	private boolean animalMode;
	private boolean singleFaceMode;

	private boolean twoPhotoMode;

	/**
	 * Decodes in RGB_565, 2 bytes per pixel instead of the 4 of ARGB_8888, with dithering to
	 * soften the colour loss; returns null if decoding throws.
	 */
	private Bitmap decodeDemoBitmap(int id, boolean scaled) {
		Bitmap bitmap = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// When scaled is false, the resource is decoded without density scaling.
			if (scaled) {
				options.inScaled = true;
			} else {
				options.inScaled = false;
			}
			bitmap = BitmapFactory.decodeResource(getResources(), id, options);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}
		return bitmap;
	}

	/**
	 * The target screen receives the picked path under the key "url", not "path".
	 */
	private void openFaceSwap(String url) {
		Intent intent = new Intent();
		intent.setClass(FaceSwapDemoActivity.this, FaceSwapActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent intent) {
		// A cancelled picker or any non-OK result is ignored, and this screen stays open.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		// Request code 200 comes only from onClickRetry in single-face mode.
		case 200:
			try {
				if (null != intent) {
					String url = intent.getStringExtra("path");
					openFaceSwap(url);
					// Finishing after starting the next screen keeps this demo out of the back
					// stack.
					finish();
				} else {
					// Reached when the picker returns OK with no intent; nothing is opened.
					setResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Request code 203 comes only from onClickRetry in animal mode.
		case 203:
			try {
				if (null != intent) {
					String url = intent.getStringExtra("path");

					Intent animalIntent = new Intent();
					animalIntent.setClass(FaceSwapDemoActivity.this,
							AnimalMaskActivity.class);
					animalIntent.putExtra("url", url);
					startActivity(animalIntent);
					finish();
				} else {
					setResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The ad is requested before super, which finishes the activity.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
		super.onBackPressed();
	}

	/**
	 * The public (View) signature is the one an XML onClick attribute needs. Both picker branches
	 * send the same extras and differ only in request code, which picks the target in
	 * onActivityResult.
	 */
	public void onClickRetry(View view) {
		if (animalMode) {
			Intent intent = new Intent(FaceSwapDemoActivity.this,
					GalleryTabActivity.class);
			intent.putExtra(IntentExtras.titleOfScreen,
					getString(R.string.select_image));
			intent.putExtra(IntentExtras.flickrEnable, false);
			intent.putExtra(IntentExtras.topBackgroundEnable, false);
			intent.putExtra(IntentExtras.landscapeFlag, false);
			startActivityForResult(intent, 203);
		} else if (singleFaceMode) {
			Intent intent = new Intent(FaceSwapDemoActivity.this,
					GalleryTabActivity.class);
			intent.putExtra(IntentExtras.titleOfScreen,
					getString(R.string.select_image));
			intent.putExtra(IntentExtras.flickrEnable, false);
			intent.putExtra(IntentExtras.topBackgroundEnable, false);
			intent.putExtra(IntentExtras.landscapeFlag, false);
			startActivityForResult(intent, 200);
		} else if (twoPhotoMode) {
			// Two-photo mode needs no picker result here, so it opens its screen directly and
			// closes this one.
			startActivity(new Intent(FaceSwapDemoActivity.this,
					TwoPhotoSwapActivity.class));
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_swap_demo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Html.fromHtml turns the font tag into a white span for the toolbar title.
		String title = "<font color=\"#FFFFFF\">"
				+ getString(R.string.demo_selected_pic) + "</font>";
		getSupportActionBar()
				.setTitle(Html.fromHtml(title));

		// Without extras, all three mode flags stay false.
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			singleFaceMode = extras
					.getBoolean("face_swap_type_single_image_2_face", false);
			animalMode = extras.getBoolean("face_swap_type_animal", false);
			twoPhotoMode = extras.getBoolean("face_swap_type_two_image", false);
		}

		demoImageView = (ImageView) findViewById(R.id.imageViewDemo);
		alertMessageView = (TextView) findViewById(R.id.txtViewAlertMessage);

		// Same mode order as onClickRetry, so the demo shown matches what retry opens.
		if (animalMode) {
			demoImageView.setImageBitmap(decodeDemoBitmap(
					R.mipmap.demomask_fruitimage, false));
			alertMessageView
					.setText(R.string.please_select_photo_with_face);
		} else if (singleFaceMode) {
			demoImageView.setImageBitmap(decodeDemoBitmap(
					R.mipmap.demo2facesimage, false));
			alertMessageView
					.setText(R.string.please_select_photo_with_2_face);
		} else if (twoPhotoMode) {
			demoImageView.setImageBitmap(decodeDemoBitmap(
					R.mipmap.demo2photosimage, false));
			alertMessageView
					.setText(R.string.please_select_2_photo_with_face);
		}

		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		
		// The up arrow shows a ready ad, finishes, and still passes the item to super.
		if (id == android.R.id.home) {
			if (AdManager.isAdReady(getApplication())) {
				AdManager.showAd();
			}
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
