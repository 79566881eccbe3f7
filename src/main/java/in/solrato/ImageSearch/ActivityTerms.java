/*
 * Shows the terms of use in a WebView loaded from a bundled asset and returns the user's choice to
 * the starting activity. Agree returns RESULT_OK, while Disagree and the back key return
 * REQUEST_DISAGREE, whose value 0 equals RESULT_CANCELED, so the caller can test against either.
 */
package in.solrato.ImageSearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

/** 
 * Super Image Search
 * 
 * @name	ActivityTerms
 * @description	Terms of Use display class
 * 
 * 
 */
public class ActivityTerms extends Activity {

    /** webView */
    private WebView mWebView = null;
    /** Agree Button */
    private Button mButton01 = null;
    /** Disagree Button */
    private Button mButton02 = null;
    
    /** Request code for Agree*/
    static final int REQUEST_AGREE		= 1;
    /** Request code for Disagree*/
    static final int REQUEST_DISAGREE	= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		super.onCreate(savedInstanceState);
    		
    		// Must be requested before setContentView, or Android throws.
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    		setContentView(R.layout.act_terms);
    		
    		mWebView = (WebView) findViewById(R.id.TM_webView01);
    		// Setting a WebViewClient keeps link loads inside this WebView instead of handing them
    		// to an external browser.
    		mWebView.setWebViewClient(new WebViewClient() {
    		});
    		
    		mButton01 = (Button) findViewById(R.id.TM_ButtonAgree);
    		mButton02 = (Button) findViewById(R.id.TM_ButtonDisagree);

    		mButton01.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					setResult(RESULT_OK, null);
    					finish();
    				} catch (Exception e) {
    				}
    			}
    		});

    		mButton02.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					setResult(REQUEST_DISAGREE, null);
    					finish();
    				} catch (Exception e) {
    				}
    			}
    		});

    		// Only an exact ja_JP default locale picks the Japanese page; a bare ja locale or any
    		// other gets the English one.
    		if (Locale.JAPAN.equals(Locale.getDefault())) {			// Japanese
    			mWebView.loadUrl("file:///android_asset/terms.html");
    		} else {												// English file for others
    			mWebView.loadUrl("file:///android_asset/terms_en.html");
    		}
    	} catch (Exception e) {
			// Setup failure closes the screen without setting a result, so the caller receives
			// RESULT_CANCELED.
			this.finish();		// if error, close
		}
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// Back counts as disagreeing: the result is set before finish so the caller sees it, and
    	// the event still goes on to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		this.setResult(REQUEST_DISAGREE, null);
    		this.finish();
    	} 

    	return super.onKeyDown(keyCode, event);
    }

}
