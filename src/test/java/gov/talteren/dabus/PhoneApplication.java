/*
 * At start-up it names each of the host's networks and registers the swoosh sound's resource URI
 * with the shadow MediaPlayer.
 */
package gov.talteren.dabus;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's side of the app in Robolectric, the app's host here: every run in the
 * host gets it through robolectric.properties. A phone names its networks (WIFI, MOBILE), which
 * CodeLib.isConnected reads, and plays the app's raw sound; the host's networks have no names and its
 * MediaPlayer only plays media that it has been told about.
 */
public class PhoneApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Written by reflection into the private name field; TYPE_WIFI becomes "WIFI" and
			// every other type becomes "MOBILE".
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// Registers the sound with a 60000 ms duration and no preparation delay, so playing it is
		// not refused as unknown media.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/"
				+ R.raw.sound_swoosh02), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}
}
