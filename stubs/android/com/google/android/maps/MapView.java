// Stand-in for com.google.android.maps.MapView (the map library's map view; draws no tiles).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain background with its overlays drawn on it in list order, and child views placed at
 * points through MapView.LayoutParams. A drag pans the centre; a tap (down and up with little
 * movement) goes to the overlays' onTap from the top of the list.
 */
public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 15;

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private GeoPoint mDownCenter;
	private boolean mDragging;

	private boolean mZoomControls = false;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		// Needs neither an API key in the attributes nor a MapActivity as context, unlike the map
		// library's MapView, which throws without them.
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// ---- Web-Mercator pixel coordinates of the whole world at a zoom level ----

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double worldX(double lon, int zoom) {
		return (lon + 180.0) / 360.0 * worldSize(zoom);
	}

	static double worldY(double lat, int zoom) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize(zoom);
	}

	static GeoPoint fromWorld(double x, double y, int zoom) {
		double size = worldSize(zoom);
		double lon = x / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	// ---- State ----

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	// Shows a zoom-out and a zoom-in button at the bottom right.
	public void setBuiltInZoomControls(boolean on) {
		mZoomControls = on;
		invalidate();
	}

	void moveTo(GeoPoint center, int zoom) {
		int lat = Math.max((int) (-MAX_LATITUDE * 1E6), Math.min((int) (MAX_LATITUDE * 1E6), center.getLatitudeE6()));
		mCenter = new GeoPoint(lat, center.getLongitudeE6());
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// Children sit at points, so they move with the map.
		requestLayout();
		invalidate();
	}

	// ---- Drawing ----

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A plain colour fills the view where the map library draws map tiles.
		canvas.drawColor(Color.rgb(236, 232, 220));
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
		// The buttons stay drawn while the flag is set, whereas the map library's built-in zoom
		// controls show on touch and fade out again.
		if (mZoomControls) {
			drawZoomButton(canvas, zoomButton(false), "-");
			drawZoomButton(canvas, zoomButton(true), "+");
		}
	}

	private RectF zoomButton(boolean zoomIn) {
		float d = getResources().getDisplayMetrics().density;
		float size = 40 * d;
		float right = getWidth() - 8 * d - (zoomIn ? 0 : size + 8 * d);
		float bottom = getHeight() - 8 * d;
		return new RectF(right - size, bottom - size, right, bottom);
	}

	private void drawZoomButton(Canvas canvas, RectF r, String label) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(r, mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(r.height() * 0.7f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, r.centerX(), r.centerY() + r.height() * 0.25f, mPaint);
	}

	// ---- Touches ----

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = e.getX();
			mDownY = e.getY();
			mDownCenter = mCenter;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDownCenter == null) {
				return false;
			}
			if (!mDragging && Math.hypot(e.getX() - mDownX, e.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// The point under the finger at the start stays under the finger.
				double x = worldX(mDownCenter.getLongitudeE6() / 1E6, mZoom) - (e.getX() - mDownX);
				double y = worldY(mDownCenter.getLatitudeE6() / 1E6, mZoom) - (e.getY() - mDownY);
				moveTo(fromWorld(x, y, mZoom), mZoom);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDownCenter == null) {
				return false;
			}
			mDownCenter = null;
			if (!mDragging) {
				if (mZoomControls && zoomButton(true).contains(e.getX(), e.getY())) {
					mController.setZoom(mZoom + 1);
				} else if (mZoomControls && zoomButton(false).contains(e.getX(), e.getY())) {
					mController.setZoom(mZoom - 1);
				} else {
					dispatchMapTap(e);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDownCenter = null;
			return true;
		default:
			return true;
		}
	}

	/**
	 * Offers a tap to the overlays from the top of the list down; returns true when one took it.
	 */
	protected boolean dispatchMapTap(MotionEvent e) {
		GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				return true;
			}
		}
		return false;
	}

	// ---- Children ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				LayoutParams lp = (LayoutParams) params;
				mProjection.toPixels(lp.point, p);
				left = p.x + lp.x;
				top = p.y + lp.y;
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					left -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					left -= w;
				}
				if (vertical == Gravity.CENTER_VERTICAL) {
					top -= h / 2;
				} else if (vertical == Gravity.BOTTOM) {
					top -= h;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return generateLayoutParams(p);
	}

	/**
	 * Places a child with its alignment point at a GeoPoint, moved by (x, y) pixels. Without a
	 * point the child sits at the top left.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
