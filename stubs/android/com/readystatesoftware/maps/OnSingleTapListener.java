// Stand-in for com.readystatesoftware.maps.OnSingleTapListener (the tap-controlled map add-on).
package com.readystatesoftware.maps;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

/**
 * Callbacks of a TapControlledMapView.
 */
public interface OnSingleTapListener {

	// A tap that no overlay took; returns true when it was handled.
	boolean onSingleTap(MotionEvent e);

	// Every tap on the map, with the point under it.
	void onClick(GeoPoint clickedPoint);

	// The map was dragged: the view's corners and centre before and after.
	void onPan(GeoPoint oldTopLeft, GeoPoint oldCenter, GeoPoint oldBottomRight,
			GeoPoint newTopLeft, GeoPoint newCenter, GeoPoint newBottomRight);

	// The zoom level changed by a touch: the view's corners and centre before and after.
	void onZoom(GeoPoint oldTopLeft, GeoPoint oldCenter, GeoPoint oldBottomRight,
			GeoPoint newTopLeft, GeoPoint newCenter, GeoPoint newBottomRight,
			int oldZoomLevel, int newZoomLevel);
}
