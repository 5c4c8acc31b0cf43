// A plain stand-in for Google Maps' GoogleMap that lets the app run: it draws nothing, keeps the
// markers, camera and listeners the code sets, and lets a caller tap a marker's info window.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public static class UiSettings {
		public void setZoomControlsEnabled(boolean enabled) {
		}
	}

	public class Projection {
		// The visible region spans 360 / 2^zoom degrees around the camera target.
		public VisibleRegion getVisibleRegion() {
			double half = 180 / Math.pow(2, camera.zoom);
			LatLng t = camera.target;
			return new VisibleRegion(new LatLngBounds(
					new LatLng(Math.max(-90, t.latitude - half), wrap(t.longitude - half)),
					new LatLng(Math.min(90, t.latitude + half), wrap(t.longitude + half))));
		}

		private double wrap(double lng) {
			return lng < -180 ? lng + 360 : lng > 180 ? lng - 360 : lng;
		}
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;

	/**
	 * Does nothing in this stub, whereas the real map turns its my-location layer on or off.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setIndoorEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/**
	 * The public GoogleMap has neither getMarkers nor clickInfoWindow; here they expose the stub's
	 * own marker list and fire the info-window listener.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** What a user's tap on the marker's info window would do. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
