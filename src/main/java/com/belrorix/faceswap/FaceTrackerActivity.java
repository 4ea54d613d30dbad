/*
 * Runs a face detector on front-camera frames and, through FaceDetectionTracker, draws the
 * selected face graphic on GraphicOverlay whenever a face is tracked. A face list and the slide,
 * next and previous callbacks change which drawable the tracker's FaceFilter uses; they share
 * currentIndex and selectedName, and each choice briefly flashes the name. The camera permission
 * gates startCameraSource, which builds the detector, faceTracker and cameraSource. onResume
 * starts the preview, onPause stops it and onDestroy releases the source. Saving asks the camera
 * for a picture in a background task. onPictureTaken rotates the photo, scales it to the overlay's
 * size, mirrors it, draws the overlay on top and hands the result to SaveImageTask.
 */
package com.belrorix.faceswap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Tracker;
import com.pelvira.road.AdManager;
import com.belrorix.faceswap.helper.FaceSaveListener;
import com.belrorix.faceswap.utils.SaveImageTask;
import com.belrorix.faceswap.helper.SlideListener;
import com.belrorix.faceswap.helper.FaceListHelper;
import com.belrorix.faceswap.camera.CameraSourcePreview;
import com.belrorix.faceswap.camera.FaceFilter;
import com.belrorix.faceswap.camera.GraphicOverlay;

import java.io.File;
import java.io.IOException;

/**
 * Live camera screen. Detects a face with the front facing camera and draws
 * the selected funny face over it.
 */
