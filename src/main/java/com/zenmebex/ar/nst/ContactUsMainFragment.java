/*
 * Shows a fixed contact page: onCreate sets the action bar title and onCreateView inflates the
 * layout, with no data loaded.
 */
package com.zenmebex.ar.nst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The newspaper's contact details.
 */
public class ContactUsMainFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the host activity's action bar title; in onCreate the fragment is already attached,
		// so getActivity() is available.
		getActivity().getActionBar().setTitle("Contact Us");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_us_layout, container, false);
	}
}
