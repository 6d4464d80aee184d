package gov.talteren.dabus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

/**
 * Delivers one location per request: the first live fix, with fromListener true, or after 20 s the
 * newest last-known fix, or null, with fromListener false.
 */
public class MyLocation {
	
	LocationResult locationResult;
	boolean gps_enabled=false;
	boolean network_enabled=false;	
	private Handler mHandler = new Handler();
	LocationManager lm;
	
	private Runnable mGetLastKnownLocationTask = new Runnable()
	{
		@Override
		public void run() {
            //I use LocationResult callback class to pass location value from MyLocation to user code.
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			
            Location net_loc=null, gps_loc=null;
            if(gps_enabled)
            	gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
             
            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
                // The newer fix wins. When both times are equal, the network fix is used.
                if(gps_loc.getTime()>net_loc.getTime())
                    locationResult.gotLocation(gps_loc, false);
                else
                    locationResult.gotLocation(net_loc, false);
                return;
            }
 
            if(gps_loc!=null){
            	Log.d("MyLocation.timerTask", "return last known gps location.");
                locationResult.gotLocation(gps_loc, false);
                return;
            }
             
            if(net_loc!=null){
            	Log.d("MyLocation.timerTask", "return last known netowrk location.");
            	locationResult.gotLocation(net_loc, false);
            	return;
            }
            locationResult.gotLocation(null, false);
		}
	};
 
	public boolean getLocation(Context context, LocationResult result)
	{
		//I use LocationResult callback class to pass location value from MyLocation to user code.
		locationResult=result;
		
		// The LocationManager is fetched once and reused by later calls.
		if(lm==null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
 
		//exceptions will be thrown if provider is not permitted.
		try {
			// If this check throws, the flag keeps whatever value it already had.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) { /* Do nothing */ }
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) { /* Do nothing */ }
 
		// Do not continue if gps and network not enabled
		if(!gps_enabled && !network_enabled) return false;
		
		// Inform user to enable GPS for a more accurate gps location
		if(!gps_enabled) Toast.makeText(context, "Please enable GPS for a more accurate current location.", Toast.LENGTH_LONG).show();
		
		// There is at least one location provider available.  Wait for location
		//  updates for 20 seconds only, then fall back to the last known location.
		if(gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		if(network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		 
		// Removing any pending timeout first means repeated calls leave only one fallback
		// scheduled.
		mHandler.removeCallbacks(mGetLastKnownLocationTask);
		mHandler.postDelayed(mGetLastKnownLocationTask, 20000);
		 
		return true;
	}
 
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A live fix cancels the fallback and stops both providers, so each request ends after
			// one result.
			mHandler.removeCallbacks(mGetLastKnownLocationTask);
			 locationResult.gotLocation(location, true);
			 lm.removeUpdates(this);
			 lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			mHandler.removeCallbacks(mGetLastKnownLocationTask);
			 locationResult.gotLocation(location, true);
			 lm.removeUpdates(this);
			 lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	public void removeUpdates()
	{
		// This may be called before getLocation. lm is still null then, so only the timeout is
		// cancelled.
		mHandler.removeCallbacks(mGetLastKnownLocationTask);
		if (lm != null)	{
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
	}
 
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location, Boolean fromListener);
	}
}
