/*
 * Adds nothing to MainGamePanel except the constructor that takes an AttributeSet. That is the
 * form a layout inflater calls, so the panel can be declared in XML.
 */
package gov.talteren.image.particles;

import android.content.Context;
import android.util.AttributeSet;

import net.obviam.particles.MainGamePanel;

/**
 * The particle panel of the stop options screen: explose(x, y) sends a burst of particles out
 * from that point that fade away.
 */
public class ImageGamePanel extends MainGamePanel {
	public ImageGamePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
