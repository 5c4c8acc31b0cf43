package com.zenmebex.ar.nst;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenmebex.ar.nst.util.EventInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that downloads a news feed and places one marker per article, opening article
 * details when a marker's info window is tapped.
 */
public class AroundmeMainFragment extends SupportMapFragment implements LocationListener, GoogleMap.OnMarkerClickListener {

	private GoogleMap googleMap;
	private Location currentLocation;
	private ImageButton myLocationImageButton;
	protected static final float DEFAULT_ZOOM_LEVEL = 13;

	// Default location when no last known location is available
	private static final double DEFAULT_LATITUDE = 3.153543; // Malaysia
	private static final double DEFAULT_LONGITUDE = 101.6286707; // Malaysia

	private boolean zoomToCurrentLocation;

	private Menu mOptionsMenu;

	private HashMap<Marker, EventInfo> eventMarkerMap;

	private ArrayList<HashMap<String, String>> articleList;

	private LocationManager locationManager;
	private View mapView;
	private DownloadJsonTask downloadJsonTask;
	private static final String jsonURL = "http://feed.newsportal.example/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle("Around Me");

		// Enable options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mapView = super.onCreateView(inflater, container, savedInstanceState);

		View layout = inflater.inflate(R.layout.aroundme_main_layout,
				container, false);

		RelativeLayout rl = (RelativeLayout) layout
				.findViewById(R.id.map_container);
		// Index 0 puts the map under the other views in the container, such as overlay buttons.
		rl.addView(mapView, 0);

		if (googleMap == null) {
			googleMap = getMap();

			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setIndoorEnabled(true);
			googleMap.setOnMarkerClickListener(this);

			locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);

			// Criteria object to automatically get the provider
			Criteria criteria = new Criteria();

			// false allows a provider that is currently disabled, so the last known location may
			// be stale or null.
			String provider = locationManager.getBestProvider(criteria, false);
			currentLocation = locationManager.getLastKnownLocation(provider);

			if (currentLocation != null) {
				System.out.println("Provider " + provider
						+ " has been selected.");
				onLocationChanged(currentLocation);
			}
			
