/*
 * Shows the intent's images full-screen in a gallery with a timed slideshow, loading bitmaps from
 * a SQLite image cache, a local file or the network, and offers a long-press menu of actions on
 * the current image. onCreate reads the messages, database and save path from the intent, fills
 * the gallery, then selects a position or starts the slideshow. playSlideshow loads the next image
 * on a worker thread and posts a fade-out whose end selects it; onItemSelected fades in and calls
 * playSlideshow again until stopSlideshow clears mblnSlideshow. Outside a slideshow each selection
 * starts a DownloadTask instead, and recycleGallery frees bitmaps far from the selection.
 */
package in.solrato.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Acts as its own touch listener for the TouchLinear layout. onTouch always returns false, so the
 * gallery under it still gets every gesture.
 */
public class CommonActivitySlideShow extends Activity implements View.OnTouchListener
{
	/**
	 * Multiplier from the CHANGE_SEC preference, in seconds, to the millisecond delay used by
	 * playSlideshow; the default of 3 gives 3000 ms.
	 */
	protected static final int MM_SEC = 1000;
	protected static final int WAIT_TIME = 10;
	/**
	 * Length in milliseconds of both the fade-out (alphaHide) and the fade-in (alphaDisp). Each
	 * slideshow step adds both to the wait delay, so one image lasts about the delay plus 2000 ms.
	 */
	protected static final int FADE_TIME = 1000;
	
	/**
	 * Every ViewHolder that getView creates is appended here, so onDestroy can release the image
	 * views even after the gallery has detached them.
	 */
	protected List<ViewHolder> holders;
	/**
	 * Read from the LocalMode intent extra. When true, image strings are file paths:
	 * getInputStream opens files, the searches upload the file, and the page, image and save menu
	 * items are hidden.
	 */
	protected boolean _LocalMode;
	protected int _dbVersion;
	/**
	 * Together with _webviewApp, names a component for the search intents. It is applied only when
	 * both are non-null and non-empty; otherwise the system picks the viewer.
	 */
	protected String _webviewActivity;
	protected String _webviewApp;
	
	/**
	 * Path of the file runSave last wrote. It is set before the media scanner connects, because
	 * onMediaScannerConnected reads this field rather than a local.
	 */
	protected String _savePath;
	/**
	 * The safe-search value appended to search URLs. It starts from the google_safe intent extra,
	 * but each search runnable overwrites it from the google_safe preference before use.
	 */
	protected String _safe;
	protected String _dbName;
	
	protected Context mContext;
	protected Activity mActivity;
	protected Handler mHandler;
	protected boolean mblnNotFound;
	protected CommonRunnable mSlideRunnable;
	protected int mPos = 0;
	/**
	 * Index in messages of the image on screen, read by the menu actions and background runnables.
	 * startSlideshow sets it to -1 so the first advance lands on 0.
	 */
	protected int mNowPos = 0;
	/**
	 * mintChangeTime is mintChangeSec times MM_SEC, the delay before the next slideshow fade;
	 * startSlideshow sets the time to 0 for the first image only.
	 */
	protected int mintChangeSec;
	protected int mintChangeTime;
	/**
	 * Number of consecutive images playSlideshow failed to load. Reaching messages.size() stops
	 * the slideshow; a success or stopSlideshow resets it to 0.
	 */
	protected int mintSkipCount;
	protected boolean mblnFirstLoad = false;
	/**
	 * True while the slideshow runs. Worker threads and animation listeners check it at each step,
	 * so clearing it ends the loop at its next check rather than at once.
	 */
	protected boolean mblnSlideshow = false;
	/**
	 * The single pending cache write. setBlob starts a new one only after this reports finished,
	 * and recycleBitmap leaves the bitmap it holds alone until then.
	 */
	protected CommonInsertBlob insertBlob = null;
	/**
	 * Read-only handle opened in onCreate from helper and used by getBlobBitmap and
	 * isExistBlobBitmap; onDestroy closes it.
	 */
	protected SQLiteDatabase _ReadDb;
	protected CommonDatabaseHelper helper;
	
	//各インテントのデータ群
	protected List<CommonMessage> messages;
	
	/**
	 * Shared placeholder decoded from R.drawable.blank. Loaders return this exact object for
	 * skipped or failed loads, and callers compare by reference to detect it; recycleBitmap never
	 * recycles it.
	 */
	protected Bitmap mNotFoundImage;
	protected CommonGallery mImageGrid;
	/**
	 * Replaced by each save; onScanCompleted disconnects it after the file is scanned.
	 */
	protected MediaScannerConnection _MediaScannerConnection;
	protected LinearLayout mTouch;
	/**
	 * Created by each context menu action that runs a background job and shown before the thread
	 * starts; the job dismisses it when done or failed.
	 */
	protected ProgressDialog progressDialog;
	
	protected SharedPreferences config;
	
	/**
	 * Main-thread handler used by the search runnables to post their failure toasts; mHandler
	 * serves the same role for the save, wallpaper and slideshow code.
	 */
	protected Handler handler = new Handler();
    /**
     * Maps a position to the last view getView bound to it. Gallery reuses views, so one view can
     * be stored under several positions, and only the latest binding is shown.
     */
    protected Map<Integer, View> positionView = new HashMap<Integer, View>();
    
    ListTemplateAdapter adapter;
    /**
     * At most one DownloadTask is kept: onItemSelected cancels the previous one before starting
     * the next.
     */
    DownloadTask task;
    Object objLock;
    long m_start;
    
    /**
     * Preference key: true decodes and crops in ARGB_8888, false in RGB_565, which uses half the
     * memory per pixel.
     */
    static final String IMAGE_QUALITY = "image_quality";
    static final String TRY_SIMILAR = "TRY_SIMILAR";
    
	static String LOG_TAG = "CommonActivitySlideShow";
	
