/*
 * Drives the app end to end under Robolectric so a person can look at it. It copies a data folder
 * for the replacement server, plants a device location fix, launches the splash activity, and
 * follows the chain of activities it starts. It then prints menus, content, dialogs, toasts and
 * markers and saves PNG screenshots. Each entry of start.taps goes through tap, and then follow
 * opens whatever that tap started. The static stack decides which screen counts as shown once one
 * finishes. find, findList and texts walk view trees depth-first, and printOthers, tap and
 * screenshot also look at the latest dialog, so a dialog on top is treated as part of the screen.
 */
package com.zenmebex.ar.nst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.google.android.gms.maps.SupportMapFragment;
import com.metaio.sdk.jni.TrackingValues;
import com.metaio.sdk.jni.TrackingValuesVector;
import com.google.android.gms.maps.model.Marker;
import replacement.ReplacementServer;

/** Starts the app as the launcher would, on the server replacement, and prints the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	/**
	 * Activities opened by follow, newest on top. Being static, it lasts the whole run; start pops
	 * finishing activities off it so the one beneath is shown again, but it never pops the bottom
	 * one.
	 */
	private static final ArrayDeque<Activity> stack = new ArrayDeque<Activity>();

	/**
	 * Needs the system properties start.png (the screenshot path, which also places the data copy
	 * beside it), start.data (the folder to serve) and start.location; start.taps is optional. If
	 * any of the first three is missing, the run throws before anything is launched.
	 */
	@Test
	public void start() throws Exception {
		// The servers work on a copy, so posts made in this run leave the data folder as it was.
		Path data = Paths.get(System.getProperty("start.png")).resolveSibling("start-data");
		// Deletes an earlier copy deepest-first: reverse path order puts a folder's children
		// before the folder, so each folder is already empty when its own delete runs.
		if (Files.exists(data))
			try (Stream<Path> old = Files.walk(data)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		// Files.walk yields the source folder itself first, and relativize gives "" for it, which
		// resolves to the data folder. Copying that directory entry creates the folder before any
		// file inside it is copied.
		Path from = Paths.get(System.getProperty("start.data"));
		try (Stream<Path> files = Files.walk(from)) {
			// Walk order puts every parent before its children, so each copy finds its target
			// folder already made.
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(from.relativize(f).toString()));
		}
		// The server starts only after the copy is complete, and it serves the copy, not
		// start.data.
		ReplacementServer.start(data.toFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's last known fix, as a phone's system hands it to the app: recent, accurate, on
		// the provider the app asks for.
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location fix = new Location(locations.getBestProvider(new Criteria(), false));
		// start.location is "latitude,longitude": for 3.14,101.69, at[0] is 3.14 and at[1] is
		// 101.69. Without a comma, at[1] does not exist and the run throws.
		String[] at = System.getProperty("start.location").split(",");
		fix.setLatitude(Double.parseDouble(at[0]));
		fix.setLongitude(Double.parseDouble(at[1]));
		fix.setAccuracy(10);
		// Stamped with the current time, so the fix reads as recent.
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Advances the main looper's clock two seconds, so work the splash screen posted with a
		// delay of up to two seconds runs before follow looks for started activities.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// This first call puts the splash screen at the bottom of the stack.
		Activity shown = follow(splash);
		System.out.println("Title: " + shown.getActionBar().getTitle());
		// print shows the rows of the first list or grid under each frame, built through its
		// adapter. A frame with no list prints only its heading.
		print("Left menu", shown.findViewById(R.id.menu_frame));
		print("Right menu", shown.findViewById(R.id.menu_frame_two));
		print("Content", shown.findViewById(R.id.content_frame));
		printOthers(shown);
		// An empty suffix writes the screenshot to the start.png path itself.
		screenshot(shown, "");
		// Each -Dstart.taps entry (split by ;) is what a user would do: tap Menu (the home button),
		// Back, an action bar item, a list row, a button or a map marker's info window by its text;
		// "Row N" of the list or grid shown; "Type TEXT" into a text field; "Camera sees N" / "Camera loses N" for AR marker N.
		String[] taps = System.getProperty("start.taps", "").split(";");
		// The index, not a count of taps done, numbers the screenshots, so blank entries still use
		// a number. "A;;B" writes -1 for A and -3 for B, and split drops trailing blanks.
		for (int i = 0; i < taps.length; i++) {
			if (taps[i].trim().isEmpty())
				continue;
			// tap returns the same activity; follow then opens anything the tap started and
			// returns the newest one.
			shown = follow(tap(shown, taps[i].trim()));
			// A tap that finished the shown activity, such as Back, uncovers the activity below
			// it. Popping repeats until an unfinished activity or the bottom of the stack is
			// reached.
			while (shown.isFinishing() && stack.size() > 1) {
				stack.pop();
				shown = stack.peek();
			}
			System.out.println("After tapping " + taps[i].trim() + ": " + shown.getClass().getSimpleName()
					+ ", title " + (shown.getActionBar() != null ? shown.getActionBar().getTitle() : null));
			// Prints the visible text of the content frame if this activity has one, otherwise of
			// its whole window.
			View root = shown.findViewById(R.id.content_frame);
			System.out.println("  " + texts(root != null ? root : shown.getWindow().getDecorView()));
			printOthers(shown);
			screenshot(shown, "-" + (i + 1));
		}
	}

	/**
	 * Applies one tap entry to activity a and returns a unchanged; opening the activities it
	 * started is left to follow. The target view is searched in a showing dialog if there is one,
	 * otherwise in a's window. For "Type ..." the first shown text field is taken instead of a
	 * view matched by text.
	 */
	private static Activity tap(Activity a, String text) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: a.getWindow().getDecorView(), text.startsWith("Type ") ? null : text);
		Menu menu = shadowOf(a).getOptionsMenu();
		if (text.startsWith("Type "))
			((EditText) v).setText(text.substring(5));
		else if (text.equals("Menu"))
			shadowOf(a).clickMenuItem(android.R.id.home);
		else if (text.equals("Back"))
			a.onBackPressed();
		else if (text.matches("Camera (sees|loses) \\d+") && a instanceof ArMainActivity) {
			// The AR stand-in has no camera: the event it would deliver for that marker.
			TrackingValuesVector values = new TrackingValuesVector();
			// "Camera sees " is 12 characters, so "Camera sees 3" yields "3". "Camera loses 3"
			// yields " 3", which trim cleans. On any activity other than the AR one, these words
			// fall through to the text search below.
			values.add(new TrackingValues(Integer.parseInt(text.substring(12).trim()), text.contains("sees")));
			((ArMainActivity) a).getMetaioSDKCallbackHandler().onTrackingEvent(values);
		}
		else if (text.matches("Row \\d+")) {
			// Row N counts adapter positions from 0 in the first shown list or grid of the window,
			// not of a dialog. Only on-screen rows have child views, so the child index is shifted
			// by the first visible position: row 7 with row 5 first on screen is child 2.
			AdapterView<?> list = findList(a.getWindow().getDecorView(), true);
			int position = Integer.parseInt(text.substring(4));
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
					list.getItemIdAtPosition(position));
		} else if (v != null) {
			// A matched view inside a list row is clicked as that row's item, the way a finger on
			// the row would be. The walk up stops at the first ancestor whose parent is an
			// AdapterView, or at the root, where row becomes null.
			View row = v;
			while (row != null && !(row.getParent() instanceof AdapterView))
				row = row.getParent() instanceof View ? (View) row.getParent() : null;
			if (row == null)
				v.performClick();
			else {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		} else {
			// When no shown view has the text, every action bar item whose title matches, ignoring
			// case, is clicked. Then every map marker with exactly that title has its info window
			// clicked. Both loops run, so one word can hit an item and a marker.
			for (int i = 0; menu != null && i < menu.size(); i++)
				if (text.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())))
					shadowOf(a).clickMenuItem(menu.getItem(i).getItemId());
			for (Marker m : markers(a))
				if (text.equals(m.getTitle()))
					findMap(a).getMap().clickInfoWindow(m);
		}
		return a;
	}

	/**
	 * Lets the app work, then opens each activity it starts, as the system would. A page shown in a
	 * dialog's WebView is fetched as a browser would, and a redirect handed to the page's client.
	 */
	private static Activity follow(Activity a) throws Exception {
		// Only the very first call pushes a itself; later calls receive an activity already on the
		// stack.
		if (stack.isEmpty())
			stack.push(a);
		AppTestBase.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = dialog != null && dialog.isShowing() ? (WebView) dialog.findViewById(R.id.webView) : null;
		if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
			// Redirects are not followed, so the first response's Location header can be read and
			// handed to the page's client. With no Location header the WebView is left as it is.
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			if (page.getHeaderField("Location") != null)
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
			AppTestBase.idle();
		}
		// Each started activity is built through setup with its launching intent and becomes the
		// next one asked. The loop ends at the first activity that starts nothing, and that
		// activity is returned.
		Intent next = shadowOf(a).getNextStartedActivity();
		while (next != null) {
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			stack.push(a);
			AppTestBase.idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		return a;
	}

	/**
	 * Looks in the content frame first, then in the details map slot. Returns null for activities
	 * that are not fragment activities, or when neither slot holds a map fragment.
	 */
	private static SupportMapFragment findMap(Activity a) {
		if (!(a instanceof FragmentActivity))
			return null;
		for (int id : new int[] { R.id.content_frame, R.id.ar_details_map }) {
			Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(id);
			if (f instanceof SupportMapFragment)
				return (SupportMapFragment) f;
		}
		return null;
	}

	private static List<Marker> markers(Activity a) {
		SupportMapFragment map = findMap(a);
		// An empty list when there is no map, so callers can loop without a null check.
		return map == null ? new ArrayList<Marker>() : map.getMap().getMarkers();
	}

	private static void screenshot(Activity a, String suffix) throws Exception {
		View decor = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size. A showing dialog is then drawn centred on top: a
		// 300x200 dialog on a 360x640 bitmap is drawn from (30, 220).
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((b.getWidth() - d.getWidth()) / 2, (b.getHeight() - d.getHeight()) / 2);
			d.draw(canvas);
		}
		// The suffix goes before .png: out/main.png with suffix -2 becomes out/main-2.png. replace
		// changes every ".png" in the path, not only the last one.
		File png = new File(System.getProperty("start.png").replace(".png", suffix + ".png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/** The shown view with that text, or with none the first text field. */
	private static View find(View v, String text) {
		// With text, only a TextView (buttons and text fields are TextViews) whose trimmed text
		// equals it matches. With null, only an EditText matches.
		if (text == null ? v instanceof EditText : v instanceof TextView
				&& text.equals(String.valueOf(((TextView) v).getText()).trim()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			// A match found below is kept only if it is shown, so the search returns the first
			// visible match depth-first. The root itself is returned without that check.
			if (found != null && found.isShown())
				return found;
		}
		return null;
	}

	/** The dialog shown, the latest toast and the map's markers. */
	private static void printOthers(Activity shown) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("  Dialog: " + texts(dialog.getWindow().getDecorView()));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
		// Clearing toasts after printing means each step reports only the toasts raised since the
		// last print.
		ShadowToast.reset();
		for (Marker m : markers(shown))
			System.out.println("  Marker " + m.getTitle() + " at " + m.getPosition().latitude + ","
					+ m.getPosition().longitude);
	}

	private static void print(String name, View root) {
		System.out.println(name + ":");
		AdapterView<?> list = findList(root, false);
		// Rows are built through the adapter with no recycled view, so rows off screen print too.
		// A null root or a root with no list prints only the heading.
		for (int i = 0; list != null && list.getAdapter() != null
				&& i < list.getAdapter().getCount(); i++)
			System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
	}

	/** The first list or grid, or the first shown one. */
	private static AdapterView<?> findList(View v, boolean shown) {
		// With shown false, the first AdapterView found depth-first is taken even if it is hidden.
		// With shown true, hidden ones are skipped, but their children are still searched.
		if (v instanceof AdapterView && (v.isShown() || !shown))
			return (AdapterView<?>) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> l = findList(((ViewGroup) v).getChildAt(i), shown);
			if (l != null)
				return l;
		}
		return null;
	}

	private static String texts(View v) {
		// A view that is not visible hides its whole subtree. Every text found is followed by a
		// space, in depth-first order.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
