/*
 * Reports an app install to the ad server using UTM values parsed from the referrer string passed
 * in at construction. trackInstall runs in the background and splits the referrer on '&', then
 * picks out five utm_ values and URL-encodes each. It adds the package name, version code and
 * advertising ID, the ID only when ad tracking is not limited, and fetches the reply through
 * JsonFetcher. Any failure along the way yields a null result. onPostExecute only logs a non-null
 * response.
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

// Responsible for tracking install to the server.
public class InstallTrackTask extends AsyncTask<Void, Void, JSONObject> {

    private String referrer;
    private Context context;

    public InstallTrackTask(Context context, String referrer) {
        this.context = context;
        this.referrer = referrer;
    }

    @Override
	protected JSONObject doInBackground(Void... params) {
        return trackInstall(params);
    }

    protected JSONObject trackInstall(Void... params) {
        JSONObject result = null;
        try {
            String utm_content = null;
            String utm_source = null;
            String utm_campaign = null;
            String utm_medium = null;
            String utm_term = null;

            String contentPrefix = "utm_content=";
            String sourcePrefix = "utm_source=";
            String campaignPrefix = "utm_campaign=";
            String mediumPrefix = "utm_medium=";
            String termPrefix = "utm_term=";

            // A null referrer makes split throw. The outer catch then returns null and no request
            // is sent. Example: "utm_source=a&utm_medium=b" sets source to "a" and medium to "b",
            // and the other three are sent as the literal text "null".
            String[] referrerParams = this.referrer.split("&");
            try {
                // Each parameter matches at most one prefix. A repeated key keeps its last value
                // because later matches overwrite earlier ones. Values are encoded again, so an
                // already-encoded "a%20b" is sent as "a%2520b".
                for (String param : referrerParams) {
                    if (param.startsWith(contentPrefix)) {
                        utm_content = URLEncoder.encode(param.substring(contentPrefix.length()));
                    } else if (param.startsWith(sourcePrefix)) {
                        utm_source = URLEncoder.encode(param.substring(sourcePrefix.length()));
                    } else if (param.startsWith(mediumPrefix)) {
                        utm_medium = URLEncoder.encode(param.substring(mediumPrefix.length()));
                    } else if (param.startsWith(termPrefix)) {
                        utm_term = URLEncoder.encode(param.substring(termPrefix.length()));
                    } else if (param.startsWith(campaignPrefix)) {
                        utm_campaign = URLEncoder.encode(param.substring(campaignPrefix.length()));
                    }
                }
            } catch (Exception e) {
                Log.d("KM", "Error while parsing UTM Content", e);
            }
            Log.i("KM", "Install referrer Params: " + " utm_content" + utm_content
                    + ", utm_source=" + utm_source + ", utm_medium=" + utm_medium + ", utm_term="
                    + utm_term + ", utm_campaign=" + utm_campaign);

            String packageName = null;
            int appversion = 0;
            String advertisingId = null;
            // If the package or ID lookup throws, the defaults of null, 0 and null are sent.
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                packageName = pinfo.packageName;
                appversion = pinfo.versionCode;
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (!adInfo.isLimitAdTrackingEnabled())
                    advertisingId = adInfo.getId();
            } catch (Exception e) {
                Log.d("KM", "Error while getting client id params", e);
            }

            String url = "https://apps.promo-host.example/adserver/api/2/appinstall?&utm_content="
                    + utm_content + "&utm_source=" + utm_source + "&utm_medium=" + utm_medium
                    + "&utm_term=" + utm_term + "&utm_campaign=" + utm_campaign + "&package="
                    + packageName + "&devid=" + advertisingId + "&clientver=1" + "&model="
                    + URLEncoder.encode(Build.MODEL) + "&product="
                    + URLEncoder.encode(Build.PRODUCT) + "&manufacturer="
                    + URLEncoder.encode(Build.MANUFACTURER) + "&appversion=" + appversion
                    + "&osversion=" + Build.VERSION.SDK_INT + "&arch="
                    + System.getProperty("os.arch");

            Log.v("KM", "URL for the server: " + url);
            // JsonFetcher returns null on any network or parse failure, and that null becomes this
            // task's result.
            result = JsonFetcher.getJson(url);
        } catch (Exception e) {
            Log.d("KM", "Error while tracking install", e);
        }
        return result;
    }

	@Override
	protected void onPostExecute(JSONObject result) {
        logResponse(result);
    }

    /**
     * Only a non-null response is logged; nothing else reacts to the result.
     */
    protected void logResponse(JSONObject json) {
        if (json != null) {
            Log.v("KM", "Install JSON Response:" + json);
        }
        super.onPostExecute(json);
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
