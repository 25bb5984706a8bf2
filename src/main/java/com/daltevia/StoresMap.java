/*
 * Shows stores as pins on a Google map, using data placed in static fields by setMyData before the
 * activity starts. onCreate centres on the given latitude and longitude and adds one pin per store
 * to the store overlay. Tapping a pin calls onTap, which shows that store alone in a second
 * overlay. Tapping that item calls onTapAddress, which hands the store, buy flag, book and mode to
 * BuySellDetails and opens it. Location tracking is switched on in onResume and off in onPause.
 */
package com.daltevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daltevia.data.BookInfoData;
import com.daltevia.data.BuySellData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.Vector;

public class StoresMap extends MapActivity implements
		OverlayedMapItem.OverlayedMapItemInterface,
		OverlayedStreetAddressItem.OverlayedStreetAddressItemInterface {
	private final String TAG = "Home";

	private OverlayedMapItem mGreenOverlayedMapItem;

	private OverlayedStreetAddressItem mOverlayedStreetAddressItem;

	private GeoPoint mTargetGeoPoint;
	/**
	 * Applied on every resume, so the map returns to this zoom and to the target point each time
	 * the activity comes back.
	 */
	private int mZoomLevel = 12;

	MapView mMapView;
	private MapController mMapController;
	LinearLayout mLinearLayout;
	private MyLocationOverlay mMyLocationOverlay;
	private ProgressDialog mPD;

	/**
	 * Static hand-off from the launching screen; onCreate reads these, so setMyData must be called
	 * before the activity is created.
	 */
	private static Vector<BuySellData> msStreetsData;

	private static double msLat;
	private static double msLong;
	private static boolean msIsBuy;
	private static BookInfoData msBookInfoData;
	private static int msLocalMode;

	public static void setMyData(Vector<BuySellData> streetsData,
			double lat, double lon, boolean isBuy, BookInfoData bookInfoData,
			int localMode) {
		msStreetsData = streetsData;
		msLat = lat;
		msLong = lon;
		msIsBuy = isBuy;
		msBookInfoData = bookInfoData;
		msLocalMode = localMode;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this comes first; it enables
		// the title-bar progress driven in the store loop.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.map);
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		mMyLocationOverlay = new MyLocationOverlay(this, mMapView);

		// Add all overlays
		mMapView.getOverlays().add(mMyLocationOverlay);

		// Set target location (map center)
		mTargetGeoPoint = new GeoPoint((int) (msLat * 1E6),
				(int) (msLong * 1E6));

		// Both overlays use the same pin drawable; only the store overlay is added now, and the
		// address overlay joins the map on a tap.
		mGreenOverlayedMapItem = new OverlayedMapItem(this, this,
				getResources().getDrawable(R.drawable.pin));
		mOverlayedStreetAddressItem = new OverlayedStreetAddressItem(this, this,
				getResources().getDrawable(R.drawable.pin));
		mMapView.getOverlays().add(mGreenOverlayedMapItem);

		for (int i = 0; i < msStreetsData.size(); i++) {
			// setProgress expects 0 to 10000. With 8 stores, i = 2 gives 2/8 * 10000 = 2500, and
			// the last store gives 8750, since progress is set before each item.
			setProgress((int) (((float) i / msStreetsData.size()) * 10000));

			BuySellData streetData = msStreetsData.elementAt(i);
			// Coordinate strings in degrees are scaled to microdegrees and truncated, e.g. "40.5"
			// becomes 40500000; a string that Double.parseDouble rejects throws
			// NumberFormatException out of onCreate.
			GeoPoint g = new GeoPoint(
					(int) (Double.parseDouble(streetData.mStoreLat) * 1E6),
					(int) (Double.parseDouble(streetData.mStoreLon) * 1E6));
			MyOverlayItem newItem = new MyOverlayItem(g, streetData.mStoreName,
					streetData.toString(), streetData);
			mGreenOverlayedMapItem.addOverlay(newItem);
		}

		mMapView.invalidate();

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Like Back, the list and map buttons just finish this activity.
		Button btnShowList = (Button) findViewById(R.id.btnShowList);
		btnShowList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnShowMap = (Button) findViewById(R.id.btnShowMap);
		btnShowMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Enable my location
		mMyLocationOverlay.enableMyLocation();

		mMapController.animateTo(mTargetGeoPoint);
		mMapController.setCenter(mTargetGeoPoint);
		mMapController.setZoom(mZoomLevel);
	}

	@Override
	protected void onPause() {
		// Disable my location
		mMyLocationOverlay.disableMyLocation();
		mMyLocationOverlay.disableCompass();

		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onTap(GeoPoint geoPoint, BuySellData streetData) {
		// populate the street address overlay
		Log.d(TAG, "onTap");

		// Cleared first so the address overlay holds only the most recently tapped store.
		mOverlayedStreetAddressItem.removeAll();

		MyOverlayItem newItem = new MyOverlayItem(geoPoint,
				streetData.mStoreName, streetData.toString(), streetData);

		mOverlayedStreetAddressItem.addOverlay(newItem);

		mMapView.getOverlays().add(mOverlayedStreetAddressItem);
		mMapView.invalidate();
	}

	void showWait(String txt) {
		mPD = new ProgressDialog(this);
		// Back and outside touches cannot cancel it, so it stays until hideWait cancels it.
		mPD.setCancelable(false);
		mPD.setCanceledOnTouchOutside(false);
		mPD.setMessage(txt);
		mPD.show();
	}

	void showWait() {
		showWait("Please wait...");
	}

	void hideWait() {
		// Only a showing dialog is cancelled; otherwise the call just logs.
		if (mPD != null && mPD.isShowing()) {
			Log.d(TAG, "hideWait cancelling...");
			mPD.cancel();
		} else {
			Log.d(TAG, "hideWait mPD failed to hide");
		}
	}

	/**
	 * OverlayedStreetAddressItemInterface methods
	 */
	@Override
	public void onTapAddress(BuySellData streetsData) {
		// Passes the tapped store with the buy flag, book and mode that setMyData stored, then
		// opens the details screen.
		BuySellDetails.SetData(msIsBuy, streetsData, msBookInfoData,
				msLocalMode);

		Intent intent = new Intent(StoresMap.this, BuySellDetails.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		StoresMap.this.startActivity(intent);
	}
}
