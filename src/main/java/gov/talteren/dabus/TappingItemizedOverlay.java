/*
 * Keeps a list of map markers for the balloon overlay base to draw and passes balloon taps on to
 * an optional handler. After each change to the list it calls populate(), which makes the base
 * read the items back through size() and createItem(). setLastFocusedIndex(-1) clears focus so it
 * cannot point at an index that has moved. addOverlay_batch only appends, and the base sees the
 * new items once populate_batch() runs. onTap and onTouchEvent only log and then defer to the
 * base.
 */
package gov.talteren.dabus;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class TappingItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	
	/**
	 * Stays null until setHandlerListener is called, and while it is null balloon taps reach no
	 * one.
	 */
	TappingHandlerInterface myHandler = null;
	
	public TappingItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker), mapView);
		// Populating the empty list here lets the base start with zero items before any are added.
		populate();		
	}

	public void setHandlerListener(TappingHandlerInterface handler) {
		myHandler = handler;
	}
	
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		setLastFocusedIndex(-1);
		populate();
	}
	
	// Adds an item without populating; call populate_batch() afterwards
	public void addOverlay_batch(OverlayItem overlay) {
		mOverlays.add(overlay);
	}
	
	public void populate_batch() {
		populate();
		setLastFocusedIndex(-1);
	}
	
	// Caller should use the get method with caution
	public OverlayItem get(int index) {
		return mOverlays.get(index);
	}
	
	public void removeAllOverlays() {
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();		
	}
	
	public void removeOverlay(OverlayItem overlay) {
		mOverlays.remove(overlay);		
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void clear(){
		mOverlays.clear();		
		setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		if (myHandler != null) {
			myHandler.onBalloonTap( item );
		}
		// Returns true even with no handler, so every balloon tap counts as handled.
		return true;
	}	
	
	@Override
	public boolean onTap(GeoPoint gp, MapView mapView) {
		Log.d("Search by Tapping", "onTap");
		return super.onTap(gp, mapView);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		Log.d("Search by Tapping", "on Touch Event");
		return super.onTouchEvent(event, mapView);
	}
	
}
