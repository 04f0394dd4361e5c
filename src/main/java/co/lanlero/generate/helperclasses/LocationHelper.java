/*
 * Listens for location updates and keeps the latitude and longitude of the latest fix as floats.
 * Callers read them through two getters. Both values start at 0, so until a fix arrives the
 * getters return 0,0. The Context given to the constructor is not stored or used.
 */
package co.lanlero.generate.helperclasses;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class LocationHelper implements LocationListener {

	private static final String TAG = "GENERATE_GPS";

	float currentLatitude = 0;
	float currentLongitude = 0;
	public LocationHelper(Context context){

	}
	@Override
	public void onLocationChanged(Location gps) {
		try {
			currentLatitude = (float) gps.getLatitude();
			currentLongitude = (float) gps.getLongitude();
		}catch(Exception e){
			Log.e(TAG, "Unable To Retrieve GPS From Location Listener");
		}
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

	
	public float getCurrentLatitude(){
		return currentLatitude;
	}
	
	public float getCurrentLongitude(){
		return currentLongitude;
	}
	
	
	
}
