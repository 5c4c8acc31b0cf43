package com.zenmebex.ar.nst.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LastLocationFinder {

	private LocationManager locationManager;

	public LastLocationFinder(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The most accurate last known fix among all providers that is within minDistance metres
	 * and taken at or after minTime (ms since the epoch); null when none is.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location best = null;
		// Every provider is checked, not only the enabled ones.
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Accuracy is a radius in metres, so smaller is better. With minDistance 100, fixes of
			// 30 m and 50 m give the 30 m one. On a tie, the first one found is kept.
			if (location != null && location.getTime() >= minTime
					&& location.getAccuracy() <= minDistance
					&& (best == null || location.getAccuracy() < best.getAccuracy()))
				best = location;
		}
		return best;
	}
}
