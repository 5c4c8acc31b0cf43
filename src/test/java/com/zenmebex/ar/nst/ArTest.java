/*
 * Exercises the AR screens against files served by the replacement server and kept under
 * .NSTCache/ArAssets on external storage. The sync tests launch the initial AR activity and check
 * which activity it starts and what it leaves on disk. The view tests open the AR main activity
 * with two sample items, feed tracking events through its callback handler, and check the movie
 * geometry, the tracking overlays and the intents its buttons send. The details tests load item
 * content, the image grid and the fullscreen gallery. Sample files live in stubs/data under host
 * and path, so served and expected bytes can be compared exactly.
 */
package com.zenmebex.ar.nst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.TrackingValues;
import com.metaio.sdk.jni.TrackingValuesVector;
import com.zenmebex.ar.nst.util.ArContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

public class ArTest extends AppTestBase {

	private static byte[] sample(String path) throws IOException {
		// The path is relative to the working directory, so the tests run from the folder that
		// holds stubs.
		return Files.readAllBytes(Paths.get("stubs/data", path));
	}

	/** Serves the sample file for url from stubs/data. */
	private static void serveSample(String url) throws IOException {
		serve(url, sample(url.substring(7)));
	}

	private static File assets(String name) {
		// assets("") is the cache folder itself.
		return new File(Environment.getExternalStorageDirectory(), "/.NSTCache/ArAssets/" + name);
	}

	private static void write(File file, String text) throws IOException {
		// Creates the parent folders first; the text is written in the platform's default charset.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// Polls until the application records a started activity and returns that intent. Reading
		// it consumes it, so each call sees the next activity started, and it fails after
		// waitFor's ten seconds.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void serveArServer() throws IOException {
		// Serves the configuration in both formats, plus each item's video and marker image, from
		// the sample files.
		for (String path : new String[] { "ar_configurations.json", "ar_configurations.xml", "uploads/1/tower.3g2",
				"uploads/1/tower_marker.png", "uploads/2/bridge.3g2", "uploads/2/bridge_marker.png" }) {
			serveSample("http://ar-server.example/" + path);
		}
	}

	@Test
	public void syncDownloadsMissingFilesDeletesUnnamedOnesAndOpensArView() throws IOException {
		serveArServer();
		// A local tower.3g2 whose content differs from the sample shows whether an existing file
		// is kept or downloaded over.
		write(assets("tower.3g2"), "kept");
		// Media files no item names, with extensions in either case, plus a text file that the
		// sync must leave in place.
		for (String old : new String[] { "old.3g2", "old.jpg", "OLD.PNG", "notes.txt" }) {
			write(assets(old), "old");
		}

		Robolectric.buildActivity(ArInitialActivity.class).setup();
		// nextStarted polls, so whatever the activity finishes after setup returns is still
		// awaited.
		Intent next = nextStarted();

		assertEquals(ArMainActivity.class.getName(), next.getComponent().getClassName());
		// Items come in the order the server's configuration lists them: tower with id 1, then
		// bridge with id 2.
		ArrayList<ArContent> list = next.getParcelableArrayListExtra("arDataList");
		assertEquals("tower.3g2", list.get(0).getArContentName());
		assertEquals("1", list.get(0).getArId());
		assertEquals("bridge.3g2", list.get(1).getArContentName());
		assertEquals("2", list.get(1).getArId());
		assertArrayEquals(sample("ar-server.example/ar_configurations.xml"),
				Files.readAllBytes(assets("ar_configurations.xml").toPath()));
		assertArrayEquals(sample("ar-server.example/uploads/2/bridge.3g2"),
				Files.readAllBytes(assets("bridge.3g2").toPath()));
		assertArrayEquals(sample("ar-server.example/uploads/1/tower_marker.png"),
				Files.readAllBytes(assets("tower_marker.png").toPath()));
		assertArrayEquals(sample("ar-server.example/uploads/2/bridge_marker.png"),
				Files.readAllBytes(assets("bridge_marker.png").toPath()));
		// a file already there is not fetched again; only media files no item names are deleted
		assertEquals("kept", new String(Files.readAllBytes(assets("tower.3g2").toPath())));
		assertFalse(assets("old.3g2").exists());
		assertFalse(assets("old.jpg").exists());
		assertFalse(assets("OLD.PNG").exists());
		assertTrue(assets("notes.txt").exists());
	}

