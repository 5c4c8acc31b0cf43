/*
 * Loads the feed, keeps only its video articles and lists each one with a title and thumbnail.
 * onCreateView inflates the list and starts VideosTask at once. The task reads the whole response
 * as one string and puts articles whose "type" is "video" into maps with "title", "url" and
 * "images" keys. onPostExecute binds them through a SimpleAdapter whose binder sends the image
 * cells to ImageLoader, and a tap opens VideoActivity with the chosen article's URL and title.
 */
package com.zenmebex.ar.nst;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zenmebex.ar.nst.util.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the feed's video articles; a tap plays one in VideoActivity.
 */
public class VideosMainFragment extends Fragment {
	/**
	 * Feed address read by VideosTask.
	 */
	private static final String URL = "http://feed.example/";
	private ListView listView;
	private VideosTask videosTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle("Videos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.videos_lv_layout, container, false);
		// Kept in a field so onPostExecute can set the adapter later.
		listView = (ListView) view.findViewById(R.id.videoListView);
		// Started each time the view is created, so recreating the view downloads the feed again.
		videosTask = new VideosTask();
		videosTask.execute(URL);
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// videosTask is assigned in onCreateView, so this check relies on the view having been
		// created.
		if (videosTask.getStatus() == AsyncTask.Status.RUNNING) {
			videosTask.cancel(true);
		}
	}

	/**
	 * Downloads and parses the feed; null when it cannot be read.
	 */
	private class VideosTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... url) {
			ArrayList<HashMap<String, String>> videos = new ArrayList<HashMap<String, String>>();
			try {
				InputStream in = new URL(url[0]).openStream();
				// The "\\A" delimiter makes next() return the whole stream as one token; an empty
				// response throws NoSuchElementException, which the catch treats as failure.
				JSONArray articles = new JSONObject(new Scanner(in, "UTF-8")
						.useDelimiter("\\A").next()).getJSONArray("articles");
				in.close();
				for (int i = 0; i < articles.length(); i++) {
					JSONObject article = articles.getJSONObject(i);
					// optString returns "" for a missing key, so an article without "type" is
					// skipped instead of failing the whole list.
					if (article.optString("type").equals("video")) {
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("title", article.optString("title"));
						hm.put("url", article.optString("url"));
						hm.put("images", article.optString("images")
								.replaceAll("\\[\"", "").replaceAll("\"\\]", "")
								.replaceAll("\\\\", ""));
						videos.add(hm);
					}
				}
			} catch (Exception e) {
				Log.d("Videos", e.toString());
				return null;
			}
			return videos;
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> videos) {
			// null means the download or parse failed; a feed with no videos gives an empty list
			// and no message.
			if (videos == null) {
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
				return;
			}
			final ImageLoader imageLoader = new ImageLoader(getActivity());
			// "title" fills articleTitle and "images" fills thumbnail, paired by their place in
			// the two arrays.
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), videos,
					R.layout.videos_lv_item, new String[] { "title", "images" },
					new int[] { R.id.articleTitle, R.id.thumbnail });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String text) {
					// Returning true tells SimpleAdapter the image is handled; false lets it set
					// the title text itself.
					if (view instanceof ImageView) {
						imageLoader.DisplayImage(text, (ImageView) view);
						return true;
					}
					return false;
				}
			});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(getActivity(), VideoActivity.class);
					// The row position indexes videos directly, because the adapter shows the list
					// in the same order.
					intent.putExtra("videoFilename", videos.get(position).get("url"));
					intent.putExtra("video_name", videos.get(position).get("title"));
					startActivity(intent);
				}
			});
		}
	}
}
