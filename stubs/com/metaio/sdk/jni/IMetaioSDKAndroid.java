// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

import java.io.File;
import java.util.ArrayList;

public class IMetaioSDKAndroid {

	public String trackingConfiguration;
	public final ArrayList<IGeometry> geometries = new ArrayList<IGeometry>();

	/** Loads the tracking configuration file; false when it does not exist. */
	public boolean setTrackingConfiguration(String path) {
		if (!new File(path).isFile()) {
			return false;
		}
		trackingConfiguration = path;
		return true;
	}

	/** A geometry showing the movie, or null when the file does not exist. */
	public IGeometry createGeometryFromMovie(String path) {
		IGeometry geometry = new IGeometry();
		if (!geometry.setMovieTexture(path)) {
			return null;
		}
		geometries.add(geometry);
		return geometry;
	}
}
