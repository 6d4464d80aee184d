// Stand-in for com.google.android.maps.Overlay (the map library's layer base class).
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn on a MapView. MapView draws each overlay twice per frame, shadow pass first,
 * and offers it touches and taps.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// Returns true when this overlay took the tap; overlays below it then do not see it.
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
