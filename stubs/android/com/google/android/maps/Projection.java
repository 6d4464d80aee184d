// Stand-in for com.google.android.maps.Projection (the map library's screen/earth conversion).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points and pixels of a MapView with its centre and zoom at the time of the
 * call (Web-Mercator, 256 pixel world at zoom 0).
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		int zoom = mMapView.getZoomLevel();
		GeoPoint center = mMapView.getMapCenter();
		double x = MapView.worldX(in.getLongitudeE6() / 1E6, zoom) - MapView.worldX(center.getLongitudeE6() / 1E6, zoom);
		double y = MapView.worldY(in.getLatitudeE6() / 1E6, zoom) - MapView.worldY(center.getLatitudeE6() / 1E6, zoom);
		out.x = (int) Math.round(x + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(y + mMapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		int zoom = mMapView.getZoomLevel();
		GeoPoint center = mMapView.getMapCenter();
		double wx = MapView.worldX(center.getLongitudeE6() / 1E6, zoom) + x - mMapView.getWidth() / 2.0;
		double wy = MapView.worldY(center.getLatitudeE6() / 1E6, zoom) + y - mMapView.getHeight() / 2.0;
		return MapView.fromWorld(wx, wy, zoom);
	}
}
