/*
 * Lets a thread other than the UI thread drive a WebView: load a page, evaluate a JavaScript
 * expression in it, and read the result back as a string, by calling setUrl, execJs and
 * getJsString in that order. ViewClient sets blnLoad when a page finishes. execJs waits for that
 * flag, then posts a javascript: URL to the handler. The page passes the value to JsInterface,
 * registered as "android", which stores it and sets blnReturn for getJsString to poll. The
 * optional runnables are posted to the handler on page start, page finish and each resource load.
 */
package in.solrato.ImageSearch;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * JavaScriptを評価する為に使用します。
 *
 */
public class JavascriptInterface {
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";

	// ===========================================================
	// Constructor
	// ===========================================================

	/**
	 * JavascripInterfaceを初期化します。
	 *
	 * @param webView
	 *            使用するWebView。
	 * @param handler
	 *            JavaScript実行後のコールバック関数を使用する場合はHandlerが必要な為。
	 */
	public JavascriptInterface(WebView webView, Handler handler) {
		_handler = handler;
		_webView = webView;
		// The name "android" must match the object called in the javascript: URL that execJs
		// builds.
		_webView.addJavascriptInterface(new JsInterface(), "android");
		_webViewClient = new ViewClient();
		_webView.setWebViewClient(_webViewClient);
		_webView.setWebChromeClient(new WebChromeClient() {}); // アラート等のダイアログを開くのに必要
		WebSettings webSettings = _webView.getSettings();
		// Saved before any change so that setDefaultAgent can restore it after setPcAgent.
		_defaultUserAgent = webSettings.getUserAgentString();
		webSettings.setJavaScriptEnabled(true);
	}

	/**
	 * 非表示モード
	 */
	public void setInvisible() {
		_webView.setVisibility(View.GONE);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // web上で動くjavascriptに対応
		webSettings.setLoadsImagesAutomatically(false); // 自動で画像をロードしない
	}

	public void setPcAgent() {
		WebSettings webSettings = _webView.getSettings();
		webSettings.setUserAgentString(userAgent);
	}

	public void setDefaultAgent() {
		WebSettings webSettings = _webView.getSettings();
		webSettings.setUserAgentString(_defaultUserAgent);
	}

	// ===========================================================
	// Getter&Setter
	// ===========================================================

	/**
	 * URLをセットします。
	 */
	public String setUrl(String url) {
		blnLoad = false;
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.loadUrl(url); // URLを設定
		// loadUrl returns before the page loads, so this returns whatever _jsReturn held from the
		// last execJs, not a value from the new page.
		return _jsReturn;
	}

	/**
	 * JavaScriptを実行します。
	 */
	public void execJs(String js) {
		// Reset before posting so that getJsString cannot return the previous call's result.
		blnReturn = false;
		_jsReturn = "";
		_js = js;
		// Spins until ViewClient.onPageFinished sets blnLoad. Called on the UI thread, which
		// delivers WebViewClient callbacks, it would never return.
		while (!blnLoad)
			;
		// _js is inserted verbatim as an argument, so it must be a single expression.
		// execJs("document.title") loads "javascript:android.jsReturn(document.title)".
		final String call = "javascript:android.jsReturn(" + _js + ")";
		// The expression's value goes to jsReturn, which sets blnReturn for getJsString. The
		// WebView is only used on the UI thread, which the handler runs on.
		_handler.post(new Runnable() {
			public void run() {
				_webView.getSettings().setJavaScriptEnabled(true);
				_webView.loadUrl(call);
			}
		});
	}

	public String getJsString() {
		int intCount = 0;
		// Polls every 10 ms for at most 100 rounds, about 1 s. On timeout it returns the empty
		// string set by execJs.
		while (!blnReturn) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			intCount++;
			if (intCount >= 100)
				break;
		}
		return _jsReturn;
	}

	public void setRunStart(Runnable runStart) {
		_runStart = runStart;
	}

	public void setRunEnd(Runnable runEnd) {
		_runEnd = runEnd;
	}

	public void setRunLoadResource(Runnable runLoadResource) {
		_runLoadResource = runLoadResource;
	}

	/**
	 * After this, any method that touches the WebView or the handler throws NullPointerException,
	 * so call it last.
	 */
	public void clear() {
		_webView = null;
		_handler = null;
		_webViewClient = null;
		_runStart = null;
		_runEnd = null;
		_runLoadResource = null;
	}

	// ===========================================================
	// Fields
	// ===========================================================
	private WebView _webView;
	private Handler _handler;
	private WebViewClient _webViewClient;
	private Runnable _runStart;
	private Runnable _runEnd;
	private Runnable _runLoadResource;
	/**
	 * Written from the bridge and from the WebViewClient callbacks, and read by the waiting
	 * thread. volatile makes each write visible to the loops in execJs and getJsString.
	 */
	private volatile boolean blnReturn;
	private volatile boolean blnLoad;
	private String _url;
	private String _js;
	private String _jsReturn;
	private String _defaultUserAgent;

	// ===========================================================
	// Methods
	// ===========================================================

	private class JsInterface {

		/**
		 * JavaScript実行後のコールバック関数を定義します。
		 *
		 * @param returnValue
		 */
		@SuppressWarnings("unused")
		public void jsReturn(String returnValue) {
			_jsReturn = returnValue;
			blnReturn = true;
		}
	}

	public final class ViewClient extends WebViewClient {

		/*
		 * (非 Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 * java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new navigation clears the flag, so execJs waits for that page to finish too.
			blnLoad = false;
			super.onPageStarted(view, url, favicon);
			if (_runStart != null)
				_handler.post(_runStart);
		}

		/*
		 * (非 Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			String tmp = view.getTitle();
			// A page counts as loaded only when it has a title. Otherwise blnLoad keeps its value
			// and _runEnd is not posted.
			if (tmp != null) {
				blnLoad = true;
				if (_runEnd != null)
					_handler.post(_runEnd);
			}
			super.onPageFinished(view, url);
		}

		/*
		 * (非 Javadoc)
		 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (_runLoadResource != null)
				_handler.post(_runLoadResource);
		}

	}
}
