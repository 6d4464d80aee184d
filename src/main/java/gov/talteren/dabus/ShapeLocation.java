/*
 * Holds one shape point filled through its setters. asGeoPoint turns the degrees into integer
 * microdegrees.
 */
package gov.talteren.dabus;

import com.google.android.maps.GeoPoint;

/**
 * One point of a route's shape, in degrees, with its place in the shape's sequence.
 */
public class ShapeLocation {
	private double shape_pt_lat;
	private double shape_pt_lon;
	private int shape_pt_sequence;

	public void setShape_pt_lat(double shape_pt_lat) {
		this.shape_pt_lat = shape_pt_lat;
	}

	public void setShape_pt_lon(double shape_pt_lon) {
		this.shape_pt_lon = shape_pt_lon;
	}

	public void setShape_pt_sequence(int shape_pt_sequence) {
		this.shape_pt_sequence = shape_pt_sequence;
	}

	public GeoPoint asGeoPoint() {
		// The cast truncates toward zero, e.g. 21.5 gives 21500000 and -157.5 gives -157500000.
		return new GeoPoint((int) (shape_pt_lat * 1E6), (int) (shape_pt_lon * 1E6));
	}
}
