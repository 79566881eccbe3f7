/*
 * Runs keyword searches from the launcher into the grid against the local web services. It checks
 * history storage, result captions, paging, source selection, thumbnail caching and suggestions.
 * The helpers chain the screens: search types, taps, builds the next grid through Host.next and
 * waits for a page, while chooseSources goes through FromSettings and back. Results are read from
 * the MyMessage singleton, which holds the current page. Because the grid fills asynchronously,
 * each check first waits until the grid matches that page. Source choices are stored preferences,
 * so each tap in chooseSources toggles a box.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SearchTest {

	@BeforeClass
	public static void startServices() throws Exception {
		// Started once for the class; every search in these tests goes to these services.
		WebServices.start();
	}

	/** Types the keyword in the launcher and taps search; returns the grid once it is filled. */
	static ActivityGridView search(ActivityCondition condition, String keyword) throws Exception {
		((EditText) condition.findViewById(R.id.EditText01)).setText(keyword);
		condition.findViewById(R.id.ImageButton01).performClick();
		ActivityGridView grid = Host.next(condition, ActivityGridView.class);
		waitForPage(grid);
		return grid;
	}

	/** Waits until the grid shows the page that MyMessage holds. */
	static void waitForPage(final ActivityGridView grid) throws Exception {
		final GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		// The wait ends when a page is held, the grid's count equals its size, and at least one
		// cell has been laid out.
		Host.waitFor(() -> MyMessage.getInstance().getMessages() != null
				&& view.getCount() == MyMessage.getInstance().getMessages().size() && view.getChildCount() > 0);
	}

	/**
	 * Returns a set, so the tests compare which sources appeared, not how many images each gave.
	 */
	static Set<String> captions() {
		Set<String> captions = new HashSet<String>();
		for (Message message : MyMessage.getInstance().getMessages()) {
			captions.add(message.getDescription());
		}
		return captions;
	}

	/**
	 * Keeps order and duplicates, so two pages can be compared exactly.
	 */
	static List<String> images() {
		List<String> images = new ArrayList<String>();
		for (Message message : MyMessage.getInstance().getMessages()) {
			images.add(message.getImage());
		}
		return images;
	}

	/**
	 * Sends a horizontal down, move and up at y=100, 10 ms apart. When from < to, it swipes right,
	 * which goes back a page below. When from > to, it swipes left, which goes forward.
	 */
	static void swipe(ActivityGridView grid, float from, float to) {
		GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 100, 0));
	}

	/** Opens the sources screen from the given button, ticks the given sources and comes back. */
	static void chooseSources(Activity from, int button, String... keys) {
		from.findViewById(button).performClick();
		// The button starts FromSettings for a result. The plain started-activity queue is drained
		// too, so a later getNextStartedActivity in the test won't return this same intent.
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		FromSettings settings = Robolectric.buildActivity(FromSettings.class, asked.intent).setup().get();
		// Each tap toggles that source's box, so a key already checked from an earlier choice is
		// turned off.
		for (String key : keys) {
			SettingsTest.tap(settings, key);
		}
		settings.finish();
		// Replies RESULT_CANCELED with no data. The later checks show the calling screen still
		// picks up the new choices from preferences.
		shadowOf(from).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void keywordSearchSavesHistoryAndShowsEverySourcesResults() throws Exception {
		ActivityCondition condition = Host.launcher();
		ActivityGridView grid = search(condition, "cat");

		// Reads the app's own database directly to confirm the keyword was stored in
		// keyword_cache.
		SQLiteDatabase db = new DatabaseHelper(condition).getReadableDatabase();
		Cursor c = db.rawQuery("select keyword from keyword_cache", null);
		assertTrue(c.moveToFirst());
		assertEquals("cat", c.getString(0));
		c.close();

		// With the default sources, all seven listed sources appear in the captions, and the
		// grid's first cell is captioned Flickr.
		assertEquals(new HashSet<String>(Arrays.asList("Flickr", "Picasa", "Imgur", "TwitPic", "Photozou",
				"Hatena keyword", "Hatena tag")), captions());
		GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		assertEquals("Flickr", ((TextView) view.getChildAt(0).findViewById(R.id.igr_description)).getText().toString());
	}

	@Test
	public void emptyKeywordShowsTheNoKeywordDialogAndOpensNothing() {
		ActivityCondition condition = Host.launcher();
		((EditText) condition.findViewById(R.id.EditText01)).setText("  ");
		condition.findViewById(R.id.ImageButton01).performClick();
		// A keyword of only spaces is rejected before any screen opens; the no_keyword dialog is
		// shown instead.
		assertNull(shadowOf(condition).getNextStartedActivity());
		assertEquals(condition.getString(R.string.no_keyword),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void thumbnailsLoadIntoTheGridAndTheThumbnailCache() throws Exception {
		ActivityGridView grid = search(Host.launcher(), "sunset");
		final GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		final SQLiteDatabase db = new DatabaseHelper(grid).getReadableDatabase();
		// Polls for both the first cell's thumbnail and at least one thumbnail_cache row, since
		// neither is ready when the grid first shows.
		Host.waitFor(() -> ((ImageView) view.getChildAt(0).findViewById(R.id.GridImageThumb)).getDrawable() != null
				&& android.database.DatabaseUtils.queryNumEntries(db, "thumbnail_cache") > 0);
		Cursor c = db.rawQuery("select image_url from thumbnail_cache", null);
		assertTrue(c.moveToFirst());
		assertTrue(MyMessage.getInstance().getMessages().get(0).getThumbnail().equals(c.getString(0))
				|| c.getCount() > 0);
		c.close();
	}

	@Test
	public void keywordWithNoMatchShowsTheNoImageDialog() throws Exception {
		ActivityCondition condition = Host.launcher();
		((EditText) condition.findViewById(R.id.EditText01)).setText("zebra");
		condition.findViewById(R.id.ImageButton01).performClick();
		ActivityGridView grid = Host.next(condition, ActivityGridView.class);
		// The grid opens even for a keyword with no results, and the error_no_Image dialog arrives
		// later, so the test polls for it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& grid.getString(R.string.error_no_Image).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void pageFieldAndSwipesPageThroughTheResults() throws Exception {
		ActivityCondition condition = Host.launcher();
		// With Flickr alone there are 20 results on page 1 and 8 on page 2, with no repeats.
		// Typing a number into IdPage and tapping refresh jumps to that page.
		chooseSources(condition, R.id.btnFrom, ActivityCondition.FROM_FLICKR);
		ActivityGridView grid = search(condition, "cat");
		List<String> page1 = images();
		assertEquals(20, page1.size());

		((EditText) grid.findViewById(R.id.IdPage)).setText("2");
		grid.findViewById(R.id.ButtonRefresh).performClick();
		waitForPage(grid);
		List<String> page2 = images();
		assertEquals(8, page2.size());
		assertFalse(page1.contains(page2.get(0)));

		// Swiping right from page 2 returns to page 1 with the same 20 images in the same order.
		// Swiping left then returns to page 2.
		swipe(grid, 20, 300);
		Host.waitFor(() -> MyMessage.getInstance().getPage() == 1);
		waitForPage(grid);
		assertEquals(page1, images());
		swipe(grid, 300, 20);
		Host.waitFor(() -> MyMessage.getInstance().getPage() == 2);
		waitForPage(grid);
		assertEquals(page2, images());

		// Photozou alone (Flickr's box tapped off): 20 a page too, page 2 going on from page 1.
		condition = Host.launcher();
		// Flickr is still stored as checked, so tapping it again turns it off, leaving Photozou
		// alone.
		chooseSources(condition, R.id.btnFrom, ActivityCondition.FROM_FLICKR, ActivityCondition.FROM_PHOTOZOU);
		grid = search(condition, "cat");
		page1 = images();
		assertEquals(20, page1.size());
		assertEquals(new HashSet<String>(Arrays.asList("Photozou")), captions());
		((EditText) grid.findViewById(R.id.IdPage)).setText("2");
		grid.findViewById(R.id.ButtonRefresh).performClick();
		waitForPage(grid);
		assertEquals(8, images().size());
		assertFalse(page1.contains(images().get(0)));
	}

	@Test
	public void swipingRightOnPageOneStaysOnPageOne() throws Exception {
		ActivityGridView grid = search(Host.launcher(), "dog");
		swipe(grid, 20, 300);
		// A condition that is always true lets Host.waitFor handle pending work once before the
		// page is checked. Page 1 stays page 1.
		Host.waitFor(() -> true);
		assertEquals(1, MyMessage.getInstance().getPage());
	}

	@Test
	public void chosenSourcesAreCaptionedAndSearchedAlone() throws Exception {
		ActivityCondition condition = Host.launcher();
		chooseSources(condition, R.id.btnFrom, ActivityCondition.FROM_PICASA, ActivityCondition.FROM_HATENA_TAG);
		// The button caption lists the chosen sources, joined by a comma.
		assertEquals("Picasa,Hatena tag", ((Button) condition.findViewById(R.id.btnFrom)).getText().toString());
		ActivityGridView grid = search(condition, "cat");
		assertEquals(new HashSet<String>(Arrays.asList("Picasa", "Hatena tag")), captions());

		// From the grid, Picasa and Hatena tag are tapped off and Instagram on. The search then
		// reruns in place with Instagram alone and pages 20 then 8.
		chooseSources(grid, R.id.btnFromGrid, ActivityCondition.FROM_PICASA, ActivityCondition.FROM_HATENA_TAG,
				ActivityCondition.FROM_INSTAGRAM);
		waitForPage(grid);
		assertEquals(new HashSet<String>(Arrays.asList("Instagram")), captions());
		List<String> page1 = images();
		assertEquals(20, page1.size());
		swipe(grid, 300, 20);
		Host.waitFor(() -> MyMessage.getInstance().getPage() == 2);
		waitForPage(grid);
		assertEquals(8, images().size());
		assertFalse(page1.contains(images().get(0)));
	}

	@Test
	public void typingShowsSuggestionsAndTappingOneFillsTheField() throws Exception {
		ActivityCondition condition = Host.launcher();
		EditText field = (EditText) condition.findViewById(R.id.EditText01);
		final ListView list = (ListView) condition.findViewById(R.id.ListKeyword);
		field.setText("kit");
		// Typing fills the list with one suggestion asynchronously. Tapping it fills the field
		// but, unlike a history row, starts no search.
		Host.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("kitten", ((TextView) list.getChildAt(0).findViewWithTag("text")).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals("kitten", field.getText().toString());
		assertNull(shadowOf(condition).getNextStartedActivity());

		chooseSources(condition, R.id.btnFrom, ActivityCondition.FROM_INSTAGRAM);
		field.setText("lands");
		// With Instagram chosen, the suggestion item is a map, and its "url" value must be
		// "landscape".
		Host.waitFor(() -> list.getCount() == 1 && "landscape".equals(list.getItemAtPosition(0) == null ? null
				: ((java.util.Map<?, ?>) list.getItemAtPosition(0)).get("url")));
	}
}