public final class FaceTrackerActivity extends AppCompatActivity implements
		com.google.android.gms.vision.CameraSource.PictureCallback, FaceSaveListener, SlideListener, FileSaveListener,
		CameraSourcePreview.TimeOutListener {

	private static final String TAG = "FaceTracker";

	private com.google.android.gms.vision.CameraSource cameraSource = null;

	private CameraSourcePreview preview;
	private GraphicOverlay overlay;

	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private int lastCameraId = -1;
	private String selectedName;
	private RelativeLayout faceLayout;
	private TextView nameText;

	/**
	 * Static and written by updateScreenSize; startCameraSource uses them as the requested preview
	 * size, so updateScreenSize must run first.
	 */
	private static int screenWidth, screenHeight;
	private FaceDetectionTracker faceTracker;
	private ImageView nameBackground;
	private Animation slideDownAnimation, slideUpAnimation;
	private LinearLayout faceContainer;
	private Animation fadeAnimation;
	/**
	 * Starts at 0, the first entry, and always indexes faceDrawables and faceNames together.
	 */
	private int currentIndex;
	/**
	 * Parallel to faceNames: entry i is the graphic for name i, both arrays hold 8 entries, and
	 * onFaceSelected repeats this mapping case by case, so a new face must be added in all three
	 * places.
	 */
	private int faceDrawables[] = { R.drawable.funny_face_1,
			R.drawable.funny_face_3, R.drawable.funny_face_4,
			R.drawable.funny_face_5, R.drawable.funny_face_06,
			R.drawable.funny_face_07, R.drawable.funny_face_08,
			R.drawable.funny_face_09, };

	private String faceNames[] = { "Horse", "Bunny", "Pig", "Bull Dog", "Cat",
			"Panda", "Rabbit", "Giraffe" };

	private int rotation;
	private Toolbar toolbar;

	/**
	 * Returns a new filtered bitmap rotated about the origin; createBitmap sizes it to hold the
	 * rotated content, so 90 or 270 swaps width and height.
	 */
	private Bitmap rotateBitmap(Bitmap source, float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Copies the default display's pixel size into the static fields; for example, a 1080 by 1920
	 * display yields "{1080,1920}".
	 */
	private static String updateScreenSize(Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;

		screenHeight = outMetrics.heightPixels;

		return ("{" + screenWidth + "," + screenHeight + "}");
	}

	/**
	 * Fades the given view from opaque to transparent over 1.5 seconds and hides it at the end.
	 * When the fade starts it makes nameBackground visible, so calling it with nameBackground
	 * shows that view and then fades it out.
	 */
	private void fadeOutAndShow(final ImageView imageView) {
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(1500);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				nameBackground.setVisibility(View.VISIBLE);
			}
		});
		imageView.startAnimation(fadeOut);

	}

	/**
	 * Puts selectedName in the view, shows it when the fade starts and hides it when the 1.5
	 * second fade ends; selectedName must be set before the call.
	 */
	private void showNameText(final TextView textView) {
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(1500);

		textView.setText(selectedName);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				textView.setVisibility(View.VISIBLE);
			}
		});
		textView.startAnimation(fadeOut);

	}

	/**
	 * Request code 2 must match the check in onRequestPermissionsResult. With no rationale needed
	 * the request goes out at once; otherwise an indefinite Snackbar waits for OK before
	 * requesting.
	 */
	private void requestCameraPermission() {
		Log.w(TAG, "Camera permission is not granted. Requesting permission");

		final String[] permissions = new String[] { Manifest.permission.CAMERA };

		if (!ActivityCompat
				.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this,
					permissions, 2);
			return;
		}

		final Activity thisActivity = this;

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityCompat.requestPermissions(thisActivity, permissions,
						2);
			}
		};

		Snackbar
				.make(overlay, R.string.permission_camera_rationale,
						Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.ok, listener).show();
	}

	/**
	 * Adds the face filter to the overlay while a face is being tracked. It removes the filter
	 * in both onDone() and onMissing(...).
	 */
	private class FaceDetectionTracker extends Tracker<com.google.android.gms.vision.face.Face> {
		private GraphicOverlay overlay;
		/**
		 * One filter is reused for every update; only its face data and drawable change.
		 */
		private FaceFilter faceFilter;

		FaceDetectionTracker(GraphicOverlay overlay) {
			this.overlay = overlay;
			faceFilter = new FaceFilter(overlay, FaceTrackerActivity.this);
		}

		@Override
		public void onDone() {
			overlay.remove(faceFilter);
		}

		/**
		 * Changes the drawable of the shared filter, so the next frame draws the new face.
		 * faceTracker exists only after startCameraSource, so selection callbacks depend on the
		 * permission having been granted.
		 */
		public void selectFace(int id) {
			faceFilter.setFaceResource(id);
		}

		@Override
		public void onMissing(com.google.android.gms.vision.Detector.Detections<com.google.android.gms.vision.face.Face> detections) {
			overlay.remove(faceFilter);
		}

		@Override
		public void onUpdate(com.google.android.gms.vision.Detector.Detections<com.google.android.gms.vision.face.Face> detections,
				com.google.android.gms.vision.face.Face face) {
			// The filter is added on each update and removed when the face is lost or tracking
			// ends, so the graphic appears only while a face is present.
			overlay.add(faceFilter);
			faceFilter.updateFace(face);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		// Must run before startCameraSource, which reads the screen size as the preview size.
		updateScreenSize(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		String titleHtml = "<font color='#ffffff'>"
				+ getString(R.string.live_camera) + "</font>";

		setTitle(Html.fromHtml(titleHtml));
		slideDownAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_down_fade_animation);
		slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up_fade_animation);

		fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadein_fadeout_anim);

		faceLayout = (RelativeLayout) findViewById(R.id.layoutFace);
		nameText = (TextView) findViewById(R.id.txtFaceName);
		nameBackground = (ImageView) findViewById(R.id.textBackground);

		preview = (CameraSourcePreview) findViewById(R.id.preview);

		// Both listeners are registered before the camera can start, so the preview's timeout and
		// slide callbacks reach this activity.
		preview.setTimeOutListener(this);

		preview.setSlideListener(this);

		overlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
		faceContainer = (LinearLayout) findViewById(R.id.face_container);

		int cameraPermission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);
		// The face layout and list become visible only once the camera can start; the denied path
		// makes them visible later in onRequestPermissionsResult.
		if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
			faceLayout.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.VISIBLE);
			startCameraSource();
		} else {
			requestCameraPermission();
		}

		// The list is filled even without permission; a tap reports back through onFaceSelected.
		FaceListHelper.addFaces(this, faceContainer, this, faceDrawables);

		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dress_change_activity, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when the permission was denied, when there is no front camera or after a failed
		// start.
		if (cameraSource != null) {
			cameraSource.release();
		}
	}

	/**
	 * Returns false on every path, after saving or finishing where matched.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_save) {
			saveImage();
			return false;
		}
		if (id == android.R.id.home) {
			finish();
			return false;
		}
		return false;
	}

	/**
	 * Shows a modal dialog while the capture call runs off the main thread.
	 */
	private class TakePictureTask extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FaceTrackerActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Saving Image");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// takePicture starts an asynchronous capture and returns, so the dialog closes once
			// the request is made; the photo arrives later in onPictureTaken on this activity.
			cameraSource.takePicture(null, FaceTrackerActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void saveImage() {

		// Without camera permission, or after a failed start, there is no camera to take the picture.
		if (cameraSource != null) {
			new TakePictureTask().execute();
		}
	}

	@Override
	public void onFileSaved(File file) {

	}

	
	/**
	 * Worked example: display rotation 0 and a camera orientation of 270 give (0 + 270) % 360 =
	 * 270, then (360 - 270) % 360 = 90, so rotation is 90 and the photo is turned by 360 - 90 =
	 * 270. A camera orientation of 90 gives rotation 270: the photo is first turned 270 and then
	 * 360 - 270 = 90.
	 */
	@Override
	public void onPictureTaken(byte[] data) {

		if (data != null) {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// Uses the first front camera's sensor orientation; cameraSource is built only when
			// such a camera exists.
			Camera.getCameraInfo(findFrontCameraId(), cameraInfo);

			int displayAngle = 0;
			int displayOrientation = 0;
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				displayAngle = 0;
				break;
			case Surface.ROTATION_90:
				displayAngle = 90;
				break;
			case Surface.ROTATION_180:
				displayAngle = 180;
				break;
			case Surface.ROTATION_270:
				displayAngle = 270;
				break;
			}
			displayOrientation = (displayAngle + cameraInfo.orientation) % 360;
			displayOrientation = (360 - displayOrientation) % 360;
			rotation = displayOrientation;
			Log.v("degree", "" + displayOrientation);

			Bitmap bitmapFace = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (rotation == 270) {
				bitmapFace = rotateBitmap(bitmapFace, rotation);
			}

			Bitmap rotatePhoto = rotateBitmap(bitmapFace, 360 - rotation);
			// Scaled to the overlay's exact pixel size without filtering, so photo and overlay
			// line up pixel for pixel even if the aspect ratio changes.
			Bitmap scalePhoto = Bitmap.createScaledBitmap(rotatePhoto,
					overlay.getWidth(), overlay.getHeight(), false);

			final Matrix matrix = new Matrix();

			// mirror the front camera photo horizontally
			matrix.setScale(-1, 1);
			// Together with setScale(-1, 1) this maps x to width - x; for a width of 720, x 0 goes
			// to 720 and x 720 goes to 0.
			matrix.postTranslate(scalePhoto.getWidth(), 0);

			final Bitmap overlayBitmap = Bitmap.createBitmap(overlay.getWidth(),
					overlay.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas overlayCanvas = new Canvas(overlayBitmap);
			// Renders the overlay view, including the face graphic, into an offscreen bitmap of
			// its own size.
			overlay.draw(overlayCanvas);

			final Bitmap finalBitmap = Bitmap.createBitmap(
					scalePhoto.getWidth(), scalePhoto.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas finalCanvas = new Canvas(finalBitmap);
			// The photo is drawn first and the overlay second, so the face graphic ends up on top.
			finalCanvas.drawBitmap(scalePhoto, matrix, null);
			finalCanvas.drawBitmap(overlayBitmap, 0, 0, null);

			// This activity is passed both as context and as the FileSaveListener.
			new SaveImageTask(this, finalBitmap, this).execute();

		}
	}

	/**
	 * Called when the activity is no longer in focus, but is still visible (i.e another activity is in the foreground)
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with startCameraPreview in onResume; the source itself is released only in
		// onDestroy.
		preview.stop();
	}



	@Override
	public void onFaceSelected(int drawableId) {
		// The id is a drawable id, not a list index. Each case sets the name and the index that
		// nextFace and previousFace continue from.
		switch (drawableId) {
		case R.drawable.funny_face_06:
			selectedName = faceNames[4];
			currentIndex = 4;
			break;
		case R.drawable.funny_face_07:
			selectedName = faceNames[5];
			currentIndex = 5;
			break;

		case R.drawable.funny_face_08:
			selectedName = faceNames[6];
			currentIndex = 6;
			break;
		case R.drawable.funny_face_09:
			selectedName = faceNames[7];
			currentIndex = 7;
			break;

		case R.drawable.funny_face_1:
			selectedName = faceNames[0];
			currentIndex = 0;
			break;

		case R.drawable.funny_face_3:
			selectedName = faceNames[1];
			currentIndex = 1;
			break;

		case R.drawable.funny_face_4:
			selectedName = faceNames[2];
			currentIndex = 2;
			break;

		case R.drawable.funny_face_5:
			selectedName = faceNames[3];
			currentIndex = 3;
			break;

		}

		// Shows the name banner and text, switches the drawn face, and resets the preview's
		// timeout, the same steps nextFace and previousFace end with.
		fadeOutAndShow(nameBackground);
		showNameText(nameText);
		faceTracker.selectFace(drawableId);
		preview.resetTimeout();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// 2 is the code used in requestCameraPermission; other codes go to super.
		if (requestCode != 2) {
			Log.d(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			return;
		}

		// An empty result array, as when the request is interrupted, counts as denied.
		if (grantResults.length != 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG,
					"Camera permission granted - initialize the camera source");

			faceLayout.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.VISIBLE);
			startCameraSource();
			return;
		}

		Log.e(TAG,
				"Permission not granted: results len = "
						+ grantResults.length
						+ " Result code = "
						+ (grantResults.length > 0 ? grantResults[0]
								: "(empty)"));

		// Without the permission the screen cannot work, so OK closes it.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Face Tracker").setMessage(R.string.no_camera_permission)
				.setPositiveButton(R.string.ok, listener).show();
	}

	boolean hasFrontCamera() {
		return findFrontCameraId() != -1;
	}

	/**
	 * Returns the index of the first front-facing camera from the android.hardware.Camera API, or
	 * -1 if there is none.
	 */
	int findFrontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}

		return -1;
	}

	private void startCameraSource() {

		Context context = getApplicationContext();
		// Only the most prominent face is detected, and tracking across frames is turned off.
		com.google.android.gms.vision.face.FaceDetector detector = new com.google.android.gms.vision.face.FaceDetector.Builder(context)
				.setClassificationType(1).setMode(0).setLandmarkType(1)
				.setProminentFaceOnly(true).setTrackingEnabled(false).build();

		faceTracker = new FaceDetectionTracker(overlay);
		// The largest-face processor sends only the largest detected face to faceTracker.
		detector
				.setProcessor(new com.google.android.gms.vision.face.LargestFaceFocusingProcessor.Builder(detector, faceTracker).build());

		// A detector that is not operational only produces a toast; setup still goes on.
		if (!detector.isOperational()) {
			Log.w(TAG, "Face detector dependencies are not yet available.");
			Toast.makeText(this, "Face detector dependencies are not yet available.", Toast.LENGTH_LONG).show();
		}

		// Without a front camera, cameraSource stays null, so startCameraPreview does nothing before
		// the screen closes.
		if (hasFrontCamera()) {
			// The requested preview size is the screen size stored by updateScreenSize.
			this.cameraSource = new com.google.android.gms.vision.CameraSource.Builder(context, detector)
					.setRequestedPreviewSize(screenWidth, screenHeight).setFacing(com.google.android.gms.vision.CameraSource.CAMERA_FACING_FRONT)
					.setAutoFocusEnabled(true)
					.build();
		} else {
			Toast.makeText(this, R.string.no_front_cam, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate, so the first preview start happens here, not in
		// startCameraSource.
		startCameraPreview();
	}



	private void startCameraPreview() {

		// When Play Services is unavailable, an error dialog with request code 9001 is shown, but
		// the preview start is still attempted.
		int code = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg = GoogleApiAvailability
					.getInstance()
					.getErrorDialog(
							FaceTrackerActivity.this,
							code,
							9001);
			dlg.show();
		}

		// The camera source is null until startCameraSource succeeds. It is also set to null after a
		// failed start, so later resumes do not try again.
		if (cameraSource != null) {
			try {
				preview.start(cameraSource, overlay);
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source.", e);
				cameraSource.release();
				cameraSource = null;
			}
		}
	}

	@Override
	public void slideDown() {
		// Only a visible list slides away; hiding it at the end lets the GONE check in slideUp
		// pass next time.
		if (faceContainer.getVisibility() == View.VISIBLE) {
			faceContainer.startAnimation(slideDownAnimation);
			// Each call sets a new listener on the shared animation, replacing the previous one.
			slideDownAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							Log.e("Inside", "SlideDown");
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							faceContainer.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
		}

	}

	@Override
	public void slideUp() {
		if (faceContainer.getVisibility() == View.GONE) {
			// Made visible before animating so the slide-up can be drawn.
			faceContainer.setVisibility(View.VISIBLE);
			faceContainer.startAnimation(slideUpAnimation);
			slideUpAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							Log.e("Inside", "SlideUp");
							faceContainer.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
		}

	}

	@Override
	public void nextFace() {
		// Wraps from the last index to the first: at index 7 it is set to -1, and the
		// pre-increment then selects index 0.
		if (currentIndex >= faceDrawables.length - 1) {
			currentIndex = -1;
		}

		faceTracker.selectFace(faceDrawables[++currentIndex]);
		selectedName = faceNames[currentIndex];

		fadeOutAndShow(nameBackground);
		showNameText(nameText);
		preview.resetTimeout();
	}

	@Override
	public void previousFace() {

		// Wraps from the first index to the last: at 0 it is set to 8, and the pre-decrement then
		// selects index 7.
		if (currentIndex <= 0) {
			currentIndex = faceDrawables.length;
		}
		faceTracker.selectFace(faceDrawables[--currentIndex]);
		selectedName = faceNames[currentIndex];
		fadeOutAndShow(nameBackground);
		showNameText(nameText);
		preview.resetTimeout();
	}

	@Override
	public void onBackPressed() {
		// The ad is requested before super, which finishes the activity.
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
		super.onBackPressed();
	}
}
