/*
 * Keeps the center and a second point due north of it, one radius away, both as microdegree
 * GeoPoints. Each draw projects both points to pixels and uses their vertical gap as the pixel
 * radius, so the circle follows zoom with no scale math of its own. It paints a translucent fill,
 * then a more opaque outline of the same color.
 */
package gov.talteren.dabus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws a circle of a radius in meters around a point (degrees), e.g. the area searched for
 * stops. The radius is turned into pixels through the map's projection at each draw.
 */
public class CircleOverlay extends Overlay {
	
	// Meters per degree of latitude (earth radius 6371 km).
	private static final double METERS_PER_DEGREE = 6371000.0 * Math.PI / 180.0;
	
	private final GeoPoint mCenter;
	private final GeoPoint mEdge;
	private final float mDensity;
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public CircleOverlay(Context context, double lat, double lon, float radius) {
		// Degrees are scaled by 1E6 to the GeoPoint's integer microdegrees, truncating toward
		// zero.
		mCenter = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		// The point due north of the center, one radius away.
		double edgeLat = lat + radius / METERS_PER_DEGREE;
		// Example: with a 500 m radius the edge is 500 / 111195 ≈ 0.0045 degrees north, about 4497
		// microdegrees above the center.
		mEdge = new GeoPoint((int) (edgeLat * 1E6), (int) (lon * 1E6));
		// Density is read once here and later scales the outline width.
		mDensity = context.getResources().getDisplayMetrics().density;
		
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.argb(50, 30, 90, 220));
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(Color.argb(160, 30, 90, 220));
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped, so the circle is drawn once per frame.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point center = projection.toPixels(mCenter, null);
		Point edge = projection.toPixels(mEdge, null);
		// Only the vertical distance is used, because the edge differs from the center in latitude
		// alone.
		float radius = Math.abs(center.y - edge.y);
		// The outline is 2 dp, e.g. 3 px at density 1.5.
		mStrokePaint.setStrokeWidth(2 * mDensity);
		canvas.drawCircle(center.x, center.y, radius, mFillPaint);
		canvas.drawCircle(center.x, center.y, radius, mStrokePaint);
	}
}
