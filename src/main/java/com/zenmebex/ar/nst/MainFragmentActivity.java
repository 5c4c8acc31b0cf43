package com.zenmebex.ar.nst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

/**
 * The main screen: the content, with the left and right menus shown over it from the home button.
 */
public class MainFragmentActivity extends FragmentActivity {
	/**
	 * Holds both side menus; the home button shows or hides them together.
	 */
	private View menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		menus = findViewById(R.id.slidingmenumain);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);
		// The side menus and the first content are set in one transaction.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftMenuFragment())
				.replace(R.id.menu_frame_two, new RightMenuFragment())
				.replace(R.id.content_frame, new PopularMainFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Toggles between VISIBLE and GONE; GONE also frees the space the menus took.
			menus.setVisibility(menus.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Commits (does not execute) the change, so callers may still set the fragment's arguments.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// The menus close once a new screen is chosen.
		menus.setVisibility(View.GONE);
	}
}
