/*
 * Lets Robolectric tests wait for a bounded time instead of hanging. until polls a condition while
 * running the tasks queued on the main looper; answerWhilePaused drives an activity to resumed,
 * waits for background work to post to the main looper, lets those posts run while the activity is
 * paused, then resumes and shows it; forServer polls TCP connects to the local ports. Each method
 * works to a wall-clock deadline with short sleeps, so a condition that never holds ends the wait
 * with false or an exception.
 */
package gov.talteren.dabus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/** Bounded waiting for the app's background tasks and for the stand-in server. */
final class Wait {
	private Wait() {
	}

	/** Runs the main looper until the condition holds, for at most timeoutMs; returns the condition. */
	static boolean until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling first runs the tasks that background threads posted to the main thread before
			// the condition is read; without it, results handed back through the looper would
			// never arrive.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// With timeoutMs 0 the loop still idles and tests the condition once before it gives
			// up.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set so the caller can see it, and reports the condition
				// as unmet.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * Starts the screen and pauses it while the answers to the requests it started come in, then
	 * resumes and shows it, as when a person leaves it for a moment; returns it. Waits, without
	 * running the main looper, until something is posted to it, then runs it for a second while
	 * the screen is paused.
	 */
	static <T extends Activity> T answerWhilePaused(ActivityController<T> screen) {
		screen.create().start().postCreate(null).resume();
		long end = System.currentTimeMillis() + 15000;
		// isIdle stays true until a background task posts to the main looper; polling it without
		// idling leaves those posts queued, so they run only after the pause, with a 15-second
		// cap.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		screen.pause();
		// A condition that never holds turns until into a plain one-second run of the main looper.
		until(() -> false, 1000);
		return screen.resume().visible().get();
	}

	/** Waits until the stand-in server takes connections on port 80 and 443. */
	static void forServer() {
		long end = System.currentTimeMillis() + 60000;
		// The one 60-second deadline covers both ports together, not each port on its own.
		for (int port : new int[] { 80, 443 }) {
			while (true) {
				// A connect that succeeds is closed at once by try-with-resources; only its
				// success matters.
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end) {
						throw new IllegalStateException("stand-in server not up on port " + port);
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						throw new IllegalStateException(ie);
					}
				}
			}
		}
	}
}
