// A plain stand-in for Google Maps' Marker that lets the app run: it keeps its position, title and icon.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
