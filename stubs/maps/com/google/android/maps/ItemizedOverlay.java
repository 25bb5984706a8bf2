// Stand-in for the Google Maps add-on (com.google.android.maps), the device's map library, which
// no registry serves: draws each item's marker with its bottom centre on the item's point and
// turns a tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mMarker = defaultMarker;
		mMarker.setBounds(-mMarker.getIntrinsicWidth() / 2, -mMarker.getIntrinsicHeight(),
				mMarker.getIntrinsicWidth() / 2, 0);
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * The shadow flag is ignored in this stub; the real overlay also draws marker shadows on the
	 * shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.mPoint, p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		Rect bounds = mMarker.getBounds();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).mPoint, p);
			if (bounds.contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
