/*
 * Shows geotagged statuses from a Twitter feed as photo markers on a Google map and, newest first,
 * in a list, and offers a dialog to post a status. Loading runs in two chained AsyncTasks:
 * DownloadTask gets a bearer token and the status JSON through TweetOauth, then hands the text to
 * ListViewLoaderTask, which parses each status into a string map, places markers and sorts the
 * list by created_at. The refresh menu item shows a progress view while either task runs, and
 * onStop cancels both and clears it. Posting uses the location found in onCreate: once authorized,
 * getTweetPlace reverse-geocodes it on a plain thread into placeName, placeId and location, which
 * the compose dialog attaches when its location label is switched on.
 */
package com.zenmebex.ar.nst;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zenmebex.ar.nst.util.CitizenReport;
import com.zenmebex.ar.nst.util.DateParser;
import com.zenmebex.ar.nst.util.ImageLoader;
import com.zenmebex.ar.nst.util.LastLocationFinder;
import com.zenmebex.ar.nst.util.TweetOauth;
import com.zenmebex.ar.nst.util.TwitterHandler;
import com.zenmebex.ar.nst.util.TwitterSharing;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.GeoLocation;
import twitter4j.GeoQuery;
import twitter4j.Place;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Extending SupportMapFragment lets super.onCreateView supply the map view, which onCreateView
 * then nests inside this fragment's own layout.
 */
