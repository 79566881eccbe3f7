/*
 * Runs an Android screen with an address box, a WebView driven through a JavascriptInterface, and
 * two jobs: gathering image URLs from the shown page into a grid, and sending an image URL to
 * Google's search-by-image endpoint. The address text reaches jsif.setUrl from the enter key, the
 * go button, the desktop-agent checkbox and onResume. The grid button reads the page URL on the UI
 * thread, and runnableAnalysis then runs parse on a worker thread, stores the list in the
 * MyMessage singleton and opens ActivityGridView. Worker threads reach the views only through
 * mHandler posts, and progressDialog is shared by the grid and lookup paths. MyMessage also keeps
 * a single registered instance, and onCreate finishes any older one.
 */
package in.solrato.ImageSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonPatchInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * View and runnable fields are assigned in onCreate and set to null in onDestroy, so callbacks
 * arriving after destruction see nulls; most such paths catch Exception and carry on.
 */
public class ActivityWebView extends Activity {
	/**
	 * Shared by the grid button, runnableAnalysis and googleImageInfo; each starter replaces it
	 * with a new dialog, and the code that finishes the work dismisses it.
	 */
	private ProgressDialog progressDialog;
	private ActivityWebView mActivity;

	private EditText mEditText;
	private ImageButton mImageButton;
	private Button mbtnShowGrid;
	private WebSettings mWebSettings;
	private WebView mWebView;
	AdView adView;
	private CheckBox chkBox;
	
	/**
	 * Built in onCreate from mWebView and mHandler, then given the start, end and resource
	 * callbacks; cleared and nulled in onDestroy.
	 */
	private JavascriptInterface jsif;
	/**
	 * Sent on the image lookup both as a request header and as the client's user-agent parameter.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	/**
	 * Created while the activity is built, so its posts run on the UI thread; onDestroy nulls it,
	 * and the delayed work in onResume and googleImageInfoIfImage checks for null before posting.
	 */
	private Handler mHandler = new Handler(); 
	/**
	 * Static, so it is shared by every instance; an older instance's onDestroy nulls it, which is
	 * why onResume sets it again.
	 */
	private static Context mContext;
	/**
	 * Root folder for saveImage, which adds one sub-folder per page title; the trailing slash lets
	 * names be joined directly.
	 */
	static String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/SuperImageSearch/";

	static final int REQUEST_OK = 1;

	/**
	 * Minimum size that saveImage requires; nothing in this class assigns them, so they stay 0 and
	 * every decoded bitmap passes.
	 */
	private int _MinHeight;
	private int _MinWidth;
	
