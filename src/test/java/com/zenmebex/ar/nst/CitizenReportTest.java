/*
 * Checks the Citizen Report screen, reached from the main screen's left menu, which shows a status
 * feed as a list and as map markers and lets a signed-in user post. Responses are files written
 * through serve under the API host. status builds one status's JSON with optional coordinates and
 * place, and ago builds its created_at a given time in the past. The helpers wait for the list
 * adapter, read rows as "handle|text|date|place" and markers as "title@lat,lng", sign in through
 * the WebView redirect, and post through the compose dialog. The tests combine them to check
 * order, relative dates, links, markers, refresh, map switching, posting and failures.
 */
package com.zenmebex.ar.nst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.google.android.gms.maps.model.Marker;
import com.zenmebex.ar.nst.util.ImageLoader;
import com.zenmebex.ar.nst.util.TwitterHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CitizenReportTest extends AppTestBase {
	/**
	 * serve stores files by host and path, so every endpoint below this base maps to a file in the
	 * data folder.
	 */
	static final String API = "http://api.twitter.example/";

	static String ago(long ms) {
		// Formats now minus ms in created_at's pattern, in English so day and month names do not
		// depend on the default locale. ago(60000) is one minute before the call.
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
				.format(new Date(System.currentTimeMillis() - ms));
	}

	/** A status as Twitter sends it; lng/lat null = no coordinates, place null = no place. */
	static String status(int id, String created, String text, String user, Double lng, Double lat, String place) {
		// The user id repeats the status id, and the display name is "N " plus the handle.
		// Coordinates are longitude first, as in GeoJSON, so lng and lat land as [lng, lat].
		return "{\"id\":" + id + ",\"created_at\":\"" + created + "\",\"text\":\"" + text + "\",\"user\":{\"id\":" + id
				+ ",\"name\":\"N " + user + "\",\"screen_name\":\"" + user + "\",\"profile_image_url\":\"" + API + "img/"
				+ user + ".png\"}" + (lng == null ? "" : ",\"coordinates\":{\"type\":\"Point\",\"coordinates\":[" + lng
				+ "," + lat + "]}") + (place == null ? "" : ",\"place\":{\"id\":\"p\",\"full_name\":\"" + place + "\"}") + "}";
	}

	/** Opens Citizen Report from the left menu, as a user does, once the other screens have loaded. */
	static MainFragmentActivity open() {
		// Toasts raised while the main screen loaded are cleared so a test sees only Citizen
		// Report's. Then row 3 of the left menu is tapped.
		MainFragmentActivity a = MainScreenTest.main();
		ShadowToast.reset();
		MainScreenTest.tap(a, R.id.menu_frame, 3);
		return a;
	}

	static CitizenReportMainFragment fragment(MainFragmentActivity a) {
		return (CitizenReportMainFragment) MainScreenTest.content(a);
	}

	static ListView list(MainFragmentActivity a) {
		// Waits until the list exists and has an adapter, that is, until the first load has
		// finished.
		waitFor(() -> a.findViewById(R.id.citizen_report_lv) != null
				&& ((ListView) a.findViewById(R.id.citizen_report_lv)).getAdapter() != null);
		return (ListView) a.findViewById(R.id.citizen_report_lv);
	}

	/** Each row as "handle|text|date|place". */
	static List<String> rows(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Building each row with no recycled view reads rows that are off screen too.
			View v = l.getAdapter().getView(i, null, l);
			String s = "";
			for (int id : new int[] { R.id.tweet_tweethandle, R.id.tweet_text, R.id.tweet_date, R.id.tweet_location })
				s += (s.isEmpty() ? "" : "|") + ((TextView) v.findViewById(id)).getText();
			r.add(s);
		}
		return r;
	}

	static TreeSet<String> markers(MainFragmentActivity a) {
		// A sorted set, so comparisons ignore the order the markers were added.
		TreeSet<String> m = new TreeSet<>();
		for (Marker k : fragment(a).getMap().getMarkers())
			m.add(k.getTitle() + "@" + k.getPosition().latitude + "," + k.getPosition().longitude);
		return m;
	}

	static MenuItem item(MainFragmentActivity a, int id) {
		return shadowOf(a).getOptionsMenu().findItem(id);
	}

	/** Compose without a token: the sign-in page sends the WebView to the callback; then cancel. */
	static void signIn(MainFragmentActivity a) throws Exception {
		shadowOf(a).clickMenuItem(R.id.menu_tweet);
		AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
		// Compose without a token opens a second dialog for sign-in; the wait ends once the latest
		// dialog is no longer the compose one.
		waitFor(() -> ShadowDialog.getLatestDialog() != compose);
		Dialog signIn = ShadowDialog.getLatestDialog();
		WebView web = (WebView) signIn.findViewById(R.id.webView);
		// The sign-in page's redirect is read without following it. It is handed to the WebView
		// client, which must claim it by returning true and must close the dialog.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		assertFalse(signIn.isShowing());
		// Polls a handler built from the fragment's key and secret until it reports an access
		// token, meaning sign-in has completed.
		waitFor(() -> new TwitterHandler(a, fragment(a).consumer_key, fragment(a).consumer_secret).hasAccessToken());
		compose.findViewById(R.id.tweet_button_cancel).performClick();
		assertFalse(compose.isShowing());
	}

	/** Types and posts; place != null switches the location row on and expects that name. */
	static void compose(MainFragmentActivity a, String text, String place) {
		shadowOf(a).clickMenuItem(R.id.menu_tweet);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) post.findViewById(R.id.compose_tweet_et)).setText(text);
		TextView where = (TextView) post.findViewById(R.id.compose_tweet_location_tv);
		if (place != null) {
			where.performClick();
			assertEquals(place, where.getText().toString());
		}
		post.findViewById(R.id.tweet_button_ok).performClick();
		assertFalse(post.isShowing());
	}

	@Test
	public void feedShowsMarkersAndNewestFirstListAndRefreshesAndSwitchesToMap() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 48x48 PNG served as ann's avatar, so her marker's icon can be built from it.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		serve(API + "img/ann.png", png.toByteArray());
		// Four statuses from 50 h, 3 h 1 min, 5 min 1 s and 1 min ago. The extra minute or second
		// keeps each age above its boundary while the test runs, so they read 2 days, 3 hours and
		// 5 minutes. The fourth lacks the tag and is left out, and #nstzapp counts in any case.
		serve(API + "statuses.json", "[" + status(1, ago(50 * 3600000L), "Flood at Klang #nstZapp", "ann", 101.45, 3.04, "Klang, Selangor")
				+ "," + status(2, ago(3 * 3600000L + 60000), "Market photos: http://t.co/x7Yq2LmN0a #nstZapp", "bob", null, null, "Petaling Jaya")
				+ "," + status(3, ago(5 * 60000L + 1000), "Jam on the highway #nstzapp", "cy", null, null, null)
				+ "," + status(4, ago(60000L), "Lunch? #food", "ann", 101.5, 3.1, null) + "]");
		MainFragmentActivity a = open();
		ListView l = list(a);
		assertEquals(Arrays.asList("@cy|Jam on the highway #nstzapp|5 minutes ago|",
				"@bob|Market photos: http://t.co/x7Yq2LmN0a #nstZapp|3 hours ago|Petaling Jaya",
				"@ann|Flood at Klang #nstZapp|2 days ago|Klang, Selangor"), rows(l));
		// Row 1, bob's, must turn the t.co address in its text into a link span.
		TextView text = (TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.tweet_text);
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://t.co/x7Yq2LmN0a", links[0].getURL());
		// Only statuses with coordinates get markers. GeoJSON [101.45, 3.04] puts ann's at
		// latitude 3.04, longitude 101.45, and bob, who has only a place, gets none.
		assertEquals(new TreeSet<>(Arrays.asList("Flood at Klang #nstZapp@3.04,101.45")), markers(a));
		Bitmap icon = fragment(a).getMap().getMarkers().get(0).getIcon().getBitmap();
		String avatar = shadowOf(new ImageLoader(a).getBitmap(API + "img/ann.png")).getDescription();
		// Shadow bitmaps describe their source, so the icon's description containing the avatar's
		// shows the icon was drawn from ann's image.
		assertTrue(avatar.startsWith("Bitmap for file:") && shadowOf(icon).getDescription().contains(avatar));

		// Refresh must replace the feed: one status, and a marker at KLCC's coordinates.
		serve(API + "statuses.json", "[" + status(5, ago(0), "Now at KLCC #nstZapp", "dee", 101.71, 3.15, null) + "]");
		shadowOf(a).clickMenuItem(R.id.menu_tweet_refresh);
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		assertTrue(markers(a).contains("Now at KLCC #nstZapp@3.15,101.71"));

		ViewSwitcher vs = (ViewSwitcher) a.findViewById(R.id.citizen_report_vs);
		assertEquals(R.id.citizen_report_lv, vs.getCurrentView().getId());
		// The map item toggles both the switcher and its own icon: the menu icon while the map is
		// up, the location icon with the list.
		shadowOf(a).clickMenuItem(R.id.menu_tweet_map);
		assertEquals(R.id.citizen_report_map_container, vs.getCurrentView().getId());
		assertEquals(R.drawable.ic_action_menu, shadowOf(item(a, R.id.menu_tweet_map).getIcon()).getCreatedFromResId());
		shadowOf(a).clickMenuItem(R.id.menu_tweet_map);
		assertEquals(R.id.citizen_report_lv, vs.getCurrentView().getId());
		assertEquals(R.drawable.ic_geoloc_enabled, shadowOf(item(a, R.id.menu_tweet_map).getIcon()).getCreatedFromResId());
	}

	@Test
	public void composeSignsInFirstThenPostsWithPlaceAndTheStatusAppearsAfterRefresh() throws Exception {
		serve(API + "places.json", "[{\"id\":\"kl\",\"name\":\"KL\",\"full_name\":\"Kuala Lumpur\",\"centroid\":[101.69,3.14]},"
				+ "{\"id\":\"sa\",\"name\":\"Shah Alam\",\"full_name\":\"Shah Alam, Selangor\",\"centroid\":[101.52,3.07]}]");
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(3.08);
		fix.setLongitude(101.5);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Location stale = new Location(fix);
		stale.setLatitude(3.14);
		stale.setLongitude(101.69);
		stale.setAccuracy(5);
		// The GPS fix is fresh at 20 m accuracy. The network fix is more accurate at 5 m but 16
		// minutes older and sits at KL's centroid. Expecting Shah Alam, whose centroid is nearest
		// the GPS fix, means the fresh fix must win over the stale one.
		stale.setTime(fix.getTime() - 16 * 60000);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, stale);
		MainFragmentActivity a = open();
		list(a);
		CitizenReportMainFragment f = fragment(a);

		signIn(a);
		// Composing waits until the fragment has looked up a place name.
		waitFor(() -> f.placeName != null);
		compose(a, "Tree down on Jalan 13 #nstZapp", "Shah Alam, Selangor");
		waitFor(() -> "Tweet sent".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(a).clickMenuItem(R.id.menu_tweet_refresh);
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		// The posted status returns under @citizen, dated seconds ago, with the chosen place.
		assertTrue(rows(list(a)).get(0).matches("@citizen\\|Tree down on Jalan 13 #nstZapp\\|\\d+ seconds? ago\\|Shah Alam, Selangor"));
		// Its marker sits at the GPS fix, not at the place's centroid.
		assertEquals(new TreeSet<>(Arrays.asList("Tree down on Jalan 13 #nstZapp@3.08,101.5")), markers(a));
	}

	@Test
	public void postWithoutLocationHasNoPlaceAndAFailedPostIsReported() throws Exception {
		serve(API + "places.json", "[{\"id\":\"kl\",\"name\":\"KL\",\"full_name\":\"Kuala Lumpur\",\"centroid\":[101.69,3.14]}]");
		MainFragmentActivity a = open();
		list(a);
		signIn(a);
		waitFor(() -> fragment(a).placeName != null);
		// the location switched on in a dialog that was cancelled is off in the next one
		shadowOf(a).clickMenuItem(R.id.menu_tweet);
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.findViewById(R.id.compose_tweet_location_tv).performClick();
		cancelled.findViewById(R.id.tweet_button_cancel).performClick();
		compose(a, "Quiet night #nstZapp", null);
		waitFor(() -> "Tweet sent".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(a).clickMenuItem(R.id.menu_tweet_refresh);
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		// With the location row left off, the row ends with an empty place and there is no marker.
		assertTrue(rows(list(a)).get(0).matches("@citizen\\|Quiet night #nstZapp\\|\\d+ seconds? ago\\|"));
		assertTrue(markers(a).isEmpty());
		// A non-JSON body at the update endpoint: the next post must be reported as not sent.
		serve(API + "1.1/statuses/update.json", "Over capacity");
		compose(a, "Again #nstZapp", null);
		waitFor(() -> "Tweet could not be sent".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noTokenFromTheServerSaysNoInternetConnection() {
		// A token response carrying only an error: the screen shows the no-connection toast, sets
		// no adapter, and stays open.
		serve(API + "oauth2/token", "{\"errors\":[{\"code\":99}]}");
		MainFragmentActivity a = open();
		idle();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) a.findViewById(R.id.citizen_report_lv)).getAdapter());
		assertFalse(a.isFinishing());
	}

	@Test
	public void listIsNewestFirstWithDateTextWhateverTheServerOrderAndMissingFields() {
		// Search results come wrapped in "statuses", in mixed age order and without the tag. 25 h
		// reads "1 day ago" and 150 minutes reads "2 hours ago", so partial units are dropped.
		serve(API + "1.1/search/tweets.json", "{\"statuses\":[" + status(1, ago(25 * 3600000L), "a", "a", 101.0, 3.0, null)
				+ "," + status(2, ago(10 * 60000L + 1000), "b", "b", null, null, "B")
				+ "," + status(3, ago(150 * 60000L), "c", "c", null, null, null).replaceFirst("\\}$", ",\"coordinates\":null,\"place\":null}")
				+ "," + status(4, ago(30 * 86400000L), "d", "d", null, null, null)
				+ "," + status(5, ago(20 * 86400000L), "Night market (pics http://t.co/x7Yq) here", "e", null, null, null) + "]}");
		MainFragmentActivity a = open();
		assertEquals(Arrays.asList("@b|b|10 minutes ago|B", "@c|c|2 hours ago|", "@a|a|1 day ago|",
				"@e|Night market (pics http://t.co/x7Yq) here|20 days ago|", "@d|d|30 days ago|"), rows(list(a)));
		// Only a has coordinates, so only a gets a marker.
		assertEquals(new TreeSet<>(Arrays.asList("a@3.0,101.0")), markers(a));
	}
}
