/*
 * Map marker that also keeps its BuySellData record and GeoPoint in public fields, which the
 * address overlay reads to draw and hit-test.
 */
package com.daltevia;

import com.daltevia.data.BuySellData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyOverlayItem extends OverlayItem {
	public BuySellData mStreetsData;
	public GeoPoint mGeoPoint;
	public MyOverlayItem(GeoPoint gp, String title, String desc, BuySellData data) {
		super(gp, title, desc);		
		this.mStreetsData = data;
		this.mGeoPoint = gp;
	}			
}
