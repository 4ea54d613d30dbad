package com.pelvira.road;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's install-referrer broadcast (com.android.vending.INSTALL_REFERRER) and
 * reports the install with its referrer.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// Broadcasts without a referrer extra are ignored.
		if (referrer != null) {
			// The receiver's context is only valid during onReceive, so the task gets the
			// application context.
			new InstallTrackTask(context.getApplicationContext(), referrer).execute();
		}
	}
}
