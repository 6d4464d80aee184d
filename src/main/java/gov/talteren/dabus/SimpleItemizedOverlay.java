/*
 * Forwards balloon taps to one optional handler, boxing the tapped index as an Integer. Calling
 * setHandlerListener again replaces the handler, and passing null stops the forwarding.
 */
package gov.talteren.dabus;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Balloon overlay whose balloon tap hands the tapped item's index, as an Integer, to its
 * MyHandlerInterface. The item list handling is TappingItemizedOverlay's.
 */
public class SimpleItemizedOverlay extends TappingItemizedOverlay {
	
	/**
	 * Null by default, so taps are consumed but reported nowhere until a handler is set.
	 */
	MyHandlerInterface myIndexHandler = null;
	
	public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	public void setHandlerListener(MyHandlerInterface handler) {
		myIndexHandler = handler;
	}
	
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		if (myIndexHandler != null) {
			myIndexHandler.onHandle(Integer.valueOf(index));
		}
		// Returns true even with no handler set, so the tap is always consumed.
		return true;
	}
}
