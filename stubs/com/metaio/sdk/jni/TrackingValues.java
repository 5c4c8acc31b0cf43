// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

/** What the camera reports for one coordinate system: found (tracking) or lost. */
public class TrackingValues {

	private int coordinateSystemID;
	private boolean tracking;

	public TrackingValues(int coordinateSystemID, boolean tracking) {
		this.coordinateSystemID = coordinateSystemID;
		this.tracking = tracking;
	}

	public int getCoordinateSystemID() {
		return coordinateSystemID;
	}

	public boolean isTrackingState() {
		return tracking;
	}

	public String getState() {
		return tracking ? "ETS_FOUND" : "ETS_LOST";
	}

	/**
	 * Always zero here, unlike Metaio, which reports the tracked pose.
	 */
	public Vector3d getTranslation() {
		return new Vector3d(0, 0, 0);
	}

	public Rotation getRotation() {
		return new Rotation();
	}
}
