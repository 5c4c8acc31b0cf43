package com.zenmebex.ar.nst;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.zenmebex.ar.nst.util.ArContent;
import com.zenmebex.ar.nst.util.ConnectionDetector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial Activity for the launch of the AR module.
 * Downloads the ar_configurations.json file from the server.
 * Generates a list of markers required for AR rendering based on the downloaded json file.
 * Checks whether each file is an old or a new one and downloads or removes it accordingly
 *
 */
public class ArInitialActivity extends Activity {

	// Server URL, File path and etc
	private final String HOST_URL = "http://ar-server.example";
	private final String CONFIG_FILE_URL = "http://ar-server.example/ar_configurations.xml";
	private final String CONTENT_URL = "http://ar-server.example/ar_configurations.json";
	private final String FILE_DIRECTORY = "/.NSTCache/ArAssets";
	private final String CONFIG_FILE_NAME = "ar_configurations.xml";

	// Variable initialisation
	File assetsDir;
	Context context;
	ConnectionDetector connection;
	DownloadJsonTask downloadJsonTask;
	JsonParserTask jsonParserTask;
	ProgressDialog progressDialog;
	ProgressBar progressBar;
	private ArrayList<ArContent> arDataList;

	/**
	 * Call initial resources and perform the
	 * initial process to download the ar_configurations.json file
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_initial_layout);

		// The application context is handed to ConnectionDetector in the background task. It does
		// not hold onto this activity.
		context = getApplicationContext();

		// The task starts before the dialog and assetsDir are set. Its callbacks run on the main
		// thread only after onCreate returns, so both are assigned before the parser task reads
		// them.
		startDownload();

		// Instantiate a Progress Dialog for the file downloads
		progressDialog = new ProgressDialog(this);

		// Set the dialog title to 'Downloading...'
		progressDialog.setTitle("Downloading...");

		// Set the dialog message to 'Please wait...'
		progressDialog.setMessage("Please wait...");

		// Cancelling this dialog cancels the download
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setIcon(R.drawable.ic_download);
		// The back key cancels the dialog, which stops both tasks through cancelDownload.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDownload();
			}
		});

		progressDialog.setCanceledOnTouchOutside(false);
		// Kept hidden until the first file download reports progress.
		progressDialog.hide();

		// If external storage is not mounted, assetsDir stays null. The config download is then
		// skipped, and the item loop throws inside its try, so the sync ends with a null result.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			assetsDir = new File(Environment.getExternalStorageDirectory(), FILE_DIRECTORY);
		}
		// Runs only when the directory does not exist yet. The empty config file is replaced by
		// the later download.
		if (assetsDir != null && !assetsDir.exists()) {
			assetsDir.mkdirs();
			// .nomedia keeps the media scanner from indexing the cached images and videos.
			File notMedia = new File(assetsDir.getPath() + "/" + ".nomedia");
			File configFile = new File(assetsDir.getPath() + "/" + CONFIG_FILE_NAME);

			try {
				notMedia.createNewFile();
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen stops the sync. It restarts only when onCreate runs again.
		cancelDownload();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Hide the dialog box while back button is pressed
		cancelDownload();
	}

	/**
	 * Start downloading the json content
	 */
	private void startDownload() {
		downloadJsonTask = new DownloadJsonTask();
		// Start downloading ar_configurations.json file from server
		downloadJsonTask.execute(CONTENT_URL);
	}


