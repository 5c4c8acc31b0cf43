// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

import java.util.ArrayList;

public class TrackingValuesVector extends ArrayList<TrackingValues> {
}
