/*
 * Drives the classified screens of the main activity through Robolectric, reusing the feed
 * builder, launcher and row-tapping helpers it imports from MainScreenTest. open starts the
 * activity, shows the menus with the home button and taps a row of the second menu. Tests serve a
 * body at a classified URL, then wait until the list or map holds one entry per article. They
 * check the action-bar titles, the detail intent a tap starts, and what refresh, the map/list
 * switch and an unreadable body leave on screen.
 */
package com.zenmebex.ar.nst;

import static com.zenmebex.ar.nst.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import com.google.android.gms.maps.GoogleMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ClassifiedsTest extends AppTestBase {
	static ListView list(MainFragmentActivity a) {
		return (ListView) a.findViewById(R.id.popularListView);
	}

	/**
	 * Polled by waitFor. It is true only once the content frame holds ClassfiedSectiomFragment and
	 * its list shows exactly n rows, so a list of another size keeps it waiting.
	 */
	static BooleanSupplier listed(MainFragmentActivity a, int n) {
		return () -> content(a) instanceof ClassfiedSectiomFragment && list(a).getAdapter() != null
				&& list(a).getAdapter().getCount() == n;
	}

	static MainFragmentActivity open(int row) {
		MainFragmentActivity a = main();
		shadowOf(a).clickMenuItem(android.R.id.home);
		tap(a, R.id.menu_frame_two, row);
		return a;
	}

	static void assertDetails(MainFragmentActivity a, String title) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("articleTitle"));
		// feed stores images as a string holding a JSON array with escaped slashes, so the extra
		// must be that array's first URL, unescaped, for article 0.
		assertEquals("http://feed.example/0.png", i.getStringExtra("articleImages"));
	}

	@Test
	public void autoListsFeedWithTitleAndTapOpensDetails() {
		serve("http://feed.example/auto", feed("Auto", "Auto"));
		MainFragmentActivity a = open(1);
		waitFor(listed(a, 2));
		assertEquals("Auto", a.getActionBar().getTitle());
		// feed("Auto","Auto") gives articles T0 and T1, so row 0 must open T0.
		list(a).performItemClick(null, 0, 0);
		assertDetails(a, "T0");
		serve("http://feed.example/auto", feed("Auto", "Auto", "Auto"));
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		waitFor(listed(a, 3));
	}

	@Test
	public void mapShowsMarkersAndListReturns() {
		serve("http://feed.example/properties", feed("P", "P"));
		MainFragmentActivity a = open(2);
		waitFor(listed(a, 2));
		shadowOf(a).clickMenuItem(R.id.menu_map);
		idle();
		KlassifiedMainFragment map = (KlassifiedMainFragment) content(a);
		GoogleMap g = map.getMap();
		waitFor(() -> g.getMarkers().size() == 2);
		assertEquals("Properties", a.getActionBar().getTitle());
		assertEquals("T1", g.getMarkers().get(1).getTitle());
		// feed gives article i the latlong 3.i,101.i, so marker 1 sits at latitude 3.1.
		assertEquals(3.1, g.getMarkers().get(1).getPosition().latitude, 0);
		g.clickInfoWindow(g.getMarkers().get(0));
		assertDetails(a, "T0");
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		idle();
		// Still two after refresh, so reloading leaves no duplicate markers.
		assertEquals(2, g.getMarkers().size());
		shadowOf(a).clickMenuItem(R.id.menu_list);
		waitFor(listed(a, 2));
		assertEquals("Properties", a.getActionBar().getTitle());
	}

	@Test
	public void jobsUrlWithLeadingSpaceLoads() {
		serve("http://feed.example/jobs", feed("Jobs"));
		MainFragmentActivity a = open(3);
		waitFor(listed(a, 1));
		assertEquals("Jobs", a.getActionBar().getTitle());
	}

	@Test
	public void unreadableFeedSaysNoInternet() {
		// An HTML body is not the articles JSON, so the load fails and no adapter is ever set.
		serve("http://feed.example/auto", "<html>");
		MainFragmentActivity a = open(1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(list(a).getAdapter());
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.menu_map);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((KlassifiedMainFragment) content(a)).getMap().getMarkers().size());
	}
}
