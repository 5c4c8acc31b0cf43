// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

public class IMetaioSDKCallback {

	public void onSDKReady() {
	}

	public void onTrackingEvent(TrackingValuesVector trackingValues) {
	}
}