	/**
	 * Cancel the download and terminate the json parsing process
	 */
	private void cancelDownload() {
		if (progressDialog != null || progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (downloadJsonTask != null && downloadJsonTask.getStatus() == AsyncTask.Status.RUNNING) {
			// A cancelled AsyncTask skips onPostExecute, so no next activity is started after a
			// cancel.
			downloadJsonTask.cancel(true);
		}
		if (jsonParserTask != null && jsonParserTask.getStatus() == AsyncTask.Status.RUNNING) {
			jsonParserTask.cancel(true);
		}
	}

	// A class extends AsyncTask to download 'ar_configurations.json' file from server
	private class DownloadJsonTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		// Downloading json data
		@Override
		protected String doInBackground(String... url) {
			// A null result, or the empty string downloadUrl returns on failure, fails to parse in
			// JsonParserTask. That task then returns null and opens MainFragmentActivity.
			String data = null;
			try {
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			// Start a new Async task JsonParserTask
			jsonParserTask = new JsonParserTask();
			// Invoke the Json Parser Task
			jsonParserTask.execute(data);
		}

		/**
		 * A download method to download the 'ar_configurations.json' file from server
		 */
		private String downloadUrl(String strUrl) throws IOException {
			String data = "";
			InputStream iStream = null;
			try {
				URL url = new URL(strUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// Define the timeout time before an exception thrown
				urlConnection.setReadTimeout(5000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();
				// Reading data from url
				iStream = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				// readLine drops line breaks. Lines are joined without separators, which leaves
				// valid JSON intact.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				data = sb.toString();
				br.close();

			} catch (Exception e) {
				Log.d("Exception while downloading url", e.toString());
			} finally {
				if (iStream != null) {
					iStream.close();
				}
			}
			return data;
		}
	}

	/**
	 * A class extends AsyncTask to parse the json data downloaded by DownloadJsonTask.
	 * Downloads the missing files and removes the ones no longer in use.
	 * Start new activities based on the outcome of the task.
	 */
	private class JsonParserTask extends
			AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

		JSONArray jArray;
		String data = "";

		ArrayList<HashMap<String, String>> downloadedList;
		ArContent arContent;
		String arItemId, arDataUrl, arMarkerUrl;
		String arDataName, arMarkerName;
		String[] arDataUrlValues, arMarkervalues;
		private int currentItemDownload, noOfURLs;

		/**
		 * Do the parsing process in the background and download the files that are missing
		 */
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... url) {

			// instantiate an object of ConnectionDetector to check for internet connection
			connection = new ConnectionDetector(context);
			// To store all the data in json
			ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
			// To store all the data that needed to be downloaded
			ArrayList<HashMap<String, String>> toDownloadArrayList = new ArrayList<HashMap<String, String>>();
			// To store the AR content passed to the next activity
			arDataList = new ArrayList<ArContent>();
			downloadedList = new ArrayList<HashMap<String, String>>();

			// if there is internet connection available and storage to keep the file
			if (assetsDir != null && connection.isConnectingToInternet()) {
				// This overwrites the empty config file created in onCreate. It runs without
				// progress updates, so the dialog stays hidden.
				downloadFileFromUrl(CONFIG_FILE_URL, CONFIG_FILE_NAME, false);
			}

			try {
				ArrayList<File> existingArList = getFileList(FILE_DIRECTORY);

				ArrayList<File> newArDataList = new ArrayList<File>();
				ArrayList<File> newArMarkerList = new ArrayList<File>();

				jArray = new JSONArray(url[0]);
				arrayList = getArrayList(jArray);

				// Collect the files of every item that are not yet on the device
				for (int i = 0; i < arrayList.size(); i++) {
					HashMap<String, String> hashmap = arrayList.get(i);

					arItemId = hashmap.get("itemId");
					arDataUrl = hashmap.get("itemArData");
					arMarkerUrl = hashmap.get("itemMarker");

					// The local file name is the last path segment of the server path. For
					// example, "/uploads/marker/12/tag.png" becomes "tag.png". Items whose URLs
					// end in the same name share one local file.
					arDataUrlValues = arDataUrl.split("/");
					arMarkervalues = arMarkerUrl.split("/");
					arDataName = arDataUrlValues[arDataUrlValues.length - 1];
					arMarkerName = arMarkervalues[arMarkervalues.length - 1];

					int dataCount = 0;

					// initialise file object for AR Data
					File dataFile = new File(assetsDir.getPath() + "/" + arDataName);
					// Check weather AR Data file exists or not
					if (!dataFile.exists()) {
						HashMap<String, String> toDownloadHashmap = new HashMap<String, String>();
						// Item URLs are server-relative paths, so the host is prefixed here.
						toDownloadHashmap.put("fileUrl", HOST_URL + arDataUrl);
						toDownloadHashmap.put("fileName", arDataName);
						toDownloadArrayList.add(toDownloadHashmap);
						++dataCount;
						Log.d("dataCount : ", Integer.toString(dataCount));
						Log.d("dataFile : ", dataFile.getPath());
					}
					// initialise file object for AR Marker
					File markerFile = new File(assetsDir.getPath() + "/" + arMarkerName);
					if (!markerFile.exists()) {
						HashMap<String, String> toDownloadHashmap = new HashMap<String, String>();
						toDownloadHashmap.put("fileUrl", HOST_URL + arMarkerUrl);
						toDownloadHashmap.put("fileName", arMarkerName);
						toDownloadArrayList.add(toDownloadHashmap);
						++dataCount;
						Log.d("markerCount : ", Integer.toString(dataCount));
						Log.d("markerFile : ", markerFile.getPath());
					}
					Log.d("totalCount : ", Integer.toString(dataCount));

					// Both files are listed whether or not they already exist, so the cleanup loop
					// below keeps them.
					newArDataList.add(dataFile);
					newArMarkerList.add(markerFile);
					// Save data files in this list so that it can be passed to next activity
					arContent = new ArContent(arDataName, arItemId);
					arDataList.add(arContent);
				}

				// Remove old files that are no longer in use
				for (int i = 0; i < existingArList.size(); i++) {
					// contains relies on File.equals, which compares path strings. getFileList and
					// assetsDir must therefore build the same path for the same file.
					if (newArDataList.contains(existingArList.get(i))) {
						System.out.println("File found : " + existingArList.get(i));
					}
					else if (newArMarkerList.contains(existingArList.get(i))) {
						System.out.println("File found : " + existingArList.get(i));
					}
					else {
						File dFile = new File(existingArList.get(i).getPath());
						dFile.delete();
						System.out.println("File deleted : " + dFile.getPath());
					}
				}
				// Download all new files
				for (int i = 0; i < toDownloadArrayList.size(); i++) {
					HashMap<String, String> hashmap = toDownloadArrayList.get(i);

					noOfURLs = toDownloadArrayList.size();
					currentItemDownload = i;

					String fileUrl = hashmap.get("fileUrl");
					String fileName = hashmap.get("fileName");

					// A file skipped for lack of connection stays missing. Its item is still in
					// arDataList and is retried on the next launch.
					if (connection.isConnectingToInternet()) {
						downloadFileFromUrl(fileUrl, fileName, true);
					}
				}

			} catch (Exception e) {
				Log.d("Exception", e.toString());
				// A failed sync leaves the asset list incomplete, so the AR view is not opened
				return null;
			}
			// Return the result to onPostExecute method
			return downloadedList;
		}

		// After completing background task Dismiss the progress dialog and start new activity.
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Check progress dialog status
			if (progressDialog != null || progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// If there is no network access or the sync failed, start MainFragmentActivity
			if (result == null || !connection.isConnectingToInternet()) {
				Intent intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
				// Starting MainFragmentActivity
				startActivity(intent);
				// closing this screen
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), ArMainActivity.class);
				// passing an arrayList to the ArMainActivity which contains the list of assets.
				intent.putParcelableArrayListExtra("arDataList", arDataList);
				// Starting ArMainActivity
				startActivity(intent);
				// closing this screen
				finish();
			}
		}

