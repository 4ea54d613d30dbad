/*
 * Fetches the promoted-app list in the background and hands it to AdManager on the UI thread.
 * doInBackground calls requestAd, which gathers the package name, the version code and the
 * advertising ID, then sends device fields as a GET query through JsonFetcher. onPostExecute calls
 * handleResponse. Only when the JSON is non-null and AdUtils reports ads enabled does it parse ads
 * and images with AdUtils and store both in AdManager.
 */
package com.pelvira.road;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AdFetchTask extends AsyncTask<Void, Void, JSONObject> {

    private Context context;

    public AdFetchTask(Context context) {
        this.context = context;
    }

	@Override
	protected JSONObject doInBackground(Void... params) {
        return requestAd(params);
    }

    protected JSONObject requestAd(Void... params) {
        String advertisingId = null;
        String packageName = null;
        int appversion = 0;

        try {
            // AdUtils.initialize runs first inside the try, so if it throws, the package name,
            // version and advertising ID keep their defaults of null, null and 0, and the request
            // is still sent.
            AdUtils.initialize();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pinfo.packageName;
            appversion = pinfo.versionCode;
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // When the user limits ad tracking the ID stays null, and string concatenation puts
            // the literal text "null" into devid.
            if (!adInfo.isLimitAdTrackingEnabled())
                advertisingId = adInfo.getId();
        } catch (Exception e) {
            Log.v("KM", "Error with basic info. something wrong with phone", e);
        }

        return JsonFetcher.getJson("https://apps.promo-host.example/adserver/api/2/endad?&package="
                + packageName + "&devid=" + advertisingId + "&type=mid" + "&clientver=4" + "&model="
                + URLEncoder.encode(Build.MODEL) + "&product=" + URLEncoder.encode(Build.PRODUCT)
                + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER) + "&appversion="
                + appversion + "&osversion=" + Build.VERSION.SDK_INT + "&arch="
                + System.getProperty("os.arch"));
    }

    @Override
	protected void onPostExecute(JSONObject result) {
        handleResponse(result);
    }

    protected void handleResponse(JSONObject json) {
        if (json != null) {
            // A null response from JsonFetcher, which signals any network or parse failure, skips
            // this step, so AdManager keeps whatever it held before.
            if (AdUtils.isEnabled(context)) {
            	AdManager.setAds(AdUtils.parseAds(context, json), AdUtils.parseImages(context, json));
            }
        }
        super.onPostExecute(json);
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
