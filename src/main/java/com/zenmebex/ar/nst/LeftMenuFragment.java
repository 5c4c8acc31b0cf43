/*
 * Builds the side menu as a list of fixed entries, then appends section names that a background
 * task fetches from the server. Clicks are mapped by list position either to starting an activity
 * or to a new fragment, which switchFragment passes to the hosting MainFragmentActivity. The items
 * list and newList are shared between the task and the click handler, so section rows only work
 * after the task has delivered newList. The lifecycle methods cancel a running fetch in onStop and
 * start a new one in onStart.
 */
package com.zenmebex.ar.nst;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zenmebex.ar.nst.menuitem.EntryAdapter;
import com.zenmebex.ar.nst.menuitem.EntryItem;
import com.zenmebex.ar.nst.menuitem.Item;
import com.zenmebex.ar.nst.menuitem.SectionItem;
import com.zenmebex.ar.nst.util.parseJson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuFragment extends ListFragment {
	private static Boolean initAR = true;
	ArrayList<Item> items = new ArrayList<Item>();
	private AsyncTask<Void, Void, ArrayList<String>> sectionsTask;
	ArrayList<String> listOfSections = new ArrayList<String>();
	ArrayList<String> newList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fetch starts before the fixed rows are added, but onPostExecute runs later on the UI
		// thread, so section rows are always appended after these seven entries.
		sectionsTask = new Sections().execute();
		items.add(new SectionItem("Daily Herald"));
		items.add(new EntryItem(R.drawable.ic_ar, "Augmented Reality", "", true));
		items.add(new EntryItem(R.drawable.ic_geoloc_enabled, "Around Me", "",
				true));
		items.add(new EntryItem(R.drawable.ic_compose, "Citizen Report", "", true));
		items.add(new EntryItem(R.drawable.ic_popular, "Most Popular", "", true));
		items.add(new EntryItem(R.drawable.ic_video, "Videos", "", true));
		items.add(new EntryItem(R.drawable.ic_contact, "Contact Us", "", true));
		setListAdapter(new EntryAdapter(getActivity(), items));

	}

	@Override
	public void onStart() {
		super.onStart();
		// A fetch that onStop cancelled starts again
		if (this.sectionsTask != null && this.sectionsTask.isCancelled()) {
			this.sectionsTask = new Sections().execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a RUNNING task is cancelled, and onStart then sees isCancelled() and restarts it.
		if (this.sectionsTask != null
				&& this.sectionsTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.sectionsTask.cancel(true);
		}

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Fragment newContent = null;
		// Positions 0 to 6 match the fixed rows added in onActivityCreated. Position 7 is the
		// "Sections" header, and section names start at 8.
		switch (position) {
		case 0:
			/* Newspaper */
			break;

		case 1:
			Intent intent = new Intent(getActivity().getApplicationContext(),
					ArInitialActivity.class);
			startActivity(intent);

			break;

		case 2:
			/* Around Me Fragment */
			newContent = new AroundmeMainFragment();
			Bundle bundle = new Bundle();
			bundle.putString("MenuTitle", "Around Me");
			break;

		case 3:
			/* Citizen Report */

			newContent = new CitizenReportMainFragment();

			break;

		case 4:
			/* Popular */
			newContent = new PopularMainFragment();
			break;

		case 5:
			/* Videos */
			newContent = new VideosMainFragment();
			break;
			
		case 6:
			/* Contact Us */
			newContent = new ContactUsMainFragment();
			break;

		case 7:
			/* Sections */
			break;

		default:
			if (position > 7) {
				/* Create a new Fragment to be placed in the activity layout */
				newContent = new SectionMainFragment();
			}

			Bundle bundle1 = new Bundle();
			// Put the section name in the string extra value
			bundle1.putString("section", newList.get(position - 8));
			newContent.setArguments(bundle1);

			break;
		}

		if (newContent != null)
			switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainFragmentActivity) {
			MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	class Sections extends AsyncTask<Void, Void, ArrayList<String>> {

		/**
		 * Fetches the section names and drops the duplicated ones
		 * */
		@Override
		protected ArrayList<String> doInBackground(Void... args) {

			String myUrl = "http://api.newsfeed.example/";

			// A null result skips parsing, so newList stays as it was and may still be null.
			// onPostExecute then shows the toast.
			JSONObject json = parseJson.getAllSections(
					new StringBuilder(myUrl), "GET");

			if (json != null) {
				try {

					JSONArray articles = json.getJSONArray("articles");
					for (int i = 0; i < articles.length(); i++) {
						JSONObject article = articles.getJSONObject(i);

						String section = article.getString("section");
						listOfSections.add(section);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A copy is taken so that duplicates can be removed from newList while
				// listOfSections keeps every entry for the comparisons below.
				newList = (ArrayList<String>) listOfSections.clone();
				// double removal
			}

			// For each index that has an equal value later in the list, one copy is removed from
			// newList, so exactly one copy of each value is left. For example, [A, B, A] becomes
			// [B, A], and [A, A, A] becomes [A].
			if (newList != null) {
				for (int i = 0; i < listOfSections.size(); i++) {
					for (int j = listOfSections.size() - 1; j >= i; j--) {
						if (i != j) {
							if (listOfSections.get(i).equals(
									listOfSections.get(j))) {

								newList.remove(listOfSections.get(i));
								break;
							}
						}
					}
				}
				for (int i = 0; i < newList.size(); i++) {
					Log.d("listOfSections ", "newList" + newList.get(i));
				}
			}

			return newList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// A null result adds no "Sections" header, so positions 7 and above do not exist in
			// the list.
			if (result!=null) {
				items.add(new EntryItem(R.drawable.ic_section, "Sections", "",
						false));
				for (int i = 0; i < result.size(); i++) {
					items.add(new EntryItem(R.drawable.transparent57, result.get(i), "",
							true));
					Log.d("Sections", "Section" + result.get(i));

				}
			}
			else Toast.makeText(getActivity(), "No Internet Connection" , Toast.LENGTH_SHORT).show();

			// The adapter is rebuilt on both paths so that the list shows the current items.
			EntryAdapter adapter = new EntryAdapter(getActivity(), items);
			setListAdapter(adapter);

		}
	}

}
