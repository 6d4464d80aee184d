// Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay (the map balloons add-on).
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay whose tapped item opens a balloon (title and snippet) above its point. A
 * tap on the balloon calls onBalloonTap. One balloon is open on the map at a time.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mMapView;
	private LinearLayout mBalloon;
	private TextView mTitle;
	private TextView mSnippet;
	private TextView mDisclosure;
	private TextView mClose;
	private int mBalloonIndex = -1;
	private Item mBalloonItem;

	private int mBottomOffset = 0;
	private boolean mShowClose = true;
	private boolean mShowDisclosure = false;
	private boolean mSnapToCenter = true;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
	}

	// Pixels between the item's point and the balloon's bottom, e.g. the marker's height.
	public void setBalloonBottomOffset(int pixels) {
		mBottomOffset = pixels;
	}

	public void setShowClose(boolean show) {
		mShowClose = show;
	}

	public void setShowDisclosure(boolean show) {
		mShowDisclosure = show;
	}

	// When set, opening a balloon centres the map on its item.
	public void setSnapToCenter(boolean snap) {
		mSnapToCenter = snap;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		hideAllBalloons();
		mBalloonIndex = index;
		mBalloonItem = getItem(index);
		if (mSnapToCenter) {
			mMapView.getController().animateTo(mBalloonItem.getPoint());
		}
		showBalloon();
		return true;
	}

	public void hideBalloon() {
		if (mBalloon != null) {
			mBalloon.setVisibility(View.GONE);
		}
		mBalloonIndex = -1;
		mBalloonItem = null;
	}

	// Closes the balloons of every balloon overlay on this map.
	public void hideAllBalloons() {
		for (Overlay overlay : mMapView.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		hideBalloon();
	}

	private void showBalloon() {
		if (mBalloon == null) {
			createBalloon();
		}
		mTitle.setText(mBalloonItem.getTitle());
		String snippet = mBalloonItem.getSnippet();
		mSnippet.setText(snippet);
		mSnippet.setVisibility(snippet == null || snippet.length() == 0 ? View.GONE : View.VISIBLE);
		mDisclosure.setVisibility(mShowDisclosure ? View.VISIBLE : View.GONE);
		mClose.setVisibility(mShowClose ? View.VISIBLE : View.GONE);

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, mBalloonItem.getPoint(), 0, -mBottomOffset,
				MapView.LayoutParams.BOTTOM_CENTER);
		if (mBalloon.getParent() == null) {
			mMapView.addView(mBalloon, params);
		} else {
			mBalloon.setLayoutParams(params);
		}
		mBalloon.setVisibility(View.VISIBLE);
		mBalloon.bringToFront();
	}

	private void createBalloon() {
		Context context = mMapView.getContext();
		float d = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * d);

		mBalloon = new LinearLayout(context);
		mBalloon.setOrientation(LinearLayout.HORIZONTAL);
		mBalloon.setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke((int) Math.max(1, d), Color.GRAY);
		mBalloon.setBackground(background);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mSnippet = new TextView(context);
		mSnippet.setTextColor(Color.DKGRAY);
		texts.addView(mTitle);
		texts.addView(mSnippet);
		mBalloon.addView(texts);

		mDisclosure = new TextView(context);
		mDisclosure.setText(">");
		mDisclosure.setTextColor(Color.DKGRAY);
		mDisclosure.setPadding(pad, 0, 0, 0);
		mBalloon.addView(mDisclosure);

		mClose = new TextView(context);
		mClose.setText("X");
		mClose.setTextColor(Color.DKGRAY);
		mClose.setPadding(pad, 0, 0, 0);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBalloon();
			}
		});
		mBalloon.addView(mClose);

		mBalloon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBalloonItem != null) {
					onBalloonTap(mBalloonIndex, mBalloonItem);
				}
			}
		});
	}
}
