/*
 * Not an assertion test. It waits until the main screen's alert text differs from its first value,
 * then walks the visible view tree and prints each non-empty TextView. With native graphics it
 * also renders the whole window to a PNG.
 */
package gov.talteren.dabus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: MainActivity in Robolectric. Prints the texts on the main
 * screen and, where Robolectric has its native graphics (pom.xml sets robolectric.graphicsMode
 * for this run on x86_64), writes a picture of it to target/main-screen.png.
 * Run: mvn -B test -Dtest=DaBusLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class DaBusLauncher {
	@Test
	public void start() throws Exception {
		Wait.forServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView alert = (TextView) activity.findViewById(R.id.txt_alert);
		// The text is copied to a String, so later changes to the TextView leave this baseline as
		// it was.
		final CharSequence before = alert.getText().toString();
		// The result of until is ignored, so after a 15 s timeout the run still goes on to print.
		Wait.until(() -> !alert.getText().toString().equals(before), 15000);
		// A condition that never holds makes this a fixed 2 s wait, giving the rest of the screen
		// time to fill.
		Wait.until(() -> false, 2000);

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(root);
		// Without NATIVE mode drawing gives no real pixels, so the run stops after the texts.
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println("== no picture: Robolectric has no native graphics for this machine");
			return;
		}
		// The bitmap is ARGB_8888 at the decor view's laid-out size, and drawing the root paints
		// the whole window into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		// The walk is depth-first with children in order, so the printed lines follow the layout's
		// order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
