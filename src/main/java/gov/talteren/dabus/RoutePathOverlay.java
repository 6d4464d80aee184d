/*
 * Each draw projects every GeoPoint to screen pixels and joins them into one Path, stroked with
 * rounded joins and caps. No pixel positions are cached, so the line follows pans and zooms.
 * Because the list is read live, it must not change size while a draw is looping over it.
 */
package gov.talteren.dabus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * Draws a route as a line through its points in list order. The list is kept, not copied, and
 * read at each draw, so a caller may refill it later and invalidate the map.
 */
public class RoutePathOverlay extends Overlay {
	
	private final List<GeoPoint> mPoints;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public RoutePathOverlay(List<GeoPoint> points) {
		mPoints = points;
		mPaint.setColor(Color.argb(190, 30, 90, 220));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// A path needs two points; nothing is drawn before the shape arrives.
		if (shadow || mPoints == null || mPoints.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// One Point is reused for all vertices, since toPixels fills the Point it is handed.
		Point p = new Point();
		for (int i = 0; i < mPoints.size(); i++) {
			projection.toPixels(mPoints.get(i), p);
			// The first point starts the path and each later one adds a segment, so three points
			// give two segments.
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		// The stroke is 5 dp, e.g. 7.5 px at density 1.5. The density comes from the map view's
		// resources at each draw.
		mPaint.setStrokeWidth(5 * mapView.getResources().getDisplayMetrics().density);
		canvas.drawPath(path, mPaint);
	}
}
