package com.belrorix.library.gallery;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an HTTP request and returns the response body.
 */
public class ServiceHandler {

	/**
	 * Requests url with GET (the only method its caller uses, 1) and returns the body as text, or
	 * null when the request fails or the server answers with an error status.
	 */
	public String makeServiceCall(String url, int method) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Each limit is 15 s, one for connecting and one per read, so a stalled server ends in
			// null instead of blocking forever.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getResponseCode sends the request. A status of 400 or above returns null without
			// reading the body.
			if (connection.getResponseCode() >= 400) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.logError(ServiceHandler.class, e.toString());
			return null;
		} finally {
			// disconnect runs on every path, including the early return and exceptions.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
