/*
 * Holds a permission name string as a constant in a nested permission class.
 */
package com.zenmebex.ar.nst;

public final class Manifest {
	public static final class permission {
        public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
    }
}
