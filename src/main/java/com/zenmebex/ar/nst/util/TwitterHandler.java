/*
 * Manages a user's Twitter login through twitter4j OAuth and keeps the result in shared
 * preferences. authorize makes a new client, RequestTokenTask fetches a request token, and
 * showDialog opens the authorization page in a WebView dialog. When that page redirects to the
 * callback URL, AccessTokenTask exchanges the verifier for an access token, stores it and
 * publishes the client in the static twitterObj. A handler built while a token is stored rebuilds
 * twitterObj at once, and setListener must come before authorize because both tasks report through
 * the listener.
 */
package com.zenmebex.ar.nst.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmebex.ar.nst.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterHandler {

	/**
	 * Shared client used by TwitterSharing; null until a stored token is loaded or a new one is
	 * granted, and cleared by resetAccessToken.
	 */
	public static Twitter twitterObj;

	/**
	 * The WebView intercepts any URL that starts with this value.
	 */
	private static final String CALLBACK_URL = "nstzapp://twitter";
	/**
	 * Preference keys for the stored access token and secret.
	 */
	private static final String TOKEN = "oauth_token";
	private static final String SECRET = "oauth_token_secret";

	private Activity activity;
	private String consumerKey;
	private String consumerSecret;
	private SharedPreferences prefs;
	private TwDialogListener listener;
	private Twitter twitter;
	private RequestToken requestToken;

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	public TwitterHandler(Activity activity, String consumerKey,
			String consumerSecret) {
		this.activity = activity;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		// Both keys live in the private "MyPref" preferences file.
		prefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		if (hasAccessToken()) {
			twitterObj = newTwitter();
			twitterObj.setOAuthAccessToken(new AccessToken(prefs.getString(
					TOKEN, null), prefs.getString(SECRET, null)));
		}
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token key is checked; the secret is written and removed together with it.
		return prefs.getString(TOKEN, null) != null;
	}

	public void resetAccessToken() {
		// commit writes synchronously, so a handler made right after this sees no token.
		prefs.edit().remove(TOKEN).remove(SECRET).commit();
		twitterObj = null;
	}

	/** Gets a request token, then shows Twitter's authorization page in a dialog. */
	public void authorize() {
		// Both tasks use this same client, so requestToken and twitter belong to one login
		// attempt; calling authorize again starts a new one.
		twitter = newTwitter();
		new RequestTokenTask().execute();
	}

	private Twitter newTwitter() {
		Twitter t = new TwitterFactory().getInstance();
		t.setOAuthConsumer(consumerKey, consumerSecret);
		return t;
	}

	private void showDialog(String url) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.webview);
		WebView webView = (WebView) dialog.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other URLs load normally; returning false lets the WebView follow them.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				new AccessTokenTask().execute(Uri.parse(url).getQueryParameter(
						"oauth_verifier"));
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.show();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return twitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken token) {
			// Kept for AccessTokenTask, which must pair this request token with the verifier.
			requestToken = token;
			if (token == null)
				listener.onError("No request token");
			else
				showDialog(token.getAuthorizationURL());
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected AccessToken doInBackground(String... verifier) {
			try {
				return twitter.getOAuthAccessToken(requestToken, verifier[0]);
			} catch (TwitterException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken token) {
			if (token == null) {
				listener.onError("No access token");
				return;
			}
			// Token and secret are saved, so later handlers can restore the login from
			// preferences.
			prefs.edit().putString(TOKEN, token.getToken())
					.putString(SECRET, token.getTokenSecret()).commit();
			// The client that completed the exchange becomes the shared one used for posting.
			twitterObj = twitter;
			listener.onComplete(token.getScreenName());
		}
	}
}
