/*
 * Test helpers that stand in for the device. They move Robolectric's main looper and clock
 * forward, start the activities the app asked for, and draw windows into bitmaps. waitFor mixes
 * looper idling with real sleeps, so background threads and main-thread callbacks can both make
 * progress.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** What the tests and the start need of the host: time passing, screens started, pictures. */
final class Host {
	private Host() {
	}

	/** Lets the app's threads and main looper run until the condition holds, at most 30 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 30 s limit is wall-clock time, while idleFor moves only the looper's clock, 50 ms
		// per round.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// A real pause gives the app's worker threads time before the next check.
			Thread.sleep(50);
		}
	}

	/**
	 * Runs the main looper frame by frame for the given time, the clock moving 16 ms a frame, so a
	 * scroll that posts itself again at once (as a gallery's does) can end.
	 */
	static void frames(long millis) {
		// Example: frames(100) runs frames at t = 0, 16, ..., 96, seven in all, advancing the
		// clock 112 ms.
		for (long t = 0; t < millis; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// At most 20 tasks run per frame, so a task that reposts itself cannot hold one frame
			// forever.
			for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Starts the activity that the given one asked for, with the intent it asked with. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the launcher past its terms screen, agreeing to them. */
	static ActivityCondition launcher() {
		ActivityCondition condition = Robolectric.buildActivity(ActivityCondition.class).setup().get();
		ShadowActivity.IntentForResult terms = shadowOf(condition).getNextStartedActivityForResult();
		// The terms start is also queued as a plain started activity; taking it here lets next()
		// find the screens started later.
		shadowOf(condition).getNextStartedActivity();
		shadowOf(condition).receiveResult(terms.intent, Activity.RESULT_OK, null);
		return condition;
	}

	/** Draws the activity's window into a PNG file. */
	static void picture(Activity activity, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The quality value of 100 is ignored for PNG, which is lossless.
			drawn(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The activity's window drawn in one pass. */
	static Bitmap drawn(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; before layout, a zero width or height
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
