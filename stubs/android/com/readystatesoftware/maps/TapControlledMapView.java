// Stand-in for com.readystatesoftware.maps.TapControlledMapView (the tap-controlled map add-on).
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A MapView that reports taps, pans and zooms made by touch to an OnSingleTapListener.
 */
public class TapControlledMapView extends MapView {

	private OnSingleTapListener mListener;

	// The view as it was when the current touch began.
	private GeoPoint mOldTopLeft;
	private GeoPoint mOldCenter;
	private GeoPoint mOldBottomRight;
	private int mOldZoom;
	// A tap may move the map too (a balloon snapping to its item); that is not a pan.
	private boolean mTapped;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mOldTopLeft = getProjection().fromPixels(0, 0);
			mOldCenter = getMapCenter();
			mOldBottomRight = getProjection().fromPixels(getWidth(), getHeight());
			mOldZoom = getZoomLevel();
			mTapped = false;
		}
		boolean handled = super.onTouchEvent(e);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mListener != null && mOldCenter != null) {
			GeoPoint newTopLeft = getProjection().fromPixels(0, 0);
			GeoPoint newCenter = getMapCenter();
			GeoPoint newBottomRight = getProjection().fromPixels(getWidth(), getHeight());
			if (getZoomLevel() != mOldZoom) {
				mListener.onZoom(mOldTopLeft, mOldCenter, mOldBottomRight,
						newTopLeft, newCenter, newBottomRight, mOldZoom, getZoomLevel());
			} else if (!mTapped && newCenter != mOldCenter) {
				mListener.onPan(mOldTopLeft, mOldCenter, mOldBottomRight,
						newTopLeft, newCenter, newBottomRight);
			}
			mOldCenter = null;
		}
		return handled;
	}

	@Override
	protected boolean dispatchMapTap(MotionEvent e) {
		mTapped = true;
		// Taken before the overlays run, since a tapped item may move the map.
		GeoPoint clicked = getProjection().fromPixels((int) e.getX(), (int) e.getY());
		boolean taken = super.dispatchMapTap(e);
		if (mListener != null) {
			if (!taken) {
				taken = mListener.onSingleTap(e);
			}
			mListener.onClick(clicked);
		}
		return taken;
	}
}
