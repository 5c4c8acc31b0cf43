/*
 * Posts tweets in the background through the shared TwitterHandler.twitterObj and reports the
 * outcome with a toast. The constructor only makes a TwitterHandler, so a stored login fills
 * twitterObj. Both shareToTwitter overloads wrap the text in a StatusUpdate, the second adding a
 * place id and location, and hand it to PostTask.
 */
package com.zenmebex.ar.nst.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class TwitterSharing {

	/**
	 * Used only to show the result toast.
	 */
	private Activity activity;

	public TwitterSharing(Activity activity, String consumerKey,
			String consumerSecret) {
		this.activity = activity;
		// A handler made with the stored access token sets up TwitterHandler.twitterObj.
		new TwitterHandler(activity, consumerKey, consumerSecret);
	}

	public void shareToTwitter(String status) {
		new PostTask().execute(new StatusUpdate(status));
	}

	public void shareToTwitter(String status, String placeId,
			GeoLocation location) {
		// The place id and location are attached to the same update as the text.
		new PostTask().execute(new StatusUpdate(status).placeId(placeId)
				.location(location));
	}

	private class PostTask extends AsyncTask<StatusUpdate, Void, Boolean> {

		@Override
		protected Boolean doInBackground(StatusUpdate... update) {
			try {
				// Runs off the main thread; a TwitterException becomes false instead of
				// propagating.
				TwitterHandler.twitterObj.updateStatus(update[0]);
				return true;
			} catch (TwitterException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Runs on the main thread, where a toast may be shown.
			Toast.makeText(activity,
					sent ? "Tweet sent" : "Tweet could not be sent",
					Toast.LENGTH_SHORT).show();
		}
	}
}
