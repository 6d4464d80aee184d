/*
 * Listener for the end of a flip's first half: it swaps which image is visible and starts the
 * second half on the newly shown image. mIsFirstImage picks the direction: true hides image1 and
 * shows image2, false does the reverse.
 */
package gov.talteren.gov.Flip3D;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Listens to the first half of a flip. When the shown image is edge-on it is hidden, the other
 * image takes its place and turns the rest of the way, from -90 to 0 degrees.
 */
public final class DisplayNextView implements Animation.AnimationListener {
	private boolean mIsFirstImage;
	private ImageView image1;
	private ImageView image2;

	public DisplayNextView(boolean isFirstImage, ImageView image1, ImageView image2) {
		mIsFirstImage = isFirstImage;
		this.image1 = image1;
		this.image2 = image2;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		ImageView hide = mIsFirstImage ? image1 : image2;
		ImageView show = mIsFirstImage ? image2 : image1;
		// The pivot is taken from the hidden image, so both halves turn about the same center when
		// the two images are the same size.
		float centerX = hide.getWidth() / 2.0f;
		float centerY = hide.getHeight() / 2.0f;
		// The finished first-half transform is dropped before the image is set GONE.
		hide.clearAnimation();
		hide.setVisibility(View.GONE);
		show.setVisibility(View.VISIBLE);
		// From -90 to 0 the new image starts edge-on and turns flat over 500 ms, slowing down.
		// Because fillAfter is true, it stays at 0 degrees when done.
		Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		show.startAnimation(rotation);
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
