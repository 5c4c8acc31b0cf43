/*
 * Runs an augmented-reality camera view that plays a video on a tracked target. onCreate starts a
 * background extraction of the APK assets, and loadContents waits for it before building a
 * movie-textured screen geometry; the tracking configuration itself is read from a folder on
 * external storage. On each tracking event the callback handler maps the tracked coordinate system
 * to an entry of the intent's arDataList. It loads that entry's video onto the screen and toggles
 * the tracking indicators. videoFilename and itemPosition are written by the callback and read by
 * the two button handlers.
 */
package com.zenmebex.ar.nst;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.zenmebex.ar.nst.util.ArContent;
import com.metaio.sdk.ARViewActivity;
import com.metaio.sdk.MetaioDebug;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IMetaioSDKCallback;
import com.metaio.sdk.jni.MovieTextureStatus;
import com.metaio.sdk.jni.TrackingValues;
import com.metaio.sdk.jni.TrackingValuesVector;
import com.metaio.sdk.jni.Vector3d;
import com.metaio.tools.io.AssetsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ArMainActivity extends ARViewActivity {

	// handles SDK callbacks
	private MetaioSDKCallbackHandler mCallbackHandler;

	// the geometry with the movie texture
	private IGeometry mScreen;
	// Custom ar data list
	private ArrayList<ArContent> arDataList;
	private final String CONFIG_FILE_NAME = "ar_configurations.xml";
	/**
	 * Relative to the external storage root; loadContents and onTrackingEvent both build paths
	 * from it, so the config file and the video files must sit in the same folder.
	 */
	private final String FILE_DIRECTORY = "/.NSTCache/ArAssets";
	private File assetsDir;
	AssetsExtracter extracterTask;
	SharedPreferences prefs;
	/**
	 * Until a target has been tracked, the button handlers pass on this empty name and the -1
	 * position.
	 */
	private String videoFilename = "";
	private int itemPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		ActionBar mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#33000000")));

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");
		
		MetaioDebug.enableLogging(true);
		extracterTask = new AssetsExtracter();
		extracterTask.execute(0);
		mCallbackHandler = new MetaioSDKCallbackHandler();

		arDataList = getIntent().getParcelableArrayListExtra("arDataList");

		Bundle extras = getIntent().getExtras();

		prefs = getSharedPreferences("com.zenmebex.ar.nst.prefs",
				MODE_PRIVATE);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The GUI stays hidden until onSDKReady in the callback handler makes it visible again.
		if (!mRendererInitialized) {
			// hide the GUI until the renderer is initialized
			mGUIView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (extracterTask != null
				&& extracterTask.getStatus() == AsyncTask.Status.RUNNING) {
			// If the task is cancelled, extracterTask.get() in loadContents throws, and the catch
			// there logs the loading error.
			extracterTask.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is routed through exitAR, so it opens MainFragmentActivity instead of returning to
		// whatever activity started this one.
		exitAR();
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			exitAR();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Starts the main screen first and then finishes, so this AR activity does not remain on the
	 * back stack.
	 */
	private void exitAR() {
		Intent intent = new Intent(getApplicationContext(),
				MainFragmentActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected int getGUILayout() {
		return R.layout.ar_view_layout;
	}

	/**
	 * Hands the video file last selected by onTrackingEvent to VideoActivity.
	 */
	public void onButtonClick(View v) {

		MovieTextureStatus status = mScreen.getMovieTextureStatus();

		long time = status.getCurrentPosition();

		Intent intent = new Intent(getApplicationContext(),
				VideoActivity.class);
		intent.putExtra("videoFilename", videoFilename);
		startActivity(intent);

	}

	/**
	 * itemPosition is the zero-based arDataList index of the last tracked target, or -1 if none
	 * has been tracked yet.
	 */
	public void onMoreInfoClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				ArDetailsTabActivity.class);
		intent.putExtra("itemPosition", itemPosition);
		startActivity(intent);
	}

	@Override
	protected void loadContents() {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, assetsDir stays null; the path built below then throws,
			// the catch logs an error, and no movie geometry is created.
			assetsDir = new File(Environment.getExternalStorageDirectory(), FILE_DIRECTORY);
		}
		
		try {
			// load tracking configuration
			String filepath = assetsDir.getPath() + "/" + CONFIG_FILE_NAME;
			// The result is only logged, and the movie geometry is still loaded even when this
			// returns false.
			boolean result = metaioSDK.setTrackingConfiguration(filepath);
			MetaioDebug.log("Tracking data loaded: " + result);

			// This path comes from the APK assets, unlike the tracking file, so it waits for
			// AssetsExtracter to have extracted them.
			extracterTask.get();
			String moviePath = AssetsManager.getAssetPath("Assets1/sintel.3g2");
			if (moviePath != null) {
				mScreen = metaioSDK.createGeometryFromMovie(moviePath);

				if (mScreen != null) {
					// Enlarges the movie plane sevenfold on every axis.
					mScreen.setScale(new Vector3d(7.0f, 7.0f, 7.0f));
					MetaioDebug.log("Loaded geometry " + moviePath);
				} else
					MetaioDebug.log(Log.ERROR, "Error loading geometry: "
							+ moviePath);
			}
		} catch (Exception e) {
			MetaioDebug.log(Log.ERROR, "Error loading contents");
		}
	}

	@Override
	protected void onGeometryTouched(IGeometry geometry) {
	}

	@Override
	public void onDrawFrame() {
		super.onDrawFrame();
	}

	@Override
	protected IMetaioSDKCallback getMetaioSDKCallbackHandler() {
		return mCallbackHandler;
	}

	/**
	 * Posts the change to the UI thread, so it can be called from the SDK callbacks. Afterwards
	 * exactly one of the two indicators is visible.
	 */
	private void updateUI(final Boolean isTrackingState) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isTrackingState) {
					findViewById(R.id.arViewTracking).setVisibility(View.VISIBLE);
					findViewById(R.id.arViewNotTracking).setVisibility(View.GONE);
				} else {
					findViewById(R.id.arViewNotTracking).setVisibility(View.VISIBLE);
					findViewById(R.id.arViewTracking).setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * An async task that extracts all the assets of the apk. True is returned
	 * if everything was extracted correctly, otherwise the activity finishes.
	 */
	private class AssetsExtracter extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				AssetsManager.extractAllAssets(getApplicationContext(), true);
			} catch (IOException e) {
				MetaioDebug.printStackTrace(Log.ERROR, e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MetaioDebug.log("Extracting assets successful");
			} else {
				MetaioDebug
						.log(Log.ERROR,
								"Error extracting assets, closing the application...");
				// A failed extraction closes the activity instead of letting it run with missing
				// assets.
				ArMainActivity.this.finish();
			}
		}
	}

	final private class MetaioSDKCallbackHandler extends IMetaioSDKCallback {
		/**
		 * Coordinate system ID whose video is currently loaded on mScreen; -1 means none is
		 * loaded, so the next tracked target always loads its video.
		 */
		private int coordinate = -1;

		@Override
		public void onSDKReady() {
			// show GUI
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGUIView.setVisibility(View.VISIBLE);
				}
			});

		}

		@Override
		public void onTrackingEvent(TrackingValuesVector trackingValues) {
			super.onTrackingEvent(trackingValues);
			// Only the first tracking value is examined; any further values in the vector are
			// ignored.
			TrackingValues trackingValue = trackingValues.get(0);
			int cosId = trackingValue.getCoordinateSystemID();
			MetaioDebug.log("Tracking state for COS "
					+ trackingValue.getCoordinateSystemID() + " is "
					+ trackingValue.getState());
			File assetFile;

			// Rebuilt on every event. Each entry pairs the file named by getArContentName under
			// FILE_DIRECTORY with the item's ArId, in arDataList order.
			ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
			for (int index = 0; index < arDataList.size(); index++) {
				assetFile = new File(
						Environment.getExternalStorageDirectory().getPath() + FILE_DIRECTORY,
						arDataList.get(index).getArContentName());
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("files", assetFile);
				hm.put("itemId", arDataList.get(index).getArId());
				fileList.add(hm);
			}
			
			MetaioDebug.log(trackingValue.getTranslation() + ", "
					+ trackingValue.getRotation().getEulerAngleRadians());

			// Play the content belonging to the tracked coordinate system
			if (trackingValue.isTrackingState()) {
				// Coordinate system IDs are used one-based against the list: a cosId of 2 selects
				// arDataList index 1. Every tracked cosId must therefore lie between 1 and
				// arDataList.size().
				itemPosition = cosId - 1;

				String itemId = (String) fileList.get(cosId - 1).get("itemId");
				File file = (File) fileList.get(cosId - 1).get("files");
				videoFilename = file.getPath();
				// The stored flag is read here only for the log line further down.
				Boolean id = prefs.getBoolean(itemId, false);
				String url = "http://ar.newsportal.example/ar_contents/" + itemId + ".json"; 
				// Make http call
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// Prepare a request object
		            HttpGet httpget = new HttpGet(url);
		            // Execute the request
		            HttpResponse response;
		            response = httpclient.execute(httpget);
		            httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.d("[GET REQUEST]", "Network exception", e);
				}

				Log.d("itemId : ", itemId);

				MetaioDebug.log("mScreen.getCoordinateSystemID() 1 : "
						+ coordinate);
				// The video is reloaded only when a different target is tracked. For example,
				// tracking 2, then 2 again, then 3 loads the texture for 2, then only refreshes
				// the indicator, then loads the texture for 3.
				if (cosId != coordinate) {
					boolean success = mScreen != null && mScreen.setMovieTexture(videoFilename);

					if (success) {
						mScreen.setCoordinateSystemID(cosId);
						mScreen.startMovieTexture(true);
						updateUI(true);
						// Reading the ID back from mScreen records the target whose video is now
						// playing.
						coordinate = mScreen.getCoordinateSystemID();
					} else {
						updateUI(false);
						// Resetting to -1 makes the next tracking event retry the load.
						coordinate = -1;
					}
					MetaioDebug.log("mScreen.getCoordinateSystemID() 2 : "
							+ coordinate);
				} else {
					updateUI(true);
				}

				MetaioDebug.log("Path : " + file.getPath());
				Log.d("id : ", id.toString());
			}

			// Any non-tracking state shows the not-tracking indicator; the loaded video and
			// coordinate are kept.
			if (!trackingValue.isTrackingState()) {
				updateUI(false);
			}

		}

	}
}