public class CitizenReportMainFragment extends SupportMapFragment implements
		LocationListener, GoogleMap.OnMarkerClickListener {

	private GoogleMap googleMap;
	/**
	 * Links each marker placed by addMarkersToMap to the report it was drawn from; a new map
	 * replaces it on each load.
	 */
	private HashMap<Marker, CitizenReport> eventMarkerMap;
	/**
	 * Set once in setupGoogleMap from the best provider's cached fix; while it is null the camera
	 * listener does nothing.
	 */
	private Location currentLocation;
	private LocationManager locationManager;

	/**
	 * Static, so all instances share one reference, reassigned by each onCreate.
	 */
	private static SharedPreferences mSharedPreferences;

	/** NST default latitude . */
	private static final double DEFAULT_LATITUDE = 3.726283;

	/** NST default longitude. */
	private static final double DEFAULT_LONGITUDE = 101.402994;

	/** NST default zoom level. */
	protected static final float DEFAULT_ZOOM_LEVEL = 9;

	private View view;
	private MenuItem mMapMenu;
	private MenuItem mRefreshMenu;
	private Menu mOptionsMenu;
	private DownloadTask downloadTask;
	private ListViewLoaderTask listViewLoaderTask;
	private CitizenReportListAdapter adapter;
	private ListView listView;
	private LastLocationFinder lastLocationFinder;
	/**
	 * Never null after onCreate, and it is the point getTweetPlace reverse-geocodes.
	 */
	private Location lastKnownLocation;
	public ImageLoader imageLoader;
	private View layout;
	private View mainTweet;
	private ViewSwitcher viewSwitcher;
	private TwitterHandler twitterHandler;
	private View mapView;
	EditText txtUpdate;

	public final String consumer_key = "YOUR_CONSUMER_KEY";
	public final String consumer_secret = "YOUR_CONSUMER_SECRET";

	/**
	 * Tracks which icon the map menu item shows; it flips each time the ViewSwitcher changes
	 * child.
	 */
	private boolean showMapIcon = false;
	/**
	 * Whether the compose dialog's location label is on; the post button attaches place data only
	 * when it is true.
	 */
	private boolean stateEnabled = false;

	private Twitter mTwitter;
	private ResponseList<Place> places;

	/**
	 * These four fields are written by getTweetPlace's background thread and by the text watcher,
	 * and read on the UI thread when the label is tapped or a status is posted.
	 */
	protected String status;
	protected String placeName = null;
	protected String placeId;
	protected GeoLocation location = null;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle("#nstZapp");

		setHasOptionsMenu(true);

		lastLocationFinder = new LastLocationFinder(getActivity());
		// The second argument is the current time less 900000 ms, that is, 15 minutes earlier.
		lastKnownLocation = lastLocationFinder.getLastBestLocation(75,
				System.currentTimeMillis() - 900000);

		// With no fix found, a location at latitude 0, longitude 0 takes its place, so later place
		// lookups query that point.
		if (lastKnownLocation == null) {
			lastKnownLocation = new Location("lastKnownLocation");
			lastKnownLocation.setLatitude(0);
			lastKnownLocation.setLongitude(0);
		}

		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		twitterHandler = new TwitterHandler(getActivity(), consumer_key,
				consumer_secret);
		mSharedPreferences = getActivity().getApplicationContext()
				.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	/**
	 * Inflates the layout holding the map and the report list
	 * 
	 * @param savedInstanceState
	 *            The saved state
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The download starts before the view exists; onCreateOptionsMenu starts another, which
		// cancels this one if it still runs.
		startDownload();

		// The map's view is added at index 0, so it is drawn beneath the container's other
		// children.
		view = super.onCreateView(inflater, container, savedInstanceState);
		layout = inflater.inflate(R.layout.citizen_report_layout, container,
				false);

		RelativeLayout mapContainer = (RelativeLayout) layout
				.findViewById(R.id.citizen_report_map_container);
		mapContainer.addView(view, 0);

		// The switcher holds the map and the list; the map menu item flips between them.
		viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.citizen_report_vs);

		// setupGoogleMap calls getMap, so it has to run after super.onCreateView has built the map
		// view above.
		if (googleMap == null) {
			setupGoogleMap();
		}
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_tweet_refresh:
			startDownload();
			return true;

		// The first press shows ic_action_menu, the next ic_geoloc_enabled, and so on, alternating
		// with each switch.
		case R.id.menu_tweet_map:
			viewSwitcher.showNext();
			if (!showMapIcon) {
				mMapMenu.setIcon(R.drawable.ic_action_menu);
				showMapIcon = true;
			} else {
				mMapMenu.setIcon(R.drawable.ic_geoloc_enabled);
				showMapIcon = false;
			}
			return true;

		// A fresh compose dialog is built each time this item is chosen, with its own listeners
		// over the shared fields.
		case R.id.menu_tweet:
			twitterHandler.setListener(mTwLoginDialogListener);
			final AlertDialog alert = new AlertDialog.Builder(getActivity())
					.create();
			alert.setTitle("Twitter");
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.compose_tweet_layout, null);
			final Button postBtn = (Button) view
					.findViewById(R.id.tweet_button_ok);
			final Button cancelBtn = (Button) view
					.findViewById(R.id.tweet_button_cancel);
			final TextView composeTweetLocationTv = (TextView) view
					.findViewById(R.id.compose_tweet_location_tv);
			final EditText input = (EditText) view
					.findViewById(R.id.compose_tweet_et);
			// Each compose dialog starts with the location off, as its label shows
			stateEnabled = false;
			// status starts from the field's text and the watcher keeps it in step with each edit,
			// so the post button reads the field value rather than the view.
			status = input.getText().toString();
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					status = input.getText().toString();
				}
			});

			// With a token, the place lookup starts now so a name may be ready when the label is
			// tapped; without one, authorization starts, and mTwLoginDialogListener runs the
			// lookup once it completes.
			if (twitterHandler.hasAccessToken()) {
				composeTweetLocationTv.setEnabled(true);
				getTweetPlace();
			} else {
				alert.dismiss();
				twitterHandler.authorize();
				composeTweetLocationTv.setEnabled(false);
			}

			composeTweetLocationTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips between the Set Location text and whatever place name
					// getTweetPlace has stored by then.
					if (stateEnabled) {
						composeTweetLocationTv.setSelected(false);
						composeTweetLocationTv.setText("Set Location");
						stateEnabled = false;
					} else {
						composeTweetLocationTv.setSelected(true);
						composeTweetLocationTv.setText(placeName);
						stateEnabled = true;
					}
				}
			});

			postBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The token is checked again at send time; without one, authorization starts
					// and the dialog stays open.
					if (twitterHandler.hasAccessToken()) {
						TwitterSharing twitt = new TwitterSharing(
								getActivity(), consumer_key, consumer_secret);
						// Place id and coordinates go out only when the label is on and a lookup
						// has stored both; otherwise the plain text is posted.
						if (stateEnabled && placeId != null && location != null)
							twitt.shareToTwitter(status, placeId, location);
						else
							twitt.shareToTwitter(status);

						alert.dismiss();
					} else {
						twitterHandler.authorize();
					}
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			alert.setView(view);
			alert.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mOptionsMenu = menu;
		inflater.inflate(R.menu.tweet_map_refresh_menu, menu);
		// Each menu creation starts a new download, which cancels the one still running.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only tasks still in the RUNNING state are cancelled.
		if (listViewLoaderTask != null
				&& (listViewLoaderTask.getStatus() == AsyncTask.Status.RUNNING)) {
			listViewLoaderTask.cancel(true);
		}
		if (downloadTask != null
				&& (downloadTask.getStatus() == AsyncTask.Status.RUNNING)) {
			downloadTask.cancel(true);
		}
		// A cancelled task skips onPostExecute, so the refresh item is reset here
		setRefreshing(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void startDownload() {
		// A download still running is dropped, so only the latest one posts its result
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		downloadTask = new DownloadTask();
		downloadTask.execute();
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu. Both items are looked up on
	 * every call, and this is where mMapMenu, used by the map toggle, gets its value.
	 */
	private void setRefreshing(boolean refreshing) {
		if (mOptionsMenu != null) {
			mMapMenu = mOptionsMenu.findItem(R.id.menu_tweet_map);
			mRefreshMenu = mOptionsMenu.findItem(R.id.menu_tweet_refresh);
			if (refreshing) {
				// The progress layout replaces the refresh icon while loading; a null action view
				// restores the icon.
				mRefreshMenu
						.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefreshMenu.setActionView(null);
			}
		}
	}

	/**
	 * Callbacks from TwitterHandler's authorization: an error drops the stored token, and success
	 * starts the place lookup.
	 */
	private final TwitterHandler.TwDialogListener mTwLoginDialogListener = new TwitterHandler.TwDialogListener() {
		@Override
		public void onError(String value) {
			twitterHandler.resetAccessToken();
		}

		@Override
		public void onComplete(String value) {
			getTweetPlace();
		}
	};

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker-click behaviour.
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Reverse-geocodes lastKnownLocation with the twitter4j client held in
	 * TwitterHandler.twitterObj, on a new thread because it makes a network call. Only the first
	 * place returned is kept: its full name and id, plus the queried coordinates as a GeoLocation,
	 * go into the fields the post button reads. An empty result or a TwitterException leaves
	 * earlier values as they were. Without a token, authorization starts instead.
	 */
	private void getTweetPlace() {

		if (twitterHandler.hasAccessToken()) {
			mTwitter = TwitterHandler.twitterObj;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						places = mTwitter.reverseGeoCode(new GeoQuery(
								new GeoLocation(
										lastKnownLocation.getLatitude(),
										lastKnownLocation.getLongitude())));
						if (places.size() == 0) {
							System.out
									.println("No location associated with the specified IP address or lat/lang");
						} else {
							Place place = places.get(0);
							System.out.println("id: " + place.getId() + " name: "
									+ place.getFullName());
							placeName = place.getFullName();
							placeId = place.getId();
							CitizenReportMainFragment.this.location = new GeoLocation(
									lastKnownLocation.getLatitude(),
									lastKnownLocation.getLongitude());
						}
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				}
			});

			t.start();
		} else {
			twitterHandler.authorize();
		}
	}

	/**
	 * <p>
	 * Setup generic GoogleMap object
	 * </p>
	 */
	private void setupGoogleMap() {
		googleMap = getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setIndoorEnabled(true);
		googleMap.setOnMarkerClickListener(this);

		// Getting LocationManager object from System Service LOCATION_SERVICE
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Getting Current Location
		Criteria criteria = new Criteria();
		// Passing false lets a provider that is turned off be chosen too; its cached fix may then
		// be null.
		String provider = locationManager.getBestProvider(criteria, false);

		currentLocation = locationManager.getLastKnownLocation(provider);
		if (currentLocation != null) {
			System.out.println("Provider " + provider + " has been selected.");
			onLocationChanged(currentLocation);
		}

		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

				// Runs only while the fragment is resumed and a fix exists.
				if (CitizenReportMainFragment.this.isResumed()
						&& (currentLocation != null)) {
					isLocationVisible(currentLocation);
				}
			}

		});

		// Opens at zoom 9 over the last known fix or, failing that, the fixed default coordinates.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				getDefaultLatLng(), DEFAULT_ZOOM_LEVEL));

	}

	private void addMarkersToMap(ArrayList<HashMap<String, String>> terkiniList) {

		// Markers will be added to map
		// The map is rebuilt on each load, and the markers from earlier loads are removed.
		googleMap.clear();
		eventMarkerMap = new HashMap<Marker, CitizenReport>();

		for (int i = 0; i < terkiniList.size(); i++) {
			HashMap<String, String> hm = terkiniList.get(i);

			// The parsed entries hold GeoJSON order (longitude first) under swapped keys
			String postLatitude = hm.get("longitude");
			String postLongitude = hm.get("latitude");
			String postTweethandle = hm.get("screen_name");
			String postContent = hm.get("content");
			String postImageUrl = hm.get("profile_image_url");

			LatLng latlng = null;
			// Entries with no coordinates, or with text that does not parse as numbers, get no
			// marker and no report. For coordinates [101.40, 3.72], "latitude" holds 101.40 and
			// "longitude" 3.72, so the marker goes to LatLng(3.72, 101.40).
			if (postLatitude != null && postLongitude != null) {
				try {
					Double Lat = Double.parseDouble(postLatitude);
					Double Lng = Double.parseDouble(postLongitude);
					latlng = new LatLng(Lat, Lng);
				} catch (Exception e) {
					latlng = null;
				}
			}
			if (latlng != null) {
				CitizenReport citizenReport = new CitizenReport();
				citizenReport.setLatLong(latlng);
				citizenReport.setLatitude(postLatitude);
				citizenReport.setLongitude(postLongitude);
				citizenReport.setContent(postContent);
				citizenReport.setTweethandle(postTweethandle);
				citizenReport.setImageUrl(postImageUrl);

				// Each new marker is stored as the key for the report it shows.
				eventMarkerMap.put(placeMarker(citizenReport), citizenReport);
			}
		}

	}

	/**
	 * Draws the profile image from imageLoader at the top-left of an 80x80 ARGB bitmap, so a
	 * larger image is cropped and a smaller one leaves the rest transparent. That bitmap becomes
	 * the marker icon, with the status text as the marker title.
	 */
	private Marker placeMarker(CitizenReport cr) {
		Bitmap bitmap = imageLoader.getBitmap(cr.getImageUrl());
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap bmp = Bitmap.createBitmap(80, 80, conf);
		Canvas canvas = new Canvas(bmp);

		// paint defines the text color and size
		Paint paint = new Paint();
		paint.setTextSize(35);
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		Marker m = googleMap.addMarker(new MarkerOptions()
				.position(cr.getLatLong())
				.icon(BitmapDescriptorFactory.fromBitmap(bmp))
				.title(cr.getContent()));
		return m;
	}

	/**
	 * <p>
	 * Get the default latlng
	 * </p>
	 */
	private LatLng getDefaultLatLng() {
		// Uses the same best-provider lookup as setupGoogleMap, including providers that are
		// turned off.
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		} else {
			return new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
		}
	}

	/**
	 * <p>
	 * Check if the location is visible on the bounds
	 * </p>
	 */
	private boolean isLocationVisible(Location location) {
		// A missing location or map gives false instead of an exception.
		if (location == null || googleMap == null) {
			return false;
		}
		LatLng latLng = new LatLng(location.getLatitude(),
				location.getLongitude());
		LatLngBounds latLngBounds = googleMap.getProjection()
				.getVisibleRegion().latLngBounds;
		return latLngBounds.contains(latLng);
	}

	/**
	 * Fetches the raw status JSON: first a bearer token, then the list statuses with that token. A
	 * null result, from a missing token or any exception, ends in a toast and no parsing.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... url) {
			String data = null;

			try {
				TweetOauth tweet = new TweetOauth();
				String bearerToken = tweet.postBearerToken();
				if (bearerToken != null)
					data = tweet.getListStatuses(bearerToken);
				else
					Toast.makeText(getActivity(), "No Internet Connection",
							Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}

			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			setRefreshing(false);
			if (result != null) {
				// A non-null result goes to a new parse task; its onPreExecute turns the refresh
				// item back on right after it is turned off here.
				listViewLoaderTask = new ListViewLoaderTask();
				listViewLoaderTask.execute(result);
			} else
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
		}
	}

	/** Parses the JSON statuses and shows them on the map and in the ListView */
	private class ListViewLoaderTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		/**
		 * Stays null when the input is not valid JSON or has no statuses array; doInBackground
		 * checks terkiniArray for null to detect that.
		 */
		JSONObject jObject;
		JSONArray terkiniArray;

		@Override
		protected void onPreExecute() {
			setRefreshing(true);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... strJson) {

			// On failure this empty list is returned, so onPostExecute clears the map and sets an
			// empty adapter after the toast.
			ArrayList<HashMap<String, String>> terkiniList = new ArrayList<HashMap<String, String>>();

			try {

				jObject = new JSONObject(strJson[0]);
				terkiniArray = jObject.getJSONArray("statuses");

				terkiniList = getTerkini(terkiniArray);

			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
			if (terkiniArray == null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), "No Internet Connection",
								Toast.LENGTH_SHORT).show();
					}
				});

			return terkiniList;
		}

		@Override
		protected void onPostExecute(
				final ArrayList<HashMap<String, String>> terkiniList) {

			if (terkiniList != null) {
				addMarkersToMap(terkiniList);
				// Markers are placed before the sort; the sort then reorders the same list newest
				// first for the adapter.
				Collections.sort(terkiniList, new MapComparator());
				adapter = new CitizenReportListAdapter(getActivity(), getActivity(),
						terkiniList);
				// The ListView is looked up through the activity on each load.
				listView = (ListView) getActivity().findViewById(R.id.citizen_report_lv);
			} else {
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
			// Setting the adapter to the listView
			if (adapter != null)
				listView.setAdapter(adapter);
			else
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			setRefreshing(false);
		}

		/**
		 * A status that cannot be read from the array is logged and skipped. A status whose fields
		 * fail to read still adds an empty map, since getPost makes all its puts only after every
		 * read succeeds.
		 */
		private ArrayList<HashMap<String, String>> getTerkini(JSONArray jArray) {

			ArrayList<HashMap<String, String>> terkiniList = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < jArray.length(); i++) {
				try {
					HashMap<String, String> hm = getPost((JSONObject) jArray
							.get(i));
					terkiniList.add(hm);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return terkiniList;
		}

		/**
		 * Reads one status into a map of string fields. GeoJSON coordinates come longitude first,
		 * and the two values are stored under "latitude" and "longitude" in that order; without
		 * coordinates both stay null. "place" stays empty when absent, and "coordinates" is stored
		 * as the empty string.
		 */
		private HashMap<String, String> getPost(JSONObject jObject) {

			HashMap<String, String> hashmap = new HashMap<String, String>();
			String postCoordinates = "";
			String postLatitude = null;
			String postLongitude = null;
			String postContent = "";
			String postName = "";
			String postScreenName = "";
			String postPlace = "";
			String postTweetId = "";
			String postImageUrl = "";
			String postTime = "";
			try {

				// isNull is true both for a missing key and for a JSON null value.
				if (!jObject.isNull("coordinates")) {
					JSONArray jArrayCoordinates = jObject.getJSONObject(
							"coordinates").getJSONArray("coordinates");
					postLatitude = jArrayCoordinates.getString(0);
					postLongitude = jArrayCoordinates.getString(1);
				}

				postContent = jObject.getString("text");
				postName = jObject.getJSONObject("user").getString("name");
				postScreenName = jObject.getJSONObject("user").getString(
						"screen_name");
				if (!jObject.isNull("place")) {
					postPlace = jObject.getJSONObject("place").getString(
							"full_name");
				}
				postImageUrl = jObject.getJSONObject("user").getString(
						"profile_image_url");
				postTime = jObject.getString("created_at");
				postTweetId = jObject.getString("id");

				hashmap.put("coordinates", postCoordinates);
				hashmap.put("latitude", postLatitude);
				hashmap.put("longitude", postLongitude);
				hashmap.put("name", postName);
				hashmap.put("content", postContent);
				hashmap.put("profile_image_url", postImageUrl);
				hashmap.put("created_at", postTime);
				hashmap.put("tweet_id", postTweetId);
				hashmap.put("screen_name", postScreenName);
				hashmap.put("place", postPlace);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return hashmap;
		}
	}

	/**
	 * Orders maps newest first by created_at as parsed by DateParser, and equal times compare as
	 * 0. With lhs at 10:00 and rhs at 09:00, daterhs is earlier, so the result is -1 and the 10:00
	 * entry sorts first.
	 */
	public class MapComparator implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			Date datelhs = DateParser.parseDate(lhs.get("created_at"));
			Date daterhs = DateParser.parseDate(rhs.get("created_at"));
			return daterhs.getTime() < datelhs.getTime() ? -1 : (daterhs
					.getTime() == datelhs.getTime() ? 0 : 1);
		}
	}
}
