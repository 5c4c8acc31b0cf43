// A plain stand-in for Google Maps' LatLngBounds that lets the app run; contains() does the real
// test, including bounds that cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check that northeast lies north of southwest, unlike Maps, which throws.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		boolean inLng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= lng && lng <= northeast.longitude
				: southwest.longitude <= lng || lng <= northeast.longitude;
		return inLng && southwest.latitude <= point.latitude
				&& point.latitude <= northeast.latitude;
	}
}
