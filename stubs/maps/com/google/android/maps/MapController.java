// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Jumps at once; the real controller animates.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}
}
