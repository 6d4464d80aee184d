/*
 * Declares one callback taking the OverlayItem whose map balloon was tapped.
 */
package gov.talteren.dabus;

import com.google.android.maps.OverlayItem;

interface TappingHandlerInterface {
	void onBalloonTap(OverlayItem item);
} // End TappingHandlerInterface
