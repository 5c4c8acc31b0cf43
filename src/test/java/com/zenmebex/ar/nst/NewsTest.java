/*
 * Robolectric tests of the news screens: Most Popular, a section, Around Me, Videos and Contact
 * Us, reached as the first screen, from the left menu or by switching the content. art builds one
 * article's JSON with every field tagged by its id, and feed wraps articles in the articles array.
 * start serves the section feed, then launches the activity into the main field that the other
 * helpers read. Tests serve the news feeds first, then compare row titles, map markers and the
 * intents that taps and info-window clicks start. Finally they build the started activity to check
 * what it shows.
 */
package com.zenmebex.ar.nst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTestBase {
	/**
	 * Set by start; every helper that reads views assumes start has run.
	 */
	private MainFragmentActivity main;

	/** An article whose fields end in its id; drop names a field left out. */
	static String art(String id, String type, String pub, String section, String latlong, String drop) {
		// Twelve fields in a fixed order. images is a string holding a JSON array of one URL
		// ending img/<id>.png, its slashes escaped twice; it is the same URL serveImage serves.
		String[][] f = { { "ID", id }, { "type", type }, { "pub", pub }, { "section", section },
				{ "latlong", latlong }, { "title", "T" + id }, { "abstract", "A" + id }, { "body", "B" + id },
				{ "date", "D" + id }, { "author", "W" + id },
				{ "images", "[\\\"http:\\\\/\\\\/feed.example\\\\/img\\\\/" + id + ".png\\\"]" },
				{ "url", "http://feed.example/news/" + id } };
		List<String> s = new ArrayList<>();
		for (String[] kv : f)
			if (!kv[0].equals(drop))
				s.add("\"" + kv[0] + "\":\"" + kv[1] + "\"");
		return "{" + String.join(",", s) + "}";
	}

	static String art(String id, String type, String pub, String section) {
		// latlong defaults to 3.<id>,101.<id>, so id 2 gives 3.2,101.2.
		return art(id, type, pub, section, "3." + id + ",101." + id, "");
	}

	static String feed(String... articles) {
		return "{\"articles\":[" + String.join(",", articles) + "]}";
	}

	/**
	 * Serves the section feed only, so feeds a test needs at launch are served before this call.
	 * Two articles may come as one comma-joined string, which still joins into a two-element
	 * array.
	 */
	void start(String sections) {
		serve("http://api.newsfeed.example/", feed(sections));
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
	}

	/** Taps a row of the left menu once its sections are listed. */
	void leftMenu(int row) {
		ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame))
				.getListView();
		// More than seven rows means section rows have been added after the seven fixed ones.
		waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 7);
		shadowOf(menu).performItemClick(row);
		idle();
	}

	/** The titles the list's rows show, once it has an adapter. */
	List<String> titles(int listId, int titleId) {
		// Waits for the view and its adapter, since either may arrive after the click that opened
		// the screen.
		waitFor(() -> main.findViewById(listId) != null
				&& ((ListView) main.findViewById(listId)).getAdapter() != null);
		ListView list = (ListView) main.findViewById(listId);
		List<String> t = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			t.add(text(list.getAdapter().getView(i, null, list), titleId));
		return t;
	}

	Intent tap(int listId, int position) {
		shadowOf((ListView) main.findViewById(listId)).performItemClick(position);
		// Returns the intent the click started, or null if it started none.
		return shadowOf(main).getNextStartedActivity();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void assertShows(Activity details, String id) {
		View v = details.getWindow().getDecorView();
		assertEquals("T" + id, text(v, R.id.articleTitle));
		assertEquals("B" + id, text(v, R.id.articleBody));
		assertEquals("http://feed.example/news/" + id, text(v, R.id.articleUrl));
		showsServedImage((ImageView) v.findViewById(R.id.image));
	}

	static void showsServedImage(ImageView image) {
		// Robolectric describes a bitmap decoded from a file as "Bitmap for file:" plus its path,
		// so this passes only once the served image has been loaded from a file into the view.
		waitFor(() -> shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription()
				.startsWith("Bitmap for file:"));
	}

	static void serveImage(String id) throws Exception {
		// Serves the same PNG bytes for any id, at the URL art gives that id.
		serve("http://feed.example/img/" + id + ".png",
				Files.readAllBytes(Paths.get("stubs/data/feed.example/img/blue.png")));
	}

	@Test
	public void mostPopularListsTheFeedAndATapOpensTheArticle() throws Exception {
		serve("http://feed.example/", feed(art("1", "article", "DH", "Nation"), art("2", "video", "SH", "Sports")));
		serveImage("2");
		start(art("9", "article", "DH", "Nation"));
		assertEquals("Most Popular", main.getActionBar().getTitle());
		// Both the article and the video are listed: Most Popular keeps every type, here in feed
		// order.
		assertEquals(List.of("T1", "T2"), titles(R.id.popularListView, R.id.berita_title_lv));
		View row = ((ListView) main.findViewById(R.id.popularListView)).getAdapter().getView(1, null, null);
		assertEquals("D2", text(row, R.id.berita_date_lv));
		assertEquals("A2", text(row, R.id.berita_abstract_lv));
		showsServedImage((ImageView) row.findViewById(R.id.berita_image_bg_lv));
		Intent intent = tap(R.id.popularListView, 1);
		assertEquals(PopularDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertShows(Robolectric.buildActivity(PopularDetailsActivity.class, intent).setup().get(), "2");
	}

	@Test
	public void refreshReloadsAndAFeedThatCannotBeReadSaysNoInternetConnection() {
		start(art("9", "article", "DH", "Nation"));
		// The first load, before this test serves the Most Popular feed, ends in the toast. The
		// toast is then cleared so the later wait sees only a new one.
		waitFor(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		serve("http://feed.example/", feed(art("3", "article", "DH", "Nation"), art("4", "article", "SH", "Sports")));
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		assertEquals(List.of("T3", "T4"), titles(R.id.popularListView, R.id.berita_title_lv));
		serve("http://feed.example/", "<html>busy</html>");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anArticleMissingAFieldIsSkippedAndOneWithoutCoordinatesIsListed() {
		// Article 1 lacks author and is skipped; article 2 has an empty latlong yet is listed;
		// article 3 is whole.
		serve("http://feed.example/", feed(art("1", "article", "DH", "Nation", "3.1,101.6", "author"),
				art("2", "article", "DH", "Nation", "", ""), art("3", "article", "DH", "Nation")));
		start(art("9", "article", "DH", "Nation"));
		assertEquals(List.of("T2", "T3"), titles(R.id.popularListView, R.id.berita_title_lv));
	}

	@Test
	public void aSectionListsOnlyItsArticlesAndATapOpensTheDetails() throws Exception {
		serve("http://feed.example/", feed(art("1", "article", "DH", "Nation"), art("2", "article", "SH", "Sports"),
				art("3", "video", "SH", "Nation")));
		serveImage("3");
		start(art("8", "article", "DH", "Sports") + "," + art("9", "article", "DH", "Nation"));
		// Row 9 is the second section row after the header at 7; here it is Nation.
		leftMenu(9);
		assertEquals("Nation", main.getActionBar().getTitle());
		// Article 3, an SH video in Nation, is kept, while article 2, SH in Sports, is not.
		assertEquals(List.of("T1", "T3"), titles(R.id.popularListView, R.id.berita_title_lv));
		assertEquals(List.of("D1", "D3"), titles(R.id.popularListView, R.id.berita_date_lv));
		Intent intent = tap(R.id.popularListView, 1);
		assertShows(Robolectric.buildActivity(PopularDetailsActivity.class, intent).setup().get(), "3");

		// offline, refresh is tapped twice and another screen is opened: no earlier refresh reports back
		new File(System.getProperty("test.data"), "feed.example/index.json").delete();
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		main.switchContent(new ContactUsMainFragment());
		main.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	@Test
	public void aSectionAlsoListsTheArticlesOfItsPublisher() {
		serve("http://feed.example/", feed(art("1", "article", "DH", "Nation"), art("2", "article", "SH", "Sports"),
				art("3", "article", "DH", "Sports")));
		start(art("9", "article", "DH", "Nation"));
		Fragment section = new SectionMainFragment();
		Bundle args = new Bundle();
		// The fragment reads the bundle keys section and PUB. With Sports and DH, article 2
		// matches by section, 1 by publisher and 3 by both, all in feed order.
		args.putString("section", "Sports");
		args.putString("PUB", "DH");
		section.setArguments(args);
		main.switchContent(section);
		idle();
		assertEquals(List.of("T1", "T2", "T3"), titles(R.id.popularListView, R.id.berita_title_lv));
	}

	GoogleMap aroundMe(String... articles) {
		// Around Me reads its own feed URL, which is served before start so that row 2 finds it.
		serve("http://feed.newsportal.example/", feed(articles));
		start(art("9", "article", "DH", "Nation"));
		leftMenu(2);
		assertEquals("Around Me", main.getActionBar().getTitle());
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getMap();
		// Waits for the first marker only; callers then check the count.
		waitFor(() -> !map.getMarkers().isEmpty());
		return map;
	}

	@Test
	public void aroundMePlacesAMarkerPerArticleAndItsInfoWindowOpensIt() throws Exception {
		serveImage("2");
		GoogleMap map = aroundMe(art("1", "article", "DH", "Nation"), art("2", "article", "SH", "Sports"));
		assertEquals(2, map.getMarkers().size());
		Marker marker = map.getMarkers().get(1);
		assertEquals("T2", marker.getTitle());
		assertEquals(3.2, marker.getPosition().latitude, 0);
		assertEquals(101.2, marker.getPosition().longitude, 0);
		map.clickInfoWindow(marker);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertShows(Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get(), "2");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		idle();
		// Refresh keeps two markers, so reloading does not add a second set.
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void aroundMePutsAnArticleWithoutCoordinatesAtTheFallbackAndSkipsOneMissingAField() {
		GoogleMap map = aroundMe(art("1", "article", "DH", "Nation", "", ""),
				art("2", "article", "DH", "Nation", "3.2,101.2", "body"));
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("T1", marker.getTitle());
		// An article with an empty latlong is placed at 3.211132,101.610892; article 2, missing
		// its body, gets no marker.
		assertEquals(3.211132, marker.getPosition().latitude, 0);
		assertEquals(101.610892, marker.getPosition().longitude, 0);
		map.clickInfoWindow(marker);
		assertEquals("T1", shadowOf(main).getNextStartedActivity().getStringExtra("articleTitle"));
	}

	@Test
	public void videosListsTheVideoArticlesAndPlaysTheTappedOneUntilItEnds() {
		serve("http://feed.example/", feed(art("1", "article", "DH", "Nation"), art("2", "video", "SH", "Sports"),
				art("3", "video", "DH", "Nation")));
		start(art("9", "article", "DH", "Nation"));
		leftMenu(5);
		assertEquals("Videos", main.getActionBar().getTitle());
		assertEquals(List.of("T2", "T3"), titles(R.id.videoListView, R.id.articleTitle));
		Intent intent = tap(R.id.videoListView, 1);
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		// The video's url field is passed as the file to play, and its title as video_name.
		assertEquals("http://feed.example/news/3", intent.getStringExtra("videoFilename"));
		assertEquals("T3", intent.getStringExtra("video_name"));
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		idle();
		VideoView view = (VideoView) video.findViewById(R.id.myvideoview);
		assertEquals("http://feed.example/news/3", shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
		// Completion is driven through the listener the app set on the view; a null player works
		// only while that listener ignores its argument.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
	}

	@Test
	public void contactUsShowsTheContactScreen() {
		// Contact Us needs only the section feed, which makes the left menu tappable.
		start(art("9", "article", "DH", "Nation"));
		leftMenu(6);
		assertEquals("Contact Us", main.getActionBar().getTitle());
		assertEquals("The Daily Herald", text(main.getWindow().getDecorView(), R.id.contact_us));
		assertTrue(text(main.getWindow().getDecorView(), R.id.contact_us_content).contains("Phone"));
	}
}
