/*
 * Holds one citizen report as a mutable bean: position, text, poster handle and image URL, each
 * set separately through its setter.
 */
package com.zenmebex.ar.nst.util;

import com.google.android.gms.maps.model.LatLng;

public class CitizenReport {

	/**
	 * Map position, stored apart from the latitude and longitude strings; the setters fill them
	 * independently, so nothing here makes them agree.
	 */
	private LatLng latLong;
	/**
	 * Text form of the latitude, stored as given.
	 */
	private String latitude;
	private String longitude;
	private String content;
	private String tweethandle;
	private String imageUrl;

	public LatLng getLatLong() {
		return latLong;
	}

	public void setLatLong(LatLng latLong) {
		this.latLong = latLong;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTweethandle(String tweethandle) {
		this.tweethandle = tweethandle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