			googleMap
					.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition cameraPosition) {

							// Once the user pans so that their location is off screen, automatic
							// zooming to it is switched off.
							if ((isResumed() && (currentLocation != null) 
									&& (!isLocationVisible(currentLocation)))) {

								zoomToCurrentLocation = false;
							}

						}
					});

			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					getDefaultLatLng(), DEFAULT_ZOOM_LEVEL));
		}
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// We must handle only
	// those actions that this fragment implements on top of the ActionBar
	// including, for instance, Refresh or Search.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			startDownload();
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mOptionsMenu = menu;
		inflater.inflate(R.menu.refresh_menu, menu);

		// Start the initial download to load the initial articles.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (downloadJsonTask != null
				&& downloadJsonTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadJsonTask.cancel(true);
			// A cancelled task skips onPostExecute, so the refresh item is reset here
			setRefreshing(false);
		}
	}

	private void startDownload() {
		// A download still running is dropped, so only the latest one posts its result
		if (downloadJsonTask != null) {
			downloadJsonTask.cancel(true);
		}
		downloadJsonTask = new DownloadJsonTask();
		downloadJsonTask.execute(jsonURL);
	}

	/**
	 * Does nothing before the options menu exists; the refresh item then shows a progress view as
	 * its action view.
	 */
	private void setRefreshing(boolean refreshing) {

		if (mOptionsMenu != null) {
			final MenuItem mRefresh = mOptionsMenu.findItem(R.id.menu_refresh);

			if (refreshing) {
				mRefresh.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}

	/**
	 * A simple class to download json from the provided jsonUrl.
	 */
	private class DownloadJsonTask extends AsyncTask<String, Void, String> {
		JSONObject jObject;
		JSONArray jArray;

		@Override
		protected void onPreExecute() {
			setRefreshing(true);
		}

		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {
			// For storing data from web service
			String data = "";

			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);

				Log.d("Data : ", data);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		private String downloadUrl(String strUrl) throws IOException {

			String data = "";
			InputStream iStream = null;
			try {
				URL url = new URL(strUrl);

				// Creating an http connection to communicate with url
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setReadTimeout(10000 /* milliseconds */);
				urlConnection.setConnectTimeout(10000 /* milliseconds */);
				urlConnection.connect();

				// Reading data from url
				iStream = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				// readLine drops line breaks; the JSON still parses because newlines are only
				// whitespace between tokens.
				while ((line = br.readLine()) != null) {
					sb.append(line);

				}

				data = sb.toString();

				br.close();

			} catch (Exception e) {
				Log.d("Exception while downloading url", e.toString());
			} finally {
				iStream.close();
			}

			return data;
		}

		// This method will execute in ui thread after finishing
		// background thread task to show data to ui
		@Override
		protected void onPostExecute(String result) {

			// Download complete. Stop refreshing
			setRefreshing(false);

			// Parse failures leave jArray null, so no markers are added and no message is shown.
			if (result != null && !result.isEmpty()) {
				try {
					jObject = new JSONObject(result);
					jArray = jObject.getJSONArray("articles");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (jArray != null) {
					Log.d("jArray length : ", Integer.toString(jArray.length()));
				}
			} 
			
			if (result != null && !result.isEmpty()) {
				if (jArray != null) {
					// Get List of articles from json
					articleList = getArticleList(jArray);

					// Plot arcitles in map
					if (articleList != null) {
						addMarkersToMap(articleList);
					}
				}
			} else {
				// No connection found
				Toast.makeText(getActivity(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sets markers up on map based on articleList passed
	 * 
	 * @param articleList
	 */
	private void addMarkersToMap(ArrayList<HashMap<String, String>> articleList) {

		// Map to store markers and event information; the markers of an earlier load are removed
		googleMap.clear();
		eventMarkerMap = new HashMap<Marker, EventInfo>();

		for (int i = 0; i < articleList.size(); i++) {

			HashMap<String, String> article = articleList.get(i);

			String articleTitle = article.get("articleTitle");
			String articleBody = article.get("articleBody");
			String articleImages = article.get("articleImages");
			String articleLat = article.get("articleLat");
			String articleLng = article.get("articleLng");
			String articleUrl = article.get("articleUrl");

			Double Lat;
			Double Lng;

			// Both coordinates are strings from splitting the "latlong" field; a value that is not
			// a number makes parseDouble throw.
			if (articleLat != null && articleLat != null) {
				Lat = Double.parseDouble(articleLat);
				Lng = Double.parseDouble(articleLng);

			} else {
				// Fall back to a fixed location if latlong is missing
				Lat = 3.211132;
				Lng = 101.610892;
			}

			LatLng latlng = new LatLng(Lat, Lng);	
			EventInfo eventInfo = new EventInfo(latlng, articleLat, articleLng,
					articleTitle, articleBody, articleUrl, articleImages);

			// Place marker on google map based on event information
			eventMarkerMap.put(placeMarker(eventInfo), eventInfo);

		}

		googleMap
				.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {

						EventInfo eventInfo = eventMarkerMap.get(marker);
						// Strips the brackets, quotes and backslashes of a one-element JSON string
						// array, e.g. ["a\/b.jpg"] becomes a/b.jpg.
						String articleImages = eventInfo.getImages()
								.replaceAll("\\[\"", "").replaceAll("\"\\]", "")
								.replaceAll("\\\\", "");

						// Open the article details
						Intent intent = new Intent(getActivity()
								.getApplicationContext(),
								NewsDetailsActivity.class);
						intent.putExtra("articleTitle", eventInfo.getTitle());
						intent.putExtra("articleBody", eventInfo.getBody());
						intent.putExtra("articleLat", eventInfo.getLat());
						intent.putExtra("articleLng", eventInfo.getLng());
						intent.putExtra("articleUrl", eventInfo.getArticleUrl());
						intent.putExtra("articleImages", articleImages);
						startActivity(intent);
					}
				});
	}

	/**
	 * Get json to Array list
	 * 
	 * @param jArray
	 * @return
	 */
	private ArrayList<HashMap<String, String>> getArticleList(JSONArray jArray) {
		ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> article;
		for (int i = 0; i < jArray.length(); i++) {

			try {
				// An entry that is not an object throws a ClassCastException, which is not caught
				// here.
				article = getArticle((JSONObject) jArray.get(i));
				if (!article.isEmpty()) articleList.add(article);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return articleList;
	}

	/**
	 * Get hashmap object of the article
	 * 
	 * @param jObject
	 * @return
	 */
	private HashMap<String, String> getArticle(JSONObject jObject) {
		HashMap<String, String> hashmap = new HashMap<String, String>();

		try {
			// If any field is missing, the hashmap comes back empty and the article is skipped.
			String articleId = jObject.getString("ID");
			String articleType = jObject.getString("type");
			String articlePublication = jObject.getString("pub");
			String articleSection = jObject.getString("section");
			String articleLatLong = jObject.getString("latlong");
			String articleTitle = jObject.getString("title");
			String articleAbstract = jObject.getString("abstract");
			String articleBody = jObject.getString("body");
			String articleDate = jObject.getString("date");
			String articleAuthor = jObject.getString("author");
			String articleImages = jObject.getString("images");
			String articleUrl = jObject.getString("url");

			// Extract latlng fro string
			String[] array = articleLatLong.split(",");
			String articleLat = array.length > 1 ? array[0] : null;
			String articleLng = array.length > 1 ? array[1] : null;

			hashmap.put("articleId", articleId);
			hashmap.put("articleType", articleType);
			hashmap.put("articlePublication", articlePublication);
			hashmap.put("articleSection", articleSection);
			hashmap.put("articleLat", articleLat);
			hashmap.put("articleLng", articleLng);
			hashmap.put("articleTitle", articleTitle);
			hashmap.put("articleAbstract", articleAbstract);
			hashmap.put("articleBody", articleBody);
			hashmap.put("articleDate", articleDate);
			hashmap.put("articleAuthor", articleAuthor);
			hashmap.put("articleImages", articleImages);
			hashmap.put("articleUrl", articleUrl);

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return hashmap;
	}

	// Instantiate a map marker and store in a resizable map object.
	public Marker placeMarker(EventInfo eventInfo) {

		// Set properties for each marker.
		Marker m = getMap().addMarker(
				new MarkerOptions().position(eventInfo.getLatLong()).title(
						eventInfo.getTitle()));
		return m;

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

	private void setUpMap() {
		// Creating a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// Getting the name of the best provider
		String provider = locationManager.getBestProvider(criteria, false);

		// Getting Current Location
		Location location = locationManager.getLastKnownLocation(provider);

		// Getting latitude of the current location
		double latitude = location.getLatitude();

		// Getting longitude of the current location
		double longitude = location.getLongitude();

		// Creating a LatLng object for the current location
		LatLng latLng = new LatLng(latitude, longitude);
		// Showing the current location in Google Map
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11));

		// Enable MyLocation Layer of Google Map
		googleMap.setMyLocationEnabled(true);
	}

	/**
	 * Uses the last known location of the best provider, falling back to the fixed default
	 * coordinates when there is none.
	 */
	private LatLng getDefaultLatLng() {

		// Creating a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// Getting the name of the best provider
		String provider = locationManager.getBestProvider(criteria, false);

		// Getting Current Location
		Location location = locationManager.getLastKnownLocation(provider);

		if (location != null) {
			// Getting latitude of the current location
			double latitude = location.getLatitude();

			// Getting longitude of the current location
			double longitude = location.getLongitude();

			// Creating a LatLng object for the current location
			return new LatLng(latitude, longitude);
		}

		else
			return new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
	}

	private boolean isLocationVisible(Location location) {
		if (location == null || googleMap == null) {
			return false;
		}
		LatLng latLng = new LatLng(location.getLatitude(),
				location.getLongitude());
		LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

		// Also false before a location is known or the map exists, so the camera listener only
		// reacts to a known location moving off screen.
		return bounds.contains(latLng);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the default marker behaviour: the camera centres on the marker and
		// its info window opens.
		return false;
	}
}
