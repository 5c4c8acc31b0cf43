// A plain stand-in for Google Maps' SupportMapFragment that lets the app run: a support-v4
// Fragment whose view is a blank map area and whose GoogleMap keeps what the code sets.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(0xFFDDE8D0);
		return view;
	}

	/**
	 * Never null here, unlike Maps, which gives null while the map is unavailable.
	 */
	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
