// Stand-in for net.obviam.particles.MainGamePanel (a particle explosion view from a tutorial library).
package net.obviam.particles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * A transparent view that shows bursts of particles: explose(x, y) sends particles out from that
 * point in all directions; they slow, fall a little and fade out, and the animation stops once
 * the last one has faded. Subclasses may draw the particles differently through drawParticle.
 */
public class MainGamePanel extends View {

	private static final int PARTICLES_PER_BURST = 40;
	private static final int FRAME_MS = 30;
	private static final int FADE_PER_FRAME = 8;

	private final ArrayList<Particle> mParticles = new ArrayList<Particle>();
	private final Random mRandom = new Random();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private boolean mRunning = false;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			step();
		}
	};

	public MainGamePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void explose(int x, int y) {
		for (int i = 0; i < PARTICLES_PER_BURST; i++) {
			Particle p = new Particle();
			double angle = mRandom.nextDouble() * 2 * Math.PI;
			float speed = (2 + mRandom.nextFloat() * 6) * mDensity;
			p.x = x;
			p.y = y;
			p.vx = (float) Math.cos(angle) * speed;
			p.vy = (float) Math.sin(angle) * speed;
			p.size = (3 + mRandom.nextFloat() * 4) * mDensity;
			p.color = Color.rgb(155 + mRandom.nextInt(101), 80 + mRandom.nextInt(176), mRandom.nextInt(80));
			p.alpha = 255;
			mParticles.add(p);
		}
		if (!mRunning) {
			mRunning = true;
			postDelayed(mStep, FRAME_MS);
		}
		invalidate();
	}

	private void step() {
		for (int i = mParticles.size() - 1; i >= 0; i--) {
			Particle p = mParticles.get(i);
			p.x += p.vx;
			p.y += p.vy;
			p.vx *= 0.95f;
			p.vy = p.vy * 0.95f + 0.2f * mDensity;
			p.alpha -= FADE_PER_FRAME;
			if (p.alpha <= 0) {
				mParticles.remove(i);
			}
		}
		invalidate();
		if (mParticles.isEmpty()) {
			mRunning = false;
		} else {
			postDelayed(mStep, FRAME_MS);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Particle p : mParticles) {
			drawParticle(canvas, p.x, p.y, p.size, p.color, p.alpha);
		}
	}

	// Draws one particle centred on (x, y); alpha runs from 255 down to 0 as it fades.
	protected void drawParticle(Canvas canvas, float x, float y, float size, int color, int alpha) {
		mPaint.setColor(color);
		mPaint.setAlpha(alpha);
		canvas.drawRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, mPaint);
	}

	private static class Particle {
		float x;
		float y;
		float vx;
		float vy;
		float size;
		int color;
		int alpha;
	}
}