	/**
	 * Start callback handed to jsif: shows the title-bar spinner, disables the grid button and
	 * drops the previous page's list from MyMessage.
	 */
	private Runnable runnableStart = new Runnable() {
		public void run() {
			try{
				ActivityWebView.this.setProgressBarIndeterminateVisibility(true);
				ActivityWebView.this.mbtnShowGrid.setEnabled(false);
				MyMessage.getInstance().setWebMessages(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * End callback handed to jsif: the reverse of runnableStart, re-enabling the grid button and
	 * hiding the spinner.
	 */
	private Runnable runnableEnd = new Runnable() {
		public void run() {
			try{
				ActivityWebView.this.mbtnShowGrid.setEnabled(true);
				ActivityWebView.this.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Resource callback handed to jsif: copies the WebView's current non-empty address into the
	 * edit box, keeping the box in step with the page shown.
	 */
	private Runnable runnableLoadResource = new Runnable() {
		public void run() {
			try{
				if(mWebView.getUrl() != null && mWebView.getUrl().equals("") == false){
					mEditText.setText(mWebView.getUrl());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private boolean mCancel = false;

	/**
	 * Runs on the worker thread started by the grid button; parse fills MyMessage, and the result
	 * is then reported on the UI thread through mHandler.
	 */
	private Runnable runnableAnalysis = new Runnable() {
		@Override
		public void run() {
			List<Message> msg = null;
			try {
				// parse wraps every failure in a RuntimeException, so any failure ends in the
				// catch below and produces the error dialog.
				msg = parse();
				MyMessage.getInstance().setWebMessages(msg);
			} catch (Exception e) {
				try{
					System.out.println(e);
					// The error dialog needs the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try{
								progressDialog.dismiss();
								progressDialog = null;
								AlertDialog.Builder alert;
								alert = new AlertDialog.Builder(mActivity);
								alert.setTitle(R.string.error);
								alert.setMessage(R.string.error_load_data); 
								alert.setPositiveButton("OK", null);
								alert.show(); 
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					});
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// Returning here keeps the success post below from also running after the error
				// dialog has already dismissed and nulled progressDialog.
				return;
			}
			try {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try{
							// The outer msg is not final, so this runnable cannot capture it and
							// reads the list back from MyMessage instead.
							List<Message> msg = MyMessage.getInstance().getWebMessages();
							if(msg != null && msg.size() > 0){
								ActivityWebView.this.mbtnShowGrid.setEnabled(true);
							}else{
								ActivityWebView.this.mbtnShowGrid.setEnabled(false);
							}
							// The dialog is dismissed before either the grid opens or the toast
							// shows, and for an empty or null list the grid button stays disabled.
							progressDialog.dismiss();
							progressDialog = null;
							if(msg != null && msg.size() > 0){
								showActivityGridView();
							}else{
								Toast.makeText(mActivity, R.string.cannot_get_image, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					progressDialog = null;
					System.out.println(e);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	};
	/**
	 * Set when the activity was started by a SEND or VIEW intent, or by the second branch of
	 * onResume; the first branch of onResume runs the image lookup only when it is true.
	 */
	protected boolean _catchIntent;
    private final Handler handler = new Handler();
    static String LOG_TAG = "ActivityWebView";
    
	/**
	 * Written on the lookup worker thread and read by the runnable it posts, so the value must be
	 * stored before that post.
	 */
	protected String _imageInfoUrl;
    /**
     * Builds a search-by-image URL for the address text, lets the HTTP client follow redirects,
     * and takes the last request's URL as the results page, which it posts to the edit box and to
     * jsif.
     */
    protected Runnable runGoogleImageInfo = new Runnable() {
		@Override
		public void run(){
			try{
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
				// An empty preference means no safe parameter is added, either here or after the
				// redirects.
				String _safe = config.getString("google_safe", "");
				String url = mEditText.getText().toString();
				if(url.substring(0, "http://".length()).equals("http://") == false && url.substring(0, "https://".length()).equals("https://") == false){
					url = "http://" + url;
				}
				String gurl = "http://www.google.com/searchbyimage?image_url=";
				// Encoding keeps the image URL's own ? and & from becoming parameters of the outer
				// query.
				gurl += URLEncoder.encode(url, "UTF-8");
				String lang = Locale.getDefault().toString();
				// keep the region only for Simplified and Traditional Chinese
				if(lang.equals(Locale.CHINA.toString()) == false && lang.equals(Locale.TAIWAN.toString()) == false){
					if(lang.indexOf("_") >= 0){
						lang = lang.substring(0, lang.indexOf("_"));
					}
				}
				gurl += "&hl=" + lang;
				if(_safe != null && _safe.equals("") == false){
					gurl += "&safe=" + _safe;
				}
				HttpClient client = new DefaultHttpClient();  
				HttpGet httpGetObj = new HttpGet(gurl);
				httpGetObj.addHeader("User-Agent", userAgent);
				client.getParams().setParameter(HttpProtocolParams.USER_AGENT, userAgent);
			    // The context records the final request and target host after any redirects, which
			    // the code below reads back.
			    HttpContext context = new BasicHttpContext();
			    HttpResponse res = client.execute(httpGetObj, context);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				String tmp;
				res.getEntity().writeTo(os);
				// Stops as soon as the response text holds the marker; otherwise it checks again
				// after 200 ms pauses, 50 pauses at most, about 10 seconds in all.
				for (int intRetry = 0; intRetry <= 50; intRetry++) {
					if (intRetry > 0) {
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if (tmp.indexOf("tbs=simg:CAQ") >= 0) {
						break;
					}
				}
				// the final request after redirects gives the result page URL
				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			    HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		        // A relative request URI has no scheme or host, so the target host's URI is put in
		        // front of it.
		        if(currentReq.getURI().isAbsolute()){
		        	gurl = currentReq.getURI().toString();
		        }else{
		        	gurl = currentHost.toURI() + currentReq.getURI();  
		        }
		        // Puts the safe parameter back when the redirect chain dropped it.
		        if(_safe != null && _safe.equals("") == false && gurl.indexOf("&safe=") < 0) {
					gurl += "&safe=" + _safe;
		        }
		        _imageInfoUrl = gurl;
		        ActivityWebView.this.mHandler.post(new Runnable() {
					@Override
					public void run(){
						try{
							mEditText.setText(_imageInfoUrl);
							jsif.setUrl(_imageInfoUrl);
						} catch (Exception e) {
						}
					}
				});
		        // Dismissed from the worker thread right after the post; the catch below also
		        // dismisses it when any step fails.
		        progressDialog.dismiss();
			} catch (Exception e) {
				try{
					e.printStackTrace();
					progressDialog.dismiss();
				} catch (Exception e2) {
				}
			}
		}
	};

	/**
	 * Wires the views and jsif, loads the ad banner and takes the starting URL from the intent.
	 * Any exception finishes the activity.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		try{
			super.onCreate(icicle);
			try{
				// Finishing an older registered instance leaves only this one registered in
				// MyMessage.
				if(MyMessage.getInstance().getActWebView() != null &&
					MyMessage.getInstance().getActWebView() != this){
					MyMessage.getInstance().getActWebView().finish();
				}
				MyMessage.getInstance().setActWebView(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Android requires window features to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.act_webview);
			mActivity = this;
			mbtnShowGrid = (Button) findViewById(R.id.btnShowGrid);
			// Stays disabled until runnableEnd runs or parse returns a non-empty list.
			mbtnShowGrid.setEnabled(false);
			mContext = getApplicationContext();
			mEditText = (EditText) findViewById(R.id.WV_EditText01);
			mImageButton = (ImageButton) findViewById(R.id.WV_ImageButton01);
			mEditText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter on key down takes the same path as the go button; returning true
					// consumes the key.
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
						mImageButton.performClick();
						return true;
					}
					return false;
				}
			});
			mImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						String url = mEditText.getText().toString().trim();
						jsif.setUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mWebView = (WebView) findViewById(R.id.WV_webView01);
			mWebSettings = mWebView.getSettings();
			mWebSettings.setBuiltInZoomControls(true);
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back first walks the WebView's history; with no history left it returns
					// false, so default back handling runs.
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
						if(mWebView.canGoBack()){
							mWebView.goBack();
							return true;
						}
						Log.d(LOG_TAG,"onKey finish");
					}
					return false;
				}
			});
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try{
						mWebView.requestFocus(View.FOCUS_DOWN);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning false leaves the touch for the WebView itself after it takes
					// focus.
					return false;
				}
			});
			chkBox = (CheckBox) findViewById(R.id.chkPC);
			chkBox.setChecked(false);
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Switching the agent also clicks the go button, so the current text is sent
					// again with the new agent.
					if(chkBox.isChecked()){
						jsif.setPcAgent();
						mImageButton.performClick();
					}else{
						jsif.setDefaultAgent();
						mImageButton.performClick();
					}
				}
			});
			jsif = new JavascriptInterface(mWebView, mHandler);
			jsif.setRunStart(runnableStart);
			jsif.setRunEnd(runnableEnd);
			jsif.setRunLoadResource(runnableLoadResource);
			// chkBox was just unchecked, so the default agent is set here; the null branch falls
			// back to the desktop agent.
			if(chkBox != null){
				if(chkBox.isChecked()){
					jsif.setPcAgent();
				}else{
					jsif.setDefaultAgent();
				}
			}else{
				jsif.setPcAgent();
			}
			mbtnShowGrid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.setCancelable(true);
						progressDialog.show();
						mPageUrl = mWebView.getUrl();
						Thread thre1 = new Thread(runnableAnalysis);
						thre1.start();
					} catch (Exception e) {
						try{
							e.printStackTrace();
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception e1) {
						}
					}
				}
			});
			LinearLayout lay = (LinearLayout) findViewById(R.id.web_admob);
			// Empties the container before a fresh banner is added.
			lay.removeAllViewsInLayout();
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			adView.setAdSize(AdSize.BANNER);
			lay.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			String url = "";
			// SEND intents carry the URL in the text extra and VIEW intents carry it as the data
			// URI; any other action leaves the box empty and _catchIntent false.
			if(Intent.ACTION_SEND.equals(getIntent().getAction())){
				url = getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT).toString();
				_catchIntent = true;
			}else if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
				url = getIntent().getData().toString();
				_catchIntent = true;
			}
			mEditText.setText(url);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Detaches listeners and nulls fields so the views, handler and runnables are no longer held;
	 * nulling mHandler makes the pending delayed work skip its posts.
	 */
	@Override  
	protected void onDestroy() {
		Log.d(LOG_TAG,"onDestroy");
		try{
			LinearLayout lay = (LinearLayout) this.findViewById(R.id.web_admob);
			lay.removeAllViewsInLayout();
		} catch (Exception e) {
		}
		try{
			progressDialog = null;
			mActivity = null;
			if(mEditText != null){
				mEditText.setOnKeyListener(null);
				mEditText = null;
			}
			if(mImageButton != null){
				mImageButton.setOnClickListener(null);
				mImageButton = null;
			}
			if(mbtnShowGrid != null){
				mbtnShowGrid.setOnClickListener(null);
				mbtnShowGrid = null;
			}
			mContext = null;
			mHandler = null;
			if(jsif != null){
				jsif.clear();
				jsif = null;
			}
			if(mWebView != null){
				mWebView.setOnKeyListener(null);
				mWebView.setOnTouchListener(null);
				mWebView = null;
			}
			if(chkBox != null){
				chkBox.setOnCheckedChangeListener(null);
				chkBox = null;
			}
			mWebSettings = null;
			runnableStart = null;
			runnableEnd = null;
			runnableLoadResource = null;
			runnableAnalysis = null;
			try{
				cleanupView(findViewById(R.id.WV_Main));
			} catch(Exception e){
			}
			// Clears the registration only if it still points here, since a newer instance may
			// have registered itself in its own onCreate.
			if(MyMessage.getInstance().getActWebView() != null &&
				MyMessage.getInstance().getActWebView() == this){
				MyMessage.getInstance().setActWebView(null);
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Walks the view tree depth first, dropping image, progress, thumb and background drawables
	 * from each view and then descending into ViewGroup children.
	 */
	static public final void cleanupView(View view) {
    	if(view instanceof ImageButton){
	    	ImageButton ib = ((ImageButton)view);
	    	ib.setImageDrawable(null);
    	}else if(view instanceof ImageView){
			ImageView iv = ((ImageView)view);
			iv.setImageDrawable(null);
    	}else if(view instanceof SeekBar){
			SeekBar sb = ((SeekBar)view);
			sb.setProgressDrawable(null);
			sb.setThumb(null);
    	}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
	    	ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; ++i) {
			    cleanupView(vg.getChildAt(i));
			}
    	}
	}
	
	/**
	 * Saves only the address text under "url", and onRestoreInstanceState puts it back into the
	 * box.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			if(mEditText.getText() != null){
				outState.putString("url", mEditText.getText().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("onSaveInstanceStateErr");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			mEditText.setText(savedInstanceState.getString("url"));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("onRestoreInstanceStateErr");
		}
	}
	
	/**
	 * After a 400 ms delay, loads the address text. When nothing has been loaded yet, the image
	 * lookup runs only for intent-supplied URLs. When the page already matches the text, the
	 * lookup is always allowed. isImageUrl downloads the target to check its type, so that check
	 * runs on a worker thread.
	 */
	@Override
	protected void onResume() {
		try{
			Log.d(LOG_TAG,"onResume");
			super.onResume();
			// An older instance's onDestroy may have nulled the static context, so it is set again
			// here.
			mContext = getApplicationContext();
			if(mWebView.getUrl() == null){
				Log.d(LOG_TAG,"jsif.setUrl");
				// The delayed runnable checks mHandler before re-posting, so nothing runs against
				// a destroyed activity.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if(mHandler != null){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									jsif.setUrl(mEditText.getText().toString());
									if(_catchIntent){
										googleImageInfoIfImage(mEditText.getText().toString());
									}
								}
							});
						}
					}
				}, 400);
			}else if(mWebView.getUrl().equals(mEditText.getText().toString())){
				Log.d(LOG_TAG,"jsif.setUrl");
		        mHandler.postDelayed(new Runnable() {
					public void run() {
						if(mHandler != null){
							mHandler.post(new Runnable() {
								public void run() {
									jsif.setUrl(mEditText.getText().toString());
									_catchIntent = true;
									googleImageInfoIfImage(mEditText.getText().toString());
								}
							});
						}
					};
		        }, 400);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("onResume_Error");
			finish();
		}
	}

	/**
	 * Ordinals serve as both item IDs and menu order, and onMenuItemSelected maps IDs back through
	 * values(), so reordering the constants changes both.
	 */
	private enum MenuType {
		BACK, SETTING, MORE_APP
	};
	
	/**
	 * The image list does not travel in the intent; runnableAnalysis has already stored it in
	 * MyMessage.
	 */
	public void showActivityGridView() {
		try{
			Intent intent = new Intent(this, ActivityGridView.class);
			intent.putExtra("WEB_MODE", true);
			intent.putExtra("LOCAL_MODE", false);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			super.onPrepareOptionsMenu(menu);
			// Clearing first keeps items from being added again each time the menu is prepared.
			menu.clear();
			menu.add(0, MenuType.BACK.ordinal(), MenuType.BACK.ordinal(),R.string.exit_web_mode).setIcon(
					android.R.drawable.ic_menu_revert);
			menu.add(0, MenuType.SETTING.ordinal(), MenuType.SETTING.ordinal(),R.string.setting).setIcon(
					android.R.drawable.ic_menu_preferences);

			menu.add(0, MenuType.MORE_APP.ordinal(), MenuType.MORE_APP.ordinal(),R.string.more_app).setIcon(
					android.R.drawable.ic_menu_add);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			super.onMenuItemSelected(featureId, item);
			// The item ID is used as an index into values(), which matches the ordinals given in
			// onPrepareOptionsMenu.
			MenuType type = MenuType.values()[item.getItemId()];
			switch (type) {
			case BACK:
				finish();
				break;
			case SETTING:
				startActivity(new Intent(this.getApplicationContext(),Settings.class));
				break;
			case MORE_APP:
				String path = "market://search?q=pub%3AExamplePublisher";
				Intent viewMessage = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(path));

				startActivity(viewMessage);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null when the URL is malformed or cannot be opened.
	 */
	public CommonPatchInputStream getInputStream(String strUrl) {
		CommonPatchInputStream cpis = null;
		try {
			URL imageUrl = new URL(strUrl);
			InputStream is = imageUrl.openStream();
			cpis = new CommonPatchInputStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpis;
	}
	
	/**
	 * Always true, so every candidate URL passes the size filter.
	 */
	protected boolean isLarger(String strUrl) {
		return true;
	}
	
	/**
	 * Reads the title through jsif, then walks document.links and document.images by index until
	 * jsif returns an empty string, collects image URLs in first-seen order and resolves them
	 * against mPageUrl.
	 */
	private List<Message> parse(){
		try{
			int iPhotoCnt = 0;
			String strJs = "document.getElementsByTagName('title')[0].innerHTML";
			jsif.execJs(strJs);
			String strTagVal = jsif.getJsString();
			// The title, with newlines removed, is the folder name saveImage puts under
			// SD_FILEPATH.
			mTitle = strTagVal.replaceAll("\n", "");
			Message currentMessage = null;
			List<Message> messages = new ArrayList<Message>();
			String strTmp;
			HashSet<String> hash = new HashSet<String>();
			List<String> urls = new ArrayList<String>();
			int intSize;
			for(int i = 0; true ; i++){
				strJs = "document.links[" + String.valueOf(i) + "].href";
				jsif.execJs(strJs);
				strTmp = jsif.getJsString();
				if(strTmp == "" || strTmp == null){ break; }
				// Matches the extension case-insensitively, so ".../cat.JPG" qualifies as well as
				// ".../cat.jpg".
				if(((strTmp.substring(strTmp.length() - ".jpg".length()).equalsIgnoreCase(".jpg"))||
					(strTmp.substring(strTmp.length() - ".jpeg".length()).equalsIgnoreCase(".jpeg"))||
					(strTmp.substring(strTmp.length() - ".png".length()).equalsIgnoreCase(".png"))||
					(strTmp.substring(strTmp.length() - ".gif".length()).equalsIgnoreCase(".gif"))||
					(strTmp.substring(strTmp.length() - ".bmp".length()).equalsIgnoreCase(".bmp"))
					) && isLarger(strTmp)
				){
					// The set grows only for a new string, so urls keeps first-seen order without
					// repeats.
					intSize = hash.size();
					hash.add(strTmp);
					if(intSize < hash.size()){
						urls.add(strTmp);
					}
				}
				// Google result links carry the original image in the imgurl parameter
				if(mPageUrl.indexOf(".google.") >= 0 && strTmp.indexOf("imgurl") > 0){
					String glUrl = getMatchString(strTmp, "imgurl=.+?&");
					if(glUrl != null){
						strTmp = glUrl.substring(0, glUrl.length() - 1).replaceFirst("imgurl=", "");
						if(isLarger(strTmp)){	
							urls.add(strTmp);
						}
					}
				}
			}
			// Image sources are taken whatever their extension, with the same de-duplication as
			// links.
			for(int i = 0; true ; i++){
				strJs = "document.images[" + String.valueOf(i) + "].src";
				jsif.execJs(strJs);
				strTmp = jsif.getJsString();
				if(strTmp == "" || strTmp == null){ break; }
				if(isLarger(strTmp)){
					intSize = hash.size();
					hash.add(strTmp);
					if(intSize < hash.size()){
						urls.add(strTmp);
					}
				}
			}
			Iterator iterator = urls.iterator();
			for(URL baseUrl = new URL(mPageUrl);iterator.hasNext();){
				try{
					currentMessage = new Message();
					String sUrl = (String)iterator.next();
					URL url = new URL(baseUrl, sUrl);
					sUrl = url.toString();
					currentMessage.setImage(sUrl);
					currentMessage.setThumbnail(sUrl);
					messages.add(currentMessage);
					iPhotoCnt++;
				} catch (Exception e){
					e.printStackTrace();
				}
			}			
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
			android.util.Log.e("PicsDownloader::PullFeedParser", e.getMessage(), e);
			// Rethrowing sends every parse failure to runnableAnalysis, which shows the error
			// dialog.
			throw new RuntimeException(e);
		}
	}
	private String mTitle;
	/** The page's address, read on the UI thread for parse, which runs on a worker thread. */
	private String mPageUrl;
	/**
	 * Needs both the stream and its decoded bitmap: the bitmap gives the size check, and the
	 * stream is copied to the file. Returns SAVED if the file exists, SUCCEED after copying,
	 * CANCEL below the minimum size, and FAILED otherwise; the stream is closed here once the copy
	 * starts.
	 */
	private DlStatusType saveImage(InputStream imageIs, Bitmap bitmap, String fromUrl) {
		try{
			if(imageIs != null){
	            int width = bitmap.getWidth();
	            int height = bitmap.getHeight();
	    		if(width >= _MinWidth && height >= _MinHeight){
					File file = new File(SD_FILEPATH);
					if(file.exists() == false) {
						file.mkdir();
					}
					file = new File(SD_FILEPATH + mTitle + "/");
					if(file.exists() == false) {
						file.mkdir();
					}
					Pattern p = Pattern.compile("^http.+/");
					String fileName = p.matcher(fromUrl).replaceAll("");
					String filePath = SD_FILEPATH + mTitle + "/" + fileName;
					File imageFile = new File(filePath); 
					if( imageFile.exists() ){
						return DlStatusType.SAVED;
					}
					OutputStream imageOs = new FileOutputStream(filePath); 
					try{
						byte[] buf = new byte[1024];  
						int len;
						while ((len = imageIs.read(buf)) > 0) {  
							imageOs.write(buf, 0, len);  
			            }  
						imageOs.flush();
						return DlStatusType.SUCCEED;
					}finally{  
						imageIs.close();  
						imageOs.close();  
					}		
				}else{
					return DlStatusType.CANCEL;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DlStatusType.FAILED;
	}
	
	/**
	 * Looks up the first thumbnail_cache row for the URL; returns null when there is no row or on
	 * error. The returned stream wraps a byte array read before the cursor and database close.
	 */
	private InputStream getBlobIs(String fromUrl) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			db = helper.getReadableDatabase();
			String sql = String.format(
					"select %s from %s where %s = ?",
					"bitmap", "thumbnail_cache",
					"image_url");
			String[] args = { fromUrl };
			cursor = db.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				byte[] img = cursor.getBlob(0);
				return new ByteArrayInputStream(img);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
	        if (db != null ) db.close();
		}
		return null;
	}
	/**
	 * Reads the stream to its end into memory; on IOException it returns the bytes read so far.
	 * The flush in finally moves buffered bytes into the array before toByteArray.
	 */
	private byte[] getBytes(InputStream is) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream os = new BufferedOutputStream(bytes);

		try {
		    byte[] buf = new byte[1024];
		    int offset = 0;

		    for (;;) {
		        int count = is.read(buf);
		        if (count == -1) break;
		        // offset stays 0 because buf is refilled from the start on each read.
		        os.write(buf, offset, count);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		    if (os != null) {
		        try {
		            os.flush();
		            os.close();
		        } catch (IOException e) {
					e.printStackTrace();
		        }
		    }
		}
		return bytes.toByteArray();
	}

	private Bitmap getBlobBitmap(String fromUrl) {
		return createBitmap(getBlobIs(fromUrl));
	}
	
	/**
	 * Returns null when decoding fails or throws.
	 */
	private Bitmap createBitmap(InputStream pis) {
		Bitmap image = null;
		try{
			image = BitmapFactory.decodeStream(pis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Re-encodes as JPEG at quality 100 whatever the source format, so any transparency is lost.
	 */
	private byte[] bmp2data(Bitmap src) {  
		ByteArrayOutputStream os = new ByteArrayOutputStream();  
		src.compress(Bitmap.CompressFormat.JPEG, 100, os);
		byte[] array = os.toByteArray();  
		return array;  
	}  
	
	/**
	 * Deletes then inserts in one transaction, keeping at most one image_cache row per URL; a
	 * failure skips setTransactionSuccessful, so endTransaction rolls back.
	 */
	private void setBlob(String key, byte[] img) {
		SQLiteDatabase db = null;
		try {
			DatabaseHelper helper = new DatabaseHelper(mContext);
			db = helper.getWritableDatabase();
			db.beginTransaction();
			db.delete("image_cache", "image_url = ?", new String[] { key });
			ContentValues values = new ContentValues();
			values.put("image_url", key);
			values.put("bitmap", img);
			db.insert("image_cache", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        if (db != null ) {
	            db.endTransaction();
	            db.close();
	        }
		}
	}
	
	/**
	 * The pattern must have a capture group, since each match adds group 1; with none, group(1)
	 * throws.
	 */
	public String[] getMatchStrings(String string, String pattern) {
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		while (m.find()) {
		    list.add(m.group(1));
		}
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}
	/**
	 * Returns the whole first match, or null when nothing matches.
	 */
	public String getMatchString(String string, String pattern) {
		String array = null;
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		if (m.find()) {
		    array = m.group();
		}
		return array;
	}

	/**
	 * Blocking network call, so it must not run on the UI thread. Buffers the full body, decodes
	 * only the bounds to read outMimeType, and returns null for status 400 or above, an empty
	 * entity, an undecodable body or any error.
	 */
	protected String getMimeType(String url) {
		HttpClient client = new DefaultHttpClient();
        try {  
    		HttpGet getMethod = new HttpGet();
    		getMethod.setURI(new URI(url));
    		HttpResponse resp;
    		resp = client.execute(getMethod);
    		if (resp.getStatusLine().getStatusCode() < 400) {
	    		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp.getEntity());
	    		InputStream is = bufHttpEntity.getContent();
	    		if (is == null) {
	    		    return null;
	    		}
	    		is = new BufferedInputStream(is, 1024 * 256);
	    		BitmapFactory.Options opt = new BitmapFactory.Options();
	    		opt.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(is, null, opt);
	    		return opt.outMimeType;
        	}
        }catch(Exception e) {
        	e.printStackTrace();
        }finally {
        	client.getConnectionManager().shutdown();
        }
		return null;
	}

	/**
	 * True only for the four MIME types checked below; anything else, or a failed download, gives
	 * false.
	 */
	protected boolean isImageUrl(String url) {
		try {  
			String mimeType;
			mimeType = getMimeType(url);
			Log.d(LOG_TAG,"mimeType : " + mimeType);
			if (mimeType != null ){
				if (mimeType.equals("image/jpeg")) {
					return true;
				}
				if (mimeType.equals("image/png")) {
					return true;
				}
				if (mimeType.equals("image/gif")) {
					return true;
				}
				if (mimeType.equals("image/bmp")) {
					return true;
				}
			}
		}catch(Exception e) {
		}
		return false;
	}

	/**
	 * Checks the URL's type on a worker thread, and starts the image lookup on the UI thread when
	 * the URL is an image.
	 */
	protected void googleImageInfoIfImage(final String url){
		new Thread(new Runnable() {
			public void run() {
				Handler handler = mHandler;
				if(isImageUrl(url) && handler != null){
					handler.post(new Runnable() {
						public void run() {
							googleImageInfo();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Must run on the UI thread because it shows the dialog; runGoogleImageInfo dismisses it from
	 * its worker thread.
	 */
	protected void googleImageInfo(){
		try{
			Log.d(LOG_TAG,"googleImageInfo");
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setCanceledOnTouchOutside(false);
			Log.d(LOG_TAG,"googleImageInfo 1");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Log.d(LOG_TAG,"googleImageInfo 2");
			progressDialog.setMessage(getString(R.string.loading));
			Log.d(LOG_TAG,"googleImageInfo 3");
			progressDialog.setCancelable(true);
			Log.d(LOG_TAG,"googleImageInfo 4");
			progressDialog.show();
			Log.d(LOG_TAG,"googleImageInfo 5");
			Log.d(LOG_TAG,"googleImageInfo 6");
			Thread thre1 = new Thread(runGoogleImageInfo);
			thre1.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * saveImage returns FAILED, SUCCEED, SAVED and CANCEL; PROCESSING is not produced in this
	 * class.
	 */
	private enum DlStatusType { 
		FAILED,
		PROCESSING,
		SUCCEED,
		SAVED,
		CANCEL
	};
	/**
	 * Downloads params[0] off the UI thread, caches the bitmap in image_cache, and sets
	 * mblnTaskEnd on each exit from doInBackground. Its own mContext hides the outer static one.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {
        private HttpClient mClient;
        private HttpGet mGetMethod;
        private Context mContext;
        private boolean mblnTaskEnd;
        /**
         * Trace: mRetry starts at 0; the first call makes it 1, which is still at most 1, so a
         * failed first try gets one more call, two attempts in all.
         */
        private static final int MAX_RETRY = 1;
        private int mRetry;
        
		public DownloadTask(Context context) {
			this.mContext = context;
            this.mClient = new DefaultHttpClient();
            this.mGetMethod = new HttpGet();
            mRetry = 0;
            mblnTaskEnd = false;
    	}
		
		public boolean isTaskEnd(){
			return mblnTaskEnd;
		}
		
        /**
         * Reuses one client and one HttpGet across attempts and counts each call in mRetry;
         * decodes only responses below 400 and returns null otherwise.
         */
        Bitmap downloadImage(String uri) {
    		try {
                mRetry++;
	            this.mGetMethod.setURI(new URI(uri));
	            HttpResponse resp = mClient.execute(mGetMethod);
	            if (resp.getStatusLine().getStatusCode() < 400) {
	                InputStream is = resp.getEntity().getContent();
	                Bitmap bitmap = createBitmap(is);
	                is.close();
	                return bitmap;
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
			String uri = params[0];
			Bitmap bit = null;
			
			// Cancellation is checked before, during and after the retries, so a cancelled task
			// never writes to the cache.
			if (isCancelled()) {
				mblnTaskEnd = true;
				return bit;
			}
			while(mRetry <= MAX_RETRY && bit == null){
				if (isCancelled()) {
					mblnTaskEnd = true;
					return bit;
				}
				bit = downloadImage(uri);
            }
			if (isCancelled()) {
				mblnTaskEnd = true;
				return null;
			}

			if(bit != null){
                setBlob(uri, bit);
			}
			mblnTaskEnd = true;
			return bit;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
			try {
				if (result != null) {
					mblnTaskEnd = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
    	private byte[] bmp2data(Bitmap src) {  
    		ByteArrayOutputStream os = new ByteArrayOutputStream();  
    		src.compress(Bitmap.CompressFormat.JPEG, 100, os);
    		byte[] array = os.toByteArray();  
    		return array;  
    	}  
    	
    	/**
    	 * The same delete-then-insert as the outer setBlob, but it compresses the bitmap first and
    	 * catches only SQLiteException.
    	 */
    	private void setBlob(String key, Bitmap bit) {
            SQLiteDatabase db = null;
        	try{
            	byte[] img = bmp2data(bit);
                DatabaseHelper helper = new DatabaseHelper(mContext);
                db = helper.getWritableDatabase();
                db.beginTransaction();
                db.delete("image_cache", "image_url = ?", new String[] { key });
                ContentValues values = new ContentValues();
            	values.put("image_url", key);
                values.put("bitmap", img);
                db.insert("image_cache", null, values);
                db.setTransactionSuccessful();
    	    } catch(SQLiteException e){
    	    	e.printStackTrace();
    	    } finally {
    	        if( db != null ) { 
    	        	db.endTransaction();
    	        	db.close();
    	        }
            }
    	}
    }
}
