package com.zenmebex.ar.nst;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
 * Map fragment for one classified feed: downloads the feed's articles and shows each one as a
 * marker that opens NewsDetailsActivity from its info window. It requires arguments with "URL" and
 * "MenuTitle".
 */
public class KlassifiedMainFragment extends SupportMapFragment implements LocationListener,
		GoogleMap.OnMarkerClickListener {
	private GoogleMap googleMap;
	private static final double DEFAULT_LATITUDE = 3.153543;
	private static final double DEFAULT_LONGITUDE = 101.6286707;
	protected static final float DEFAULT_ZOOM_LEVEL = 13f;
	private Location currentLocation;
	private LocationManager locationManager;
	private String menuTitle = "";

	/**
	 * Represents whether the map should zoom to current location.
	 */
	private boolean zoomToCurrentLocation;

	private HashMap<Marker, EventInfo> eventMarkerMap;

	private ArrayList<HashMap<String, String>> articleList;

	private View mapView;

	private static final String jsonURL1 = "http://api.newsfeed.example/jobs";
	private static final String jsonURL2 = "http://api.newsfeed.example/auto";
	private static final String jsonURL3 = "http://api.newsfeed.example/properties";
	private ImageButton myLocationImageButton;

	private Menu mOptionsMenu;
	private String URL;
	private DownloadJsonTask downloadJsonTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// needed to receive menu callbacks from MainFragmentActivity
		setHasOptionsMenu(true);
		Bundle bundle = this.getArguments();
		// getArguments() must be non-null here, or this line throws before the title is set.
		URL = bundle.getString("URL");
		menuTitle = bundle.getString("MenuTitle");
		Log.d("URL", "Selected URl:" + URL);

		// getActionBar() is called on the activity directly, so the title is set only when the
		// hosting activity has a native action bar.
		getActivity().getActionBar().setTitle(menuTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The map view built by SupportMapFragment is kept so it can be moved into our own layout
		// below.
		mapView = super.onCreateView(inflater, container, savedInstanceState);

		/*
		 * Inflate the layout for this fragment and put the map view into its
		 * container
		 */
		final View v = inflater.inflate(R.layout.aroundme_main_layout,
				container, false);

		final RelativeLayout mapContainer = (RelativeLayout) v
				.findViewById(R.id.map_container);
		// Index 0 puts the map underneath any views the layout already holds in the container, so
		// those views draw on top of it.
		mapContainer.addView(mapView, 0);

		// googleMap is non-null only after an earlier view creation, so the map, its listeners and
		// the first camera move are set up just once per fragment instance.
		if (googleMap == null) {
			googleMap = getMap();
			googleMap.setMyLocationEnabled(true);

			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setIndoorEnabled(true);

			/* Set our own click listener for markers. */
			googleMap.setOnMarkerClickListener(this);

			locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			// Getting the name of the best provider
			Criteria criteria = new Criteria();

			// With enabledOnly=false the returned provider may be disabled, so
			// getLastKnownLocation can return null. That case is guarded below.
			String provider = locationManager.getBestProvider(criteria, false);

			// Getting Current Location
			currentLocation = locationManager.getLastKnownLocation(provider);

			if (currentLocation != null) {
				System.out.println("Provider " + provider + " has been selected.");
				// onLocationChanged has an empty body, so this call currently has no effect. No
				// location updates are requested either.
				onLocationChanged(currentLocation);
			}
			

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Camera moves that arrive while the fragment is not resumed are ignored.
					if (isResumed()) {
						if (currentLocation != null) {
							if (!isLocationVisible(currentLocation)) {
								// Once the user pans away from their position, auto-zoom is
								// switched off. Nothing in this class sets it back to true.
								zoomToCurrentLocation = false;
							}
						}
					}
				}
			});

			// Without a last known fix, the camera starts at the default coordinates.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getDefaultLatLng(), DEFAULT_ZOOM_LEVEL));
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Each refresh creates a new task; startDownload cancels any earlier one.
			startDownload();
			break;
		case R.id.menu_list:
			Fragment newContent = new ClassfiedSectiomFragment();
			Bundle bundle2 = new Bundle();
			// Put the URL in the string extra value
			bundle2.putString("URL", URL);
			bundle2.putString("MenuTitle", menuTitle);
			// The arguments are set after switchContent. This works only if the fragment is not
			// yet attached when they are set, because setArguments is rejected on an attached
			// fragment.
			switchFragment(newContent);
			newContent.setArguments(bundle2);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		this.mOptionsMenu = menu;
		inflater.inflate(R.menu.list_refresh_menu, menu);
		// The first download starts here, once the menu exists, so that setRefreshing can find the
		// refresh item.
		startDownload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a RUNNING task is cancelled. A cancelled task skips onPostExecute, so the refresh
		// spinner is reset here.
		if (this.downloadJsonTask != null
				&& this.downloadJsonTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.downloadJsonTask.cancel(true);
			setRefreshing(false);
		}

	}

	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainFragmentActivity) {
			MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	private void startDownload() {
		// A download still running is dropped, so only the latest one posts its result
		if (downloadJsonTask != null) {
			downloadJsonTask.cancel(true);
		}
		downloadJsonTask = new DownloadJsonTask();
		// Before HONEYCOMB an empty array is passed, so doInBackground loops zero times and
		// returns null.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			downloadJsonTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] { URL });
		} else {
			downloadJsonTask.execute(new String[] {});
		}
	}

	private void setRefreshing(boolean refreshing) {
		if (this.mOptionsMenu != null) {
			MenuItem mRefresh = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshing) {
				// While the download runs, the refresh item shows a progress layout in place of
				// its icon.
				mRefresh.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}

	/**
	 * Downloads each URL given, parses its "articles" array and hands the list to the UI thread.
	 */
	private class DownloadJsonTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		JSONObject jObject;
		JSONArray jArray;

		@Override
		protected void onPreExecute() {
			KlassifiedMainFragment.this.setRefreshing(true);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... url) {

			String data = "";
			String response = "";
			ArrayList<HashMap<String, String>> articleList = null;

			for (int i = 0; i < url.length; i++) {
				try {
					response = downloadUrl(url[i]);
					// Each new response is prepended to data, which is used only for logging.
					data = response + data;
					Log.d("URL[i] : ", url[i]);
					Log.d("response : ", response);
					Log.d("Data : ", data);
				} catch (Exception e) {
					Log.d("Background Task", e.toString());
				}
				try {
					// A failed download yields "", which throws JSONException here. jArray then
					// keeps the value from the previous URL, and that list is parsed again.
					jObject = new JSONObject(response);
					jArray = jObject.getJSONArray("articles");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jArray != null) {
					articleList = getArticleList(jArray);
				}
			}

			// Returns null if no download of this run parsed. onPostExecute treats null as "No
			// Internet Connection".
			return articleList;
		}

		/**
		 * A method to download json data from url
		 */
		private String downloadUrl(String strUrl) throws IOException {
			String data = "";
			InputStream iStream = null;

			try {

				URL url = new URL(strUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();
				iStream = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));

				StringBuffer sb = new StringBuffer();

				String line = "";
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				data = sb.toString();

				br.close();

			} catch (Exception e) {
				Log.d("Exception while downloading url", e.toString());
			} finally {
				if (iStream != null) {
					iStream.close();
				}
			}

			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			KlassifiedMainFragment.this.setRefreshing(false);
			// An empty list adds no markers and shows no message.
			if (result!=null) addMarkersToMap(result);
			else Toast.makeText(getActivity(), "No Internet Connection" , Toast.LENGTH_SHORT).show();
		}

	}// end of downloadJsonTask

	private void addMarkersToMap(ArrayList<HashMap<String, String>> articleList) {
		// The map is replaced on every load, and the markers of earlier loads are removed with it.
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
			// fall back to a fixed position when the article has no coordinates
			Double Lat = articleLat != null && articleLat != null ? Double
				.parseDouble(articleLat) : 3.211132;
			Double Lng = articleLat != null && articleLat != null ? Double
				.parseDouble(articleLng) : 101.610892;
			LatLng latlng = new LatLng(Lat, Lng);

			EventInfo eventInfo = new EventInfo(latlng, articleLat,
					articleLng, articleTitle,articleBody,articleUrl,articleImages);

			// Add a marker for this EventInfo and remember the pairing
			eventMarkerMap.put(placeMarker(eventInfo), eventInfo);
			
			
		}//end of for loop


		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {

				EventInfo eventInfo = eventMarkerMap.get(marker);
				String imgUrl = eventInfo.getImages();
				imgUrl = imgUrl.replaceAll("\\[\"",""); imgUrl = imgUrl.replaceAll("\"\\]","");imgUrl = imgUrl.replaceAll("\\\\","");
				
				Intent intent = new Intent(getActivity().getApplicationContext(),
						NewsDetailsActivity.class);

					// Put the Title in the string extra value
					intent.putExtra("articleTitle", eventInfo.getTitle());
					intent.putExtra("articleBody", eventInfo.getBody());
					intent.putExtra("articleLat", eventInfo.getLat());
					intent.putExtra("articleLng", eventInfo.getLng());
					intent.putExtra("articleUrl", eventInfo.getArticleUrl());
					intent.putExtra("articleImages", imgUrl);
					
					startActivity(intent);

			}
		});
		
	}

	private ArrayList<HashMap<String, String>> getArticleList(JSONArray jArray) {
		ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < jArray.length(); i++) {
			try {

				// An element that is not a JSONObject throws ClassCastException, which this catch
				// does not handle.
				HashMap<String, String> hm = getArticle((JSONObject) jArray
						.get(i));
				if (!hm.isEmpty()) articleList.add(hm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return articleList;
	}

	private HashMap<String, String> getArticle(JSONObject jObject) {
		// Because the puts come after all the reads, a missing key gives an empty map, and the
		// article is skipped.
		HashMap<String, String> hashmap = new HashMap<String, String>();

		try {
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
			// "latlong" is "lat,lng"; without a comma lat and lng stay null.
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

	public Marker placeMarker(EventInfo eventInfo) {

		Marker m = this.getMap().addMarker(
				new MarkerOptions().position(eventInfo.getLatLong()).title(
						eventInfo.getTitle()));
		return m;
	}
	
	private void setUpMap() {
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		// Unlike getDefaultLatLng, there is no null check here, so this throws when no last fix
		// exists.
		Location location = locationManager.getLastKnownLocation(provider);

		double lat = location.getLatitude();
		double lng = location.getLongitude();
		LatLng coordinate = new LatLng(lat, lng);

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 11));
		googleMap.setMyLocationEnabled(true);
	}
	
	/**
	 * If we have a last known location return a LatLng containing its
	 * coordinates, otherwise returns a LatLng of a default location.
	 * 
	 * @return a non-null LatLng.
	 */
	private LatLng getDefaultLatLng() {
		// Relies on locationManager being set in onCreateView first.
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		return new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
	}

	/**
	 * Returns true if the user location is viewable either completely or
	 * partially on the screen.
	 * 
	 * @param location
	 *            the new location of the user.
	 * @return true if the location is visible, otherwise false.
	 */
	private boolean isLocationVisible(Location location) {
		if (location == null || googleMap == null) {
			return false;
		}
		LatLng coordinate = new LatLng(location.getLatitude(),
				location.getLongitude());
		return googleMap.getProjection().getVisibleRegion().latLngBounds
				.contains(coordinate);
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
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default behaviour: the camera centers on the marker and
		// its info window opens.
		return false;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
