/*
 * Extends a map pin with four stop fields (latitude, longitude, code, name), each with a plain
 * getter and setter. The point, title and snippet go straight to OverlayItem.
 */
package gov.talteren.dabus;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A stop pin that also carries the stop's fields (as read from the web service) for the arrival
 * screens. The fields stay null until set.
 */
public class ArrivalOverlayItem extends OverlayItem {
	
	/**
	 * The coordinates are kept as the strings given. Nothing here keeps them in step with the
	 * GeoPoint passed to the constructor.
	 */
	private String stop_lat;
	private String stop_lon;
	private String stop_code;
	private String stop_name;
	
	public ArrivalOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public String getStop_lat() {
		return stop_lat;
	}

	public void setStop_lat(String stop_lat) {
		this.stop_lat = stop_lat;
	}

	public String getStop_lon() {
		return stop_lon;
	}

	public void setStop_lon(String stop_lon) {
		this.stop_lon = stop_lon;
	}

	public String getStop_code() {
		return stop_code;
	}

	public void setStop_code(String stop_code) {
		this.stop_code = stop_code;
	}

	public String getStop_name() {
		return stop_name;
	}

	public void setStop_name(String stop_name) {
		this.stop_name = stop_name;
	}
}
