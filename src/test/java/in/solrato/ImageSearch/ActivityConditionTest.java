/*
 * Runs the launcher through its terms screen under Robolectric and checks both answers. Agreeing
 * stores the TERMS preference, and the terms are not shown on the next start. Disagreeing finishes
 * the launcher and stores nothing. The helper starts each activity itself, since Robolectric only
 * records the intents an activity starts.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class ActivityConditionTest {

	/** Starts the launcher, answers its terms screen with the given button, hands the result back. */
	private Activity answerTerms(int button) {
		ActivityController<ActivityCondition> controller = Robolectric.buildActivity(ActivityCondition.class).setup();
		ActivityCondition condition = controller.get();
		// The launcher asks for the terms with startActivityForResult, so the request is read from
		// the for-result queue.
		ShadowActivity.IntentForResult asked = shadowOf(condition).getNextStartedActivityForResult();
		assertEquals(ActivityTerms.class.getName(), asked.intent.getComponent().getClassName());

		ActivityTerms terms = Robolectric.buildActivity(ActivityTerms.class, asked.intent).setup().get();
		assertEquals("file:///android_asset/terms_en.html", shadowOf((android.webkit.WebView) terms.findViewById(R.id.TM_webView01)).getLastLoadedUrl());
		terms.findViewById(button).performClick();
		assertTrue(terms.isFinishing());
		// Feeds the terms screen's result code and data back to the launcher, as the system would
		// on return.
		shadowOf(condition).receiveResult(asked.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		return condition;
	}

	@Test
	public void agreeingToTermsKeepsTheLauncherAndIsNotAskedAgain() {
		Activity condition = answerTerms(R.id.TM_ButtonAgree);
		assertFalse(condition.isFinishing());
		// Agreeing is saved as the string 1 under ActivityCondition.TERMS.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(condition).getString(ActivityCondition.TERMS, ""));

		ActivityCondition again = Robolectric.buildActivity(ActivityCondition.class).setup().get();
		// A fresh launcher sees the saved value and starts no terms screen.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void disagreeingToTermsClosesTheLauncher() {
		Activity condition = answerTerms(R.id.TM_ButtonDisagree);
		assertTrue(condition.isFinishing());
		// The empty default comes back, so disagreeing writes no value.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(condition).getString(ActivityCondition.TERMS, ""));
	}
}
