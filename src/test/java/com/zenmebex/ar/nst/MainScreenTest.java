/*
 * Robolectric tests of the splash delay and the main activity's sliding menus, plus shared helpers
 * that ClassifiedsTest imports statically. feed turns section names into the articles JSON the app
 * reads, and main serves a one-article feed and starts the activity. menu, rows, tap and content
 * read and drive the fragments by their frame ids. The tests check the timing of the splash
 * hand-off, the home button's toggle, the section rows built from the fetched feed, and what a
 * failed or interrupted fetch leaves behind.
 */
package com.zenmebex.ar.nst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
	/**
	 * Article i gets ID i, title Ti, abstract Ai, body Bi, latlong 3.i,101.i, and an images string
	 * holding a JSON array of one URL ending i.png, its slashes escaped twice. For example,
	 * feed("World","Sport") gives T0 in World and T1 in Sport.
	 */
	static String feed(String... sections) {
		StringBuilder s = new StringBuilder("{\"articles\":[");
		for (int i = 0; i < sections.length; i++)
			s.append(i > 0 ? "," : "").append("{\"ID\":\"" + i + "\",\"type\":\"news\",\"pub\":\"p\",\"section\":\"" + sections[i]
					+ "\",\"latlong\":\"3." + i + ",101." + i + "\",\"title\":\"T" + i + "\",\"abstract\":\"A" + i + "\",\"body\":\"B" + i
					+ "\",\"date\":\"d\",\"author\":\"a\",\"images\":\"[\\\"http:\\\\/\\\\/feed.example\\\\/" + i + ".png\\\"]\",\"url\":\"http://u/" + i + "\"}");
		return s.append("]}").toString();
	}

	static MainFragmentActivity main() {
		serve("http://feed.example/", feed("World"));
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		idle();
		return a;
	}

	static ListFragment menu(MainFragmentActivity a, int frame) {
		return (ListFragment) a.getSupportFragmentManager().findFragmentById(frame);
	}

	static List<String> rows(ListFragment f) {
		List<String> r = new ArrayList<>();
		ListView lv = f.getListView();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// A row's view is either a TextView itself or a layout whose title sits in
			// list_item_entry_title.
			r.add(String.valueOf((v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.list_item_entry_title)).getText()));
		}
		return r;
	}

	static void tap(MainFragmentActivity a, int frame, int position) {
		ListView lv = menu(a, frame).getListView();
		// Fails fast on a disabled row, such as the Sections header at position 7.
		assertTrue(lv.getAdapter().isEnabled(position));
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	static Object content(MainFragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static boolean menusShown(MainFragmentActivity a) {
		return a.findViewById(R.id.slidingmenumain).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launchShowsSplashThenMainScreen() {
		SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// At 1900 ms nothing has started. At 100 ms more, 2000 in all, the main activity has
		// started and the splash is finishing, which pins the delay between those two points.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(s.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void backDuringSplashClosesWithoutMainScreen() {
		SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		s.onBackPressed();
		assertTrue(s.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void homeButtonTogglesMenusAndRowOpensScreen() {
		MainFragmentActivity a = main();
		assertTrue(content(a) instanceof PopularMainFragment);
		assertEquals("Most Popular", a.getActionBar().getTitle());
		assertFalse(menusShown(a));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(menusShown(a));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertFalse(menusShown(a));
		shadowOf(a).clickMenuItem(android.R.id.home);
		// Row 6 is Contact Us, counting from Daily Herald at 0.
		tap(a, R.id.menu_frame, 6);
		assertTrue(content(a) instanceof ContactUsMainFragment);
		assertFalse(menusShown(a));
	}

	@Test
	public void sectionsListedOnceInCodeOrderAndOpen() {
		serve("http://api.newsfeed.example/", feed("World", "Sport", "World", "Business", "Sport"));
		MainFragmentActivity a = main();
		// Seven fixed rows come first, so more than seven means the section feed has been read.
		waitFor(() -> rows(menu(a, R.id.menu_frame)).size() > 7);
		// World, Sport, World, Business, Sport gives World, Business, Sport: each section once, in
		// an order set by the app rather than by the feed, after a disabled Sections header at 7.
		assertEquals(Arrays.asList("Daily Herald", "Augmented Reality", "Around Me", "Citizen Report", "Most Popular",
				"Videos", "Contact Us", "Sections", "World", "Business", "Sport"), rows(menu(a, R.id.menu_frame)));
		assertFalse(menu(a, R.id.menu_frame).getListAdapter().isEnabled(7));
		shadowOf(a).clickMenuItem(android.R.id.home);
		tap(a, R.id.menu_frame, 9);
		assertTrue(content(a) instanceof SectionMainFragment);
		assertEquals("Business", a.getActionBar().getTitle());
	}

	@Test
	public void leavingWhileTheFeedsLoadThenComingBackListsTheSectionsAndRefreshes() {
		serve("http://feed.example/", feed("World"));
		serve("http://api.newsfeed.example/", feed("World", "Sport"));
		// the feeds' downloads wait until the screen has been left
		CountDownLatch left = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so tasks queued on it after this one cannot
		// start until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				left.await();
			} catch (InterruptedException e) {
			}
		});
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		c.pause().stop();
		left.countDown();
		c.restart().start().resume();
		idle();
		assertEquals(Arrays.asList("Daily Herald", "Augmented Reality", "Around Me", "Citizen Report", "Most Popular",
				"Videos", "Contact Us", "Sections", "World", "Sport"), rows(menu(c.get(), R.id.menu_frame)));
		assertNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
	}

	@Test
	public void failedSectionFetchToastsAndKeepsFixedRows() {
		MainFragmentActivity a = main();
		// No section feed is served in this test, so the fetch fails; waitFor holds until the
		// toast appears.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Daily Herald", "Augmented Reality", "Around Me", "Citizen Report", "Most Popular",
				"Videos", "Contact Us"), rows(menu(a, R.id.menu_frame)));
	}
}
