/*
 * Shows the articles of the feed whose URL arrives in the fragment arguments, with actions to
 * refresh, switch to a map of the same feed, or open an article. The first download starts when
 * the options menu is inflated. DownloadTask parses each article in the background into a map with
 * "article..." keys, and its onPostExecute binds those maps to PopularListAdapter. A tap reads the
 * same maps by the EXTRAS keys to fill the details Intent, so the keys built in doInBackground
 * must match EXTRAS. onStop cancels a download that is still running.
 */
package com.zenmebex.ar.nst;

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

import com.zenmebex.ar.nst.util.parseJson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one classified feed (arguments "URL" and "MenuTitle"); a tap opens NewsDetailsActivity and
 * the map item shows the feed in KlassifiedMainFragment.
 */
public class ClassfiedSectiomFragment extends Fragment {
	/**
	 * Article JSON keys copied as they are; each becomes the map key "article" plus the name with
	 * its first letter in capitals, e.g. "abstract" gives "articleAbstract".
	 */
	private static final String[] FIELDS = { "title", "abstract", "body",
			"date", "url" };
	/**
	 * Map keys forwarded as Intent extras on a tap; "articleLat", "articleLng" and "articleImages"
	 * are filled separately in doInBackground, not from FIELDS.
	 */
	private static final String[] EXTRAS = { "articleTitle", "articleBody",
			"articleLat", "articleLng", "articleUrl", "articleImages" };
	private String URL;
	private String menuTitle;
	private Menu mOptionsMenu;
	private DownloadTask downloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Both "URL" and "MenuTitle" are expected in the arguments; without arguments
		// getArguments() is null and this line throws.
		URL = getArguments().getString("URL");
		menuTitle = getArguments().getString("MenuTitle");
		getActivity().getActionBar().setTitle(menuTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popular_lv_layout, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			startDownload();
			return true;
		// The map fragment gets the same URL and title, so it shows the same feed.
		case R.id.menu_map:
			Fragment newContent = new KlassifiedMainFragment();
			Bundle bundle = new Bundle();
			bundle.putString("URL", URL);
			bundle.putString("MenuTitle", menuTitle);
			newContent.setArguments(bundle);
			((MainFragmentActivity) getActivity()).switchContent(newContent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so setRefreshing can find the refresh item; until this runs mOptionsMenu is null
		// and setRefreshing does nothing.
		mOptionsMenu = menu;
		inflater.inflate(R.menu.map_refresh_menu, menu);
		// Each time the menu is created a new download starts and replaces the reference in
		// downloadTask.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a running task is cancelled; a cancelled AsyncTask runs onCancelled instead of
		// onPostExecute, so it does not touch the view after the fragment stops.
		if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadTask.cancel(true);
		}
	}

	private void startDownload() {
		// A new task is needed for every load because an AsyncTask can be executed only once.
		downloadTask = new DownloadTask();
		downloadTask.execute(URL);
	}

	private void setRefreshing(boolean refreshing) {
		if (mOptionsMenu != null) {
			MenuItem mRefresh = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshing) {
				// Replaces the refresh icon with a progress layout while loading; setting null
				// brings the icon back.
				mRefresh.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}

	/**
	 * Fetches and parses the feed; null when it can't be read.
	 */
	private class DownloadTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			setRefreshing(true);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... url) {
			// url[0] is the URL passed by startDownload; a null or malformed response makes the
			// lines in the try below throw, which yields a null result.
			JSONObject json = parseJson.getAllSections(new StringBuilder(url[0]), "GET");
			try {
				// Any missing key, wrong type or null response throws here or below, and the whole
				// list becomes null, so one bad article discards all of them.
				JSONArray jArray = json.getJSONArray("articles");
				ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject article = jArray.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					for (String f : FIELDS) {
						hm.put("article" + Character.toUpperCase(f.charAt(0))
								+ f.substring(1), article.getString(f));
					}
					hm.put("articleImages", article.getString("images").replaceAll("\\[\"", "")
							.replaceAll("\"\\]", "").replaceAll("\\\\", ""));
					// "latlong" is expected as "lat,lng", e.g. "3.1,101.6" gives "3.1" and
					// "101.6"; a value without a comma throws ArrayIndexOutOfBoundsException,
					// which the catch turns into a null list.
					String[] latlong = article.getString("latlong").split(",");
					hm.put("articleLat", latlong[0]);
					hm.put("articleLng", latlong[1]);
					articles.add(hm);
				}
				return articles;
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
			setRefreshing(false);
			// null comes only from the catch in doInBackground; an empty feed gives an empty list
			// and no toast.
			if (result == null) {
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// getView() is the layout inflated in onCreateView.
			ListView lv = (ListView) getView().findViewById(R.id.popularListView);
			lv.setAdapter(new PopularListAdapter(getActivity(), result));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							NewsDetailsActivity.class);
					for (String extra : EXTRAS) {
						// The tapped row's map supplies each EXTRAS key; result is final, so the
						// listener reads the same list the adapter shows.
						intent.putExtra(extra, result.get(position).get(extra));
					}
					startActivity(intent);
				}
			});
		}
	}
}
