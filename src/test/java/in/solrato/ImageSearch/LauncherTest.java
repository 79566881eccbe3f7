/*
 * Exercises the launcher screen, ActivityCondition: the keyword history, voice input, options
 * menu, first-launch prompts and ad banners. Most tests start from Host.launcher() and reuse
 * SearchTest.search, which needs the local web services started once in startServices. Results are
 * read back through Robolectric shadows: started intents, the latest dialog and populated list
 * rows. ListKeyword also shows typing suggestions (see SearchTest), so the tests empty EditText01
 * before reading history from it.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import net.nend.android.NendAdView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
public class LauncherTest {

	@BeforeClass
	public static void startServices() throws Exception {
		// Started once for the class; the history and banner tests search through these services.
		WebServices.start();
	}

	/**
	 * populateItems makes the adapter build row views, so getChildAt works without a real layout
	 * pass. Call it again after each change to rebuild the rows.
	 */
	static ListView history(Activity condition) {
		ListView list = (ListView) condition.findViewById(R.id.ListKeyword);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * The label is found by the tag "text" on the row's child, not by an ID.
	 */
	static String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewWithTag("text")).getText().toString();
	}

	@Test
	public void historyIsNewestFirstKeepsFiftyAndDeletesOneOrAll() throws Exception {
		ActivityCondition condition = Host.launcher();
		SearchTest.search(condition, "dog");
		// The pause of just over a second gives "sunset" a later stored time than "dog", so the
		// newest-first order cannot tie.
		Thread.sleep(1100);
		SearchTest.search(condition, "sunset");
		((EditText) condition.findViewById(R.id.EditText01)).setText("");
		ListView list = history(condition);
		assertEquals(2, list.getCount());
		assertEquals("sunset", row(list, 0));
		assertEquals("dog", row(list, 1));

		Thread.sleep(1100);
		// The pause before this gives "dog" a newer time when it is searched again. Tapping the
		// old row fills the field and starts the grid with the keyword in MAIN_FORM_TEXT.
		shadowOf(list).performItemClick(1);
		assertEquals("dog", ((EditText) condition.findViewById(R.id.EditText01)).getText().toString());
		Intent search = shadowOf(condition).getNextStartedActivity();
		assertEquals(ActivityGridView.class.getName(), search.getComponent().getClassName());
		assertEquals("dog", search.getStringExtra("MAIN_FORM_TEXT"));

		((EditText) condition.findViewById(R.id.EditText01)).setText("");
		list = history(condition);
		// After re-searching "dog", row 0 is "dog" and row 1 is "sunset". Opening the context menu
		// on row 1 and choosing item 0 deletes "sunset", leaving "dog" alone.
		condition.onCreateContextMenu(new ContextMenuBuilder(condition), list,
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1));
		condition.onContextItemSelected(new RoboMenuItem(0));
		list = history(condition);
		assertEquals(1, list.getCount());
		assertEquals("dog", row(list, 0));

		// Inserting 55 more keywords directly and redisplaying with dispCacheKeyword must still
		// show exactly 50 rows.
		for (int i = 0; i < 55; i++) {
			condition.insKeyword("keyword " + i);
		}
		condition.dispCacheKeyword();
		assertEquals(50, history(condition).getCount());

		// Menu item 2 asks for confirmation. Confirming and then idling the main looper lets the
		// posted work run. The list then has no adapter at all, rather than an empty one.
		shadowOf(condition).clickMenuItem(2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(history(condition).getAdapter());
	}

	@Test
	public void voiceInputFillsTheFieldWithTheFirstResult() {
		ActivityCondition condition = Host.launcher();
		condition.findViewById(R.id.btnVoice).performClick();
		// The voice button must start a speech-recognition request for a result. That same intent
		// is answered with two candidates, and only the first is written into the field.
		ShadowActivity.IntentForResult asked = shadowOf(condition).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		ArrayList<String> results = new ArrayList<String>();
		results.add("sunset beach");
		results.add("sun set beach");
		shadowOf(condition).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		assertEquals("sunset beach", ((EditText) condition.findViewById(R.id.EditText01)).getText().toString());
	}

	@Test
	public void menuOpensLocalModeSettingTweetAndMoreApps() {
		ActivityCondition condition = Host.launcher();
		// Menu items 0, 3, 4 and 5 open, in turn: the local folder screen, Settings, a send
		// intent, and a market search link. The send intent's text is the tweet message with one
		// space on each side.
		shadowOf(condition).clickMenuItem(0);
		assertEquals(ActivityImageDir.class.getName(), shadowOf(condition).getNextStartedActivity().getComponent().getClassName());
		shadowOf(condition).clickMenuItem(3);
		assertEquals(Settings.class.getName(), shadowOf(condition).getNextStartedActivity().getComponent().getClassName());
		shadowOf(condition).clickMenuItem(4);
		Intent tweet = shadowOf(condition).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals(" " + condition.getString(R.string.tweet_msg) + " ", tweet.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(condition).clickMenuItem(5);
		assertTrue(shadowOf(condition).getNextStartedActivity().getDataString().startsWith("market://search?q="));
	}

	@Test
	public void startPromptsComeInOrderAndOnlyYesOrNoIsStored() {
		// Each build of ActivityCondition runs its launch prompts again. The preferences persist
		// between builds within this test, and they decide which prompt appears next.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		ActivityCondition first = Robolectric.buildActivity(ActivityCondition.class).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(first.getString(R.string.please_search4twitter), shadowOf(prompt).getMessage().toString());
		// Declining with the negative button stores nothing, so the next launch asks the same
		// question again. Idling lets the click's posted work finish before the preference is
		// read.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getString(ActivityCondition.SEARCH4TWITTER, ""));

		Robolectric.buildActivity(ActivityCondition.class).setup();
		prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(first.getString(R.string.please_search4twitter), shadowOf(prompt).getMessage().toString());
		// Accepting stores "yes", so the third launch moves on to the downloader question.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("yes", prefs.getString(ActivityCondition.SEARCH4TWITTER, ""));

		Robolectric.buildActivity(ActivityCondition.class).setup();
		prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(first.getString(R.string.please_downloader), shadowOf(prompt).getMessage().toString());
		// The neutral button on the downloader prompt stores "no".
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no", prefs.getString(ActivityCondition.DOWNLOADER, ""));
	}

	@Test
	public void bannersGoThroughTheAdStandIn() throws Exception {
		ActivityCondition condition = Host.launcher();
		ActivityGridView grid = SearchTest.search(condition, "dog");
		ActivityImageDir dir = Robolectric.buildActivity(ActivityImageDir.class).setup().get();
		// Each screen's banner container must hold an AdView as its first child, with a
		// ColorDrawable background.
		Activity[] screens = { condition, grid, dir };
		int[] containers = { R.id.con_admob, R.id.grid_admob, R.id.dir_admob };
		for (int i = 0; i < screens.length; i++) {
			View banner = ((LinearLayout) screens[i].findViewById(containers[i])).getChildAt(0);
			assertTrue(banner instanceof AdView);
			assertTrue(banner.getBackground() instanceof ColorDrawable);
		}

		final View[] received = new View[1];
		// Calls the banner adapter directly with a listener that captures the view it delivers.
		// That view must be a NendAdView with a colour background.
		new AdViewNend().requestBannerAd(view -> received[0] = view, condition, "label", "", com.google.ads.AdSize.BANNER,
				new com.google.ads.mediation.MediationAdRequest(), null);
		assertTrue(received[0] instanceof NendAdView);
		assertTrue(received[0].getBackground() instanceof ColorDrawable);
	}
}
