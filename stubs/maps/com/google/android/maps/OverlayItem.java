// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: one marked point of an ItemizedOverlay.
package com.google.android.maps;

/**
 * Unlike the real OverlayItem, this stub has no public getters.
 */
public class OverlayItem {
	final GeoPoint mPoint;
	final String mTitle;
	final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}
}
