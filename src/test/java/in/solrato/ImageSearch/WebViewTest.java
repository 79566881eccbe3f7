/*
 * Robolectric tests of the app's web view activity against the replacement services. PageShadow is
 * attached to each WebView through the class's @Config, and tests read the last URL loaded and the
 * back count from it and call finishLoading on it. Each test opens the activity on a VIEW or SEND
 * intent, drives the address field, buttons and check box, and checks the loaded URL, the user
 * agent, the image lookup page and the grid the activity starts. PageShadow's static title, links
 * and images are set before the page opens and cleared where an empty page is wanted.
 */
package in.solrato.ImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class WebViewTest {

	@BeforeClass
	public static void startServices() throws Exception {
		WebServices.start();
	}

	static ActivityWebView open(Intent intent) {
		return Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
	}

	static WebView web(ActivityWebView activity) {
		return (WebView) activity.findViewById(R.id.WV_webView01);
	}

	static PageShadow page(ActivityWebView activity) {
		// Shadow.extract gives the shadow Robolectric attached to this WebView, a PageShadow
		// because of the class's @Config.
		return (PageShadow) Shadow.extract(web(activity));
	}

	static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), ActivityWebView.class);
	}

	@Test
	public void addressSharedUrlAgentBackAndImageUrl() throws Exception {
		final ActivityWebView activity = open(view("http://www.google.com/imghp"));
		// Polls rather than checking once, since the first URL may be loaded after setup returns.
		Host.waitFor(() -> "http://www.google.com/imghp".equals(page(activity).getLastLoadedUrl()));

		((EditText) activity.findViewById(R.id.WV_EditText01)).setText("http://twitpic.com/tag/cat");
		activity.findViewById(R.id.WV_ImageButton01).performClick();
		assertEquals("http://twitpic.com/tag/cat", page(activity).getLastLoadedUrl());

		// Checking and then unchecking chkPC must switch to JavascriptInterface.userAgent and back
		// to the agent the web view started with.
		String defaultAgent = web(activity).getSettings().getUserAgentString();
		((CheckBox) activity.findViewById(R.id.chkPC)).setChecked(true);
		assertEquals(JavascriptInterface.userAgent, web(activity).getSettings().getUserAgentString());
		((CheckBox) activity.findViewById(R.id.chkPC)).setChecked(false);
		assertEquals(defaultAgent, web(activity).getSettings().getUserAgentString());

		// One back key press must make exactly one goBack, back to the first page.
		web(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page(activity).getGoBackInvocations());
		assertEquals("http://www.google.com/imghp", web(activity).getUrl());

		// A SEND intent's plain text is loaded as the address.
		final ActivityWebView shared = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://imgur.com/gallery/page/0.xml?q=cat"));
		Host.waitFor(() -> "http://imgur.com/gallery/page/0.xml?q=cat".equals(page(shared).getLastLoadedUrl()));

		String image = "http://twitpic.com/show/full/" + photoId("twitpic");
		imageInfo(image);
		// An image address with its own query reaches the lookup whole.
		assertNotEquals(imageInfo(image + "?size=full"), imageInfo(image + "?size=full&from=share"));

		// Leaving at once after coming back to the page, whose address the text still shows.
		ActivityController<ActivityWebView> again = Robolectric.buildActivity(ActivityWebView.class, view("http://www.google.com/imghp")).setup();
		Host.waitFor(() -> "http://www.google.com/imghp".equals(page(again.get()).getLastLoadedUrl()));
		again.pause().resume().pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Opens the web view on an image address and gives the image lookup's result page that it loads. */
	static String imageInfo(String image) throws Exception {
		final ActivityWebView activity = open(view(image));
		// The null check comes first because no URL is loaded at once; WebServices reaches the sbi
		// page through a 302 from searchbyimage, and the address field must then show that final
		// URL.
		Host.waitFor(() -> page(activity).getLastLoadedUrl() != null
				&& page(activity).getLastLoadedUrl().startsWith("http://www.google.com/search?tbs=sbi:"));
		assertEquals(page(activity).getLastLoadedUrl(), ((EditText) activity.findViewById(R.id.WV_EditText01)).getText().toString());
		return page(activity).getLastLoadedUrl();
	}

	/** The id of the first listed photo of the service. */
	static String photoId(String service) throws Exception {
		// Reads the same file WebServices reads; the first line that begins with the service name
		// and a tab gives its second column, and null comes back when no line matches.
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/photos.tsv"))) {
			if (line.startsWith(service + "\t")) {
				return line.split("\t")[1];
			}
		}
		return null;
	}

	@Test
	public void gridButtonCollectsThePageImagesThroughTheBridge() throws Exception {
		PageShadow.title = "Cat page";
		PageShadow.links.add("http://i.imgur.com/" + photoId("imgur") + ".jpg");
		PageShadow.links.add("http://imgur.com/gallery/");
		PageShadow.images.add("http://twitpic.com/show/thumb/" + photoId("twitpic"));
		final ActivityWebView activity = open(view("http://imgur.com/gallery/"));
		Host.waitFor(() -> page(activity).getLastLoadedUrl() != null);
		// The grid button is expected to stay disabled until the page finishes loading.
		page(activity).finishLoading(web(activity));
		Host.waitFor(() -> activity.findViewById(R.id.btnShowGrid).isEnabled());

		activity.findViewById(R.id.btnShowGrid).performClick();
		final Intent[] started = new Intent[1];
		Host.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(ActivityGridView.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getBooleanExtra("WEB_MODE", false));
		// The two links and one image on the page must give exactly two messages.
		assertEquals(2, MyMessage.getInstance().getWebMessages().size());
		final ActivityGridView grid = Robolectric.buildActivity(ActivityGridView.class, started[0]).setup().get();
		final GridView view = (GridView) grid.findViewById(R.id.ImageGrid);
		Host.waitFor(() -> view.getCount() == 2);

		// With nothing on the page, the same button must report cannot_get_image in a toast.
		PageShadow.links.clear();
		PageShadow.images.clear();
		activity.findViewById(R.id.btnShowGrid).performClick();
		Host.waitFor(() -> activity.getString(R.string.cannot_get_image).equals(ShadowToast.getTextOfLatestToast()));

		// On Google's results page the grid takes each result link's imgurl, then the thumbnails.
		String results = "http://www.google.com/search?tbm=isch&hl=en&q=black+cat";
		PageShadow.read(results);
		final ActivityWebView google = open(view(results));
		Host.waitFor(() -> page(google).getLastLoadedUrl() != null);
		page(google).finishLoading(web(google));
		Host.waitFor(() -> google.findViewById(R.id.btnShowGrid).isEnabled());
		google.findViewById(R.id.btnShowGrid).performClick();
		Host.waitFor(() -> shadowOf(google).getNextStartedActivity() != null);
		java.util.List<Message> photos = new HtmlParserGoogle(results).parse();
		// With n parsed results the grid gets 2n messages, for example 3 results give 6, and the
		// first n must be the imgurl images in result order.
		assertEquals(2 * photos.size(), MyMessage.getInstance().getWebMessages().size());
		for (int i = 0; i < photos.size(); i++) {
			assertEquals(photos.get(i).getImage(), MyMessage.getInstance().getWebMessages().get(i).getImage());
		}
	}
}
