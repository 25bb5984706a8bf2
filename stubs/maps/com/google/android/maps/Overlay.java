// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: a layer that MapView draws and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
