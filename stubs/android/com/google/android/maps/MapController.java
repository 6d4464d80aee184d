// Stand-in for com.google.android.maps.MapController (the map library's camera control).
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	// The move is immediate.
	public void animateTo(GeoPoint point) {
		// The map library animates this pan instead.
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
		return mMapView.getZoomLevel();
	}

	/**
	 * Picks the closest zoom at which the spans (microdegrees) around the current centre fit in
	 * the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mMapView.getWidth() > 0 ? mMapView.getWidth() : 256;
		int height = mMapView.getHeight() > 0 ? mMapView.getHeight() : 256;
		double lat = mMapView.getMapCenter().getLatitudeE6() / 1E6;
		double halfLat = Math.abs(latSpanE6) / 2E6;
		double lonSpan = Math.abs(lonSpanE6) / 1E6;
		int zoom = MapView.MAX_ZOOM;
		for (; zoom > MapView.MIN_ZOOM; zoom--) {
			double spanX = MapView.worldX(lonSpan - 180, zoom);
			double spanY = MapView.worldY(lat - halfLat, zoom) - MapView.worldY(lat + halfLat, zoom);
			if (spanX <= width && spanY <= height) {
				break;
			}
		}
		setZoom(zoom);
	}
}
