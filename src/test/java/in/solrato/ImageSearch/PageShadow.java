/*
 * Replaces WebView behaviour through Robolectric. Ordinary loadUrl calls go into the shadow's
 * history and base loader. A javascript:android.jsReturn(...) URL is instead answered from the
 * static title, links and images and passed by reflection to the object registered as "android".
 * Tests fill the lists with read, load a page, then call finishLoading to fire the app's
 * onPageFinished. The state is static, so every shadowed view sees the same page.
 */
package in.solrato.ImageSearch;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The browser's part of a page, for the web view tests: each new page loaded goes into the history, and
 * the page has a title, links and images, whose script answers the app's javascript: calls through
 * the bridge the app registered, as a real WebView runs them.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
	/**
	 * Page content shared by all shadowed views. read only appends to the lists, and nothing here
	 * clears them.
	 */
	static String title = "Page";
	static final List<String> links = new ArrayList<String>();
	static final List<String> images = new ArrayList<String>();

	@RealObject
	private WebView realView;

	/**
	 * Only a whole URL of exactly this form counts as a script call; group 1 is the expression
	 * passed to jsReturn.
	 */
	private static final Pattern CALL = Pattern.compile("^javascript:android\\.jsReturn\\((.*)\\)$");
	/**
	 * Matches an indexed access such as document.images[3] anywhere inside that expression.
	 */
	private static final Pattern ITEM = Pattern.compile("document\\.(links|images)\\[(\\d+)\\]");

	@Implementation
	@Override
	protected void loadUrl(String url) {
		Matcher call = CALL.matcher(url);
		if (!call.matches()) {
			// Loading the URL already shown does not add a duplicate history entry.
			if (!url.equals(getUrl())) {
				pushEntryToHistory(url);
			}
			super.loadUrl(url);
			return;
		}
		String value = null;
		Matcher item = ITEM.matcher(call.group(1));
		// Any expression mentioning 'title' gets the static title. Otherwise the first links or
		// images index picks an element. An index past the end of the list, or an unmatched
		// expression, yields null.
		if (call.group(1).contains("'title'")) {
			value = title;
		} else if (item.find()) {
			List<String> list = item.group(1).equals("links") ? links : images;
			int index = Integer.parseInt(item.group(2));
			value = index < list.size() ? list.get(index) : null;
		}
		try {
			// The bridge method is looked up by reflection and made accessible, so it can be
			// called whatever its declared access. Any failure, including no object registered as
			// "android", is rethrown unchecked.
			Object bridge = getJavascriptInterface("android");
			Method jsReturn = bridge.getClass().getMethod("jsReturn", String.class);
			jsReturn.setAccessible(true);
			jsReturn.invoke(bridge, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Hands a key to the view's key listener, as a view does. */
	@Implementation
	protected boolean dispatchKeyEvent(KeyEvent event) {
		// Reads the key listener from View's private fields by reflection. With no listener info
		// or no listener set, the event is reported as not handled.
		Object listeners = ReflectionHelpers.getField(realView, "mListenerInfo");
		View.OnKeyListener listener = listeners == null ? null : ReflectionHelpers.getField(listeners, "mOnKeyListener");
		return listener != null && listener.onKey(realView, event.getKeyCode(), event);
	}

	@Implementation
	@Override
	protected String getTitle() {
		return title;
	}

	/** Fetches the page and takes its links and images, resolved as the browser resolves them. */
	static void read(String url) throws Exception {
		java.net.URL base = new java.net.URL(url);
		String html;
		try (java.io.InputStream in = base.openStream()) {
			html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		Matcher tag = Pattern.compile("<a href=\"([^\"]*)\"|<img src=\"([^\"]*)\"").matcher(html);
		while (tag.find()) {
			List<String> list = tag.group(1) != null ? links : images;
			String address = tag.group(1) != null ? tag.group(1) : tag.group(2);
			list.add(new java.net.URL(base, address.replace("&amp;", "&")).toString());
		}
	}

	/** Ends the loading of the current page, as the browser tells its client. */
	void finishLoading(WebView view) {
		// Uses the client the app set on the view, so the app's own onPageFinished runs with the
		// view's current URL.
		getWebViewClient().onPageFinished(view, view.getUrl());
	}
}
