// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: a plain equirectangular projection around the view's centre, 256 pixels
// for the whole world at zoom 0, doubling with each zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double pixelsPerMicrodegree() {
		return 256.0 * (1 << mMapView.mZoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerMicrodegree();
		out.x = mMapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) * scale);
		// Latitude is linear in this stub; the real map uses Mercator, which stretches high
		// latitudes.
		out.y = mMapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicrodegree();
		return new GeoPoint(mMapView.mCenter.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / scale),
				mMapView.mCenter.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / scale));
	}
}
