/*
 * Lists the feed's articles for one section. The fragment's arguments must carry "section" and
 * "PUB", which onCreate reads. The same download-then-parse chain as the popular list runs when
 * the options menu is created or refresh is tapped. ListViewLoaderTask keeps an article when its
 * section matches SectionSelected, or otherwise when its publication matches publisher, and shows
 * the kept articles in popularListView. Tapping a row opens PopularDetailsActivity, and onStop
 * cancels whichever task is still running.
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

public class SectionMainFragment extends Fragment {
	/**
	 * The whole feed is fetched; section filtering happens only after parsing, in getArticles.
	 */
	private static final String URL = "http://feed.example/";
	private ListViewLoaderTask listViewLoaderTask;
	private PopularListAdapter adapter;
	private DownloadTask downloadTask;
	private Menu mOptionsMenu;
	/**
	 * Read from the "PUB" argument; getArticles uses it as the fallback match.
	 */
	private String publisher;
	private String menuTitle;
	/**
	 * Read from the "section" argument; it is the action bar title and the first match in
	 * getArticles.
	 */
	private String SectionSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu runs, since that is where the first download starts.
		setHasOptionsMenu(true);
		// setArguments must have been called before this, or bundle is null and the next line
		// fails. Missing keys just give null.
		Bundle bundle = this.getArguments();
		SectionSelected = bundle.getString("section");
		publisher = bundle.getString("PUB");
		getActivity().getActionBar().setTitle(SectionSelected);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// No container means no layout is inflated.
		return container == null ? null : inflater.inflate(
				R.layout.popular_lv_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true only when the refresh item was handled.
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

		// Must be set before startDownload so onPreExecute can reach the refresh item.
		mOptionsMenu = menu;

		inflater.inflate(R.menu.refresh_menu, menu);

		// Each time the options menu is built, a new download starts here.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tasks that are PENDING or FINISHED are not cancelled.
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
			// Interrupts the old worker; a finished task is unaffected.
			downloadTask.cancel(true);
		}
		// when download task is complete, listViewLoaderTask.execute() will be
		// invoked
		downloadTask = new DownloadTask();
		downloadTask.execute(URL);
	}

	private void setRefreshing(boolean refreshing) {
		// Does nothing until onCreateOptionsMenu has stored the menu.
		if (mOptionsMenu != null) {
			MenuItem mRefresh = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshing) {
				mRefresh.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}

	/**
	 * Runs the fetch off the UI thread; the pre and post steps toggle the refresh item's progress
	 * view on the UI thread.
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
				// An exception that escapes downloadUrl leaves data null, which onPostExecute
				// turns into the no-connection toast.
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
				// A connect or read that stalls for 10000 ms (10 seconds) fails instead of
				// blocking the task.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();

				// Reading data from url
				iStream = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));

				StringBuffer sb = new StringBuffer();
				String line = "";
				// Lines are concatenated without their line breaks, which JSON parsing does not
				// need.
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
			// After a caught failure this is still "", which the loader cannot parse, and the
			// toast follows from there.
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			setRefreshing(false);
			// An empty result is not null, so it reaches the loader.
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
	 * Parses in the background, filters by section or publisher, and binds the result on the UI
	 * thread. jArray starts null in each new task.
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

				// A missing "articles" array throws and leaves jArray null.
				jArray = jObject.getJSONArray("articles");

				articleHash = getArticles(jArray);

			} catch (Exception e) {
				Log.d("Exception", e.toString());

			}

			// A null jArray marks a failed parse; the adapter below is still built, over an empty
			// list.
			if (jArray == null) {
				// Toasts must be shown from the UI thread
				final Activity activity = getActivity();
				// A detached fragment has no activity, and then the toast is skipped.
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

			// Returned even when no article matched, and the list then shows no rows.
			return adapter;

		}

		@Override
		protected void onPostExecute(final PopularListAdapter adapter) {

			// Found through the activity's views, so the fragment's layout must already be
			// attached.
			ListView listView = (ListView) getActivity().findViewById(
					R.id.popularListView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {

					// Row position indexes the filtered list in getArticles order.
					HashMap<String, String> hm = adapter.getArrayList().get(
							position);

					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							PopularDetailsActivity.class);
					intent.putExtra("articleTitle", hm.get("articleTitle"));
					intent.putExtra("articleType", hm.get("articleType"));
					intent.putExtra("articleBody", hm.get("articleBody"));
					// "location" repeats the type value.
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
		 * Keeps an entry when its section equals SectionSelected, or else when its pub equals
		 * publisher. With section "Sport" and publisher "NST", an article in "Sport" is kept, one
		 * in "Life" from "NST" is kept, and one in "Life" from another pub is dropped. A null
		 * SectionSelected never matches, so only the publisher test applies.
		 */
		private ArrayList<HashMap<String, String>> getArticles(
				final JSONArray jArray) {

			// container to hold all articles hash
			ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();

			// looping to retrieve each article one by one from the array of
			// JSON
			for (int i = 0; i < jArray.length(); i++) {

				try {

					// A non-object entry throws JSONException here, which the catch below turns
					// into a skipped entry.
					JSONObject jObject = jArray.getJSONObject(i);

					// keep articles of the selected section, or else of the
					// selected publisher
					if (jObject.getString("section").equals(SectionSelected)) {
						// Call getPost to turn a single post from the array
						// of JSON into a hashmap
						HashMap<String, String> hm = getPost(jObject);

						// Add article to the list
						if (!hm.isEmpty()) articleList.add(hm);
					} else if(jObject.getString("pub").equals(publisher)){
						// Call getPost to turn a single post from the array
						// of JSON into a hashmap
						HashMap<String, String> hm = getPost(jObject);

						// Add article to the list
						if (!hm.isEmpty()) articleList.add(hm);
					}
				} catch (JSONException e) {
					// A missing "section" or "pub" key also lands here; that article is skipped
					// and the loop goes on.
					e.printStackTrace();
				}
			}
			return articleList;
		}

		/**
		 * Any missing field empties the map; a "latlong" without a comma leaves lat and lng null.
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
				// Strips a leading [" and a trailing "] and all backslashes; for example
				// ["a\/b.jpg"] becomes a/b.jpg.
				String articleImages = articleImg.replaceAll("\\[\"", "")
						.replaceAll("\"\\]", "").replaceAll("\\\\", "");

				String articleUrl = jObject.getString("url");
				// "3.1,101.6" gives lat "3.1" and lng "101.6"; any parts beyond the second are
				// ignored.
				String array[] = articleLatLong.split(",");

				String articleLat = array.length > 1 ? array[0] : null;
				String articleLng = array.length > 1 ? array[1] : null;
				// Logs once for each article whose fields all parsed up to this point.
				Log.d("SectionSelected", "SectionSelected" + SectionSelected);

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
