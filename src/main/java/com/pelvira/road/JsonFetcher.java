/*
 * Both network tasks call getJson from doInBackground, so the blocking request never runs on the
 * UI thread.
 */
package com.pelvira.road;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// Blocking HTTP GET whose response body is parsed as JSON; null on any failure.
public class JsonFetcher {

    public static JSONObject getJson(String urlStr) {
        JSONObject result = null;
        // A new client is built for each call. The finally block shuts down its connection manager
        // whether the request succeeded or threw.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(urlStr);
            HttpResponse response = httpClient.execute(request);

            // The body is parsed whatever the HTTP status. A non-JSON body throws, is caught
            // below, and gives null.
            result = new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            Log.v("KM", "Error while creating connection: ", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
