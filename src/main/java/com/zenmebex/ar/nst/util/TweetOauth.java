/*
 * Calls the Twitter REST API with app-only authentication over plain HttpURLConnection.
 * postBearerToken exchanges the consumer key and secret for a bearer token, and getListStatuses
 * sends that token with a search for the hashtag. Nothing is stored between the calls, so the
 * caller must get the token first and pass it along. The twitter4j configuration only supplies the
 * endpoint URLs.
 */
package com.zenmebex.ar.nst.util;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.conf.ConfigurationContext;

public class TweetOauth {

	// The application's credentials, as in CitizenReportMainFragment, and the hashtag it shows.
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Sent URL-encoded in the query, so "#" goes out as %23.
	 */
	private static final String HASHTAG = "#nstZapp";

	/** App-only bearer token (OAuth 2 client credentials), or null when the answer has none. */
	public String postBearerToken() throws IOException, JSONException {
		// The token endpoint comes from twitter4j's default configuration.
		HttpURLConnection c = (HttpURLConnection) new URL(ConfigurationContext
				.getInstance().getOAuth2TokenURL()).openConnection();
		// Key and secret are URL-encoded, joined with ":" and Base64-encoded into the Basic
		// header, as OAuth 2 client credentials require.
		String credentials = URLEncoder.encode(CONSUMER_KEY, "UTF-8") + ":"
				+ URLEncoder.encode(CONSUMER_SECRET, "UTF-8");
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		c.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");
		// setDoOutput makes the request a POST that carries the form body written next.
		c.setDoOutput(true);
		c.getOutputStream().write("grant_type=client_credentials".getBytes("UTF-8"));
		// Returns null when the reply lacks "access_token"; an HTTP error status makes
		// getInputStream throw IOException instead.
		return new JSONObject(read(c)).optString("access_token", null);
	}

	/** The raw JSON of a search for the hashtag. */
	public String getListStatuses(String bearerToken) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(ConfigurationContext
				.getInstance().getRestBaseURL() + "search/tweets.json?q="
				+ URLEncoder.encode(HASHTAG, "UTF-8")).openConnection();
		// The token is sent as given, and the reply is returned without parsing.
		c.setRequestProperty("Authorization", "Bearer " + bearerToken);
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		// "\\A" makes the whole body one token; an empty body gives "".
		return s.hasNext() ? s.next() : "";
	}
}
