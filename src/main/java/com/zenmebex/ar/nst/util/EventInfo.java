/*
 * Immutable holder for one article shown as a map marker. It carries the position as a LatLng and
 * also as the latitude and longitude strings, plus the title, body, article URL and images text,
 * all fixed by the constructor.
 */
package com.zenmebex.ar.nst.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * One article shown as a map marker.
 */
public class EventInfo {
	private final LatLng latLong;
	/**
	 * Text forms of the position, stored as given and independent of latLong.
	 */
	private final String lat;
	private final String lng;
	private final String title;
	private final String body;
	private final String articleUrl;
	/**
	 * Image text as passed in; nothing here checks its form.
	 */
	private final String images;

	public EventInfo(LatLng latLong, String lat, String lng, String title,
			String body, String articleUrl, String images) {
		this.latLong = latLong;
		this.lat = lat;
		this.lng = lng;
		this.title = title;
		this.body = body;
		this.articleUrl = articleUrl;
		this.images = images;
	}

	public LatLng getLatLong() {
		return latLong;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public String getImages() {
		return images;
	}
}