	/**
	 * Saves the current image to SD_FILEPATH on a worker thread started by the SAVE menu item.
	 * Each outcome, success or failure, posts a toast and dismisses the progress dialog on
	 * mHandler.
	 */
	protected Runnable runSave = new Runnable(){
		public void run() {
			try{
				String path = messages.get(mNowPos).getImage();
				
				if(!path.substring(0, "http://".length()).equals("http://") && !path.substring(0, "https://".length()).equals("https://")){
					path = "http://" + path;
				}
				
				// Downloads the image once just to read its MIME type, used below only when the
				// file name has no usable extension; the copy below downloads it again.
				String mimeType = getMimeType(path);
				
				File sd = new File(Environment.getExternalStorageDirectory().getPath());
				if(!sd.exists()){
					mHandler.post(new Runnable(){
						public void run() {
							try{
								Toast.makeText(mContext, R.string.common_error_access_sd, Toast.LENGTH_LONG).show();
								progressDialog.dismiss();
								progressDialog = null;
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}else{
					// SD_FILEPATH comes from the save_path extra in onCreate. File names are
					// appended to it directly, so it needs a trailing separator.
					File dir = new File(SD_FILEPATH);
					if(!dir.exists()){
						dir.mkdirs();
					}
					
					// Checked a second time because mkdirs can fail without throwing, for example
					// when the storage is read-only.
					if(!dir.exists()){
						mHandler.post(new Runnable(){
							public void run() {
								try{
									Toast.makeText(mContext, R.string.common_error_make_dir, Toast.LENGTH_LONG).show();
									progressDialog.dismiss();
									progressDialog = null;
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}else{
						Pattern pattern = Pattern.compile("^http.+/");  
						Matcher matcher = pattern.matcher(path);  
						String fileName = matcher.replaceAll("");
						
						fileName = replaceFileName(fileName);
						
						int pos = fileName.lastIndexOf(".");
						
						String fileHead;
						String ext;
						
						if(pos>=0){
							fileHead = fileName.substring(0,pos);
							ext = fileName.substring(pos);
							
							// An extension longer than five characters, dot included, is treated
							// as none. Continuing the example, .jpgx=1 has 7 characters, so the
							// MIME type decides the extension; .jpeg with 5 is kept.
							if(ext.length() > 5){
								ext = null;
							}
						}else{
							fileHead = fileName;
							ext = null;
						}
						
						// Only the four MIME types listed map to an extension; any other type
						// leaves the name without one.
						if((ext == null || ext.equals("")) && mimeType != null){
							if(mimeType.equals("image/jpeg")){
								ext = ".jpg";
							}else if(mimeType.equals("image/png")){
								ext = ".png";
							}else if(mimeType.equals("image/gif")){
								ext = ".gif";
							}else if(mimeType.equals("image/bmp")){
								ext = ".bmp";
							}
						}
						// Normalised to the empty string so the concatenations below do not
						// produce the text null.
						if(ext == null){
							ext = "";
						}
						
						String filePath = SD_FILEPATH + fileHead + ext;
						
						InputStream imageIsTmp =  getInputStream(path);
						
						if(imageIsTmp != null){
							BufferedInputStream imageIs = new BufferedInputStream(imageIsTmp, 1024 * 256);
							
							URLConnection.guessContentTypeFromStream(imageIs);
							
							File imageFile;
							long idx = 0;
							
							imageFile = new File(filePath);
							// Picks the first free name by adding a counter: if pic.jpg exists it
							// tries pic_1.jpg, then pic_2.jpg, and so on.
							while(imageFile.exists()){
								idx = idx + 1L;
								filePath = SD_FILEPATH + fileHead + "_" + String.valueOf(idx) + ext;
								imageFile = new File(filePath);
							}
							
							OutputStream imageOs = new FileOutputStream(filePath);
							
							try{
								byte[] buf = new byte[1024];
								int len;
								
								// read returns -1 at end of stream, so the > 0 test ends the copy
								// there.
								while((len = imageIs.read(buf))>0){
									imageOs.write(buf, 0, len);
								}
								imageOs.flush();
								
								if(imageFile.exists()){
									try{
										// Stored before the scanner is created because the scanner
										// client reads _savePath when it connects, not the local
										// filePath.
										_savePath = filePath;
										MediaScannerConnection.MediaScannerConnectionClient scannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
										    @Override
										    public void onScanCompleted(String path, Uri uri) {
										    	try{
										    		Log.d("MediaScannerConnection", "Scanned " + path + ":");
										    		Log.d("MediaScannerConnection", "-> uri=" + uri);
										    		_MediaScannerConnection.disconnect();
										    	}catch(Exception e){
										    		e.printStackTrace();
										    	}
										    }

										    @Override
										    public void onMediaScannerConnected() {
										    	try{
										    		Log.d("MediaScannerConnection", "onMediaScannerConnected ");
									        		String path = _savePath;
									        		_MediaScannerConnection.scanFile(path, null);
									        	}catch(Exception e){
									        		e.printStackTrace();
									        	}
										    }
										};
										
										// Waits until an earlier scanner connection has
										// disconnected, which onScanCompleted does, before the
										// field is replaced by a new connection.
										if(_MediaScannerConnection != null){
											while(_MediaScannerConnection.isConnected()){
								        	    continue;
								        	}
										}
										
										// connect() returns at once; the scan starts in
										// onMediaScannerConnected and the connection closes itself
										// in onScanCompleted.
										_MediaScannerConnection = new MediaScannerConnection(getApplicationContext(), scannerConnectionClient);
							        	_MediaScannerConnection.connect();
									}catch(Exception e){
										e.printStackTrace();
									}
									
									// The toast names the folder, not the file, because the file
									// name may have gained a counter suffix above.
									mHandler.post(new Runnable(){
										public void run() {
											try{
									        	Toast.makeText(mContext, getString(R.string.common_success_save) + "\n" + getString(R.string.common_saveto) + " : " + SD_FILEPATH, Toast.LENGTH_LONG).show();
									        	progressDialog.dismiss();
												progressDialog = null;
												
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}else{
									mHandler.post(new Runnable(){
										public void run() {
											try{
									        	Toast.makeText(mContext, R.string.common_error_save, Toast.LENGTH_LONG).show();
									        	progressDialog.dismiss();
												progressDialog = null;
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}
							}finally{
								// Runs even when the copy throws, so both streams are closed; the
								// exception then reaches the outer catch, which shows the
								// cannot-get-image toast.
								imageIs.close();
								imageOs.close();
							}
						}else{
							mHandler.post(new Runnable(){
								public void run() {
									try{
										Toast.makeText(mContext, R.string.common_cannot_get_image, Toast.LENGTH_LONG).show();
										progressDialog.dismiss();
										progressDialog = null;
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
						}			
					}
				}
			}catch(Exception e){
				// Any exception from parsing, download or writing ends here and shows the same
				// cannot-get-image toast as a failed stream open.
				try{
					mHandler.post(new Runnable(){
						public void run() {
							try{
								Toast.makeText(mContext, R.string.common_cannot_get_image, Toast.LENGTH_LONG).show();
								progressDialog.dismiss();
								progressDialog = null;
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}catch(Exception e1){
				}
			}
		}
	};
	
	/**
	 * Reverse-searches the current image by URL on a worker thread started by the SIMILAR menu
	 * item when not in local mode. It fetches the search-by-image page, cuts the tbs and q
	 * parameters that follow the marker out of the HTML, and opens an image-results URL built from
	 * them.
	 */
	protected Runnable runGoogleSimilar = new Runnable(){
		public void run() {
			try{
				
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
				
				_safe = config.getString("google_safe", "");

				String url = messages.get(mNowPos).getImage();
				// The full image URL is used only when the cache holds that image; otherwise the
				// thumbnail URL is sent to the search service.
				if(!isExistBlobBitmap(url))
				{
					url = messages.get(mNowPos).getThumbnail();
				}
				
				if(!url.substring(0, "http://".length()).equals("http://") && !url.substring(0, "https://".length()).equals("https://")){
					url = "http://" + url;
				}
				
				String intentUrl = "http://www.google.com/searchbyimage?image_url=";
				intentUrl += URLEncoder.encode(url, "UTF-8");
				
				// Locale.toString gives language and region, such as ja_JP; the language part is
				// kept, so hl becomes ja. zh_CN and zh_TW are passed whole.
				String lang = Locale.getDefault().toString();
				if(lang.equals(Locale.CHINA.toString()) || lang.equals(Locale.TAIWAN.toString())){
					// Chinese locales keep their region
				}else if(lang.indexOf("_") >= 0){
					lang = lang.substring(0,lang.indexOf("_"));
				}
				intentUrl += "&hl=" + lang;
				
				// Added only when the preference holds a value; an empty preference sends no safe
				// parameter at all.
				if(_safe != null && !_safe.equals("")){
					intentUrl += "&safe=" + _safe;
				}
				
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGetObj = new HttpGet(intentUrl);
				
				//User Agent
				httpGetObj.addHeader("User-Agent", userAgent);
				
				String tmp = "";
				// The same user agent string is set both as a request header and as the client
				// parameter.
				client.getParams().setParameter("http.useragent", userAgent);

				HttpResponse res = client.execute(httpGetObj);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				// writeTo reads the whole response body into memory before the marker search
				// below.
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if(tmp.indexOf("tbs=simg:CAE") >= 0){
						break;
					}
				}
				
				// No marker in the page means no results to open: the dialog is dismissed, an
				// invalid-URL toast is posted and the thread ends.
				int pos = tmp.indexOf("tbs=simg:CAE");
				
				if(pos < 0){
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
					
					return;
				}
				
				// tmp now runs from the marker to the next double quote, the rest of one HTML
				// attribute value; tbs and q are both cut from it.
				tmp = tmp.substring(pos);
				
				pos = tmp.indexOf("\"");
				if(pos >= 0){
					tmp = tmp.substring(0, pos);
				}
				
				String tbs = tmp;
				
				pos = tbs.indexOf("&amp;");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				pos = tbs.indexOf("\"");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				String q = "";
				
				pos = tmp.indexOf("&amp;q=");
				if(pos >= 0){
					// pos points at "&amp;q=", and +5 skips only "&amp;", so q keeps its "q="
					// name. Example: from tbs=simg:CAEabc&amp;q=cat&amp;x, tbs becomes
					// "tbs=simg:CAEabc" and q becomes "q=cat".
					q = tmp.substring(pos+5);
					
					pos = q.indexOf("&amp;");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
					
					pos = q.indexOf("\"");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
				}
				
				String intentUrl2 = "http://www.google.com/search?tbm=isch&" + tbs + "&" + q;
				
				intentUrl2 += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					// Added only if the extracted parameters did not already carry a safe setting,
					// so the value is not doubled.
					if(intentUrl2.indexOf("&safe=") <0){
						intentUrl2 += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2));
				
				// Sends the intent to the configured component when both names are given;
				// otherwise any app that handles ACTION_VIEW for the URL may open it.
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
				
				progressDialog.dismiss();
			}catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
				}catch(Exception e1){
				}
			}
		}
	};
	
	/**
	 * Local-mode counterpart of runGoogleSimilar: it uploads the image file at the current path as
	 * the multipart field encoded_image instead of sending a URL, then parses the page the same
	 * way.
	 */
	private Runnable runGoogleSimilarLocal = new Runnable() {
        public void run() {
            try
			{
		    	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
		    	
		    	_safe = config.getString("google_safe", "");
		    	
		    	MultipartEntity entity  = new MultipartEntity();
				String path = messages.get(mNowPos).getImage();
		
			    // FileBody reads the file while execute writes the request; a missing or
			    // unreadable path throws there and ends in the invalid-URL toast.
			    entity.addPart("encoded_image", new FileBody(new File(path)));
			    entity.addPart("btnG", new StringBody("search"));
			
		    	String intentUrl = "http://www.google.com/searchbyimage/upload";

			    HttpClient client = new DefaultHttpClient();
			    HttpPost httpGetObj  = new HttpPost(intentUrl);
				
			    httpGetObj.setEntity(entity);
			    
			    //User Agent
				httpGetObj.addHeader("User-Agent", userAgent);
				
				String tmp = "";
				client.getParams().setParameter("http.useragent", userAgent);
				
			    HttpResponse res = client.execute(httpGetObj);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if(tmp.indexOf("tbs=simg:CAE") >= 0){
						break;
					}
				}
				
				int pos = tmp.indexOf("tbs=simg:CAE");
				
				if(pos < 0){
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
					
					return;
				}
				
				tmp = tmp.substring(pos);
				
				pos = tmp.indexOf("\"");
				if(pos >= 0){
					tmp = tmp.substring(0, pos);
				}
				
				String tbs = tmp;
				
				pos = tbs.indexOf("&amp;");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				pos = tbs.indexOf("\"");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				String q = "";
				
				pos = tmp.indexOf("&amp;q=");
				if(pos >= 0){
					q = tmp.substring(pos+5);
					
					pos = q.indexOf("&amp;");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
					
					pos = q.indexOf("\"");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
				}
				
				
				String intentUrl2 = "http://www.google.com/search?tbm=isch&" + tbs + "&" + q;
				
				String lang = "";
				// lang is empty here, so the URL ends with an empty hl parameter and the service
				// chooses the language.
				intentUrl2 += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					if(intentUrl2.indexOf("&safe=") <0){
						intentUrl2 += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2));
				
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
			    
			    progressDialog.dismiss();
            }catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
				}catch(Exception e1){
				}
            }
        }
    };

    /**
     * Same flow as runGoogleSimilar, started by the MORE_SIZE menu item, but it looks for a
     * different marker, so the results URL carries the tbs value that follows that marker.
     */
    protected Runnable runGoogleMoreSize = new Runnable(){
		public void run() {
			try{
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
				
				_safe = config.getString("google_safe", "");
				
				String url = messages.get(mNowPos).getImage();
				if(!isExistBlobBitmap(url))
				{
					url = messages.get(mNowPos).getThumbnail();
				}
				
				if(!url.substring(0, "http://".length()).equals("http://") && !url.substring(0, "https://".length()).equals("https://")){
					url = "http://" + url;
				}
				
				String intentUrl = "http://www.google.com/searchbyimage?image_url=";
				intentUrl += URLEncoder.encode(url, "UTF-8");
				
				String lang = Locale.getDefault().toString();
				if(lang.equals(Locale.CHINA.toString()) || lang.equals(Locale.TAIWAN.toString())){
					// Chinese locales keep their region
				}else if(lang.indexOf("_") >= 0){
					lang = lang.substring(0,lang.indexOf("_"));
				}
				intentUrl += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					intentUrl += "&safe=" + _safe;
				}
				
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGetObj = new HttpGet(intentUrl);
				
				httpGetObj.addHeader("User-Agent", userAgent);
				
				String tmp = "";
				client.getParams().setParameter("http.useragent", userAgent);

				HttpResponse res = client.execute(httpGetObj);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					// This marker differs from the one runGoogleSimilar uses; the cutting of tbs
					// and q below matches it.
					if(tmp.indexOf("tbs=simg:CAQ") >= 0){
						break;
					}
				}
				
				int pos = tmp.indexOf("tbs=simg:CAQ");
				
				if(pos < 0){
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
					
					return;
				}
				
				tmp = tmp.substring(pos);
				
				pos = tmp.indexOf("\"");
				if(pos >= 0){
					tmp = tmp.substring(0, pos);
				}
				
				String tbs = tmp;
				
				pos = tbs.indexOf("&amp;");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				pos = tbs.indexOf("\"");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				String q = "";
				
				pos = tmp.indexOf("&amp;q=");
				if(pos >= 0){
					q = tmp.substring(pos+5);
					
					pos = q.indexOf("&amp;");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
					
					pos = q.indexOf("\"");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
				}
				
				String intentUrl2 = "http://www.google.com/search?tbm=isch&" + tbs + "&" + q;
				
				intentUrl2 += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					if(intentUrl2.indexOf("&safe=") <0){
						intentUrl2 += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2));
				
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
				
				progressDialog.dismiss();
			}catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
				}catch(Exception e1){
				}
			}
		}
	};
	
	/**
	 * Local-mode counterpart of runGoogleMoreSize: it uploads the file at the current path and
	 * cuts tbs and q after the same marker, with an empty hl.
	 */
	private Runnable runGoogleMoreSizeLocal = new Runnable() {
        public void run() {
            try
			{
            	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
				_safe = config.getString("google_safe", "");
				
            	MultipartEntity entity  = new MultipartEntity();
				String path = messages.get(mNowPos).getImage();
		
			    // The upload needs a readable file path, which is why the menu offers this variant
			    // only in local mode.
			    entity.addPart("encoded_image", new FileBody(new File(path)));
			    entity.addPart("btnG", new StringBody("search"));
			
		    	String intentUrl = "http://www.google.com/searchbyimage/upload";

			    HttpClient client = new DefaultHttpClient();
			    HttpPost httpGetObj  = new HttpPost(intentUrl);
				
			    httpGetObj.setEntity(entity);
			    
			    //User Agent
				httpGetObj.addHeader("User-Agent", userAgent);
				
				String tmp = "";
				client.getParams().setParameter("http.useragent", userAgent);
				
			    HttpResponse res = client.execute(httpGetObj);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if(tmp.indexOf("tbs=simg:CAQ") >= 0){
						break;
					}
				}
				
				int pos = tmp.indexOf("tbs=simg:CAQ");
				
				if(pos < 0){
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
					
					return;
				}
				
				tmp = tmp.substring(pos);
				
				pos = tmp.indexOf("\"");
				if(pos >= 0){
					tmp = tmp.substring(0, pos);
				}
				
				String tbs = tmp;
				
				pos = tbs.indexOf("&amp;");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				pos = tbs.indexOf("\"");
				if(pos >= 0){
					tbs = tbs.substring(0, pos);
				}
				
				String q = "";
				
				pos = tmp.indexOf("&amp;q=");
				if(pos >= 0){
					q = tmp.substring(pos+5);
					
					pos = q.indexOf("&amp;");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
					
					pos = q.indexOf("\"");
					if(pos >= 0){
						q = q.substring(0, pos);
					}
				}
				
				String intentUrl2 = "http://www.google.com/search?tbm=isch&" + tbs + "&" + q;
				
				String lang = "";
				intentUrl2 += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					if(intentUrl2.indexOf("&safe=") <0){
						intentUrl2 += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2));
				
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
			    
			    progressDialog.dismiss();
            }catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	try{
								Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){
			            	}
			            }
			        });
				}catch(Exception e1){
				}
            }
        }
    };
	
	/**
	 * Opens the page the search service ends on for the current image, started by the IMAGE_INFO
	 * menu item. Instead of parsing the HTML, it reads from the HTTP context the last request sent
	 * after any redirects the client followed, and opens that address.
	 */
	protected Runnable runGoogleImageInfo = new Runnable(){
		public void run() {
			String intentUrl = "";
			try{
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
				
				_safe = config.getString("google_safe", "");
				
				String url = messages.get(mNowPos).getImage();
				if(!isExistBlobBitmap(url))
				{
					url = messages.get(mNowPos).getThumbnail();
				}
				
				if(!url.substring(0, "http://".length()).equals("http://") && !url.substring(0, "https://".length()).equals("https://")){
					url = "http://" + url;
				}
				
				intentUrl = "http://www.google.com/searchbyimage?image_url=";
				intentUrl += URLEncoder.encode(url, "UTF-8");
				
				String lang = Locale.getDefault().toString();
				if(lang.equals(Locale.CHINA.toString()) || lang.equals(Locale.TAIWAN.toString())){
					// Chinese locales keep their region
				}else if(lang.indexOf("_") >= 0){
					lang = lang.substring(0,lang.indexOf("_"));
				}
				intentUrl += "&hl=" + lang;
				
				if(_safe != null && !_safe.equals("")){
					intentUrl += "&safe=" + _safe;
				}
				
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGetObj = new HttpGet(intentUrl);
				
				httpGetObj.addHeader("User-Agent", userAgent);
				
				client.getParams().setParameter("http.useragent", userAgent);
				// The context collects the attributes read below: the last request sent and its
				// target host.
				HttpContext context = new BasicHttpContext();
				
				HttpResponse res = client.execute(httpGetObj, context);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				String tmp = "";
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if(tmp.indexOf("tbs=simg:CAQ") >= 0){
						break;
					}
				}
				
				// If the client followed redirects, these are the final request and host rather
				// than the ones built above.
				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
				HttpHost currentHost = (HttpHost)  context.getAttribute("http.target_host");
			    
			    if(currentReq.getURI().isAbsolute()){
			    	intentUrl = currentReq.getURI().toString();	
			    }else{
			    	intentUrl = currentHost.toURI() + currentReq.getURI();
			    }
			    
			    // The final address may have lost the safe parameter during redirects, so it is
			    // added again when absent.
			    if(_safe != null && !_safe.equals("")){
					if(intentUrl.indexOf("&safe=") <0){
						intentUrl += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
				
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
				
				progressDialog.dismiss();
			}catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            }
			        });
				}catch(Exception e1){
				}
			}
		}
	};
	
	/**
	 * Local-mode counterpart of runGoogleImageInfo: it uploads the file at the current path and
	 * opens the address the upload ended on after redirects.
	 */
	private Runnable runGoogleImageInfoLocal = new Runnable() {
        public void run() {
            try
			{
            	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
            	_safe = config.getString("google_safe", "");
            	
            	MultipartEntity entity  = new MultipartEntity();
				String path = messages.get(mNowPos).getImage();
		
			    entity.addPart("encoded_image", new FileBody(new File(path)));
			    entity.addPart("btnG", new StringBody("search"));
			
		    	String intentUrl = "http://www.google.com/searchbyimage/upload";

			    HttpClient client = new DefaultHttpClient();
			    HttpPost httpGetObj  = new HttpPost(intentUrl);
				
			    httpGetObj.setEntity(entity);
			    
			    //User Agent
				httpGetObj.addHeader("User-Agent", userAgent);
				
				client.getParams().setParameter("http.useragent", userAgent);
				HttpContext context = new BasicHttpContext();
				
				HttpResponse res = client.execute(httpGetObj, context);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				res.getEntity().writeTo(os);
				
				int intRetry = 0;
				String tmp = "";
				
				for(intRetry = 0; intRetry <= 50; intRetry++){
					if(intRetry > 0){
						Thread.currentThread().sleep(200);
					}
					tmp = os.toString();
					if(tmp.indexOf("tbs=simg:CAQ") >= 0){
						break;
					}
				}
				
				// Same redirect handling as runGoogleImageInfo; the final address depends on where
				// the upload response led.
				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
				HttpHost currentHost = (HttpHost)  context.getAttribute("http.target_host"); 
			    
			    String intentUrl2 = "";
			    
			    if(currentReq.getURI().isAbsolute()){
			    	intentUrl2 = currentReq.getURI().toString();	
			    }else{
			    	intentUrl2 = currentHost.toURI() + currentReq.getURI();
			    }
			    
			    if(_safe != null && !_safe.equals("")){
					if(intentUrl2.indexOf("&safe=") <0){
						intentUrl2 += "&safe=" + _safe;
					}
				}
				
				Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2));
				
				if(_webviewApp != null && _webviewActivity != null){
					if(!_webviewApp.equals("") && !_webviewActivity.equals("")){
						viewMessage.setClassName(_webviewApp, _webviewActivity);
					}
				}
				
				startActivity(viewMessage);
			    
			    progressDialog.dismiss();
            }catch(Exception e){
				try{
					e.printStackTrace();
					progressDialog.dismiss();
					
					handler.post(new Runnable() {
			            public void run() {
			            	Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
			            }
			        });
				}catch(Exception e1){
				}
            }
        }
    };

    /**
     * alphaHide fades the gallery from 1 to 0 and alphaDisp from 0 to 1, each over FADE_TIME;
     * alphaDispSoon holds full opacity for 1 ms and is used by stopSlideshow to end a fade at
     * once.
     */
    protected AlphaAnimation alphaHide,alphaDisp,alphaDispSoon;
	protected WindowManager wm;
	protected float SwipeRate = (float) 0.3;
	
	protected float firstTouch;
	/**
	 * Default save folder with a trailing slash; onCreate replaces it with the save_path extra.
	 */
	protected String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/";
	protected boolean isFlip = false;
	/**
	 * True while a context menu is being built or its item handled; onContextItemSelected resets
	 * it.
	 */
	protected boolean mblnExec = false;
    
    /**
     * Any exception during setup, such as a missing messages extra or a non-numeric POS, finishes
     * the activity instead of showing an empty screen.
     */
    @Override
    public void onCreate(Bundle icicle){
    	try{
	    	super.onCreate(icicle);
	        mContext = this;        
	        mActivity = this;
	        mHandler = new Handler();  
	        objLock = new Object();

	        // When present, POS is the index to open and no slideshow starts; when absent, the
	        // slideshow starts unless there is only one image.
	        String pos = getIntent().getStringExtra("POS");
	        
	        //ステータスバーを消す
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // Window features must be requested before setContentView, which is why this precedes
	        // the layout choice below.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        // API levels above 4 get the multi layouts; showFeed and getView make the same split,
	        // so the three must stay consistent.
	        if(Build.VERSION.SDK_INT > 4){
	        	setContentView(R.layout.act_slideshow_multi);
	        }else{
	        	setContentView(R.layout.act_slideshow);
	        }
	        
	        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        
	        // Missing extra gives a null msgs, and the call below throws into the catch, which
	        // finishes the activity.
	        CommonMessages msgs = (CommonMessages) getIntent().getSerializableExtra("messages");
			messages = msgs.getMessages();
	        
			_dbName = getIntent().getStringExtra("db_name");
			_dbVersion = getIntent().getIntExtra("db_version", 1);
			
			// The database named by the intent holds the image_cache table that the cache lookups
			// query; the version defaults to 1.
			helper = new CommonDatabaseHelper(mContext, _dbName, _dbVersion);
			_ReadDb = helper.getReadableDatabase();
			
			// Kept as a fallback value; every search runnable reloads it from preferences.
			_safe = getIntent().getStringExtra("google_safe");
			_webviewApp = getIntent().getStringExtra("webview_app");
			_webviewActivity = getIntent().getStringExtra("webview_activity");
			_LocalMode = getIntent().getBooleanExtra("LocalMode", false);
			
			// Replaces the default path; without the extra it becomes null, and a later save
			// builds its path from that null.
			SD_FILEPATH = getIntent().getStringExtra("save_path");
			
			alphaHide = null;
			// setFillAfter with setFillEnabled keeps the final alpha after an animation ends, so
			// the gallery stays hidden after alphaHide until alphaDisp runs.
			alphaHide = new AlphaAnimation(1, 0);
			alphaHide.setDuration(FADE_TIME);
			alphaHide.setFillAfter(true);
			alphaHide.setFillEnabled(true);
			
			alphaDisp = null;
			alphaDisp = new AlphaAnimation(0, 1);
			alphaDisp.setDuration(FADE_TIME);
			alphaDisp.setFillAfter(true);
			alphaDisp.setFillEnabled(true);
			
			// A 1 ms animation at full opacity: starting it replaces a running fade and leaves the
			// gallery fully visible.
			alphaDispSoon = new AlphaAnimation(1, 1);
			alphaDispSoon.setDuration(1);
			alphaDispSoon.setFillAfter(true);
			alphaDispSoon.setFillEnabled(true);
			
			mImageGrid = (CommonGallery) findViewById(R.id.SlideGallery);	        
	        // Selection is the hub of both modes: in a slideshow it shows the preloaded bitmap and
	        // fades in, and the fade-in's end calls playSlideshow for the next step; otherwise it
	        // starts a DownloadTask for the selected position.
	        mImageGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	        {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// During a slideshow, a selection whose image no step has loaded yet, such as the
					// gallery's first one, is left to the step that loads it.
					if(mblnSlideshow && messages.get(position).getImageBitmap() == null){
						return;
					}
					mNowPos = position;
					// Frees bitmaps around the new position before the new one is shown, keeping
					// only the selection, and its neighbours outside a slideshow.
					recycleGallery(position);
					
					CommonGlobalVariable.getInstance().setEnd(true);
					
					if(mblnSlideshow){
						Bitmap bit = null;
						
						bit = messages.get(position).getImageBitmap();
						// A bitmap already recycled, for example by recycleGallery, cannot be
						// drawn, so it is reloaded from the cache by its image URL.
						if(bit != null){
							if(bit.isRecycled()){
								messages.get(position).setImageBitmap(null);
								bit = getBlobBitmap(messages.get(position).getImage());
							}
						}else{
							messages.get(position).setImageBitmap(null);
						}
						
						if(bit != null){
							ViewHolder holder = (ViewHolder) view.getTag();
			            	holder.imageView.setImageBitmap(bit);
			            	messages.get(position).setImageBitmap(bit);
							holder.imageView.setTag(messages.get(position).getImage());
							holder.imageView.setVisibility(View.VISIBLE);
							holder.waitBar.setVisibility(View.GONE);
						}
		        		
	        			// The listener is replaced on each selection, so only the latest
	        			// selection's fade-in continues the slideshow.
	        			alphaDisp.setAnimationListener(new Animation.AnimationListener() {
		        			public void onAnimationStart(Animation animation) {
		        				
		        			}
		        			
		        			public void onAnimationRepeat(Animation animation) {
		        				
		        			}
		        			
		        			public void onAnimationEnd(Animation animation) {
		        				try{
				        			if(mblnSlideshow){
				        				playSlideshow();
				        			}
		        				}catch(Exception e){
		        				}
		        			}
		        		});
		        		
		        		mImageGrid.startAnimation(alphaDisp);
					}else{
						if(view != null){
							ViewHolder holder = (ViewHolder) view.getTag();
			            	if(holder != null){
			            		// cancel(true) also interrupts the old task's thread; the task
			            		// checks isCancelled at several points and returns early.
			            		if(task != null){
			            			task.cancel(true);
			            			task = null;
			            		}
			            		
		                		task = new DownloadTask(getApplicationContext(), position);
			            		task.setImageView(holder.imageView);
			            		task.setProgress(holder.waitBar);
			            		task.setNotFoundImage(mNotFoundImage);
			            		task.execute(messages.get(position).getImage());
			            	}
						}
						
						Log.d("onItemSelected","onItemSelected : " + String.valueOf(mNowPos));
					}
	        	}
	        	
	        	public void onNothingSelected(AdapterView<?> arg0){	}});
	        
	        mTouch = (LinearLayout) findViewById(R.id.TouchLinear);
	        
	        // The seconds between slideshow images; the default of 3 gives 3000 ms.
	        mintChangeSec = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("CHANGE_SEC", 3);
			mintChangeTime = mintChangeSec * MM_SEC;

	        mTouch.setOnTouchListener((View.OnTouchListener)this);
	        
	        mNotFoundImage = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
	        
	        holders = new ArrayList<ViewHolder>();
	        
	        // A long press on the gallery opens the context menu built in onCreateContextMenu.
	        registerForContextMenu(mImageGrid);
	        
	        // The adapter must be in place before setSelection or startSlideshow below, as both
	        // index into the gallery.
	        showFeed();
	        
	        // A single image is just shown; with two or more, the slideshow starts at once.
	        if(pos == null){
	        	if(messages.size() == 1){
	        		mNowPos = 0;
		            mImageGrid.setSelection(mNowPos);
	        	}else{
	        		startSlideshow();
	        	}
	        }else{
	        	// Integer.valueOf throws on text that is not a number, which ends in the catch and
	        	// finishes the activity.
	        	mNowPos = Integer.valueOf(pos);
		        mImageGrid.setSelection(mNowPos);
	        }
    	}catch(Exception e){
			e.printStackTrace();
			Log.d(LOG_TAG,"onCreate finish");
			finish();
		}
    }
    
	/**
	 * Closes the screen when no message list is loaded, for example when onCreate failed before
	 * reading it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try{
			if(messages == null){
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * Recycles bitmaps within five places of the position, except those the mode keeps. Example:
     * position 7 outside a slideshow visits 2 to 12 and recycles 2–5 and 9–12, keeping 6, 7 and 8;
     * in a slideshow only 7 is kept. Bitmaps further away are not touched.
     */
    private void recycleGallery(int position){
		try{
			Log.d(LOG_TAG,"recycleGallery 実行 " + String.valueOf(position));
			
			int intPre = 5;
			int intAft = 5;
			
			int start = position - intPre;
			int end = position + intAft;
			
			// Outside a slideshow the neighbours stay loaded, so a swipe can show them without a
			// reload.
			int range = 0;
			if(!mblnSlideshow){
				range = 1;
			}else{
				range = 0;
			}
			
			if(start < 0){
				start = 0;
			}
			if(end >= messages.size()){
				end = messages.size() - 1;
			}
			
			// start and end have been clamped to the list, so a position near either end visits
			// fewer items.
			for(int i=start; i<=end; i++){
				if(Math.abs(i - position) > range){
					Log.d(LOG_TAG,"recycle 実行 " + String.valueOf(i));
					recycleBitmap(i);
				}
			}
			
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Runs on the caller's thread, so it is done before onDestroy drops the messages. It cancels
     * the download, then recycles every message bitmap and the shared not-found image.
     */
    private void recycleAll(){
		try{
			new Thread(new Runnable(){
				public void run(){
					try{
						if(task != null){
		            		task.cancel(true);
		            	}
						
						if(messages != null){
							for(int i=0; i<messages.size(); i++){
								Log.d(LOG_TAG,"recycle 実行 " + String.valueOf(i));
								recycleBitmap(i);
							}
						}
						
						// onDestroy later checks this field again, so nulling it here prevents a
						// second recycle of the placeholder.
						if(mNotFoundImage != null){
							mNotFoundImage.recycle();
							mNotFoundImage = null;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).run();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Builds the menu only when the pressed image reports getLongTapFlg as true; otherwise it
     * returns with no items, and Android does not show an empty context menu.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		try{
			Log.d(LOG_TAG,"onCreateContextMenu");
			
			mImageGrid.getChildAt(mImageGrid.getSelectedItemPosition());
			
			MatrixImageView miv = null;
			
			if(view != null){
				miv = (MatrixImageView) view.findViewById(R.id.IGR_GalleryImage);
				if(miv != null){
					Boolean longTap = miv.getLongTapFlg();
					if(!longTap){
						return;
					}
				}
			}
			
			super.onCreateContextMenu(menu,view,info);
			AdapterView.AdapterContextMenuInfo cmi=(AdapterView.AdapterContextMenuInfo)info;
			
			// The slideshow stops while the menu is open, so mNowPos stays on the image the chosen
			// action targets.
			stopSlideshow();
			mblnExec = true;
			
			// Item ids are enum ordinals and items are added in ordinal order, so getItem(ordinal)
			// below finds the matching item and onContextItemSelected maps ids back through
			// values().
			menu.add(0, CommonConMenuKeyword.PAGE.ordinal(), CommonConMenuKeyword.PAGE.ordinal(), R.string.common_open_page);
			menu.add(0, CommonConMenuKeyword.IMAGE.ordinal(), CommonConMenuKeyword.IMAGE.ordinal(), R.string.common_image);
			menu.add(0, CommonConMenuKeyword.SAVE.ordinal(), CommonConMenuKeyword.SAVE.ordinal(), R.string.common_save_image);
			menu.add(0, CommonConMenuKeyword.WALLPAPER.ordinal(), CommonConMenuKeyword.WALLPAPER.ordinal(), R.string.common_wallpaper);
			menu.add(0, CommonConMenuKeyword.MORE_SIZE.ordinal(), CommonConMenuKeyword.MORE_SIZE.ordinal(), R.string.common_googleMoreSize);
			menu.add(0, CommonConMenuKeyword.SIMILAR.ordinal(), CommonConMenuKeyword.SIMILAR.ordinal(), R.string.common_googleSimilar);
			menu.add(0, CommonConMenuKeyword.IMAGE_INFO.ordinal(), CommonConMenuKeyword.IMAGE_INFO.ordinal(), R.string.common_googleImage);
			
			String path = messages.get(mNowPos).getLink();
			
			// Without a link there is no page to open, so that item is hidden.
			if(path == null || path.equals("")){
				menu.getItem(CommonConMenuKeyword.PAGE.ordinal()).setVisible(false);
			}
			
			messages.get(mNowPos).getImage();
			
			// In local mode the image string is a file path, so opening a page, opening the image
			// URL and saving do not apply.
			if(_LocalMode){
				menu.getItem(CommonConMenuKeyword.PAGE.ordinal()).setVisible(false);
				menu.getItem(CommonConMenuKeyword.IMAGE.ordinal()).setVisible(false);
				menu.getItem(CommonConMenuKeyword.SAVE.ordinal()).setVisible(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * The declaration order sets the ordinals used as menu ids and positions; reordering changes
     * which item each id selects.
     */
    protected enum CommonConMenuKeyword {
    	PAGE, IMAGE, SAVE, WALLPAPER, MORE_SIZE, SIMILAR, IMAGE_INFO
    }
    
    /**
     * Dispatches on the chosen item's ordinal; every action applies to messages.get(mNowPos), the
     * image that was on screen when the menu opened.
     */
    public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		
		// values()[id] maps an id back to its enum value; an id not created by onCreateContextMenu
		// would be outside the array.
		CommonConMenuKeyword type = CommonConMenuKeyword.values()[item.getItemId()];
		
		 switch(type)
         {
	   		 case PAGE:
				try{
					String path = messages.get(mNowPos).getLink();
					
	            	if(!path.substring(0, "http://".length()).equals("http://") && !path.substring(0, "https://".length()).equals("https://")){
						path = "http://"+path;
					}
	            	
					Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
					startActivity(viewMessage);
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
				
				break;
				
			case IMAGE:
				try{
					String path = messages.get(mNowPos).getImage().toString();
					
	            	if(!path.substring(0, "http://".length()).equals("http://") && !path.substring(0, "https://".length()).equals("https://")){
						path = "http://"+path;
					}
	            	
	            	Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
					startActivity(viewMessage);
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
				
				break;
				
			// The dialog is shown on the UI thread before the worker starts; runSave dismisses it
			// and sets the field to null.
			case SAVE:
				try{
					progressDialog = new ProgressDialog(this);
		        	progressDialog.setCanceledOnTouchOutside(false);
		        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    	progressDialog.setMessage(getString(R.string.common_downloading));
				    progressDialog.setCancelable(true);
				    progressDialog.show();
				    
				    Thread thread = new Thread(runSave);
				    thread.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
				
			// Asks for confirmation first. The Yes thread posts straight to mHandler, so the cache
			// lookup, resize and setWallpaper all run on the main thread.
			case WALLPAPER:
				AlertDialog.Builder alertDialogBuilder_Wallpaper = new AlertDialog.Builder(this);
				alertDialogBuilder_Wallpaper.setMessage(R.string.common_ask_set_wallpaper);
				
				alertDialogBuilder_Wallpaper.setPositiveButton(R.string.common_wallpaper_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try{
					        		mHandler.post(new Runnable() {
								        public void run() {
								        	try{
												String path = messages.get(mNowPos).getImage();
												
												if(!_LocalMode){
													if(!path.substring(0, "http://".length()).equals("http://") && !path.substring(0, "https://".length()).equals("https://")){
														path = "http://"+path;
													}
												}
												
												// Only a cached image can become the wallpaper; an
												// image missing from image_cache shows the
												// cannot-get-image toast.
												Bitmap bit = getBlobBitmap(path);
												
												if(bit != null){
													bit = resizeWallpaper(bit);
													// resizeWallpaper shapes the bitmap to the desired
													// wallpaper size according to the wp_sizing
													// preference; an IOException here shows the
													// cannot-get-image toast, other errors the error
													// toast.
													setWallpaper(bit);
													
													Toast.makeText(mContext, R.string.common_success_set_wp, Toast.LENGTH_LONG).show();
												}else{
													Toast.makeText(mContext, R.string.common_cannot_get_image, Toast.LENGTH_LONG).show();
												}
								        	}catch(IOException e){
								        		try{
													Toast.makeText(mContext, R.string.common_cannot_get_image, Toast.LENGTH_LONG).show();
												}catch(Exception e1){
												}
								        	}catch(Exception e){
								        		try{
													Toast.makeText(mContext, R.string.common_error_set_wp, Toast.LENGTH_LONG).show();
												}catch(Exception e1){
												}
								        	}
								        }
					        		});
								}catch(Exception ex){
								}
							}
						}).start();
					}
				});
				
				alertDialogBuilder_Wallpaper.setNeutralButton(R.string.common_wallpaper_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				
				alertDialogBuilder_Wallpaper.setCancelable(true);
		    	AlertDialog alertDialog = alertDialogBuilder_Wallpaper.create();
				alertDialog.show();
				
				break;
				
			// Picks the upload variant in local mode and the URL variant otherwise; both dismiss
			// the dialog themselves. SIMILAR and IMAGE_INFO below follow the same pattern.
			case MORE_SIZE:
				try{
					progressDialog = new ProgressDialog(mContext);
		        	progressDialog.setCanceledOnTouchOutside(false);
		        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    	progressDialog.setMessage(getString(R.string.common_loading));
				    progressDialog.setCancelable(true);
				    progressDialog.show();
				    
				    Thread thread = null;
				    
				    if(_LocalMode){
				    	thread = new Thread(runGoogleMoreSizeLocal);
				    }else{
				    	thread = new Thread(runGoogleMoreSize);
				    }
				    
				    thread.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
				
			case SIMILAR:
				try{
					progressDialog = new ProgressDialog(mContext);
		        	progressDialog.setCanceledOnTouchOutside(false);
		        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    	progressDialog.setMessage(getString(R.string.common_loading));
				    progressDialog.setCancelable(true);
				    progressDialog.show();
				    
				    Thread thread = null;
				    
				    if(_LocalMode){
				    	thread = new Thread(runGoogleSimilarLocal);
				    }else{
				    	thread = new Thread(runGoogleSimilar);
				    }
				    
				    thread.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
				
			case IMAGE_INFO:
				try{
					progressDialog = new ProgressDialog(mContext);
		        	progressDialog.setCanceledOnTouchOutside(false);
		        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    	progressDialog.setMessage(getString(R.string.common_loading));
				    progressDialog.setCancelable(true);
				    progressDialog.show();
				    
				    Thread thread = null;
				    
				    if(_LocalMode){
				    	thread = new Thread(runGoogleImageInfoLocal);
				    }else{
				    	thread = new Thread(runGoogleImageInfo);
				    }
				    
				    thread.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
	        }
		 
		 // Runs after every branch, including ones whose background work is still running.
		 mblnExec = false;
		 
		 return true;
    }
    
    /**
     * Builds one map per message, binding the image string to the key viewImage, and hands the
     * list to a ListTemplateAdapter; any error sends the task to the background rather than
     * crashing.
     */
    private void showFeed()
	{
    	int intCnt = 0;
    	String strImage = "";
		try
		{
			System.out.println("showFeed1");
			
			adapter = null;
			String[] from_template = new String[] { "viewImage"};
			int[] to_template = new int[] { R.id.IGR_GalleryImage };
			CommonGallery list_group = (CommonGallery) findViewById(R.id.SlideGallery);
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			
			System.out.println("showFeed4");
			
			// The list order matches messages, so a gallery position indexes both lists.
			for(CommonMessage msg: messages)
	        {
				if(strImage.equals("")){
					strImage = msg.getImage();
				}
				
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("viewImage", msg.getImage());

                data.add(map);
                intCnt = intCnt + 1;
	        }
			
			if(Build.VERSION.SDK_INT > 4){
	        	adapter = new ListTemplateAdapter(getApplicationContext(), data, R.layout.act_slideshow_multi, from_template, to_template);
	        }else{
	        	adapter = new ListTemplateAdapter(getApplicationContext(), data, R.layout.act_slideshow, from_template, to_template);
	        }
			
			// With no messages the gallery gets no adapter and stays empty.
			if (data != null && data.size() > 0)
			{
				adapter.setListData(data);
				list_group.setFocusable(false);
				list_group.setAdapter(adapter);
			}
		}
		catch (Throwable e)
		{
			Log.d(LOG_TAG,"showFeed finish moveTaskToBack");
			moveTaskToBack(true);
		}
	}
    
    /**
     * SimpleAdapter that replaces the default binding: getView sizes each item to the display and
     * shows a bitmap from memory or the cache, leaving the wait bar up otherwise.
     */
    private class ListTemplateAdapter extends SimpleAdapter {

		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> items;
		
		private int _pos = -1;
		 
        public ListTemplateAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void setListData(ArrayList<Map<String, Object>> data) {
            this.items = data;
        }
			
		/**
		 * Returns the view for one gallery position, reusing convertView and its ViewHolder when
		 * given and inflating a new row otherwise.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			try{
				// While the activity finishes, the view is returned as it is, without touching
				// bitmaps that onDestroy is releasing.
				if(mActivity.isFinishing()){
					return v;
				}
				
				Log.d("getView",String.valueOf(position));
				
				_pos = position;
				
				ViewHolder holder = null;
				
				// A new row gets a ViewHolder stored as its tag, so later calls that reuse the row
				// skip the findViewById lookups.
				if(v==null){
					if(Build.VERSION.SDK_INT > 4){
			        	v = inflater.inflate(R.layout.image_gallery_rowdata_multi, null);
			        }else{
			        	v = inflater.inflate(R.layout.image_gallery_rowdata, null);
			        }
			        holder = new ViewHolder();
			        holder.element = (LinearLayout) v.findViewById(R.id.IGR_LinearLayout);
			        holder.imageView = (MatrixImageView) v.findViewById(R.id.IGR_GalleryImage);
			        holder.waitBar = (LinearLayout) v.findViewById(R.id.IGR_GalleryWaitBar);
			        v.setTag(holder);
			        
			        // Recorded so onDestroy can release this holder's image view.
			        holders.add(holder);
			        
			        Log.d(LOG_TAG, "new ViewHolder");
				}else{
					holder = (ViewHolder) v.getTag();
				}
				
				// Later bindings of the same reused view overwrite other positions' entries with
				// this view.
				positionView.put(position, v);
				
		        String imageUrl = items.get(position).get("viewImage").toString();
		
		        holder.url = imageUrl;
		        holder.pos = position;
		        
		        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        Display disp = windowmanager.getDefaultDisplay();
		        
        		int width = disp.getWidth(); // max x
        		int height = disp.getHeight(); // max y
		        
        		// Every item is sized to the full display, so the gallery shows one image at a
        		// time.
        		Gallery.LayoutParams lp = new Gallery.LayoutParams(width, 
						height);
        		
			    holder.element.setLayoutParams (lp);
			    holder.imageView.setMaxWidth(width);
			    holder.imageView.setMinimumWidth(width);
			    holder.imageView.setMaxHeight(height);
			    holder.imageView.setMinimumHeight(height);
			    
			    if(task != null){
			    	if(task.getPos() == position){
			    		if(!task.isCancelled()){
			    			if(!task.isFinished()){
			    			}
			    		}
			    	}
			    }
			    
		        Log.d("ListTemplateAdapter","recycle 実行 getView" + String.valueOf(position));
		        
		        // Resets the reused view to its waiting state, image hidden and wait bar shown; it
		        // stays so until a bitmap is found below or a DownloadTask shows one.
		        holder.imageView.setImageDrawable(null);
				holder.imageView.setTag(imageUrl);
				holder.imageView.setVisibility(View.GONE);
				holder.waitBar.setVisibility(View.VISIBLE);
				
				CommonGlobalVariable.getInstance().setEnd(true);
				
				try{
					Bitmap bit = null;
					
					// Prefers the bitmap held in memory; a missing or recycled one is looked up in
					// the cache by URL, and the message keeps whatever was found.
					bit = messages.get(position).getImageBitmap();
					if(bit != null){
						if(bit.isRecycled()){
							bit = getBlobBitmap(imageUrl);
							messages.get(position).setImageBitmap(null);
						}
					}else{
						bit = getBlobBitmap(imageUrl);
						messages.get(position).setImageBitmap(null);
					}
					
					if(bit != null){
						holder.imageView.setImageBitmap(bit);
		            	messages.get(position).setImageBitmap(bit);
						holder.imageView.setTag(imageUrl);
						holder.imageView.setVisibility(View.VISIBLE);
						holder.waitBar.setVisibility(View.GONE);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return v;
		}

	}
	
	/**
	 * Removes the characters < > : * ? " / \ and |, which file systems commonly forbid. The text
	 * appended first consists only of removed characters, so it never appears in the result.
	 * Example: a:b?.png becomes ab.png. Returns null if any step throws.
	 */
	protected String replaceFileName(String fileName){
		try{
			fileName += "****\\?";
			fileName = fileName.replaceAll("<","");
			fileName = fileName.replaceAll(">","");
			fileName = fileName.replaceAll(":","");
			fileName = fileName.replaceAll("\\*","");
			fileName = fileName.replaceAll("\\?","");
			fileName = fileName.replaceAll("\"","");
			fileName = fileName.replaceAll("/","");
			fileName = fileName.replaceAll("\\\\","");
			fileName = fileName.replaceAll("\\|","");
		}catch(Exception e){
			e.printStackTrace();
			fileName = null;
		}
		
		return fileName;
	}
	
	/**
	 * Fetches the URL and decodes only the image header to get its MIME type, such as image/jpeg.
	 * It returns null for a status of 400 or above, a body that does not decode, or any error; the
	 * client is shut down in every case.
	 */
	protected String getMimeType(String url){
		String s = null;
		HttpClient client = new DefaultHttpClient();
		
		try{
			
			HttpGet getMethod = new HttpGet();
			
			getMethod.setURI(new URI(url));  
			HttpResponse resp = client.execute(getMethod);  

	        // Status codes below 400 include redirects that were not followed; their bodies
	        // usually do not decode and give null.
	        if(resp.getStatusLine().getStatusCode() < 400) {
	        	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp.getEntity());
	        	
				//BitmapFactory.Optionsでエラーになる可能性あるので、コピーする
				InputStream isTmp =  bufHttpEntity.getContent();
				
				if(isTmp == null){
					s = null;
				}else{
				
					BufferedInputStream is = new BufferedInputStream(isTmp, 1024 * 256);
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// With inJustDecodeBounds no pixels are allocated, and outMimeType is filled
					// from the header alone.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, opt);
					
					s = opt.outMimeType;
				}
	        }
		}catch(Exception e){
			e.printStackTrace();
			s = null;
		}finally{
			client.getConnectionManager().shutdown();
		}
		
		return s;
	}

	/**
	 * Touching the overlay during a slideshow stops it. The event is never consumed.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		try{
			Log.d("onTouch","test onTouch 1");
			if(v == mTouch){
				if(mblnSlideshow){
					//タッチでスライドショー停止
					Log.d("onTouch","onTouch stopSlideshow");
					stopSlideshow();
				}
			}
			
			if(!mblnSlideshow){
				CommonGlobalVariable.getInstance().setEnd(true);
			}
			Log.d("onTouch","onTouch 2");
			
			System.out.println("Slide onTouch");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Returning false lets the touch continue to the views below, so swiping the gallery still
		// works.
		return false;
	}
	
	/**
	 * Leaving the screen stops the slideshow and lets the screen turn off again.
	 */
	@Override
	protected void onPause()
	{
		try{
			super.onPause();
			stopSlideshow();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	public void startSlideshow()
	{
		mblnSlideshow = true;	
		// Keeps the screen on for the length of the slideshow; stopSlideshow and onPause clear the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// スライドショーの開始処理
		mintChangeTime = 0;
		// The index starts at -1 so that the first advance in playSlideshow lands on 0. Together
		// with the zero delay above, the first image shows as soon as it is loaded.
		mNowPos = -1;
		playSlideshow();
	}
	
	/**
	 * Resumes from the current image. It is called on a worker thread by the START menu item, so
	 * the window flag change is posted to mHandler; the first change waits the full delay because
	 * mintChangeTime is not zeroed.
	 */
	public void restartSlideshow()
	{
		try{
			mblnSlideshow = true;
			
			// Window flags must be changed on the UI thread, and this method runs on a worker
			// thread.
			mHandler.post(new Runnable() {
				public void run(){
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			
			playSlideshow();
		}catch(Exception e){
		}
	}
	
	/**
	 * One slideshow step: a worker thread loads the next image, then posts a delayed fade-out
	 * whose end selects that image. onItemSelected shows it, fades in and calls this method again,
	 * so the loop continues until mblnSlideshow is false.
	 */
	public void playSlideshow()
	{
		
		try{
			if(mblnSlideshow)
			{
				// Captured before the preference reload at the end of this method, so the worker
				// uses the delay in force when the step began.
				final int changeTime = mintChangeTime;
				new Thread(new Runnable(){
					public void run()
					{
						try{
							if(mblnSlideshow){
								// Wraps to the start: with 4 messages and mNowPos 3, pos becomes
								// 0, so the slideshow repeats.
								int pos = mNowPos + 1;
								if(pos > messages.size()-1){
									pos = 0;
								}
								
								String url = messages.get(pos).getImage();
								
								Bitmap bit = null;
								
								// A cache hit decodes the stored bitmap and needs no network.
								if(isExistBlobBitmap(url)){
									bit = getBlobBitmap(url);
									messages.get(pos).setImageBitmap(bit);
								}else{
									// Downloads, resizes to the display and queues a cache write;
									// it returns null on failure.
									bit = getBitmap(url, true, null);
									
									// An image that cannot be loaded is skipped. mNowPos moves
									// onto it and the method runs again, so the next try uses the
									// index after it, with no fade and no delay. When a whole round
									// of images fails, the slideshow stops.
									if(bit == null || bit == mNotFoundImage){
										mNowPos = pos;
										if(++mintSkipCount < messages.size()){
											playSlideshow();
										}else{
											mHandler.post(new Runnable(){
												public void run(){
													stopSlideshow();
												}
											});
										}
										return;
									}else{
										messages.get(pos).setImageBitmap(bit);
									}
								}
								
								// A loaded image ends any run of skips.
								mintSkipCount = 0;
								if(mblnSlideshow){
									// stopSlideshow calls setCancel on this runnable, so a step
									// that is still waiting does nothing when it fires.
									mSlideRunnable = new CommonRunnable(){
										public void run(){
											try{
												if(!isCancel()){
													alphaHide.setAnimationListener(new Animation.AnimationListener() {
									        			public void onAnimationStart(Animation animation) {
									        				if(!mblnSlideshow){
									        					stopSlideshow();
									        				}
									        			}
						
									        			public void onAnimationRepeat(Animation animation) {
									        			}
									        			
									        			public void onAnimationEnd(Animation animation) {
									        				try{
									        					if(!mblnSlideshow){
									        						stopSlideshow();
									        					}else{
										        					// Recomputed from mNowPos, which no other selection
										        					// has changed while the slideshow ran, so it gives
										        					// the same index loaded above.
										        					int pos = mNowPos + 1;
										        					if(pos > messages.size()-1){
										        						pos = 0;
										        					}
										        					
										        					// The first image's position is already selected, so
										        					// it is shown through the listener.
										        					if(mImageGrid.getSelectedItemPosition() == pos){
										        						mImageGrid.getOnItemSelectedListener().onItemSelected(mImageGrid, mImageGrid.getSelectedView(), pos, pos);
										        					}else{
										        						// Selecting the position leads to onItemSelected,
										        						// which fades the gallery in and starts the next
										        						// step.
										        						mImageGrid.setSelection(pos, false);
										        					}
									        					}
									        				}catch(Exception e){
									        					e.printStackTrace();
									        				}
									        			}
									        		});
													
													mImageGrid.startAnimation(alphaHide);
												}
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									};
									
									// Waits mintChangeTime milliseconds before the fade-out: 0 for
									// the first image after startSlideshow, CHANGE_SEC times 1000
									// after that.
									mHandler.postDelayed(mSlideRunnable, changeTime);
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}).start();
				
				// The delay is reloaded from preferences only after the step above has taken it. So
				// the zero set by startSlideshow applies to the first image only, and later images
				// wait CHANGE_SEC seconds.
				mintChangeSec = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("CHANGE_SEC", 3);
				mintChangeTime = mintChangeSec * MM_SEC;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the loop at its next check, cancels the pending fade step, shows the gallery fully at
	 * once and lets the screen turn off. Safe to call when no slideshow runs.
	 */
	public void stopSlideshow()
	{
		try{
			mblnSlideshow = false;
			mintSkipCount = 0;
			
			if(mSlideRunnable != null){
				mSlideRunnable.setCancel(true);
			}
			
			// Replaces any running fade, so the gallery does not stay hidden if the slideshow
			// stops during a fade-out.
			mImageGrid.startAnimation(alphaDispSoon);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){
        }
	}
	
	/**
	 * Decodes the whole byte array; BitmapFactory returns null when the bytes are not an image.
	 */
	protected static Bitmap data2bmp(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * Rebuilt each time the menu opens, so it offers Start or Stop according to the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		menu.clear();
		menu.add(0, CommonSlideshowMenuType.BACK.ordinal(), CommonSlideshowMenuType.BACK.ordinal(), R.string.common_back).setIcon(android.R.drawable.ic_menu_revert);
		
		// With only one image there is nothing to cycle through, so only Back is offered.
		if(messages.size() > 1){
			if(!mblnSlideshow){
				//停止しているとき
				menu.add(0, CommonSlideshowMenuType.START.ordinal(), CommonSlideshowMenuType.START.ordinal(), R.string.common_start).setIcon(android.R.drawable.ic_media_play);
			}else{
				//スライドショー中
				menu.add(0, CommonSlideshowMenuType.STOP.ordinal(), CommonSlideshowMenuType.STOP.ordinal(), R.string.common_stop).setIcon(android.R.drawable.ic_media_pause);
			}
		}
		
		return true;
	}
	
	/**
	 * Ordinals are the options menu ids; SETTING is never added to the menu, and its case does
	 * nothing.
	 */
	protected enum CommonSlideshowMenuType {
    	BACK, START, STOP, SETTING
    }

	/**
	 * Maps the item id back to the enum through its ordinal, as onPrepareOptionsMenu created it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		CommonSlideshowMenuType type = CommonSlideshowMenuType.values()[item.getItemId()];
		
		 switch(type)
         {
	   		case BACK:
	   			stopSlideshow();
				finish();
				break;
				
			case START:
				// restartSlideshow runs on its own thread, and the first load in playSlideshow
				// then runs on a further worker thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							restartSlideshow();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
				
				break;
				
			case STOP:
				stopSlideshow();
				break;
				
			case SETTING:
				break;
         }
		
		return true;
	}
    
    /**
     * Releases bitmaps, views, animations and the database before the activity goes away. The
     * order matters: the pending cache write is waited for first so that recycleAll can recycle
     * its bitmap too. Any exception still reaches super.onDestroy in the catch.
     */
    @Override
	public void onDestroy()
	{
		try{
			Log.d(LOG_TAG,"onDestroy");
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if(insertBlob != null){
				// Spins until the cache write reports finished; recycleBitmap skips a bitmap that
				// an unfinished write still holds.
				while(!insertBlob.isFinished()){
					continue;
				}
			}
			
			// Runs synchronously, so all bitmaps are recycled before messages is set to null
			// below.
			recycleAll();
			
    		if(mNotFoundImage != null){
    			mNotFoundImage.recycle();
    			mNotFoundImage = null;
    		}
	    	
    		// Dropping these references lets the runnables and the list be collected even if a
    		// worker thread still holds the activity.
    		messages = null;
    		mSlideRunnable = null;
    		runSave = null;
    		runGoogleSimilar = null;
	        runGoogleSimilarLocal = null;
			runGoogleMoreSize = null;
			runGoogleMoreSizeLocal = null;
	    	wm = null;
	    	mContext = null;
	    	mActivity = null;
	    	
			mTouch.setOnTouchListener(null);
			mTouch = null;
			
			// Holders created by getView may belong to rows the gallery no longer shows, so they
			// are released here as well as the current children below.
			if(holders != null){
				int size = holders.size();
				for(int i = 0; i < size; i++){
					ViewHolder holder = holders.get(i);
					
					if(holder != null){
						if(holder.imageView != null){
							holder.imageView.setImageDrawable(null);
							holder.imageView.setImageBitmap(null);
							holder.imageView.setTag(null);
							holder.imageView.destroy();
							Log.d(LOG_TAG, "imageView.destroy");
							holder.imageView = null;
						}
						
						holder.element = null;
						holder.waitBar = null;
						holder.url = null;
					}
				}
				holders.clear();
			}
			
			// Releases the rows still attached to the gallery, then detaches the listener, adapter
			// and context menu so no selection callback reaches fields already set to null.
			if(mImageGrid != null){
				for (int i=0;i < mImageGrid.getChildCount();i++)
			    {
			        ViewHolder holder = (ViewHolder) mImageGrid.getChildAt(i).getTag();
			        
			        if(holder != null){
			        	if(holder.imageView != null){
							holder.imageView.setImageDrawable(null);
							holder.imageView.setImageBitmap(null);
							holder.imageView.setTag(null);
							holder.imageView.destroy();
							Log.d(LOG_TAG, "imageView.destroy");
							holder.imageView = null;
						}
						
			        	holder.element = null;
			        	holder.waitBar = null;
			        	holder.url = null;
			        	
			        	mImageGrid.getChildAt(i).setTag(null);
			        	Log.d(LOG_TAG, "ViewHolder = null");
			        }
			    }
				
				// Removed first so that the adapter change on the next line fires no selection
				// into the released state.
				mImageGrid.setOnItemSelectedListener(null);
				Log.d(LOG_TAG, "setOnItemSelectedListener(null)");
	        	mImageGrid.setAdapter(null);
	        	unregisterForContextMenu(mImageGrid);
				mImageGrid = null;
			}
			
			if(alphaHide != null){
				alphaHide.setAnimationListener(null);
				alphaHide = null;
			}
			
			if(alphaDisp != null){
				alphaDisp.setAnimationListener(null);
				alphaDisp = null;
			}
			
			if(alphaDispSoon != null){
				alphaDispSoon.setAnimationListener(null);
				alphaDispSoon = null;
			}
			
			insertBlob = null;
	    	adapter = null;
	    	config = null;
	    	// recycleAll has already cancelled the task; here its view references are dropped so a
	    	// late onPostExecute has no views to touch.
	    	if(task != null){
	    		task.setImageView(null);
	    		task.setProgress(null);
	    		task.setNotFoundImage(null);
	    		task = null;
	    	}
	    	objLock = null;
	    	progressDialog = null;
	    	handler = null;
	    	
	    	_MediaScannerConnection = null;
			
	    	// Closed before the helper so the open handle is released first; failures are ignored
	    	// because the activity is ending.
	    	try{
				if(_ReadDb != null){
					_ReadDb.close();
				}
			}catch(Exception e){
			}
			_ReadDb = null;
			
			if(helper != null){
				try{
					helper.close();
				}catch(Exception e){
				}
			}
			helper = null;
			
			if(positionView != null){
				positionView.clear();
				positionView = null;
			}
	    	
			// Walks the whole layout from the root frame and drops every drawable and background.
			View v = findViewById(R.id.slideshow_frm);
			cleanupView(v);
			
			super.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
			try{
				super.onDestroy();
			}catch(Exception e2){
				
			}
		}
	}
    
    /**
     * Recursively detaches drawables from a view tree. The image-type branches are exclusive and
     * the first matching type wins; every view then loses its background, and a ViewGroup recurses
     * into each child.
     */
    public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if(view instanceof MatrixImageView ) {
			MatrixImageView miv = (MatrixImageView) view;
				miv.setImageDrawable(null);
				miv.destroy();
				Log.d(LOG_TAG, "MatrixImageView destroy");
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}

		// Applies to every view, including containers, before their children are visited.
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}
	
	/**
	 * Scales and crops a bitmap to the desired wallpaper size according to the wp_sizing
	 * preference, defaulting to no protrusion. An unknown value returns the bitmap unchanged; any
	 * error returns null.
	 */
	protected Bitmap resizeWallpaper(Bitmap bmp){
		Bitmap bitmap = null;
		
		try{
			int width = getWallpaperDesiredMinimumWidth();
			int height = getWallpaperDesiredMinimumHeight();
			
			float rate = 0.0f;
			
			float scaleX = 0.0f;
			float scaleY = 0.0f;
			
			Bitmap bitmap2 = null;
			int x = 0;
			int y = 0;
			
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String howto = config.getString("wp_sizing", getString(R.string.common_val_no_protrusion));
			
			// Fits the whole image inside: the smaller ratio wins. Example: target 960x800, image
			// 1200x600 gives ratios 0.8 and 1.33, so rate 0.8 scales to 960x480; y is then
			// (480-800)/2 = -160, and cutBitmap leaves 160-pixel bands above and below.
			if(howto.equals(getString(R.string.common_val_no_protrusion))){
				//はみ出さない
				if((float)width/bmp.getWidth() < (float)height/bmp.getHeight()){
					rate = (float)width/bmp.getWidth();
				}else{
					rate = (float)height/bmp.getHeight();
				}
				
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				
				bitmap2 = Bitmap.createBitmap(bmp,
						0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix,
						true);
				
				scaleX = bitmap2.getWidth();
				scaleY = bitmap2.getHeight();
				
				x = (int) ((scaleX - width)/2);
				y = (int) ((scaleY - height)/2);
				
				bitmap =  cutBitmap(bitmap2,
						x, y,
						width, height);
			}else if(howto.equals(getString(R.string.common_val_no_margin))){
				//余白なし
				if((float)width/bmp.getWidth() > (float)height/bmp.getHeight()){
					rate = (float)width/bmp.getWidth();
				}else{
					rate = (float)height/bmp.getHeight();
				}
				
				// Here the larger ratio wins so the image covers the target. With the same
				// example, rate 1.33 scales to 1600x800, x is 320, and 320 pixels are cut from
				// each side.
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				
				bitmap2 = Bitmap.createBitmap(bmp,
						0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix,
						true);
				
				scaleX = bitmap2.getWidth();
				scaleY = bitmap2.getHeight();
				
				x = (int) ((scaleX - width)/2);
				y = (int) ((scaleY - height)/2);
				
				bitmap =  cutBitmap(bitmap2,
						x, y,
						width, height);
			}else if(howto.equals(getString(R.string.common_val_fit_to_height))){
				//高さにあわせる
				rate = (float)height/bmp.getHeight();
				
				// Matches heights only; the width may end up cropped or banded, with the image
				// centred horizontally.
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				
				bitmap2 = Bitmap.createBitmap(bmp,
						0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix,
						true);
				
				scaleX = bitmap2.getWidth();
				scaleY = bitmap2.getHeight();
				
				x = (int) ((scaleX - width)/2);
				y = (int) ((scaleY - height)/2);
				
				bitmap =  cutBitmap(bitmap2,
						x, y,
						width, height);
			}else if(howto.equals(getString(R.string.common_val_fit_to_width))){
				//幅にあわせる
				rate = (float)width/bmp.getWidth();
				
				// Matches widths only; the height may end up cropped or banded, with the image
				// centred vertically.
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				
				bitmap2 = Bitmap.createBitmap(bmp,
						0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix,
						true);
				
				scaleX = bitmap2.getWidth();
				scaleY = bitmap2.getHeight();
				
				x = (int) ((scaleX - width)/2);
				y = (int) ((scaleY - height)/2);
				
				bitmap =  cutBitmap(bitmap2,
						x, y,
						width, height);
			}else{
				//引き伸ばして合わせる
				bitmap = bmp;
			}
		}catch(Exception e){
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Returns a new w by h bitmap whose top-left is the source's point (x, y). Negative offsets
	 * leave uncovered margins, black in RGB_565 and transparent in ARGB_8888; the source is not
	 * recycled.
	 */
	public Bitmap cutBitmap( Bitmap bmp, int x, int y, int w, int h )
    {
		boolean iq = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(IMAGE_QUALITY, false);
		
		Bitmap result = null;
		if(iq){
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}else{
			result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
        Canvas canvas = new Canvas(result);
        // Drawing at (-x, -y) shifts the source so its point (x, y) lands at the new bitmap's
        // origin.
        canvas.drawBitmap(bmp, -x, -y, null);
        return result;
    }
    
	/**
	 * Shrinks a bitmap so it fits the display in either orientation, matching long side to long
	 * side. It never enlarges; the original is recycled only when a scaled copy replaces it. A
	 * null input or any error returns null.
	 */
	protected Bitmap resizeBitmap (Bitmap bmp)
	{
		float d_max_size = 0;
		float d_min_size = 0;
		
		float bmp_max_size = 0;
		float bmp_min_size = 0;
		float rate = 0;
		
		Bitmap bitmap = null;
		
		try{
		    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			
			int width = disp.getWidth(); // max x
			int height = disp.getHeight(); // max y
	    
	    	// Long and short sides are compared rather than width and height, so a landscape image
	    	// fits a portrait screen as if rotated.
	    	if(width > height){
	    		d_max_size = (float) width;
	    		d_min_size = (float) height;
	    	}else{
	    		d_max_size = (float) height;
	    		d_min_size = (float) width;
	    	}
	    	
		   	if(bmp.getWidth() > bmp.getHeight()){
	    		bmp_max_size = (float) bmp.getWidth();
				bmp_min_size = (float) bmp.getHeight();
		    }else{
		    	bmp_max_size = (float) bmp.getHeight();
				bmp_min_size = (float) bmp.getWidth();
		    }
			
			// The smaller ratio fits both sides. Example: display 1080x1920, bitmap 4000x3000
			// gives 1920/4000 = 0.48 and 1080/3000 = 0.36, so rate 0.36 gives 1440x1080.
			if(d_max_size / bmp_max_size < d_min_size / bmp_min_size){
		    	rate = d_max_size / bmp_max_size;
		    }else{
		    	rate = d_min_size / bmp_min_size;
		    }
			
			// A rate of 1 or more means the bitmap already fits, so it is returned as it is.
			if(rate < 1){
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				
				bitmap = Bitmap.createBitmap(bmp,
						0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix,
						true);
				
				bmp.recycle();
			}else{
				bitmap = bmp;
			}
		}catch(Exception e){
			e.printStackTrace();
			bitmap = null;
		}
	
	    return bitmap;
	}
	
	/**
	 * Decodes the stream with the given options, or at full size when they are null, then fits the
	 * result to the display; returns null on failure.
	 */
	protected Bitmap createBitmap(InputStream pis, BitmapFactory.Options opt){
		Bitmap bitmap = null;
		
		try{
			Bitmap image;
			image = BitmapFactory.decodeStream(pis, null, opt);
			image = resizeBitmap(image);
			bitmap = image;				
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * Starts a cache write for the bitmap only when no earlier write is pending; a request made
	 * while one runs is dropped, so that image is not cached this time.
	 */
	protected void setBlob(String url, Bitmap bit, ImageView imgView){
		try{
			// A finished write is cleared before the field is replaced.
			if(insertBlob == null || insertBlob.isFinished()){
				if(insertBlob != null){
					insertBlob.clear();
					insertBlob = null;
				}
				
				insertBlob = new CommonInsertBlob(getApplicationContext(), url, bit, _dbName, _dbVersion, imgView, false);
			}else{
				Log.d("setBlob","前の処理が終わっていない");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the image as a file in local mode or as a URL stream otherwise, wrapped in
	 * CommonPatchInputStream. Returns null when opening fails.
	 */
	public CommonPatchInputStream getInputStream(String uri){
		try{
			InputStream is;
			CommonPatchInputStream commonIs = null;
			
			// The same string is read as a file path or as a URL depending on the mode, so image
			// strings must match the mode.
			if(_LocalMode){
				is = new FileInputStream(uri);
			}else{
				URL imageUrl = new URL(uri);
				is = imageUrl.openStream();
			}
			
			commonIs = new CommonPatchInputStream(is);
			
			return commonIs;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Looks up the cache row whose image_url equals the URL exactly and decodes its bitmap blob.
	 * Returns null when no row matches, the blob does not decode, or the query fails; the cursor
	 * is closed in every case.
	 */
	protected Bitmap getBlobBitmap(String url){
		Bitmap bit = null;
		Cursor cursor = null;
		
		try{
			// The URL is bound as a ? argument, so quotes in it need no escaping.
			String sql = String.format("select %s from %s where %s = ?", "bitmap", "image_cache", "image_url");
			
			String[] args = { url };
			cursor = _ReadDb.rawQuery(sql, args);
			
			// Loop with break acts as an if: only the first matching row is read.
			while(cursor.moveToFirst()) {
				bit = data2bmp(cursor.getBlob(0));
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(cursor != null){
					cursor.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return bit;
	}
	
	/**
	 * Same query as getBlobBitmap without decoding: true when a row with this exact URL exists,
	 * false when none does or the query fails.
	 */
	protected Boolean isExistBlobBitmap(String url){
		boolean find = false;
		Cursor cursor = null;
		
		try{
			String sql = String.format("select %s from %s where %s = ?", "bitmap", "image_cache", "image_url");
			
			String[] args = { url };
			cursor = _ReadDb.rawQuery(sql, args);
			
			while(cursor.moveToFirst()) {
				find = true;
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(cursor != null){
					cursor.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return find;
	}
	
	/**
	 * Reads the stream to its end into memory and returns the bytes; after an IOException it
	 * returns the bytes read so far. The input stream is not closed here.
	 */
	protected byte[] getBytes(InputStream is) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		OutputStream os = new BufferedOutputStream(byteStream);
		try {
			byte[] buf = new byte[1024];
			int count;
			// read returns -1 at end of stream, which ends the loop.
			while ((count = is.read(buf)) != -1) {
				os.write(buf, 0, count);
			}
		}catch(IOException e){
			e.printStackTrace();
		} finally {
			if(os != null){
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The buffered wrapper was flushed and closed in the finally block, so the byte array
		// holds every byte written.
		return byteStream.toByteArray();
	}
	
	/**
	 * Reads only the image header from the stream to choose a sample size for decoding near
	 * display size, and sets the colour format from IMAGE_QUALITY. The stream is consumed, so the
	 * caller opens another for the real decode. Returns null on any error.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is)
	{
		try{
			//画面サイズの取得
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display disp = wm.getDefaultDisplay();
	        
	        double d_width = (double) disp.getWidth(); // max x
            double d_height = (double) disp.getHeight(); // max y
            double d_min_size = 0.0;
            double d_max_size = 0.0;
            
            if(d_width > d_height){
	    		d_max_size = d_width;
	    		d_min_size = d_height;
	    	}else{
	    		d_max_size = d_height;
	    		d_min_size = d_width;
	    	}
			
            //オプションを取得し、インプットストリームをdecodeせずBitmapOptionsをだけをデコードする
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Only outWidth and outHeight are filled here; no pixels are decoded.
            BitmapFactory.decodeStream(is, null, opt);
            
            double width = (double) opt.outWidth;
            double height = (double) opt.outHeight;
            double bmp_min_size = 0.0;
            double bmp_max_size = 0.0;
            
            if(width > height){
            	bmp_max_size = width;
	    		bmp_min_size = height;
	    	}else{
	    		bmp_max_size = height;
	    		bmp_min_size = width;
	    	}
            
            // Example: display 1080x1920, image 4000x3000: 4000/1920 = 2.08 and 3000/1080 = 2.78,
            // so the sample size is floor(2.78) = 2 and the decode gives about 2000x1500, which
            // resizeBitmap then shrinks to 1440x1080.
            int inSampleSize = 1;
            
            //画像の逆数が大きい方の同期をとる
            if((float)bmp_max_size/(float)d_max_size > (float)bmp_min_size/(float)d_min_size){
	    		inSampleSize = (int) Math.floor((float)bmp_max_size/(float)d_max_size);
	    	}else{
	    		inSampleSize = (int) Math.floor((float)bmp_min_size/(float)d_min_size);
	    	}
            
            //逆数は最低でも1
            if(inSampleSize < 1) inSampleSize = 1;
            
            //bitmap optionsのインスタンスを生成し、取得した縮小率を入れる。
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	// Flooring keeps the sampled image at least as large as the fit, so resizeBitmap only
	    	// ever shrinks it further.
	    	options.inSampleSize = inSampleSize;
	    	
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);	    	
	    	boolean iq = config.getBoolean(IMAGE_QUALITY, false);
	    	
	    	if(iq){
	    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	}else{
	    		options.inPreferredConfig = Bitmap.Config.RGB_565;
	    	}
	    	
	    	//インプットストリームのクローズは参照しているBitmapが存在しなくなるまで
	    	options.inPurgeable = true;
	    	options.inInputShareable = true;
	    	
	    	DisplayMetrics dm = getResources().getDisplayMetrics();
	    	// inDensity is set to the display density.
	    	options.inDensity = dm.densityDpi;
	    	
	    	return options;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Drops the message's bitmap reference and recycles the bitmap unless it is the shared
	 * placeholder or is held by a cache write still running. In that last case the bitmap is
	 * neither recycled nor dropped, so it can still be shown.
	 */
	protected void recycleBitmap(int position){
		try{
			Bitmap bit = messages.get(position).getImageBitmap();
			
        	// The placeholder is shared by every message, so only the reference is cleared.
        	if(bit != null && bit != mNotFoundImage){
	        	if(!bit.isRecycled()){
	        		if(insertBlob == null){
			    		bit.recycle();
			    		Log.d(LOG_TAG,"recycleBitmap 完了");
			    		messages.get(position).setImageBitmap(null);
		    		}else{
			    		if(insertBlob.getBitmap() != bit){
			    			bit.recycle();
				    		Log.d(LOG_TAG,"recycleBitmap 完了");
				    		messages.get(position).setImageBitmap(null);
			    		}else{
			    			// The write reads this bitmap, so it is recycled only once the write
			    			// has finished.
			    			if(insertBlob.isFinished()){
			    				bit.recycle();
					    		Log.d(LOG_TAG,"recycleBitmap 完了");
				    			messages.get(position).setImageBitmap(null);
			    			}
			    		}
		    		}
	        	}else{
	        		Log.d(LOG_TAG,"recycleBitmapしない recycle済み");
					messages.get(position).setImageBitmap(null);
	        	}
        	}else{
        		Log.d(LOG_TAG,"recycleBitmapしない mNotFoundImage");
				messages.get(position).setImageBitmap(null);
        	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the image, fitted to the display when resize is true, and queues a cache write on
	 * success. Returns null on any error. Used by playSlideshow; DownloadTask has its own version
	 * with cancellation checks.
	 */
	public Bitmap getBitmap(String uri, boolean resize, ImageView imgView){
		BitmapFactory.Options opt = null;
		Bitmap bitmap = null;
		
		try{
			//リサイズする時は先にBitmapOptionをdecodeする
			if(resize){
				// The first stream only feeds the header read in getBitmapOption; it is closed
				// because a consumed stream cannot be rewound for the decode.
				BufferedInputStream is = new BufferedInputStream(getInputStream(uri), 1024 * 256);
				opt = getBitmapOption(is);
				is.close();
			}
			
			// A fresh stream for the real decode; opt is null when resize is false, which decodes
			// at full size before the display fit.
			BufferedInputStream is = new BufferedInputStream(getInputStream(uri), 1024 * 256);
			bitmap = createBitmap(is, opt);
			is.close();
			
			// Only successful decodes are cached.
			if(bitmap != null){
				setBlob(uri, bitmap, imgView);
			}
		}catch(Exception e){
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Sent as the User-Agent by the search requests, both as a header and as a client parameter.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	
	/**
	 * Loads one position's image off the main thread for browsing. Before each costly step it
	 * checks whether the selection has moved more than one place away or the task was cancelled,
	 * and then returns the placeholder without downloading.
	 */
	protected class DownloadTask extends AsyncTask<String, Integer, Bitmap>
	{
		protected MatrixImageView mImageView;
		protected LinearLayout mProgress;
		/**
		 * Shadows the activity's mContext; it holds the application context passed in, which
		 * doInBackground also locks on.
		 */
		protected Context mContext;
		protected Bitmap mNotFoundImage;
		protected HttpClient mClient;
		protected HttpGet mGetMethod;
		protected int mRetry;
		protected String _url;
		/**
		 * Set only in onPostExecute. A cancelled task gets onCancelled instead of onPostExecute,
		 * so its flag stays false.
		 */
		protected boolean _finished = false;
		protected int _pos;
		
		public DownloadTask(Context context, int pos)
		{
			mContext = context;
			_pos = pos;
			
			mClient = new DefaultHttpClient();
			mGetMethod = new HttpGet();
			
			mRetry = 0;
		}
		
		public boolean isFinished(){
			return _finished;
		}
		
		public int getPos()
		{
			return _pos;
		}
		
		public void setPos(int pos)
		{
			_pos = pos;
		}

		void setImageView(MatrixImageView pImageView)
		{
			mImageView = pImageView;
		}
		
		void setProgress(LinearLayout pImageProgress)
		{
			mProgress = pImageProgress;
		}
		
		void setNotFoundImage(Bitmap bit)
		{
			mNotFoundImage = bit;
		}
		
		/**
		 * Runs on a worker thread. Locking on the shared application context lets only one task
		 * body run at a time across tasks.
		 */
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap result = null;
			
			try{
				synchronized(mContext){
					Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_1");
					
					// skip positions that are no longer next to the selected one
					if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
						// Example: selection 5 and _pos 7 differ by 2, more than 1, so the
						// placeholder is returned without a download.
						if(mImageGrid.getSelectedItemPosition() >= 0 && Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
							Log.d("DownloadTask", "recycle doInBackgroundでキャンセル" + String.valueOf(_pos));
							return mNotFoundImage;
						}
					}
					
					if(isCancelled()){
						Log.d("DownloadTask", "cancel1");
		            	return null;
		            }
					
					Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_2");
					
					// Stored so onPostExecute can tag the image view with the URL it shows.
					_url = params[0];
					
					if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
						if(mImageGrid.getSelectedItemPosition() >= 0 && Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
							Log.d("DownloadTask", "recycle doInBackgroundでキャンセル" + String.valueOf(_pos));
							return mNotFoundImage;
						}
					}
					
					if(isCancelled()){
						Log.d("DownloadTask", "cancel2");
		            	result = null;
		            }else{
						Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_3");
		
						// Calls the task's own getBitmap, which repeats the distance and
						// cancellation checks around each stream.
						result = getBitmap(_url, true, mImageView);
						
						Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_4");
		            	
						if(isCancelled()){
							Log.d("DownloadTask", "cancel2");
			            	result = null;
			            }
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any error shows the placeholder instead of leaving the wait bar up.
				result = mNotFoundImage;
			}
			
			return result;
		}
		
		/**
		 * Runs on the main thread. A null result shows the try-similar toast outside a slideshow,
		 * then the placeholder is stored and shown. Skipped positions return the placeholder
		 * rather than null, so they show no toast.
		 */
		@Override
		protected void onPostExecute(Bitmap result)
		{
			try{
		       	Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_5");
				//use the result
		        if(!mblnSlideshow && result == null){
		        	Toast.makeText(mContext, R.string.common_error_try_similar, Toast.LENGTH_LONG).show();
		        }
		        // From here on result is never null while the placeholder exists.
		        if(result == null && mNotFoundImage != null){
	        		result = mNotFoundImage;
	        	}
		    	// Stored on the message so getView and recycleGallery see it; recycleBitmap never
		    	// recycles the placeholder.
		    	messages.get(_pos).setImageBitmap(result);
				
				if (mImageView != null)
				{
			    	mImageView.setImageBitmap(result);
					mImageView.setTag(_url);
					mImageView.setVisibility(View.VISIBLE);
				}
				
				if (mProgress != null)
				{
					mProgress.setVisibility(View.GONE);
				}else{
					Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_5.5 mProgress null");
				}
				
				CommonGlobalVariable.getInstance().setEnd(true);
				Log.d("DownloadTask", String.valueOf(_pos)+"_進捗_6");
				_finished = true;
			}catch(Exception e){
				e.printStackTrace();
				_finished = true;
			}
		}
		
		/**
		 * Task version of getBitmap: the same two-stream load, with distance and cancellation
		 * checks before each stream open and before decoding, closing any open stream when it
		 * quits. Quitting returns the placeholder, while an error returns null.
		 */
		public Bitmap getBitmap(String uri, boolean resize, ImageView imgView){
			Bitmap bitmap = null;
			
			try{
				BitmapFactory.Options opt = null;
				
				// Outside a slideshow, a selection more than one place away means this image is
				// not on screen and will not be next.
				if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
					if(Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
						return mNotFoundImage;
					}
				}
				
				if(isCancelled()){
					Log.d("DownloadTask", "cancel4");
	            	return mNotFoundImage;
	            }
				
				//リサイズする時は先にBitmapOptionをdecodeする
				if(resize){
					// First stream feeds only the header read; it is closed before the decode
					// stream opens.
					BufferedInputStream is = new BufferedInputStream(getInputStream(uri), 1024 * 256);
					
					if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
						if(Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
							is.close();
							return mNotFoundImage;
						}
					}
					
					if(isCancelled()){
						Log.d("DownloadTask", "cancel5");
						is.close();
		            	return mNotFoundImage;
		            }
					opt = getBitmapOption(is);
					
					is.close();
				}
				
				if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
					if(Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
						return mNotFoundImage;
					}
				}
				
				if(isCancelled()){
					Log.d("DownloadTask", "cancel6");
	            	return mNotFoundImage;
	            }
				// Second stream for the decode; the checks are repeated since the header read may
				// have taken a while.
				BufferedInputStream is = new BufferedInputStream(getInputStream(uri), 1024 * 256);
				
				if(!mblnSlideshow && mImageGrid.getSelectedItemPosition() >= 0){
					if(Math.abs(mImageGrid.getSelectedItemPosition() - _pos) > 1){
						is.close();
						return mNotFoundImage;
					}
				}
				
				if(isCancelled()){
					Log.d("DownloadTask", "cancel7");
					is.close();
	            	return mNotFoundImage;
	            }
				bitmap = createBitmap(is, opt);
				is.close();
				
				setBlob(uri, bitmap, imgView);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			
			return bitmap;
		}
	}
	
	/**
	 * Returns the last view getView bound to the position, or null when none was bound. Views are
	 * reused, so the view may since have been rebound to another position.
	 */
	public View getPositionView(int targetPosition) {
        // 検索対象のViewを保持する変数
        View targetView = positionView.get(targetPosition);
        return targetView;
    }
	
	/**
	 * Tag of each gallery row view: the views that getView fills, plus the URL and position it
	 * last bound.
	 */
	static class ViewHolder
	{
		LinearLayout element;
		MatrixImageView imageView;
		LinearLayout waitBar;
		String url;
		long pos;
	}
}
//EOF
