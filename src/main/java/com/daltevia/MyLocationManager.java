/*
 * Wraps the Android location service to get GPS fixes, switching the gps provider on in system
 * settings when it is off and restoring the earlier setting afterwards. The two register methods
 * enable gps if needed, seed mLocation with the last known fix and subscribe the inner listener;
 * UnregisterLocationUpdates undoes both. The listener stores each new fix under mLock and signals
 * mCond, so GetLocation can block for a fresh fix while GetLastLocation returns the stored one at
 * once. Both getters return copies, and they only see new fixes between a register call and the
 * matching unregister.
 */
package com.daltevia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyLocationManager {
	private Context mContext;
	private LocationManager mLocationManager;
	/**
	 * Setting string as read before ",gps" was appended; TurnGPSOff writes it back unchanged,
	 * including null.
	 */
	private String mPreviousSettings;
	private Location mLocation = null;
	/**
	 * Set only when this object switched gps on itself, so unregistering restores the setting only
	 * in that case.
	 */
	boolean mIsNeedToTurnOffGPS = false; 
	private LocationListener mGPSLocationListener;


	public MyLocationManager(Context _ctx) {
		mContext = _ctx;		
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mGPSLocationListener = new GPSLocationListener();
	}

	public boolean GetGPSStatus() {
		String provider = Settings.System.getString(mContext.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
		// A missing setting counts as empty, so gps reads as off.
		if(provider == null) provider = "";
		return provider.contains("gps"); //if gps is enabled
	}

	private void TurnGPSOn() {
		String provider = Settings.System.getString(mContext.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
		mPreviousSettings = provider;
		// Appends to the existing comma-separated list; a missing setting becomes "gps".
		provider = provider == null ? "gps" : provider + ",gps";
		Settings.System.putString(mContext.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, provider);
	}

	private void TurnGPSOff() {
		Settings.System.putString(mContext.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, mPreviousSettings);			
	}

	public void RegisterLocationUpdates() {
		if(!GetGPSStatus()) {
			TurnGPSOn();
			mIsNeedToTurnOffGPS = true;
		}				
		// May be null; this lets GetLastLocation return a fix before the first callback, and it is
		// written without taking mLock.
		mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
		// At most about one update per second (1000 ms), with no minimum distance (0 m).
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGPSLocationListener);
	}

	public void RegisterLocationUpdatesNoDelay() {
		if(!GetGPSStatus()) {
			TurnGPSOn();
			mIsNeedToTurnOffGPS = true;
		}
		mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
		// Twice as frequent (500 ms) as RegisterLocationUpdates, but only after moving at least 5
		// metres.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 5, mGPSLocationListener);
	}

	public void UnregisterLocationUpdates() {		
		if(mIsNeedToTurnOffGPS) {
			TurnGPSOff();
			mIsNeedToTurnOffGPS = false;			
		}
		mLocationManager.removeUpdates(mGPSLocationListener);
	}

	private Lock mLock = new ReentrantLock();
	private Condition mCond = mLock.newCondition();

	/**
	 * Waits up to 5 seconds for the next fix, signalled on mCond, then returns a copy of the latest
	 * location or null.
	 */
	public Location GetLocation() {
		Location local = null;
		mLock.lock();
		try {
			// Returns on a signal, on timeout, or on interrupt, and the result is not checked, so
			// a timeout still copies whatever fix is stored, possibly an older one or null.
			mCond.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(mLocation != null)
			local = new Location(mLocation);			
		mLock.unlock();
		return local;
	}
	
	/**
	 * Same copy as GetLocation, but with no wait.
	 */
	public Location GetLastLocation() {
		Location local = null;
		mLock.lock();		
		if(mLocation != null)
			local = new Location(mLocation);			
		mLock.unlock();
		return local;
	}

	/**
	 * Only onLocationChanged acts; the provider and status callbacks are empty.
	 */
	private class GPSLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) {		
			mLock.lock();
			mLocation = location;
			// Wakes every thread blocked in GetLocation, not just one.
			mCond.signalAll();
			mLock.unlock();

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}		
	}



	/**
	 * Undoes registration if the object is collected while still registered.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		UnregisterLocationUpdates();
		super.finalize();
	}
}
