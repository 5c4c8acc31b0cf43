// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

public class Rotation {

	/**
	 * Always zero here, whatever was tracked.
	 */
	public Vector3d getEulerAngleRadians() {
		return new Vector3d(0, 0, 0);
	}
}
