package com.taldatia.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL with GET and reads its body as one JSON object.
 */
public class JSONParser {

	/**
	 * Returns null when the request fails, the status is not 200 or the body is not a JSON
	 * object.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.d("JSONParser", "No JSON from " + url + ": " + e);
			return null;
		}
	}
}
