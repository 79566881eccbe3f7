/*
 * Robolectric tests of the image slideshow, run against the local replacement web services. Each
 * test opens the slideshow in one of two ways: through the launcher, a keyword search and a tap on
 * the result grid (openFrom), or straight from an intent built by slideshowOf. It then acts
 * through the options and context menus, touch events and gallery keys, and checks the gallery
 * position, menu titles, toasts, saved files and started intents. WebServices.start runs before
 * the class, so every feed and image request the activities make is answered locally.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Gallery;

import in.solrato.common.CommonMessages;
import in.solrato.common.MatrixImageViewMulti;
import in.solrato.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
public class SlideShowTest {

	// the context menu's items, by the order the slideshow adds them
	static final int PAGE = 0, IMAGE = 1, SAVE = 2, WALLPAPER = 3, MORE_SIZE = 4, SIMILAR = 5, IMAGE_INFO = 6;

	/**
	 * Runs once per class; WebServices.start returns at once on a later call in the same JVM, so
	 * other test classes may call it too without binding the ports twice.
	 */
	@BeforeClass
	public static void startServices() throws Exception {
		WebServices.start();
	}

	/**
	 * Builds a fresh menu and lets the activity fill it, so the titles show the activity's state
	 * at the moment of the call; the tests read index 1, whose title is the start string while
	 * auto play is off and the stop string while it runs.
	 */
	static List<String> menuTitles(ActivitySlideShow slideshow) {
		Menu menu = new RoboMenu(slideshow);
		slideshow.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	static Gallery gallery(ActivitySlideShow slideshow) {
		return (Gallery) slideshow.findViewById(R.id.SlideGallery);
	}

	/**
	 * Looks inside the gallery's currently selected child on every call, so it follows the gallery
	 * as it moves; it fails with a NullPointerException while nothing is selected.
	 */
	static MatrixImageViewMulti image(ActivitySlideShow slideshow) {
		Gallery gallery = gallery(slideshow);
		return (MatrixImageViewMulti) gallery.getSelectedView().findViewById(R.id.IGR_GalleryImage);
	}

	/** Opens the slideshow from the grid of Flickr's "sunset" photos, at the given one, once it is shown. */
	static ActivitySlideShow openAt(int position) throws Exception {
		return openFrom(position, ActivityCondition.FROM_FLICKR);
	}

	/** As openAt, with the sources toggled by tapping the given check boxes. */
	static ActivitySlideShow openFrom(int position, String... taps) throws Exception {
		// Robolectric only records startActivity, so the slideshow's intent is taken from the grid
		// and built into a real activity by hand.
		ActivityCondition condition = Host.launcher();
		SearchTest.chooseSources(condition, in.solrato.ImageSearch.R.id.btnFrom, taps);
		ActivityGridView grid = SearchTest.search(condition, "sunset");
		GridTest.tap(grid, position);
		final ActivitySlideShow slideshow = Robolectric.buildActivity(ActivitySlideShow.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		// The && order keeps image() from running before a child is selected; the wait ends only
		// once the selected image has a drawable and is visible, so it was fetched from
		// WebServices.
		Host.waitFor(() -> gallery(slideshow).getSelectedView() != null && image(slideshow).getDrawable() != null
				&& image(slideshow).getVisibility() == android.view.View.VISIBLE);
		return slideshow;
	}

	/**
	 * Polls until the activity has started something; the one-element array hands the intent out
	 * of the lambda, which can only capture effectively final locals, and reading again would miss
	 * it because getNextStartedActivity removes what it returns.
	 */
	static Intent nextStarted(final ActivitySlideShow slideshow) throws Exception {
		final Intent[] started = new Intent[1];
		Host.waitFor(() -> (started[0] = shadowOf(slideshow).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Makes one pointer per x,y pair, with ids 0, 1, and so on; touch(ACTION_MOVE, 60, 60, 260,
	 * 260) gives two pointers, at (60,60) and (260,260), and an odd trailing value is dropped by
	 * the integer division.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now; meta state, buttons, device, edge flags, source and
		// flags are 0, and both precisions are 1.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void imageLoadsIsCachedAndTheGalleryMovesZoomsAndPans() throws Exception {
		ActivitySlideShow slideshow = openAt(1);
		assertEquals(1, gallery(slideshow).getSelectedItemPosition());
		Bitmap shown = ((BitmapDrawable) image(slideshow).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() > 100);
		// Polls, rather than asserting once, until image_cache holds at least one row for the
		// shown image.
		android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(slideshow).getReadableDatabase();
		Host.waitFor(() -> android.database.DatabaseUtils.queryNumEntries(db, "image_cache") > 0);

		MatrixImageViewMulti view = image(slideshow);
		float[] before = new float[9];
		view.getImageMatrix().getValues(before);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// A second finger goes down: ACTION_POINTER_DOWN with pointer index 1 shifted into the
		// action's index bits.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// The fingers' spacing doubles, from about 141 to about 283 pixels, so a pinch zoom must
		// raise the matrix's x scale.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 60, 260, 260));
		float[] after = new float[9];
		view.getImageMatrix().getValues(after);
		assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
		// Lifting both fingers ends the zoom; a one-finger drag by (-20,-10) must then move the x
		// translation.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 260, 260));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 90));
		float[] panned = new float[9];
		view.getImageMatrix().getValues(panned);
		assertNotEquals(after[Matrix.MTRANS_X], panned[Matrix.MTRANS_X], 0.01f);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 90));

		// Each key press is followed by Host.frames(1000) before the selection is read, and each
		// press must move the selection by exactly one.
		gallery(slideshow).onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, null);
		Host.frames(1000);
		assertEquals(2, gallery(slideshow).getSelectedItemPosition());
		gallery(slideshow).onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, null);
		Host.frames(1000);
		assertEquals(1, gallery(slideshow).getSelectedItemPosition());

		// The messages, loaded images and all, can still be handed on in an intent.
		android.os.Parcel parcel = android.os.Parcel.obtain();
		slideshow.getIntent().writeToParcel(parcel, 0);
		parcel.recycle();
	}

	@Test
	public void autoPlayChangesImagesEveryChangeSecAndATouchStopsIt() throws Exception {
		// Written before openAt, so the activity has a two-second interval from the start.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putInt("CHANGE_SEC", 2).commit();
		ActivitySlideShow slideshow = openAt(0);
		assertEquals(slideshow.getString(in.solrato.ImageSearch.R.string.start), menuTitles(slideshow).get(1));
		// Item id 1 toggles auto play; its title must turn to the stop string.
		slideshow.onOptionsItemSelected(new RoboMenuItem(1));
		Host.waitFor(() -> menuTitles(slideshow).get(1).equals(slideshow.getString(in.solrato.ImageSearch.R.string.stop)));
		// After 1.5 of the 2 seconds the gallery must still be at 0, and only later reach 1.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		assertEquals(0, gallery(slideshow).getSelectedItemPosition());
		Host.waitFor(() -> gallery(slideshow).getSelectedItemPosition() == 1);

		// A touch down on TouchLinear must stop play at once: the title goes back to start, and 5
		// more seconds, two intervals, leave the position at 1.
		slideshow.findViewById(R.id.TouchLinear).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		assertEquals(slideshow.getString(in.solrato.ImageSearch.R.string.start), menuTitles(slideshow).get(1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(1, gallery(slideshow).getSelectedItemPosition());
	}

	/** Saves the shown image from the context menu and gives the toast that tells the outcome. */
	static String save(ActivitySlideShow slideshow) throws Exception {
		// Counting toasts first lets the wait see a new toast even when its text matches the last
		// one, as on the second save.
		int shown = ShadowToast.shownToastCount();
		slideshow.onContextItemSelected(new RoboMenuItem(SAVE));
		Host.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveWritesTheImageToTheSaveFolderUnderAFreeName() throws Exception {
		ActivitySlideShow slideshow = openAt(2);
		// The keyword was sunset, so saves of this search land under SuperImageSearch/sunset.
		File dir = new File(Environment.getExternalStorageDirectory(), "SuperImageSearch/sunset");
		String toast = save(slideshow);
		assertTrue(toast, toast.startsWith(slideshow.getString(R.string.common_success_save)));
		assertTrue(toast.endsWith(dir.getPath() + "/"));
		String[] saved = dir.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].endsWith(".jpg"));
		save(slideshow);
		// A second save of the same image keeps the first file and adds _1 before the extension,
		// e.g. x.jpg then x_1.jpg.
		assertTrue(new File(dir, saved[0].replace(".jpg", "_1.jpg")).exists());

		// A TwitPic image URL has no extension: the name takes it from the image's MIME type.
		ActivitySlideShow twitPic = openFrom(0, ActivityCondition.FROM_FLICKR, ActivityCondition.FROM_TWITPIC);
		// The id is whatever follows the TwitPic full-size prefix, so the first result must be a
		// TwitPic image.
		String id = MyMessage.getInstance().getMessages().get(0).getImage().substring("http://twitpic.com/show/full/".length());
		toast = save(twitPic);
		assertTrue(toast, toast.startsWith(twitPic.getString(R.string.common_success_save)));
		toast = save(twitPic);
		assertTrue(toast, toast.startsWith(twitPic.getString(R.string.common_success_save)));
		// WebServices answers every image as image/png, so both names end in .png, the second one
		// with _1.
		assertTrue(new File(dir, id + ".png").exists());
		assertTrue(new File(dir, id + "_1.png").exists());
	}

	@Test
	@Config(shadows = WallpaperShadow.class)
	public void wallpaperIsSetSizedAsWpSizingSays() throws Exception {
		// Fit-to-height is chosen before the activity is created.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("wp_sizing", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.common_val_fit_to_height)).commit();
		ActivitySlideShow slideshow = openAt(0);
		WallpaperManager wallpaper = WallpaperManager.getInstance(slideshow);
		// Through WallpaperShadow this only stores 960x720 as the desired size, for the activity
		// to read back.
		wallpaper.suggestDesiredDimensions(960, 720);
		Host.waitFor(() -> android.database.DatabaseUtils.queryNumEntries(new DatabaseHelper(slideshow).getReadableDatabase(), "image_cache") > 0);
		slideshow.onContextItemSelected(new RoboMenuItem(WALLPAPER));
		// Setting the wallpaper asks for confirmation first.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> slideshow.getString(R.string.common_success_set_wp).equals(ShadowToast.getTextOfLatestToast()));
		// With fit-to-height, the bitmap that is set must be exactly the desired height, 720.
		assertEquals(720, WallpaperShadow.wallpaper.getHeight());
	}

	@Test
	public void openPageAndImageSendViewIntents() throws Exception {
		ActivitySlideShow slideshow = openAt(3);
		// The shared message list is in search order, so message 3 is the one openAt(3) shows.
		Message shown = MyMessage.getInstance().getMessages().get(3);
		slideshow.onContextItemSelected(new RoboMenuItem(PAGE));
		// PAGE and IMAGE start an ACTION_VIEW of the page link and of the image address, and the
		// started intent is read without waiting.
		Intent page = shadowOf(slideshow).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(shown.getLink(), page.getDataString());
		slideshow.onContextItemSelected(new RoboMenuItem(IMAGE));
		assertEquals(shown.getImage(), shadowOf(slideshow).getNextStartedActivity().getDataString());
	}

	@Test
	public void searchByImageOpensTheWebViewOnTheResult() throws Exception {
		ActivitySlideShow slideshow = openAt(1);
		// WebServices.similarPage puts the guessed title into the q of both result links, so the
		// expected q is that title, URL-encoded.
		String title = ParsersTest.titleOf(MyMessage.getInstance().getMessages().get(1).getImage());
		String q = "q=" + java.net.URLEncoder.encode(title, "UTF-8");

		slideshow.onContextItemSelected(new RoboMenuItem(MORE_SIZE));
		Intent more = nextStarted(slideshow);
		assertEquals(ActivityWebView.class.getName(), more.getComponent().getClassName());
		// CAQ marks the all-sizes link and CAE the visually similar one in
		// WebServices.similarPage; MORE_SIZE must follow the first and SIMILAR the second.
		assertTrue(more.getDataString(), more.getDataString().startsWith("http://www.google.com/search?tbm=isch&tbs=simg:CAQ"));
		assertTrue(more.getDataString().contains(q));

		slideshow.onContextItemSelected(new RoboMenuItem(SIMILAR));
		Intent similar = nextStarted(slideshow);
		assertTrue(similar.getDataString().contains("tbs=simg:CAE"));

		slideshow.onContextItemSelected(new RoboMenuItem(IMAGE_INFO));
		Intent info = nextStarted(slideshow);
		// IMAGE_INFO opens the sbi lookup page itself rather than one of its links.
		assertTrue(info.getDataString(), info.getDataString().startsWith("http://www.google.com/search?tbs=sbi:"));
	}

	/** The intent the grid hands on for these messages. With no POS in it, the slideshow plays at once. */
	static Intent slideshowOf(List<Message> messages, boolean localMode) {
		CommonMessages cms = new CommonMessages();
		cms.setMessages(messages);
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivitySlideShow.class)
				.putExtra("messages", cms).putExtra("LocalMode", localMode)
				.putExtra("db_name", "in.solrato.ImageSearch").putExtra("db_version", 2)
				.putExtra("webview_app", "in.solrato.ImageSearch")
				.putExtra("webview_activity", ActivityWebView.class.getName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSlideshowOfImagesThatCannotBeLoadedStops() throws Exception {
		List<Message> messages = new ArrayList<Message>();
		for (String id : new String[] { "gone1", "gone2", "gone3" }) {
			Message message = new Message();
			message.setImage("http://i.imgur.com/" + id + ".jpg");
			message.setThumbnail("http://i.imgur.com/" + id + "b.jpg");
			messages.add(message);
		}
		ActivitySlideShow slideshow = Robolectric.buildActivity(ActivitySlideShow.class, slideshowOf(messages, false)).setup().get();
		// With no POS the show plays at once, and it must fall back to the start title once no
		// image can be shown.
		Host.waitFor(() -> menuTitles(slideshow).get(1).equals(slideshow.getString(in.solrato.ImageSearch.R.string.start)));
	}

	@Test
	public void localModeUploadsTheImageFileToSearchByImage() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/local.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 40x30 PNG on external storage, whose path is both the image and the
			// thumbnail.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Message message = new Message();
		message.setImage(file.getPath());
		message.setThumbnail(file.getPath());
		List<Message> messages = new ArrayList<Message>();
		messages.add(message);
		// POS 0 opens the slideshow on the file. In local mode MORE_SIZE must still reach an
		// all-sizes (CAQ) link; WebServices' upload path builds that link from the SHA-1 of the
		// uploaded bytes.
		Intent intent = slideshowOf(messages, true).putExtra("POS", "0");
		ActivitySlideShow slideshow = Robolectric.buildActivity(ActivitySlideShow.class, intent).setup().get();
		slideshow.onContextItemSelected(new RoboMenuItem(MORE_SIZE));
		Intent more = nextStarted(slideshow);
		assertTrue(more.getDataString(), more.getDataString().startsWith("http://www.google.com/search?tbm=isch&tbs=simg:CAQ"));
	}
}
