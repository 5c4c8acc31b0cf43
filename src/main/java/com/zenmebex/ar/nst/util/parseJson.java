package com.zenmebex.ar.nst.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL and parses its body as one JSON object.
 */
public class parseJson {

	/**
	 * Returns null when nothing came or the body is not a JSON object.
	 */
	public static JSONObject getAllSections(StringBuilder url, String method) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(
					url.toString()).openConnection();
			urlConnection.setRequestMethod(method);
			// Connecting and each read give up after 10 s each; the timeout lands in the catch
			// below and the call returns null.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined without their breaks, which JSON does not need between tokens.
				sb.append(line);
			}
			br.close();
			// A body that is empty, an array or not JSON throws here and is turned into null
			// below.
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.d("parseJson", e.toString());
			return null;
		}
	}
}