	@Test
	public void syncWithoutNetworkOpensMainScreenAndFetchesNothing() throws IOException {
		serveArServer();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the connectivity shadow reports having no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		Robolectric.buildActivity(ArInitialActivity.class).setup();

		assertEquals(MainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(assets("tower.3g2").exists());
		// File.length() is 0 for a missing file as well, so this holds whether the configuration
		// was never created or was left empty.
		assertEquals(0, assets("ar_configurations.xml").length());
	}

	@Test
	public void syncWithoutMountedStorageOpensTheMainScreen() throws IOException {
		serveArServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildActivity(ArInitialActivity.class).setup();
		assertEquals(MainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Opens the AR view for the two sample items with the tracking configuration and the given videos synced. */
	private ArMainActivity startArView(String... videos) throws IOException {
		assets("").mkdirs();
		Files.write(assets("ar_configurations.xml").toPath(), sample("ar-server.example/ar_configurations.xml"));
		for (String video : videos) {
			// Each video is given as "id/name". substring(2) keeps the name, so "1/tower.3g2" is
			// stored as tower.3g2 and read from uploads/1/tower.3g2; this split fits one-digit ids
			// only.
			Files.write(assets(video.substring(2)).toPath(), sample("ar-server.example/uploads/" + video));
		}
		// This order makes tower position 0 and bridge position 1, which the details intents'
		// itemPosition must reflect.
		ArrayList<ArContent> list = new ArrayList<ArContent>(Arrays.asList(new ArContent("tower.3g2", "1"),
				new ArContent("bridge.3g2", "2")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArMainActivity.class)
				.putParcelableArrayListExtra("arDataList", list);
		ArMainActivity activity = Robolectric.buildActivity(ArMainActivity.class, intent).setup().get();
		// Returns once the not-tracking overlay is shown, the starting state every view test
		// checks from.
		waitFor(() -> activity.findViewById(R.id.arViewNotTracking).isShown());
		return activity;
	}

	/** Delivers a tracking event from another thread, as the camera does. */
	private static void track(ArMainActivity activity, int cos, boolean found) throws InterruptedException {
		TrackingValuesVector values = new TrackingValuesVector();
		values.add(new TrackingValues(cos, found));
		// join makes the event finish before idle runs the main looper and background work, so the
		// screen changes it causes are in place when track returns.
		Thread camera = new Thread(() -> activity.getMetaioSDKCallbackHandler().onTrackingEvent(values));
		camera.start();
		camera.join();
		idle();
	}

	private static boolean tracking(Activity activity) {
		// isShown also requires every ancestor to be visible, so both overlays are checked through
		// the whole hierarchy.
		return activity.findViewById(R.id.arViewTracking).isShown()
				&& !activity.findViewById(R.id.arViewNotTracking).isShown();
	}

	@Test
	public void trackingPlaysTheItemsVideoAndItsButtonsOpenVideoAndDetails() throws Exception {
		ArMainActivity activity = startArView("1/tower.3g2", "2/bridge.3g2");
		// The first geometry the activity loaded is the movie screen the assertions watch. The
		// tracking configuration must be the synced XML file.
		IGeometry screen = activity.metaioSDK.geometries.get(0);
		assertEquals(assets("ar_configurations.xml").getPath(), activity.metaioSDK.trackingConfiguration);
		assertFalse(tracking(activity));

		// Coordinate system 2 belongs to item id 2, so the screen must play bridge's video on that
		// system.
		track(activity, 2, true);
		assertEquals(assets("bridge.3g2").getPath(), screen.getMovieTexturePath());
		assertEquals(2, screen.getCoordinateSystemID());
		assertTrue(screen.getMovieTextureStatus().isPlaying());
		assertTrue(tracking(activity));

		// Losing the marker swaps the overlays back.
		track(activity, 2, false);
		assertFalse(activity.findViewById(R.id.arViewTracking).isShown());
		assertTrue(activity.findViewById(R.id.arViewNotTracking).isShown());

		track(activity, 2, true);
		assertTrue(tracking(activity));
		// The fullscreen button sends the playing video's path. The more-info button sends the
		// item's list position, 1 for bridge.
		activity.findViewById(R.id.fullscreen_button).performClick();
		Intent video = nextStarted();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(assets("bridge.3g2").getPath(), video.getStringExtra("videoFilename"));
		activity.findViewById(R.id.moreinfo_button).performClick();
		Intent details = nextStarted();
		assertEquals(ArDetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("itemPosition", -1));

		// Back and the home item each start the main screen, and Back also finishes the AR view.
		activity.onBackPressed();
		assertEquals(MainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void eachCoordinateSystemSelectsItsOwnItemAndAMissingVideoIsNotShown() throws Exception {
		ArMainActivity activity = startArView("1/tower.3g2");
		IGeometry screen = activity.metaioSDK.geometries.get(0);

		// item 2's video was never synced: its marker is found but nothing is shown for it
		track(activity, 2, true);
		assertFalse(tracking(activity));

		// Marker 1 moves the screen to tower's video on coordinate system 1.
		track(activity, 1, true);
		assertEquals(assets("tower.3g2").getPath(), screen.getMovieTexturePath());
		assertEquals(1, screen.getCoordinateSystemID());
		assertTrue(screen.getMovieTextureStatus().isPlaying());
		assertTrue(tracking(activity));
		activity.findViewById(R.id.moreinfo_button).performClick();
		// Tower is at list position 0.
		assertEquals(0, nextStarted().getIntExtra("itemPosition", -1));

		// Item 2 still shows nothing, and returning to item 1 plays tower again from the same
		// path.
		track(activity, 2, true);
		assertFalse(tracking(activity));
		track(activity, 1, true);
		assertTrue(tracking(activity));
		assertEquals(assets("tower.3g2").getPath(), screen.getMovieTexturePath());
	}

	@Test
	public void aMarkerTrackedWithoutTheMovieGeometryShowsNothing() throws Exception {
		// With storage unmounted the activity loads no geometry, so a found marker has no screen
		// to show.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ArMainActivity activity = startArView("1/tower.3g2");
		assertTrue(activity.metaioSDK.geometries.isEmpty());
		TrackingValuesVector values = new TrackingValuesVector();
		values.add(new TrackingValues(1, true));
		// Called directly on the test thread; the overlays must stay as they were.
		activity.getMetaioSDKCallbackHandler().onTrackingEvent(values);
		assertFalse(tracking(activity));
	}

	@Test
	public void detailsShowTheItemAndItsImagesOpenASwipeableGallery() throws IOException {
		serveSample("http://content.example/ar_contents.json");
		for (String image : new String[] { "tower_1", "bridge_1", "bridge_2" }) {
			serveSample("http://content.example/images/" + image + ".png");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArDetailsTabActivity.class)
				.putExtra("itemPosition", 1);
		ArDetailsTabActivity details = Robolectric.buildActivity(ArDetailsTabActivity.class, intent).setup().get();
		TextView description = details.findViewById(R.id.ar_details_description_tv);
		// The description fills in once the content has loaded, which is the signal to start
		// asserting.
		waitFor(() -> description.length() > 0);

		assertEquals("River Bridge: the walkway lights come on at 7.30 pm.", description.getText().toString());
		assertEquals("+60 3 2691 1382", ((TextView) details.findViewById(R.id.ar_details_phone_tv)).getText().toString());
		assertEquals("http://riverbridge.example", ((TextView) details.findViewById(R.id.ar_details_url_tv)).getText().toString());
		SupportMapFragment map = (SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.ar_details_map);
		// The first marker on the details map sits at the item's coordinates, compared within
		// 1e-9.
		LatLng position = map.getMap().getMarkers().get(0).getPosition();
		assertEquals(3.1466, position.latitude, 1e-9);
		assertEquals(101.6958, position.longitude, 1e-9);

		ViewSwitcher switcher = details.findViewById(R.id.ar_details_view_switcher);
		details.findViewById(R.id.ar_details_images_btn).performClick();
		GridView grid = details.findViewById(R.id.gallery_gv);
		assertEquals(grid, switcher.getCurrentView());
		// Waits for the image loading to finish before counting the grid's two cells, one per
		// bridge image.
		idle();
		assertEquals(2, grid.getChildCount());
		// Tapping the second cell opens the fullscreen gallery with every bridge image URL in
		// order.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent galleryIntent = nextStarted();
		assertEquals(GalleryFullscreenActivity.class.getName(), galleryIntent.getComponent().getClassName());
		assertEquals(Arrays.asList("http://content.example/images/bridge_1.png", "http://content.example/images/bridge_2.png"),
				galleryIntent.getStringArrayListExtra("postImageUrlArray"));
		details.findViewById(R.id.ar_details_info_btn).performClick();
		// The info button switches back to the panel that holds the description.
		assertEquals(description.getParent(), switcher.getCurrentView());

		// The gallery is built from the captured intent, because nextStarted only records the
		// start.
		Activity gallery = Robolectric.buildActivity(GalleryFullscreenActivity.class, galleryIntent).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		idle();
		// Opens on the tapped image, index 1.
		assertEquals(1, pager.getCurrentItem());
		pager.beginFakeDrag();
		// Dragging right by 80 % of the pager's width pages back from 1 to 0.
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		idle();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void detailsOfAListWithoutItemsShowNothing() {
		// An empty item array at position 0: the details screen must set up and leave the
		// description empty.
		serve("http://content.example/ar_contents.json", "{\"item\": []}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArDetailsTabActivity.class)
				.putExtra("itemPosition", 0);
		ArDetailsTabActivity details = Robolectric.buildActivity(ArDetailsTabActivity.class, intent).setup().get();
		idle();
		assertEquals(0, ((TextView) details.findViewById(R.id.ar_details_description_tv)).length());
	}
}
