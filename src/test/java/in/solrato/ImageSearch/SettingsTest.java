/*
 * Checks that the source checkboxes and the general settings screen write the preference keys the
 * app reads. It drives PreferenceActivity rows and their dialogs as a user would. tap finds a
 * preference's row and clicks it through the list. choose picks a row in the latest list dialog,
 * then dismisses it. texts and findSeekBar search a view tree depth-first. Each check reads the
 * default SharedPreferences after idling the main looper where a dialog is involved.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	/** Taps the row of the preference with the given key, as a user does. */
	static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		// Scans every row, and the last match wins. If nothing matches, position stays -1,
		// getChildAt then returns null, and the click targets no row.
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) {
			// The comparison is by reference, because the adapter's items are the Preference
			// objects themselves.
			if (list.getItemAtPosition(i) == activity.getPreferenceScreen().findPreference(key)) {
				position = i;
			}
		}
		// Clicks through the ListView itself so that the activity's item listener handles it as a
		// real tap.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Picks a row of the list dialog that a list preference shows. */
	static void choose(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		// The preference dismisses through a post to the dialog's window, which the host never runs.
		dialog.dismiss();
		// Idling runs the work posted by the click and the dismissal before the caller reads the
		// stored value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fromSettingsStoresEachSourceCheckBox() {
		FromSettings activity = Robolectric.buildActivity(FromSettings.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String[] keys = { ActivityCondition.FROM_FLICKR, ActivityCondition.FROM_PICASA, ActivityCondition.FROM_IMGUR,
				ActivityCondition.FROM_TWITPIC, ActivityCondition.FROM_PHOTOZOU, ActivityCondition.FROM_HATENA_KEYWORD,
				ActivityCondition.FROM_HATENA_TAG, ActivityCondition.FROM_INSTAGRAM };
		for (String key : keys) {
			// Each source starts unchecked and one tap checks it. Tapping Imgur a second time
			// unchecks it, so taps toggle.
			assertFalse(prefs.getBoolean(key, false));
			tap(activity, key);
			assertTrue(key, prefs.getBoolean(key, false));
		}
		tap(activity, ActivityCondition.FROM_IMGUR);
		assertFalse(prefs.getBoolean(ActivityCondition.FROM_IMGUR, true));
	}

	@Test
	public void settingsStoresEveryKeyTheAppReads() {
		Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView rows = activity.getListView();
		shadowOf(rows).populateItems();
		// The screen shows five rows, and no text under any row may contain "###".
		assertEquals(5, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertFalse(texts(rows.getChildAt(i)), texts(rows.getChildAt(i)).contains("###"));
		}

		tap(activity, "google_safe");
		choose(0);
		assertEquals("off", prefs.getString("google_safe", ""));

		tap(activity, "CHANGE_SEC");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) findSeekBar(dialog.getWindow().getDecorView());
		// The bar's progress is the number of seconds minus one. Progress 2 reads "every  3
		// seconds", with two spaces, and setting it to 9 stores 10.
		assertEquals(2, bar.getProgress());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("every  3 seconds"));
		bar.setProgress(9);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, prefs.getInt("CHANGE_SEC", 3));

		tap(activity, "save_file_dir");
		// After one tap each, save_file_dir reads false and image_quality reads true.
		assertFalse(prefs.getBoolean("save_file_dir", true));
		tap(activity, "image_quality");
		assertTrue(prefs.getBoolean("image_quality", false));

		tap(activity, "wp_sizing");
		// Row 2 of the sizing list stores the fit-to-height string from the common resources.
		choose(2);
		assertEquals(activity.getString(in.solrato.common.R.string.common_val_fit_to_height), prefs.getString("wp_sizing", ""));
	}

	/** The text of every text view under the given view. */
	static String texts(android.view.View view) {
		// Collects text depth-first, one line per TextView, so the callers can search a whole row
		// or dialog for a substring.
		String all = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() + "\n" : "";
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				all += texts(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
		return all;
	}

	/**
	 * Returns the first SeekBar found depth-first, or null if the tree has none.
	 */
	static android.view.View findSeekBar(android.view.View view) {
		if (view instanceof SeekBar) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