		// Updating progress bar on the progressDialog View
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The dialog is created hidden. The first published progress value makes it visible.
			progressDialog.show();
			progressDialog.setProgress(progress[0]);
		}

		// Get a list of files in the directory
		private ArrayList<File> getFileList(String fileDir) {
			ArrayList<File> fileList = new ArrayList<File>();
			// construct file object with accessible path
			File filesDir = new File(Environment.getExternalStorageDirectory().getPath() + fileDir);
			// listFiles returns null when the directory is missing. The loop then throws inside
			// the caller's try.
			File[] list = filesDir.listFiles();
			for (File f : list) {
				// The extension match is case-sensitive. Only these five endings are candidates
				// for deletion.
				if (f.getAbsolutePath().endsWith(".3g2") || f.getAbsolutePath().endsWith(".png")
						|| f.getAbsolutePath().endsWith(".jpg") || f.getAbsolutePath().endsWith(".PNG")
						|| f.getAbsolutePath().endsWith(".JPG")) {
					fileList.add(f);
				}
			}
			return fileList;
		}

		/**
		 * Function to download the file from server
		 * Takes in the 'configUrl' and the 'showProgress' flag as input
		 * Update progress bar on the progressBar present in the progressDialog if showProgess == true
		 */
		public void downloadFileFromUrl(String configUrl, String fileName, boolean showProgress) {
			// the connection to the server
			HttpURLConnection urlConnection = null;
			try {
				// construct the file URL for the file to be downloaed
				URL url = new URL(configUrl);
				// Initialise file object
				File file = new File(assetsDir, fileName);

				long startTime = System.currentTimeMillis();

				// Initialise url and start downloading
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(5000);

				// Get the file size
				int lengthOfFile = urlConnection.getContentLength();

				// Initialise streaming the data
				InputStream is = urlConnection.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
				// The whole file is held in memory and written only after the last read. A read
				// that fails midway therefore never creates the file, and it is fetched again on
				// the next launch.
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				byte[] buff = new byte[1024 * 5];
				long total = 0;

				while ((current = inStream.read(buff)) != -1) {
					total += current;
					int progressValue = (int) ((total * 100) / lengthOfFile);
					// To limit the updates on progress bar
					if (showProgress == true) {
						// Progress is published only when the percentage is a multiple of 7 or 13
						// (0, 7, 13, 14, 21, 26, ...). Several reads that land on the same
						// percentage publish it again.
						if (progressValue % 7 == 0 || progressValue % 13 == 0) {
							publishProgress(progressValue);
						}
					}
					baf.append(buff, 0, current);
				}
				// Initialise streaming the data out to a file
				FileOutputStream outStream = new FileOutputStream(file);
				outStream.write(baf.toByteArray());
				outStream.flush();
				outStream.close();
				inStream.close();
				is.close();

				Log.d("DownloadManager", "download ready in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
				Log.d("DownloadManager", "download begining");
				Log.d("DownloadManager", "download url:" + url);
				Log.d("DownloadManager", "downloaded file name:" + fileName);

			} catch (IOException e) {
				Log.d("DownloadManager", "Error: " + e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		/**
		 * A function that convert the 'JsonArray' to 'ArrayList'
		 * @returns an arrayList that contains all the data present in 'jArray'
		 */
		private ArrayList<HashMap<String, String>> getArrayList(JSONArray jArray) {
			ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
			// For each loop to store data from JsonArray to ArrayList
			for (int i = 0; i < jArray.length(); i++) {
				try {
					// An element that is not a JSON object is logged and skipped. The remaining
					// items are still returned.
					HashMap<String, String> hm = getItem((JSONObject) jArray.get(i));
					arrayList.add(hm);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return arrayList;
		}

		/**
		 * A function that convert the 'JsonObject' to 'HashMap'
		 * @returns a HashMap which contains the required item in the 'jObject'
		 */
		private HashMap<String, String> getItem(JSONObject jObject) {
			// All reads come before any put, so one missing field leaves this map empty. The item
			// loop then fails on the null URL, and the whole sync returns null.
			HashMap<String, String> hashmap = new HashMap<String, String>();
			try {
				String itemArData = jObject.getJSONObject("ar_data").getString("url");
				String itemContentType = jObject.getString("content_type");
				String itemCreatedAt = jObject.getString("created_at");
				String itemId = jObject.getString("id");
				String itemMarker = jObject.getJSONObject("marker").getString("url");
				String itemUpdatedAt = jObject.getString("updated_at");

				hashmap.put("itemArData", itemArData);
				hashmap.put("itemContentType", itemContentType);
				hashmap.put("itemCreatedAt", itemCreatedAt);
				hashmap.put("itemId", itemId);
				hashmap.put("itemMarker", itemMarker);
				hashmap.put("itemUpdatedAt", itemUpdatedAt);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return hashmap;
		}
	}
}
