/*
 * Multi-selection picker over the device albums. PhotoGridController shows the albums and reports
 * each tapped photo to onPathSelected, which toggles it in selectedPaths. The same list object is
 * handed to the controller, so its grid marks the selection directly. After every change,
 * showSelection rebuilds the strip of chosen thumbnails and the counter, then refreshes the grid.
 * Done returns the paths only once at least minPhoto are chosen, and Back first leaves an open
 * album.
 */
package com.belrorix.library.multiselection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrorix.library.R;
import com.belrorix.library.gallery.IntentExtras;
import com.belrorix.library.gallery.listener.ImageSelectListener;
import com.belrorix.library.gallery.web.PhotoGridController;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Picks between minPhoto and maxPhoto photos across the device albums; the chosen ones are shown
 * in a strip with a counter, and Done returns their paths as "arrayImage".
 */
public class GalleryMultiSelectionActivity extends Activity implements ImageSelectListener {

	private PhotoGridController photoGridController;
	/**
	 * Shared with the controller by reference. Its order is the order in which photos were chosen.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private LinearLayout selectedStrip;
	private TextView counterText;
	private int minPhoto;
	private int maxPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_lib_multiselection_activity);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.gallery_lib_txtTitle)).setText(intent
				.getStringExtra(IntentExtras.titleOfScreen));
		// By default at least one photo is required and there is no upper limit.
		minPhoto = intent.getIntExtra(IntentExtras.minPhoto, 1);
		maxPhoto = intent.getIntExtra(IntentExtras.maxPhoto, Integer.MAX_VALUE);
		View doneButton = findViewById(R.id.imageDone1);
		// 0 means the intent gives no custom Done background.
		int doneSelector = intent.getIntExtra(IntentExtras.selectorForMultiselectionDone, 0);
		if (doneSelector != 0) {
			doneButton.setBackgroundResource(doneSelector);
		}
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
		selectedStrip = (LinearLayout) findViewById(R.id.hListView1);
		counterText = (TextView) findViewById(R.id.textview_photo_counter);
		photoGridController = new PhotoGridController(this,
				(LinearLayout) findViewById(R.id.layoutGalleryPhoto), this,
				intent.getBooleanExtra(IntentExtras.landscapeFlag, false));
		// This must follow the controller's creation and come before showSelection, which calls
		// refresh on it.
		photoGridController.setSelectedPaths(selectedPaths);
		showSelection();
	}

	/**
	 * A tapped photo leaves the selection if it was in it, else joins it while fewer than
	 * maxPhoto are chosen.
	 */
	@Override
	public void onPathSelected(String path) {
		if (selectedPaths.contains(path)) {
			// A path is added only when absent, so each path appears once and one remove drops it.
			selectedPaths.remove(path);
		} else if (selectedPaths.size() >= maxPhoto) {
			Toast.makeText(this, getString(R.string.label_advanced_photo_selection_limit, maxPhoto),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			selectedPaths.add(path);
		}
		showSelection();
	}

	private void showSelection() {
		// The strip is rebuilt from scratch each time, so its order follows selectedPaths.
		selectedStrip.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (final String path : selectedPaths) {
			View item = inflater.inflate(R.layout.gallery_lib_row_multiphoto_item, selectedStrip,
					false);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap in the strip goes through the same toggle, so it removes that photo
					// from the selection.
					onPathSelected(path);
				}
			});
			selectedStrip.addView(item);
			ImageLoader.getInstance().displayImage("file://" + path,
					(ImageView) item.findViewById(R.id.gallerylibImgViewMultiphoto));
		}
		// Exactly 1 uses the singular string. Every other count, including 0, uses the plural.
		counterText.setText(selectedPaths.size() + " "
				+ getString(selectedPaths.size() == 1 ? R.string.photo_is_selected
						: R.string.photos_are_selected));
		photoGridController.refresh();
	}

	private void onDone() {
		if (selectedPaths.size() < minPhoto) {
			Toast.makeText(this, getString(R.string.select_atleast, minPhoto),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putStringArrayListExtra("arrayImage", new ArrayList<String>(selectedPaths));
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first returns from an album to the album list. Only when the list is already shown
		// does the activity close, without setting a result.
		if (!photoGridController.showAlbums()) {
			super.onBackPressed();
		}
	}
}
