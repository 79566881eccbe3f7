/*
 * Runs as a JUnit test so it gets the app's Robolectric host and the local services. The launcher
 * activity is found from the package manager, not named, and the intent it starts on a first run
 * is built into the terms screen. The agree-and-search steps run only when the keyword property is
 * set.
 */
package in.solrato.ImageSearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import webservices.WebServices;

/**
 * The start: launches the app in its host as a first start, through the manifest's launcher
 * intent, and draws the terms screen into target/screen.png. With -Dkeyword=K it then agrees,
 * searches K from the launcher and draws the grid of results into target/grid.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebServices.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent asked = shadowOf(launcher).getNextStartedActivity();
		Activity terms = Robolectric.buildActivity(ActivityTerms.class, asked).setup().get();
		Host.picture(terms, "target/screen.png");
		System.out.println("The terms screen is drawn in target/screen.png");

		String keyword = System.getProperty("keyword");
		if (keyword != null) {
			terms.findViewById(R.id.TM_ButtonAgree).performClick();
			// Robolectric does not deliver the terms screen's result by itself, so it is handed
			// back to the launcher with the result code the terms screen set.
			shadowOf(launcher).receiveResult(asked, shadowOf(terms).getResultCode(), null);
			((android.widget.EditText) launcher.findViewById(R.id.EditText01)).setText(keyword);
			launcher.findViewById(R.id.ImageButton01).performClick();
			final ActivityGridView grid = Host.next(launcher, ActivityGridView.class);
			final GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
			// Waits for a child whose thumbnail has a drawable, so the picture shows loaded images
			// and not empty cells.
			Host.waitFor(() -> view.getChildCount() > 0
					&& ((ImageView) view.getChildAt(0).findViewById(R.id.GridImageThumb)).getDrawable() != null);
			// The window is drawn in one pass here, so the finished fade-in of the grid is cleared first.
			view.clearAnimation();
			Host.picture(grid, "target/grid.png");
			System.out.println("The grid of results for " + keyword + " is drawn in target/grid.png");
		}
	}
}
