/*
 * Builds a fixed four-row side menu. Tapping one of the last three rows creates a
 * ClassfiedSectiomFragment whose arguments carry a feed URL and a MenuTitle, then hands it to the
 * host activity's switchContent. The row positions in onListItemClick must match the order in
 * which onActivityCreated adds the items.
 */
package com.zenmebex.ar.nst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmebex.ar.nst.menuitem.EntryAdapter;
import com.zenmebex.ar.nst.menuitem.EntryItem;
import com.zenmebex.ar.nst.menuitem.Item;

import java.util.ArrayList;

public class RightMenuFragment extends ListFragment {

	/**
	 * Filled in onActivityCreated; its order fixes which position stands for which menu row.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	private Fragment newContent = null;
	private String automobile_url = "http://feed.example/auto";
	private String properties_url = "http://feed.example/properties";
	private String jobs_url = " http://feed.example/jobs";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header row is added first, so it sits at position 0, which onListItemClick does not
		// act on.
		items.add(new EntryItem(R.drawable.ic_section, "1Klassifieds", "",
				false));
		items.add(new EntryItem(R.drawable.transparent57, "Auto Mobile", "",
				true));
		items.add(new EntryItem(R.drawable.transparent57, "Properties", "",
				true));
		items.add(new EntryItem(R.drawable.transparent57, "Jobs", "", true));

		EntryAdapter adapter = new EntryAdapter(getActivity(), items);

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Positions run 0 header, 1 auto, 2 properties, 3 jobs. Each clickable case builds a new
		// fragment with its own URL and title.
		switch (position) {
		case 0:
			// The header row does nothing
			newContent = null;
			break;
		case 1:
			newContent = new ClassfiedSectiomFragment();
			Bundle bundle = new Bundle();
			bundle.putString("URL", automobile_url);
			bundle.putString("MenuTitle", "Auto");
			newContent.setArguments(bundle);
			break;
		case 2:
			newContent = new ClassfiedSectiomFragment();
			Bundle bundle1 = new Bundle();
			bundle1.putString("URL", properties_url);
			bundle1.putString("MenuTitle", "Properties");
			newContent.setArguments(bundle1);
			break;
		case 3:
			newContent = new ClassfiedSectiomFragment();
			Bundle bundle2 = new Bundle();
			bundle2.putString("URL", jobs_url);
			bundle2.putString("MenuTitle", "Jobs");
			newContent.setArguments(bundle2);
			break;
		default:
			break;
		}
		// Row 0 sets newContent to null, so tapping the header switches nothing.
		if (newContent != null)
			switchFragment(newContent);
	}

	// hands the chosen fragment to the hosting activity
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		// Only a MainFragmentActivity host can take the fragment; under any other host the tap
		// does nothing.
		if (getActivity() instanceof MainFragmentActivity) {
			MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}
}
