/*
 * End-to-end Robolectric tests of the result grid. Each test searches sunset with only Flickr
 * chosen, against the local web services. It then drives the grid by taps, menu items and buttons,
 * and checks the intents started, the selection state and the drawn selection frames. Selection is
 * read from the MyMessage singleton, so the counts reflect whatever the grid last set there.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import in.solrato.common.CommonMessages;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
public class GridTest {

	/**
	 * The services start once for the whole class, before any search is sent.
	 */
	@BeforeClass
	public static void startServices() throws Exception {
		WebServices.start();
	}

	/** Searches the keyword from the launcher, with only Flickr chosen: four results for "sunset". */
	static ActivityGridView flickrGrid(String keyword) throws Exception {
		ActivityCondition condition = Host.launcher();
		SearchTest.chooseSources(condition, R.id.btnFrom, ActivityCondition.FROM_FLICKR);
		return SearchTest.search(condition, keyword);
	}

	static void tap(ActivityGridView grid, int position) {
		// Goes through the GridView's item click path, the same one a finger tap reaches.
		shadowOf((GridView) grid.findViewById(R.id.ImageGrid)).performItemClick(position);
	}

	static int selected() {
		int count = 0;
		// Counts across the whole shared message list, so every result is included, shown or not.
		for (Message message : MyMessage.getInstance().getMessages()) {
			count += message.isSelect() ? 1 : 0;
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	static int messagesIn(Intent intent) {
		// The grid passes its results as a serializable CommonMessages under the messages key.
		return ((CommonMessages) intent.getSerializableExtra("messages")).getMessages().size();
	}

	/** A pixel of the 4dp frame around the thumbnail at the position, in the grid drawn as the start draws it. */
	static int frame(ActivityGridView grid, int position) throws Exception {
		GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		// Pixels are read only once layout has settled, and the item animation is cleared so the
		// frame is drawn at rest.
		Host.waitFor(() -> !view.isLayoutRequested());
		view.clearAnimation();
		int[] at = new int[2];
		view.getChildAt(position).findViewById(R.id.GridviewSelect).getLocationInWindow(at);
		// One pixel in from the frame's top-left corner lies on the 4dp border, not on the
		// thumbnail.
		return Host.drawn(grid).getPixel(at[0] + 1, at[1] + 1);
	}

	static void back(android.app.Activity activity) {
		// A down and an up are both sent, since the activity may act on either.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tappingAThumbnailOpensTheSlideshowAtIt() throws Exception {
		ActivityGridView grid = flickrGrid("sunset");
		tap(grid, 2);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivitySlideShow.class.getName(), intent.getComponent().getClassName());
		// POS travels as a string extra, so position 2 arrives as "2".
		assertEquals("2", intent.getStringExtra("POS"));
		assertEquals(4, messagesIn(intent));
		// With defaults of true, these pass only if the grid put false explicitly.
		assertFalse(intent.getBooleanExtra("WEB_MODE", true));
		assertFalse(intent.getBooleanExtra("LOCAL_MODE", true));
		final ActivitySlideShow slideshow = Robolectric.buildActivity(ActivitySlideShow.class, intent).setup().get();
		// The gallery may appear after setup, so the wait covers both its presence and its move to
		// position 2.
		Host.waitFor(() -> ((View) slideshow.findViewById(in.solrato.common.R.id.SlideGallery)) != null
				&& ((android.widget.Gallery) slideshow.findViewById(in.solrato.common.R.id.SlideGallery)).getSelectedItemPosition() == 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadSavesTheSelectedImagesWithProgressAndNotifications() throws Exception {
		ActivityGridView grid = flickrGrid("sunset");
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// Binding to MyService returns this instance's binder, so the grid talks to the same
		// service the test inspects.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(grid, MyService.class), service.onBind(new Intent(grid, MyService.class)));
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		shadowOf(grid).clickMenuItem(MenuGridView.DOWNLOAD.ordinal());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.gridDownload).getVisibility());
		// Entering download mode selects all four results.
		assertEquals(4, selected());
		tap(grid, 0);
		// In this mode a tap toggles selection, so 4 becomes 3.
		assertEquals(3, selected());
		grid.findViewById(R.id.btnAllUncheck).performClick();
		assertEquals(0, selected());
		grid.findViewById(R.id.btnAllCheck).performClick();
		assertEquals(4, selected());
		tap(grid, 1);
		// Position 0 stays selected and shows the cyan frame, while position 1, just unselected,
		// shows black.
		assertEquals(Color.CYAN, frame(grid, 0));
		assertEquals(Color.BLACK, frame(grid, 1));

		grid.findViewById(R.id.btnDlStart).performClick();
		assertNotNull(ShadowAlertDialog.getLatestDialog());
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(grid.getString(R.string.dl_finish)));
		File dir = new File(Environment.getExternalStorageDirectory(), "SuperImageSearch/sunset");
		// Three selected images give three files, in a folder named after the keyword.
		assertEquals(3, dir.list().length);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(grid.getString(R.string.success) + " : 3"));
		// The first notification posted is the end one, with the download_end text.
		Notification end = shadowOf((NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(grid.getString(R.string.download_end), end.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());

		shadowOf(grid).clickMenuItem(MenuGridView.DOWNLOAD.ordinal());
		// Canceling hides the selection bar and brings the header back.
		grid.findViewById(R.id.btnDlCancel).performClick();
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.gridHeader).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectedSlideshowShowsOnlyThePickedImages() throws Exception {
		ActivityGridView grid = flickrGrid("sunset");
		shadowOf(grid).clickMenuItem(MenuGridView.SELSLIDESHOW.ordinal());
		// With nothing selected, start shows a toast and opens no slideshow.
		grid.findViewById(R.id.btnAllUncheck).performClick();
		grid.findViewById(R.id.btnSelSlideshowStart).performClick();
		assertEquals(grid.getString(R.string.not_select_image), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(grid).getNextStartedActivity());

		tap(grid, 1);
		tap(grid, 3);
		// Positions 1 and 3 are now selected and 2 is not, so only two results reach the
		// slideshow.
		assertEquals(Color.CYAN, frame(grid, 3));
		assertEquals(Color.BLACK, frame(grid, 2));
		grid.findViewById(R.id.btnSelSlideshowStart).performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivitySlideShow.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, messagesIn(intent));
	}

	@Test
	public void menuSlideshowSettingAndBack() throws Exception {
		ActivityGridView grid = flickrGrid("sunset");
		shadowOf(grid).clickMenuItem(MenuGridView.SLIDESHOW.ordinal());
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(4, messagesIn(intent));
		// Starting from the menu sends no POS, so the show begins at the first image.
		assertEquals(null, intent.getStringExtra("POS"));
		ActivitySlideShow slideshow = Robolectric.buildActivity(ActivitySlideShow.class, intent).setup().get();
		// The second menu item reads stop because the show is already running.
		assertEquals(slideshow.getString(R.string.stop), SlideShowTest.menuTitles(slideshow).get(1));
		// The first image shown is position 0's, then the show moves on to position 1 with its image.
		Host.waitFor(() -> SlideShowTest.gallery(slideshow).getSelectedView() != null
				&& SlideShowTest.image(slideshow).getVisibility() == View.VISIBLE);
		assertEquals(0, SlideShowTest.gallery(slideshow).getSelectedItemPosition());
		// Waiting for any change and then checking for 1 shows the show advances one image at a
		// time.
		Host.waitFor(() -> SlideShowTest.gallery(slideshow).getSelectedItemPosition() != 0);
		assertEquals(1, SlideShowTest.gallery(slideshow).getSelectedItemPosition());
		assertEquals(View.VISIBLE, SlideShowTest.image(slideshow).getVisibility());

		shadowOf(grid).clickMenuItem(MenuGridView.SETTING.ordinal());
		// The setting item opens the Settings activity.
		assertEquals(Settings.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

		shadowOf(grid).clickMenuItem(MenuGridView.SELSLIDESHOW.ordinal());
		// The first back only closes the selection bar; the second finishes the grid.
		back(grid);
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
		assertFalse(grid.isFinishing());
		back(grid);
		assertTrue(grid.isFinishing());
	}
}
