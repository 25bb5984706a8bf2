// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: the user's-location layer. This stand-in has no location source of its own
// and draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always false in this stub; the real overlay enables location providers.
	 */
	public boolean enableMyLocation() {
		return false;
	}

	public void disableMyLocation() {
	}

	public void disableCompass() {
	}
}
