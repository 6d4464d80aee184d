// Stand-in for com.google.android.maps.ItemizedOverlay (the map library's marker layer).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Draws one marker per item at the item's point. Subclasses supply the items through
 * createItem/size; populate() reads them in again after every change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	// Anchors the marker's bottom-centre on the item's point.
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	protected void setLastFocusedIndex(int index) {
		mLastFocusedIndex = index;
	}

	protected int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	// Called when the marker of the item at index was tapped.
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		if (marker == null) {
			marker = mDefaultMarker;
		}
		if (marker != null && marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, unlike the map library, which draws each
		// marker's shadow in that pass.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (Item item : mItems) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point t = projection.toPixels(tapped, null);
		Point p = new Point();
		// The last item is drawn on top, so it is hit first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), p);
			Rect b = marker.getBounds();
			int dx = t.x - p.x;
			int dy = t.y - p.y;
			// Edges count, so a tap right on the item's point (the marker's bottom) hits it.
			if (dx >= b.left && dx <= b.right && dy >= b.top && dy <= b.bottom) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}
}
