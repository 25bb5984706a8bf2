package com.daltevia;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.daltevia.data.BuySellData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * ItemizedOverlay of store pins; a tap on a pin hands its point and store to the owner.
 */
public class OverlayedMapItem extends ItemizedOverlay {
	private ArrayList<MyOverlayItem> mOverlays = new ArrayList<MyOverlayItem>();

	/**
	 * Interface for notifying the owner about taps on a pin
	 */
	public interface OverlayedMapItemInterface {
		public void onTap(GeoPoint geoPoint, BuySellData streetData);
	}

	private OverlayedMapItemInterface mOverlayedMapItemInterface;

	public OverlayedMapItem(Context ctx, OverlayedMapItemInterface event, Drawable defaultMarker) {
		super(defaultMarker);
		mOverlayedMapItemInterface = event;
		// populate() is called here so the overlay can be used while it is still empty.
		populate();
	}

	public void addOverlay(MyOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() after each add lets size and createItem see the new pin; every add
		// repopulates the whole list.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		MyOverlayItem item = mOverlays.get(index);
		// event must be non-null; it is called on every tap.
		mOverlayedMapItemInterface.onTap(item.mGeoPoint, item.mStreetsData);
		// true marks the tap as handled.
		return true;
	}
}
