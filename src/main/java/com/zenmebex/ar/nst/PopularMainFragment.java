/*
 * Shows the most popular articles. When the options menu is created, or its refresh item is
 * tapped, a DownloadTask fetches the feed text in the background and hands it to a
 * ListViewLoaderTask. That task parses the "articles" array into one string map per article and
 * builds a PopularListAdapter. The loader's onPostExecute puts the adapter on popularListView and
 * makes each row open PopularDetailsActivity with that article's fields as extras. The refresh
 * item shows a progress view while a download runs, and onStop cancels whichever task is still
 * running.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularMainFragment extends Fragment {
	/**
	 * Every download, first load or refresh, fetches this same address.
	 */
	private static final String URL = "http://feed.example/";
	private ListViewLoaderTask listViewLoaderTask;
	/**
	 * Written by ListViewLoaderTask on its background thread; the list view gets the adapter
	 * through onPostExecute's parameter, not through this field.
	 */
	private PopularListAdapter adapter;
	private DownloadTask downloadTask;
	/**
	 * Stays null until onCreateOptionsMenu runs, so setRefreshing does nothing before then.
	 */
	private Menu mOptionsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must have an action bar, or getActionBar returns null and this call
		// fails.
		getActivity().getActionBar().setTitle("Most Popular");
		// Without this the framework never calls onCreateOptionsMenu, which is where the first
		// download starts, so the list would never load.
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container, no layout is inflated and the fragment has no view.
		return container == null ? null : inflater.inflate(
				R.layout.popular_lv_layout, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true only for the refresh item; other items take the superclass's answer.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			startDownload();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Stored before startDownload so DownloadTask.onPreExecute can find the refresh item and
		// show the progress view.
		mOptionsMenu = menu;

		inflater.inflate(R.menu.refresh_menu, menu);

		// The first load starts here, so each time the options menu is built a fresh download
		// begins.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a task still RUNNING is cancelled; a PENDING or FINISHED task is left alone.
		if (listViewLoaderTask != null
				&& listViewLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
			listViewLoaderTask.cancel(true);
		}
		if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadTask.cancel(true);
			// A cancelled task skips onPostExecute, so the refresh item is reset here
			setRefreshing(false);
		}
	}

	/**
	 * Each call cancels the download still running and replaces downloadTask.
	 */
	private void startDownload() {
		// A download still running is dropped, so only the latest one posts its result
		if (downloadTask != null) {
			// cancel(true) also interrupts the worker thread; a task that has already finished is
			// not affected.
			downloadTask.cancel(true);
		}
		// when download task is complete, listViewLoaderTask.execute() will be
		// invoked
		downloadTask = new DownloadTask();
		downloadTask.execute(URL);
	}

	private void setRefreshing(boolean refreshing) {
		if (mOptionsMenu != null) {
			MenuItem mRefresh = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshing) {
				// Swapping in the progress layout replaces the refresh icon while loading; passing
				// null restores the icon.
				mRefresh.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}

	/**
	 * Fetches the feed body as one string off the UI thread. onPreExecute and onPostExecute run on
	 * the UI thread and bracket the download with setRefreshing.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... url) {
			String data = null;

			try {
				// Only the first URL argument is used; any exception that escapes downloadUrl
				// leaves data null, which onPostExecute reports as no connection.
				data = downloadUrl(url[0]);

			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		private String downloadUrl(String strUrl) throws IOException {
			String data = "";
			InputStream iStream = null;

			try {
				URL url = new URL(strUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// Both timeouts are 10000 ms, so a stalled connect or read fails after 10 seconds
				// instead of hanging the task.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();

				// Reading data from url
				iStream = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));

				StringBuffer sb = new StringBuffer();
				String line = "";
				// readLine drops the line breaks, so the lines are joined with nothing between
				// them. JSON text does not depend on line breaks, so parsing is unaffected.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				data = sb.toString();
				br.close();
			} catch (Exception e) {

				Log.d("Exception while downloading url", e.toString());

			} finally {
				iStream.close();
			}
			// A failure after the stream has opened is logged and "" is returned, and the loader
			// then fails to parse it.
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			setRefreshing(false);
			// Only null counts as failure here; an empty string still goes to the loader, whose
			// parse failure raises the same toast.
			if (result != null) {
				// Start listViewLoaderTask, passing in the JSON
				listViewLoaderTask = new ListViewLoaderTask();
				listViewLoaderTask.execute(result);
			} else {
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Parses in the background and wires the list on the UI thread. jObject and jArray are
	 * per-task fields, so jArray starts null in every new task.
	 */
	private class ListViewLoaderTask extends
			AsyncTask<String, Void, PopularListAdapter> {
		// Doing the parsing of the downloaded JSON string in the background
		JSONObject jObject;

		JSONArray jArray;

		@Override
		protected PopularListAdapter doInBackground(final String... strJson) {

			ArrayList<HashMap<String, String>> articleHash = new ArrayList<HashMap<String, String>>();

			// adapter to contain a list of articles bundle in
			// HashMap<String,String>

			try {
				jObject = new JSONObject(strJson[0]);

				// Throws when there is no "articles" array, which leaves jArray null.
				jArray = jObject.getJSONArray("articles");

				articleHash = getArticles(jArray);

			} catch (Exception e) {
				Log.d("Exception", e.toString());

			}

			// A null jArray means parsing or the "articles" lookup failed. The adapter is still
			// built over the empty list, so the list shows no rows.
			if (jArray == null) {
				// Toasts must be shown from the UI thread
				final Activity activity = getActivity();
				// getActivity is null once the fragment is detached, and then no toast is shown.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "No Internet Connection",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			// instantiate the adapter with a list of articles hash
			adapter = new PopularListAdapter(getActivity(),
					articleHash);

			return adapter;

		}

		@Override
		protected void onPostExecute(final PopularListAdapter adapter) {

			// The list is looked up in the activity's view tree, so the fragment's layout must
			// already be attached there.
			ListView listView = (ListView) getActivity().findViewById(
					R.id.popularListView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {

					// position indexes the adapter's list, which keeps the order from getArticles,
					// so row n opens article n.
					HashMap<String, String> hm = adapter.getArrayList().get(
							position);

					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							PopularDetailsActivity.class);
					intent.putExtra("articleTitle", hm.get("articleTitle"));
					intent.putExtra("articleType", hm.get("articleType"));
					intent.putExtra("articleBody", hm.get("articleBody"));
					// The location extra is filled from articleType.
					intent.putExtra("location", hm.get("articleType"));
					intent.putExtra("articleLat", hm.get("articleLat"));
					intent.putExtra("articleLng", hm.get("articleLng"));
					intent.putExtra("articleUrl", hm.get("articleUrl"));
					intent.putExtra("articleImages", hm.get("articleImages"));
					startActivity(intent);

				}
			});
		}

		/**
		 * Builds one map per array entry and skips the empty ones, so an article missing any field
		 * does not appear in the list.
		 */
		private ArrayList<HashMap<String, String>> getArticles(
				final JSONArray jArray) {

			// container to hold all articles hash
			ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();

			// looping to retrieve each article one by one from the array of
			// JSON
			for (int i = 0; i < jArray.length(); i++) {
				try {
					// Call getPost to turn a single post from the array of
					// JSON into a hashmap
					HashMap<String, String> hm = getPost((JSONObject) jArray
							.get(i));

					// Add article to the list
					if (!hm.isEmpty()) articleList.add(hm);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return articleList;
		}

		/**
		 * Any missing field throws before the puts, so the map comes back empty, not partly
		 * filled. A "latlong" without a comma leaves lat and lng null.
		 */
		private HashMap<String, String> getPost(final JSONObject jObject) {
			HashMap<String, String> hashmap = new HashMap<String, String>();

			try {

				String articleId = jObject.getString("ID");

				String articleType = jObject
						.getString("type");

				String articlePublication = jObject
						.getString("pub");
				String articleSection = jObject
						.getString("section");

				String articleLatLong = jObject
						.getString("latlong");

				String articleTitle = jObject.getString("title");
				String articleAbstract = jObject
						.getString("abstract");
				String articleBody = jObject.getString("body");
				String articleDate = jObject.getString("date");
				String articleAuthor = jObject
						.getString("author");
				String articleImg = jObject.getString("images");
				// The three replacements strip a leading [" and a trailing "] and every backslash;
				// for example ["a\/b.jpg"] becomes a/b.jpg.
				String articleImages = articleImg.replaceAll("\\[\"", "")
						.replaceAll("\"\\]", "").replaceAll("\\\\", "");

				String articleUrl = jObject.getString("url");

				// For "3.1,101.6" the split gives lat "3.1" and lng "101.6"; when there are more
				// than two parts, only the first two are used.
				String array[] = articleLatLong.split(",");

				String articleLat = array.length > 1 ? array[0] : null;
				String articleLng = array.length > 1 ? array[1] : null;

				hashmap.put("articleId", articleId);
				hashmap.put("articleType", articleType);
				hashmap.put("articlePublication", articlePublication);
				hashmap.put("articleSection", articleSection);
				hashmap.put("articleLat", articleLat);
				hashmap.put("articleLng", articleLng);
				hashmap.put("articleTitle", articleTitle);
				hashmap.put("articleAbstract", articleAbstract);
				hashmap.put("articleBody", articleBody);
				hashmap.put("articleDate", articleDate);
				hashmap.put("articleAuthor", articleAuthor);
				hashmap.put("articleImages", articleImages);
				hashmap.put("articleUrl", articleUrl);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return hashmap;
		}
	}
}
