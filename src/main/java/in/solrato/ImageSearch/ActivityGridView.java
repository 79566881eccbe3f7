/*
 * Shows the current result page as a grid of thumbnails. Each thumbnail loads on its own
 * background thread. The user can change pages by swiping or typing a page number, open a
 * slideshow of all or selected images, or save selected images to external storage. dispList shows
 * a spinner and runs `runnable` on a worker thread to fill the MyMessage singleton; showFeed then
 * builds ListTemplateAdapter on the UI thread, and getView starts one ImageGetTask per bound cell.
 * Each task reads the thumbnail_cache table or fetches and decodes the image, then posts the
 * bitmap through mHandler. The intent extras WEB_MODE and LOCAL_MODE choose where messages come
 * from, whether swiping and paging work, and how thumbnails are loaded; download mode copies the
 * selected images to SD_FILEPATH on a worker thread.
 */
package in.solrato.ImageSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonGetThumbnail;
import in.solrato.common.CommonGlobalVariable;
import in.solrato.common.CommonInsertBlobThumb;
import in.solrato.common.CommonMessages;
import in.solrato.common.CommonPatchInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 画像一覧をグリッド表示するアクティビティ。
 * メニューからスライドショーを起動する。
 */

public class ActivityGridView extends Activity implements View.OnTouchListener
{
	/**
	 * Binds each grid cell to the thumbnail URL under the "viewImage" key. It keeps every
	 * ImageGetTask it starts so they can be cancelled together or pruned once finished.
	 */
	private class ListTemplateAdapter extends SimpleAdapter
	{
		/** List Items. */
		private ArrayList<Map<String, Object>> items;

		private LayoutInflater inflater;
		/**
		 * Touched by the UI thread, by clearTask and by clearEndTask's helper threads, so every
		 * read or change is made while holding the lock of this list object.
		 */
		private List<ImageGetTask> tasks;

		/**
		 * The data also goes to SimpleAdapter for its item count, but getView reads cells from
		 * `items`, so setListData must be called before the adapter is attached to the grid.
		 */
		public ListTemplateAdapter(Context context,
		                           List<? extends Map<String, ?>> data, int resource, String[] from,
		                           int[] to)
		{
			super(context, data, resource, from, to);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tasks = new ArrayList<ImageGetTask>();
		}

		/**
		 * showFeed passes the same list it gave the constructor, so count and contents stay in
		 * step.
		 */
		private void setListData(ArrayList<Map<String, Object>> data)
		{
			items = data;
		}

		/**
		 * Drops every task whose flag is set and clears its view and bitmap references. A task
		 * sets its own flag once its result is on screen, so this prunes finished tasks. The work
		 * runs on a new thread, so the UI-thread callers in the posted result code never wait for
		 * the tasks lock.
		 */
		public void clearEndTask()
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						synchronized (tasks)
						{
							// Removal goes through the iterator so the list can shrink during the
							// walk without a ConcurrentModificationException.
							for (Iterator<ImageGetTask> it = tasks.iterator(); it.hasNext();)
							{
								ImageGetTask task = it.next();
								if (task != null && task.isCancelled())
								{
									task.clear();
									it.remove();
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}).start();
		}

		/**
		 * Marks every pending task cancelled and forgets them, on the caller's thread, so it is done
		 * before the caller goes on. A task that is already running stops at its next isCancelled
		 * check rather than at once.
		 */
		public void clearTask()
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						synchronized (tasks)
						{
							for (ImageGetTask task : tasks)
							{
								if (task != null)
								{
									task.cancel(true);
								}
							}
							// A task that has already left its retry loop still posts its result,
							// but the posted code applies a bitmap only while the view's tag still
							// equals that task's URL.
							tasks.clear();
						}
					}
					catch (Exception e)
					{
					}
				}
			}).run();
		}

		/**
		 * Reuses a recycled cell through its ViewHolder or inflates a new one. It hides the old
		 * image, shows the wait bar and writes the cell's current URL into the image tag. It then
		 * starts a new ImageGetTask even for a recycled cell. Example: if the cell that showed
		 * position 3 is reused for position 15, the tag becomes position 15's URL, and the late
		 * result for position 3 fails the tag check and is dropped.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			String thumbUrl;
			View v = convertView;

			try
			{
				if (v == null)
				{
					v = inflater.inflate(R.layout.image_grid_rowdata, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.GridImageThumb);
					holder.waitBar = (LinearLayout) v
							.findViewById(R.id.GridWaitBar);
					holder.lay = (LinearLayout) v
							.findViewById(R.id.GridviewSelect);
					holder.textView = (TextView) v
							.findViewById(R.id.igr_description);

					v.setTag(holder);
					// Every holder ever created is kept so onDestroy can release the views of
					// cells that are no longer attached to the grid.
					holders.add(holder);
				}
				else
				{
					holder = (ViewHolder) v.getTag();
				}
				// "viewImage" is the key showFeed uses when it puts each message's thumbnail URL
				// into the data list.
				thumbUrl = items.get(position).get("viewImage").toString();
				
				holder.imageView.setVisibility(View.GONE);
				holder.imageView.setImageDrawable(null);
				
				// The tag is the only link between a cell and the URL it should show. Every posted
				// task result compares against it before it touches the view.
				holder.imageView.setTag(thumbUrl);
				messages.get(position).setShowedThumbnail(true);
				holder.waitBar.setVisibility(View.VISIBLE);

				CommonGlobalVariable.getInstance().setEnd(true);

				// Selection lives in the Message objects rather than the views, so a recycled cell
				// is repainted from the message it now shows: cyan when selected, black otherwise.
				if (messages.get(position).isSelect())
				{
					holder.lay.setBackgroundColor(Color.CYAN);
				}
				else
				{
					holder.lay.setBackgroundColor(Color.BLACK);
				}

				// The selection overlay is visible only while download or select-for-slideshow
				// mode is on. The start and end mode methods set the same visibility on cells that
				// are already attached.
				if (downloadMode || selSlideshowMode)
				{
					holder.lay.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.lay.setVisibility(View.GONE);
				}

				if (messages.get(position).getDescription() != null)
				{
					holder.textView.setText(messages.get(position)
							.getDescription());
					holder.textView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.textView.setText(null);
					holder.textView.setVisibility(View.GONE);
				}

			}
			catch (Exception e)
			{
				// If binding fails, the view is returned as it is and no task starts for this
				// position.
				e.printStackTrace();
				return v;
			}

			try
			{
				ImageGetTask task = new ImageGetTask(holder.imageView,
						holder.waitBar, position);
				// The task is added before execute, so clearTask can reach it as soon as its
				// thread is running.
				synchronized (tasks)
				{
					tasks.add(task);
				}
				task.execute(thumbUrl);
			}
			catch (Exception e)
			{
			}
			return v;
		}

		/**
		 * A plain object, not an AsyncTask. Each execute call starts one new Thread. The `_cancel`
		 * flag means both "stop" (set by clearTask) and "done" (set by the task itself after it
		 * posts its result), after which clearEndTask removes it.
		 */
		public class ImageGetTask
		{
			private ImageView image;
			private LinearLayout progress;
			private int _pos;
			private int mRetry;
			private boolean _cancel = false;
			private String url;
			private Bitmap bitmap;

			public ImageGetTask(ImageView iv, LinearLayout _progress, int position)
			{
				image = iv;
				progress = _progress;
				_pos = position;
			}

			public void cancel(boolean cancel)
			{
				_cancel = cancel;
			}

			public boolean isCancelled()
			{
				return _cancel;
			}

			/**
			 * Called only after the task is marked cancelled, so its thread has nothing left to
			 * post. Nulling the fields lets the view and bitmap be collected.
			 */
			public void clear()
			{
				image = null;
				bitmap = null;
				progress = null;
			}

			/**
			 * The work runs in order. First, local mode decodes straight from MediaStore, and
			 * every other mode tries only the SQLite thumbnail cache. If that gives a bitmap, it
			 * is posted. Otherwise, while the cell still shows this URL, a loop re-checks the
			 * cache, waits while too many fetches are running, fetches once, and posts either the
			 * bitmap or the notfound drawable.
			 */
			public void execute(String pUrl)
			{
				try
				{
					url = pUrl;
					Log.d("ImageGetTask", "ImageGetTask start");

					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								// In local mode a null from getBitmap falls through to the retry
								// loop below, where the fetch goes through getBitmap again,
								// unresized.
								if (isLocalMode)
								{
									bitmap = getBitmap(url, false, image);
								}
								else
								{
									bitmap = getBlobBitmap(url);
								}

								if (bitmap != null)
								{
									mHandler.post(new Runnable()
									{
										public void run()
										{
											try
											{
												// Runs on the UI thread and shows the bitmap only if
												// the cell has not been rebound to another URL since
												// the task began.
												if (url.equals(image.getTag().toString()))
												{
													image.setTag(url);
													image.setImageBitmap(bitmap);
													image.setVisibility(View.VISIBLE);
													progress.setVisibility(View.GONE);
													_cancel = true;
													if (adapter != null)
													{
														adapter.clearEndTask();
													}
												}
											}
											catch (Exception e)
											{
											}
										}
									});
								}
								else
								{
									// If the cell was already rebound, the else branch below only
									// hides the spinner and marks the task done.
									if (url.equals(image.getTag().toString()))
									{
										image.setTag(url);
										
										if (!isCancelled())
										{ 
											// Each pass stops the task when its view is gone or
											// now shows another URL, or when clearTask has set the
											// flag. A cancelled task returns without posting
											// anything, so its spinner is left as it was.
											while(true)
											{
												if (image == null)
												{
													cancel(true);
												}
												else if(!image.getTag().toString().equals(url))
												{
													cancel(true);
													Log.d("ImageGetTask", "ImageGetTask url change");
												}
												
												// cancelが設定されているか否か
												if (isCancelled())
												{
													return;
												}
												
												// The cache is read again on every pass, so an entry
												// that appears while this task waits is used and no
												// download happens.
												bitmap = getBlobBitmap(url);
												if (bitmap != null)
												{
													break;
												}
												
												// This is the concurrency limit. Web mode allows 4
												// fetches at once, and the other modes allow as many
												// as there are messages. With a limit of 4, a fifth
												// task keeps looping here until a running fetch
												// decrements the counter.
												if (ImageGetTaskCount >= ImageGetTaskMax)
												{
													// While a slideshow is open the loop does not sleep,
													// so waiting tasks keep re-checking their cancel
													// flag and the counter without pause.
													if (isOpenSlideshow == false)
													{
														sleep(100);
													}
													Log.d("ImageGetTask", "ImageGetTaskCount " + String.valueOf(ImageGetTaskCount));
													continue;
												}
												
												Log.d("ImageGetTask", "ImageGetTaskCount " + String.valueOf(ImageGetTaskCount));
												// Each task increments and decrements the shared
												// counter around its fetch. dispList resets it to 0
												// when a new page loads.
												synchronized (ActivityGridView.this)
												{
													ImageGetTaskCount++;
												}
												Log.d("ImageGetTask", "getBitmap Start");
												try
												{
													if (bitmap == null)
													{
														// Web mode asks getBitmap to downsample toward a
														// 120-pixel box. Other modes decode at full size.
														if (isWebMode)
														{
															bitmap = getBitmap(url, true, image);
														}
														else
														{
															bitmap = getBitmap(url, false, image);
														}
													}
												}
												catch(Exception e)
												{
												}
												Log.d("ImageGetTask", "getBitmap End");
												// The counter drops even when getBitmap threw,
												// because that exception is caught just above.
												// Without this, a failed fetch would hold one of the
												// limited slots.
												synchronized (ActivityGridView.this)
												{
													ImageGetTaskCount--;
												}
												Log.d("ImageGetTask", "ImageGetTaskCount " + String.valueOf(ImageGetTaskCount));
												break;
											}
										
											mHandler.post(new Runnable()
											{
												public void run()
												{
													try
													{
														// A null bitmap means the fetch failed, so the cell
														// gets the notfound drawable. In both branches the
														// image changes only if the cell still shows this
														// URL.
														if (bitmap != null)
														{
															if (url.equals(image.getTag().toString()))
															{
																image.setImageBitmap(bitmap);
															}
														}
														else
														{
															if (url.equals(image.getTag().toString()))
															{
																image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.notfound));
															}
														}
														image.setVisibility(View.VISIBLE);
														progress.setVisibility(View.GONE);
														// The task marks itself finished, so the
														// clearEndTask call that follows prunes it and
														// releases its references.
														_cancel = true;
														if (adapter != null)
														{
															adapter.clearEndTask();
														}
													}
													catch (Exception e)
													{
													}
												}
											});
										}
									}
									else
									{
										mHandler.post(new Runnable()
										{
											public void run()
											{
												try
												{
													image.setVisibility(View.VISIBLE);
													progress.setVisibility(View.GONE);
													_cancel = true;
													if (adapter != null)
													{
														adapter.clearEndTask();
													}
												}
												catch (Exception e)
												{
												}
											}
										});
									}
								}
							}
							catch (Exception e)
							{
							}
						}
					}).start();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Caches the four child views of one grid cell. It is stored as the cell's tag so a recycled
	 * cell skips the findViewById lookups.
	 */
	static class ViewHolder
	{
		ImageView imageView;
		LinearLayout lay;
		TextView textView;
		LinearLayout waitBar;
	}

	/**
	 * Waits on the activity's own monitor, which is why the method is synchronized. wait releases
	 * that monitor, so several task threads can sleep at the same time. An interrupt just ends the
	 * sleep early.
	 */
	public synchronized void sleep(long msec) {
        try {
            wait(msec);
        } catch(InterruptedException e) { }
    }

	static final int REQUEST_OK = 1;
	private static final int WAIT_TIME = 10;
	/**
	 * Request codes that onActivityResult uses to tell the settings screen, the source picker and
	 * the slideshow apart.
	 */
	private static final int ACT_SETTING = 1;
	private static final int ACT_SLIDESHOW = 10;
	private static final int FROM_SETTING = 99;
	/**
	 * Passed to the slideshow as "db_name", next to the read database's version.
	 */
	private static final String TABLE_FILE_NAME = "in.solrato.ImageSearch";

	/**
	 * Preference key set to true after the first swipe page change. Until then, showFeed shows the
	 * swipe hint toast on each normal-mode load.
	 */
	static final String SWIPE = "SWIPE";
	/**
	 * Preference keys for the per-source toggles, which setFromSetting reads into MyMessage.
	 */
	static final String FROM_PICASA = "from_picasa";
	static final String FROM_FLICKR = "from_flickr";
	static final String FROM_IMGUR = "from_imgur";
	static final String FROM_TWITPIC = "from_twitpic";
	static final String FROM_PHOTOZOU = "from_photozou";
	static final String FROM_GOO = "from_goo";
	static final String FROM_HATENA_KEYWORD = "from_hatena_keyword";
	static final String FROM_HATENA_TAG = "from_hatena_tag";
	static final String FROM_INSTAGRAM = "from_instagram";
	static final String ENGINE_KEY = "engine";
	static final String IMAGE_QUALITY = "image_quality";

	/**
	 * Outcome of one image in downloadImage. It is null for messages that are not selected, which
	 * are skipped without being counted.
	 */
	private enum DlStatusType
	{
		FAILED, PROCESSING, SUCCEED
	}
	
	static String LOG_TAG = "ActivityGridView";
	/**
	 * Static and holding the application context. It is reset in onCreate and onResume and nulled
	 * in onDestroy; getBitmapOption and setBlob read it.
	 */
	private static Context mContext;
	/**
	 * Target folder for saved images. onCreate, onResume and a return from settings rebuild it
	 * from the mode and keyword, and it is also passed to the slideshow as "save_path".
	 */
	static String SD_FILEPATH = Environment.getExternalStorageDirectory()
			.getPath() + "/SuperImageSearch/";
	private WindowManager wm;
	private ViewFlipper viewFlipper;
	/**
	 * Set when a swipe changes the page and cleared on ACTION_UP, so one gesture turns at most one
	 * page. It also stops the item click that ends that gesture from opening the slideshow.
	 */
	private boolean isFlip = false;
	private LinearLayout mLayoutHeader;
	private LinearLayout mLayoutSelect;
	private LinearLayout mLayoutSelSlideshow;
	private LinearLayout mLayoutDownload;
	private GridView mImageGrid;
	private LinearLayout mLayoutId;
	private EditText mPageId;
	private TextView mPageTitle;
	private Button mFromButton;
	private Button mSelelctButton;
	private Button mUnselectButton;
	private Button mDlCancelButton;
	private Button mDlStartButton;
	private Button mSelSlideshowCancelButton;
	private Button mSelSlideshowStartButton;
	private ImageButton mImageButton;
	private boolean downloadMode = false;
	private boolean selSlideshowMode = false;
	/**
	 * Number of task threads inside a fetch. It is checked against ImageGetTaskMax and changed
	 * only while holding the activity's monitor.
	 */
	protected volatile int ImageGetTaskCount = 0;
	/**
	 * Set in showFeed: 4 in web mode, the message count otherwise.
	 */
	protected int ImageGetTaskMax = 0;
	/**
	 * Set when a typed page is exactly one away from the current page. showFeed then shows the
	 * swipe hint again even after the user has already swiped once.
	 */
	private boolean blnSwipeMsg = false;
	private Handler mHandler;
	private boolean isWebMode;
	private boolean isLocalMode;
	private boolean mDlCancel = false;
	/**
	 * True from opening the slideshow until its result arrives. While it is true, thumbnail tasks
	 * waiting for a fetch slot do not sleep.
	 */
	private boolean isOpenSlideshow = false;
	/**
	 * Raw X position at ACTION_DOWN. onTouch measures swipe distance from it.
	 */
	private float firstTouch;
	private ProgressDialog progressDialog;
	private ActivityGridView mActivity;
	private boolean isDestroy;
	private Menu _menu = null;

	/**
	 * Holds the MyService instance while bound. The binding lasts from the download start button
	 * until doUnbindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((MyService.MyServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mBoundService = null;
		}
	};

	/**
	 * Worker-thread body started by dispList. In normal mode it loads the feed into MyMessage; in
	 * web and local mode the messages are already there. It then posts showFeed to the UI thread
	 * and dismisses the spinner. If the feed load fails, it returns after posting the error
	 * dialog, so showFeed never runs.
	 */
	private Runnable runnable = new Runnable()
	{
		public void run()
		{
			try
			{
				try
				{
					System.out.println("runnable1");
					isDestroy = true;
					if (isWebMode || isLocalMode)
					{
					}
					else
					{
						try
						{
							MyMessage.getInstance().loadFeed(getResources());
						}
						catch (Exception e)
						{
							try
							{
								System.out.println(e);
								// The error dialog is shown on the UI thread through mHandler.
								mHandler.post(new Runnable()
								{
									public void run()
									{
										try
										{
											progressDialog.dismiss();
											progressDialog = null;
											AlertDialog.Builder alert = new AlertDialog.Builder( mActivity);
											alert.setTitle(R.string.error);
											alert.setMessage(R.string.error_load_data);
											alert.setPositiveButton("OK", null);
											alert.show();
										}
										catch (Exception te)
										{
										}
									}
								});
							}
							catch (Exception te)
							{
							}
							// Returning here skips showFeed, and the grid stays hidden by the
							// zero-alpha animation dispList started.
							return;
						}
						System.out.println("runnable2");
					}
				}
				catch (Exception e)
				{
					finish();
					return;
				}

				try
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							showFeed();
						}
					});
				}
				catch (Exception e)
				{
					try
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					catch (Exception te)
					{
					}
					System.out.println(e);
					return;
				}
			}
			catch (Exception e)
			{
				finish();
				return;
			}
			// Nulling the dialog is what lets dispList run again, because dispList returns early
			// while progressDialog is not null.
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch (Exception e)
			{
			}
		}
	};

	/**
	 * Worker-thread body started by downloadAll. If the download throws, it unbinds the service
	 * and dismisses the progress dialog.
	 */
	private Runnable runDownloadAll = new Runnable()
	{
		public void run()
		{
			try
			{
				downloadAllMain();
			}
			catch (Exception e)
			{
				doUnbindService();

				progressDialog.dismiss();
				progressDialog = null;
				System.out.println(e);
			}
		}
	};

	private SQLiteDatabase _ReadDb;
	private SQLiteDatabase _WriteDb;
	private DatabaseHelper _helper;

	/**
	 * Messages of the current page. Each one carries its own selection flag. dispList sets this to
	 * null while a load is running, so clicks and the menu see no list until showFeed fills it.
	 */
	private List<Message> messages;

	ListTemplateAdapter adapter;
	private List<ViewHolder> holders;
	EditText et;
	MediaScannerConnection _MediaScannerConnection;
	// 保存先パス
	String _savePath;
	
    // 広告表示のためのAdView変数
 	AdView adView;
 	
 	private NotificationManager mNM;

    private long _DlCount;  //ダウンロード件数
    /**
     * Index into messages of the image the download loop is working on. It is reset to 0 at the
     * start of each run.
     */
    private int mDlPos;
	private DlStatusType mDlStatus;
	/**
	 * Counts of finished downloads. They feed the progress dialog, the notification and the final
	 * summary.
	 */
	private int mDlSucceed;
	private int mDlFailed;
	/**
	 * Set as soon as bindService is called, so doUnbindService calls unbindService at most once
	 * per bind.
	 */
	private boolean mIsBound;

	// バインドするサービスを定義 このサービスをバインドする
	private MyService mBoundService;
    
	/**
	 * Decoded once in onCreate and recycled in onDestroy. The thumbnail tasks load the notfound
	 * drawable from resources themselves.
	 */
	protected Bitmap mNotFoundImage;
    
	/**
	 * Shows the selection overlay on cells that are attached now. getView reads selSlideshowMode,
	 * so cells bound later get the overlay too. It switches the bottom bar to the
	 * slideshow-selection buttons.
	 */
	private void startSelSlideshowMode()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.VISIBLE);
			}
			mLayoutDownload.setVisibility(View.GONE);
			mLayoutSelSlideshow.setVisibility(View.VISIBLE);
			mLayoutHeader.setVisibility(View.GONE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			selSlideshowMode = true;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Hides the overlays and restores the header. Selection flags in the messages are kept, so
	 * re-entering a selection mode shows the earlier choices.
	 */
	private void endSelSlideshowMode()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.GONE);
			}
			mLayoutHeader.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.GONE);
			selSlideshowMode = false;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same as startSelSlideshowMode but shows the download buttons and sets downloadMode, which
	 * getView and onTouch also check.
	 */
	private void startDownloadMode()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.VISIBLE);
			}
			mLayoutSelSlideshow.setVisibility(View.GONE);
			mLayoutDownload.setVisibility(View.VISIBLE);
			mLayoutHeader.setVisibility(View.GONE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			downloadMode = true;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Besides leaving the mode, it clears any pending cancel request and releases the service
	 * binding that the download start button made.
	 */
	private void endDownloadMode()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.GONE);
			}
			mLayoutHeader.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.GONE);
			downloadMode = false;
			mDlCancel = false;
			doUnbindService();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Paints the attached cells cyan, then flags every message. Off-screen cells take the colour
	 * from the flag when getView binds them.
	 */
	private void selectAll()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setBackgroundColor(Color.CYAN);
			}
			size = messages.size();
			for (int i = 0; i < size; i++)
			{
				messages.get(i).setSelect(true);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Clears every message's selection flag and paints the attached cells black. Cells bound later
	 * take the colour from the flag.
	 */
	private void unselectAll()
	{
		try
		{
			int size = mImageGrid.getChildCount();
			for (int i = 0; i < size; i++)
			{
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				messages.get(i).setSelect(false);
				lay.setBackgroundColor(Color.BLACK);
			}
			size = messages.size();
			for (int i = 0; i < size; i++)
			{
				messages.get(i).setSelect(false);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the selected messages in list order, or null when the list cannot be read, for
	 * example because messages is null during a load. The slideshow-selection button shows a
	 * different toast for null and for an empty result.
	 */
	private List<Message> getSelectMessage()
	{
		List<Message> selMessages;
		try
		{
			selMessages = new ArrayList<Message>();
		}
		catch (Exception e)
		{
			return null;
		}

		try
		{
			int size = messages.size();
			for (int i = 0; i < size; i++)
			{
				if (messages.get(i).isSelect())
				{
					selMessages.add(messages.get(i));
				}
			}
			return selMessages;
		}
		catch (Exception e)
		{
			return null;
		}

	}

	/**
	 * Counts selected messages afresh on every call, and gives 0 when the list is null. It sets
	 * the progress dialog's maximum and the total shown in the notification.
	 */
	private int countSelect()
	{
		int i = 0;
		try
		{
			int size = messages.size();
			i = 0;
			for (int j = 0; j < size; j++)
			{
				if (messages.get(j).isSelect())
				{
					i++;
				}
			}
		}
		catch (Exception e)
		{
			i = 0;
		}
		return i;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		// Reads the mode extras, sets the layout and save folder, looks up the views, opens the
		// databases, wires every listener, adds the ad banner and the width-measuring EditText,
		// and creates the holder list. The list itself loads later, in onResume. Any exception
		// during setup finishes the activity.
		try
		{
			super.onCreate(icicle);

			try
			{
				Intent intent = getIntent();
				isWebMode = intent.getBooleanExtra("WEB_MODE", false);
				isLocalMode = intent.getBooleanExtra("LOCAL_MODE", false);

				// Web mode keeps a single grid alive: a different grid registered in MyMessage is
				// finished and this one takes its place. onDestroy removes the registration only
				// if it still points here.
				if (isWebMode)
				{
					if (MyMessage.getInstance().getActGridView() != null
							&& MyMessage.getInstance().getActGridView() != this)
					{
						MyMessage.getInstance().getActGridView().finish();
					}
					MyMessage.getInstance().setActGridView(this);
				}
			}
			catch (Exception e)
			{
			}

			// ソフトキーボードを表示させない
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// レイアウトをセット
			setContentView(R.layout.act_gridview);
			
			// Web mode saves to the fixed unknown/ folder; the others use the keyword folder from
			// getConvKeywordToDir. For example, the keyword "a:b" gives .../SuperImageSearch/ab/
			// when per-keyword folders are on.
			try
			{
				if (isWebMode)
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/unknown/";
				}
				else
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/" + getConvKeywordToDir(MyMessage.getInstance().getKeyword());
				}
			}
			catch(Exception e)
			{				
			}

			mNotFoundImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.notfound);
			
			mActivity = this;
			mPageId = (EditText) findViewById(R.id.IdPage);
			mPageTitle = (TextView) findViewById(R.id.labelPage);
			mImageButton = (ImageButton) findViewById(R.id.ButtonRefresh);
			mFromButton = (Button) findViewById(R.id.btnFromGrid);
			mSelelctButton = (Button) findViewById(R.id.btnAllCheck);
			mUnselectButton = (Button) findViewById(R.id.btnAllUncheck);
			mDlCancelButton = (Button) findViewById(R.id.btnDlCancel);
			mDlStartButton = (Button) findViewById(R.id.btnDlStart);
			mSelSlideshowCancelButton = (Button) findViewById(R.id.btnSelSlideshowCancel);
			mSelSlideshowStartButton = (Button) findViewById(R.id.btnSelSlideshowStart);
			mImageGrid = (GridView) findViewById(R.id.ImageGrid);
			mContext = getApplicationContext();
			viewFlipper = (ViewFlipper) findViewById(R.id.flipperId);
			mLayoutId = (LinearLayout) findViewById(R.id.LayoutId);
			mLayoutId.setOnTouchListener(this);
			mImageGrid.setOnTouchListener(this);
			mLayoutHeader = (LinearLayout) findViewById(R.id.gridHeader);
			mLayoutSelect = (LinearLayout) findViewById(R.id.gridSelect);
			mLayoutSelSlideshow = (LinearLayout) findViewById(R.id.gridSelSlideshow);
			mLayoutDownload = (LinearLayout) findViewById(R.id.gridDownload);

			// Created on the UI thread. Every worker thread here changes views only by posting to
			// it.
			mHandler = new Handler();
			// One helper supplies both connections. They stay open until onDestroy and are used by
			// the tasks, the cache clearing and the slideshow's db_version extra.
			_helper = new DatabaseHelper(mContext);
			_ReadDb = _helper.getReadableDatabase();
			_WriteDb = _helper.getWritableDatabase();
			
			// In a selection mode a click flips that message's selection and repaints only the
			// clicked cell. Otherwise it opens the slideshow at the clicked position with the
			// whole list, unless a swipe is in progress or the list is being reloaded.
			mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView parent, View view,
						int position, long id)
				{
					try
					{
						if (downloadMode || selSlideshowMode)
						{
							boolean select = messages.get(position).isSelect();
							if (select)
							{
								select = false;
							}
							else
							{
								select = true;
							}

							messages.get(position).setSelect(select);
							LinearLayout lay = (LinearLayout) view
									.findViewById(R.id.GridviewSelect);
							if (messages.get(position).isSelect())
							{
								lay.setBackgroundColor(Color.CYAN);
							}
							else
							{
								lay.setBackgroundColor(Color.BLACK);
							}
						}
						else
						{
							if (isFlip == false && messages != null)
							{
								Intent intent = new Intent(mContext,
										ActivitySlideShow.class);
								intent.putExtra("POS",
										String.valueOf(position));
								CommonMessages cms = new CommonMessages();
								cms.setMessages(messages);
								intent.putExtra("messages", cms);
								intent.putExtra("db_name", TABLE_FILE_NAME);
								intent.putExtra("db_version",
										_ReadDb.getVersion());
								intent.putExtra("google_safe", MyMessage
										.getInstance().getSafeSearch());
								intent.putExtra("save_path", SD_FILEPATH);
								intent.putExtra("webview_app",
										getString(R.string.webview_app));
								intent.putExtra("webview_activity",
										getString(R.string.webview_activity));
								intent.putExtra("LocalMode", isLocalMode);
								intent.putExtra("WEB_MODE", isWebMode);
								intent.putExtra("LOCAL_MODE", isLocalMode);
								// Pending thumbnail tasks are cancelled before the slideshow
								// starts. isOpenSlideshow is cleared again when the slideshow
								// returns its result.
								isOpenSlideshow = true;
								if (adapter != null)
								{
									adapter.clearTask();
								}
								startActivityForResult(intent, ACT_SLIDESHOW);
							}
						}
					}
					catch (Exception e)
					{
						System.out.println(e);
					}
				}
			});
			
			// Pressing Enter in the page field acts like the refresh button. Returning true
			// consumes the key so the field does not receive the newline.
			mPageId.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_ENTER:
							mImageButton.performClick();
							return true;
						}
					}
					return false;
				}
			});

			mFromButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						// FROM_SETTING's result makes onActivityResult re-read the source toggles
						// and reload the list.
						Intent intent = new Intent(mContext, FromSettings.class);
						startActivityForResult(intent, FROM_SETTING);
					}
					catch (Exception e)
					{
					}
				}
			});

			mSelelctButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						selectAll();
					}
					catch (Exception e)
					{
					}
				}
			});

			mUnselectButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						unselectAll();
					}
					catch (Exception e)
					{
					}
				}
			});

			mSelSlideshowCancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						endSelSlideshowMode();
					}
					catch (Exception e)
					{
					}
				}
			});

			mSelSlideshowStartButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(mContext,
								ActivitySlideShow.class);
						CommonMessages cms = new CommonMessages();
						List<Message> msg = getSelectMessage();
						// Null means the message list could not be read, and an empty list means
						// nothing is selected. Each case gets its own toast, and the slideshow
						// starts only with at least one selected image.
						if (msg == null)
						{
							Toast.makeText(mActivity,
									R.string.cannot_get_image,
									Toast.LENGTH_LONG).show();
						}
						else if (msg.size() == 0)
						{
							Toast.makeText(mActivity,
									R.string.not_select_image,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							cms.setMessages(msg);
							intent.putExtra("messages", cms);
							intent.putExtra("db_name", TABLE_FILE_NAME);
							intent.putExtra("db_version", _ReadDb.getVersion());
							intent.putExtra("google_safe", MyMessage
									.getInstance().getSafeSearch());
							intent.putExtra("save_path", SD_FILEPATH);
							intent.putExtra("webview_app",
									getString(R.string.webview_app));
							intent.putExtra("webview_activity",
									getString(R.string.webview_activity));
							intent.putExtra("LocalMode", isLocalMode);
							intent.putExtra("WEB_MODE", isWebMode);
							intent.putExtra("LOCAL_MODE", isLocalMode);
							isOpenSlideshow = true;
							if (adapter != null)
							{
								adapter.clearTask();
							}
							startActivityForResult(intent, ACT_SLIDESHOW);
						}
					}
					catch (Exception e)
					{
					}
				}
			});

			mDlCancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						endDownloadMode();
					}
					catch (Exception e)
					{
					}
				}
			});

			mDlStartButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						// The service stays bound for the whole download. endDownloadMode, the
						// dialog's Cancel button and the finish handler unbind it.
						doBindService();
						downloadAll();
					}
					catch (Exception e)
					{
					}
				}
			});

			// Must run after mFromButton and mPageId are looked up, because it writes the caption
			// and may reset the page field.
			setFromSetting();

			// 指定ページで一覧を再読み込み
			mImageButton.setOnClickListener(new View.OnClickListener()
			{
				// A value that is not a number, or 0, keeps the current page. Example: if the
				// current page is 3 and the user types 4, the difference is 1, so blnSwipeMsg
				// makes the swipe hint appear again; typing "abc" reloads page 3.
				public void onClick(View v)
				{
					try
					{
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mPageId
								.getWindowToken(), 0);
						String sPage = mPageId.getText().toString();
						long lPage = 0;

						try
						{
							// Integer.parseInt fails for text outside int range, which then falls
							// back to the current page.
							lPage = Integer.parseInt(sPage);
						}
						catch (NumberFormatException e)
						{
						}

						if (lPage == 0)
						{
							lPage = MyMessage.getInstance().getPage();
						}
						
						blnSwipeMsg = false;
						try
						{
							if (Math.abs(lPage - MyMessage.getInstance().getPage()) == 1)
							{
								blnSwipeMsg = true;
							}
						}
						catch(Exception e)
						{								
						}
						
						MyMessage.getInstance().setPage(lPage);
						dispList();
					}
					catch (Exception e)
					{
					}
				}
			});

			// Hidden helper field holding "99999", added with zero height. Whenever its size
			// changes, its width is copied to the page field, which makes the page field exactly
			// wide enough for five digits.
			et = new EditText(this)
			{
				protected void onSizeChanged(int w, int h, int oldw, int oldh)
				{
					try
					{
						if (mPageId != null)
						{
							mPageId.setWidth(w);
						}
					}
					catch (Exception e)
					{
					}
				}
			};

			// AdMod広告のセットアップ
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			// Clears the container before adding a new banner view. onDestroy clears it again.
			lay.removeAllViewsInLayout();
	        
			// アドビューを作成する
			adView = new AdView(this);
			// 広告ユニットIDをセットします
			adView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			adView.setAdSize(AdSize.BANNER);
			lay.addView(adView);
			// 広告リクエストを作成する
			AdRequest adRequest = new AdRequest.Builder().build();
	        // アドビューを読み込む
	        adView.loadAd(adRequest);

			// onTouch reads the screen width through this to set the swipe threshold.
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			et.setText("99999");
			LinearLayout layout = (LinearLayout) findViewById(R.id.GridViewMain);
			layout.addView(et, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 0));

			System.out.println("onCreate");
			holders = new ArrayList<ViewHolder>();
		}
		catch (Exception e)
		{
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
	
			// Returning from settings rebuilds the save folder, because the per-keyword folder
			// preference may have changed.
			if (requestCode == ACT_SETTING)
			{
				if (isWebMode)
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/unknown/";
				}
				else
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/" + getConvKeywordToDir(MyMessage.getInstance().getKeyword());
				}
			}
	
			// Returning from the source picker applies the new source toggles and reloads the
			// page.
			if (requestCode == FROM_SETTING)
			{
				setFromSetting();
				dispList();
			}
			
			if (requestCode == ACT_SLIDESHOW)
			{
				// With the slideshow closed, thumbnail tasks waiting for a fetch slot sleep
				// between checks again.
				isOpenSlideshow = false;
			}
		}
		catch(Exception e)
		{
		}
	}

	public void finishActivity()
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Releases everything in order: the ad banner, the MyMessage registration, the thumbnail
		// tasks, the databases, the view references and listeners, the notfound bitmap, and
		// finally the drawables of the whole layout tree.
		Log.d(LOG_TAG, "onDestroy");
		try
		{
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			lay.removeAllViewsInLayout();
		}
		catch(Exception e)
		{			
		}
		
        runnable = null;
        runDownloadAll = null;
        
		try
		{
			if (isWebMode)
			{
				if (MyMessage.getInstance().getActGridView() != null && MyMessage.getInstance().getActGridView() == this)
				{					
					MyMessage.getInstance().setActGridView(null);
				}
			}
		}
		catch(Exception e)
		{			
		}

		try
		{
			// Tasks are cancelled before the databases close. A task thread that is still running
			// then gets an exception from the closed or null database, which getBlobBitmap catches
			// and turns into null.
			if (adapter != null)
			{
				adapter.clearTask();
			}
		}
		catch (Exception e)
		{
		}
		adapter = null;
		try
		{
			if (_WriteDb != null)
			{
				_WriteDb.close();
			}
		}
		catch (Exception e)
		{
		}
		_WriteDb = null;
		try
		{
			if (_ReadDb != null)
			{
				_ReadDb.close();
			}
		}
		catch (Exception e)
		{
		}
		_ReadDb = null;
		if (_helper != null)
		{
			try
			{
				_helper.close();
			}
			catch (Exception e)
			{
			}
		}
		_helper = null;

		// The menu reference saved in onPrepareOptionsMenu is cleared so it does not outlive the
		// activity.
		if (_menu != null)
		{
			_menu.clear();
			_menu = null;
		}
		
		messages = null;
		
		if (mLayoutId != null)
		{
			mLayoutId.setOnTouchListener(null);
			mLayoutId = null;
		}

		// Clears the references of every holder getView created, including those of cells no
		// longer attached.
		if (holders != null)
		{
	    	ViewHolder holder;
	    	int i;
	    	int size;
	    	
	    	for (i = 0, size = holders.size(); i < size; i++)
	    	{
	    		holder = holders.get(i);
	    		if (holder != null)
	    		{
	    			if (holder.imageView != null)
	    			{
	    				holder.imageView.setImageDrawable(null);
	    				holder.imageView.setImageBitmap(null);
	    				holder.imageView.setTag(null);
	    				holder.imageView = null;
	    			}
	
	    			holder.lay = null;
	    			holder.waitBar = null;
	    			holder.textView = null;
	    			
	    			Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
	    		}
	    	}
	    	holders.clear();
		}

		// Attached cells are also untagged, and the grid is detached from its adapter and
		// listeners before the reference is dropped.
		if (mImageGrid != null)
		{
	    	ViewHolder holder;
	    	int i;
	    	int size;

	    	for (i = 0, size = mImageGrid.getChildCount(); i < size; i++)
	    	{
	    		holder = (ViewHolder) mImageGrid.getChildAt(i).getTag();
	    		if (holder != null)
	    		{
	    			if (holder.imageView != null)
	    			{
	    				holder.imageView.setImageDrawable(null);
	    				holder.imageView.setImageBitmap(null);
	    				holder.imageView.setTag(null);
	    				holder.imageView = null;
	    			}

	    			holder.lay = null;
	    			holder.waitBar = null;
		        	mImageGrid.getChildAt(i).setTag(null);
		        	
	    			Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
	    		}
	    	}
	    	
	    	mImageGrid.setAdapter(null);
			mImageGrid.setOnTouchListener(null);
			mImageGrid.setOnItemClickListener(null);
			mImageGrid = null;
		}

		if (mPageId != null)
		{
			mPageId.setOnKeyListener(null);
			// The page field is removed from its parent layout, layoutPage, after its key listener
			// is cleared.
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPage);
			layout.removeView(mPageId);
			mPageId = null;
		}
		
		if (mFromButton != null)
		{
			mFromButton.setOnClickListener(null);
			mFromButton = null;
		}
		
		if (mSelelctButton != null)
		{
			mSelelctButton.setOnClickListener(null);
			mSelelctButton = null;
		}

		if (mUnselectButton != null)
		{
			mUnselectButton.setOnClickListener(null);
			mUnselectButton = null;
		}

		if (mSelSlideshowCancelButton != null)
		{
			mSelSlideshowCancelButton.setOnClickListener(null);
			mSelSlideshowCancelButton = null;
		}

		if (mSelSlideshowStartButton != null)
		{
			mSelSlideshowStartButton.setOnClickListener(null);
			mSelSlideshowStartButton = null;
		}

		if (mDlCancelButton != null)
		{
			mDlCancelButton.setOnClickListener(null);
			mDlCancelButton = null;
		}

		if (mDlStartButton != null)
		{
			mDlStartButton.setOnClickListener(null);
			mDlStartButton = null;
		}

		if (mImageButton != null)
		{
			mImageButton.setOnClickListener(null);
			mImageButton = null;
		}

		if (et != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.GridViewMain);
			layout.removeView(et);
			et = null;
		}

		progressDialog = null;
		mPageTitle = null;
		mActivity = null;
		wm = null;
		mLayoutHeader = null;
		mLayoutSelect = null;
		mLayoutSelSlideshow = null;
		mLayoutDownload = null;
		viewFlipper = null;
		mContext = null;
		
		if (mNotFoundImage != null)
		{
			mNotFoundImage.recycle();
			mNotFoundImage = null;
		}
		
		// Last of the flags cleared here; super.onDestroy runs only after the view tree is
		// cleaned.
		isDestroy = true;
		
        try
        {
        	cleanupView(findViewById(R.id.GridViewMain));
        }
        catch(Exception e)
        {
        }
        
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first and drops drawables so their bitmaps can be collected.
	 * ImageButton is tested before ImageView because it is a subclass. Every view loses its
	 * background, and every ViewGroup's children are visited.
	 */
	public static final void cleanupView(View view)
	{
		if (view instanceof ImageButton)
		{
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof ImageView)
		{
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
		}
		else if (view instanceof SeekBar)
		{
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
	
		view.setBackgroundDrawable(null);
	
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
	
			for (int i = 0, size = vg.getChildCount(); i < size; ++i)
				cleanupView(vg.getChildAt(i));
		}
	}  

	/**
	 * mIsBound becomes true whatever bindService returns, so the next doUnbindService always calls
	 * unbindService.
	 */
	void doBindService()
	{
		// MyService アプリケーションのバインド これでサービスとの通信ができる
		bindService( new Intent(ActivityGridView.this, MyService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Unbinds only if a bind was made, so repeated calls from several exit paths are harmless.
	 */
	void doUnbindService()
	{
		if (mIsBound == true)
		{
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * The text shows finished over selected. Example: 3 succeeded and 1 failed out of 10 selected
	 * gives "(4/10)" and a bar at 4 of 10. Reusing the id app_name makes each call replace the
	 * previous notification.
	 */
	void setNotificationDownloading()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.downloading) + " (" + String.valueOf(mDlSucceed + mDlFailed) + "/" + String.valueOf(countSelect()) + ")");
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setProgress(countSelect(), mDlSucceed + mDlFailed, false);

		if (mNM == null)
		{
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		mNM.notify(R.string.app_name, builder.build());

	}

	// ノティフィケーションを無効化
	void setNotificationDownloadCancel()
	{
		if (mNM == null)
		{
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);;
		}
		// cancelAll removes every notification this app posted, not only the download one.
		mNM.cancelAll();
	}

	// ダウンロード完了を通知
	void setNotificationDownloadEnd()
	{
		// Uses the same id as the progress notification, so the finished message takes its place.
		try
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext());
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentText(getString(R.string.download_end));
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);

			if (mNM == null)
			{
				mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			mNM.notify(R.string.app_name, builder.build());
		}
		catch(Exception e)
		{
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// Page, keyword and both mode flags are saved so a recreated activity can show the
			// same page.
			outState.putLong("page", MyMessage.getInstance().getPage());
			outState.putString("keyword", MyMessage.getInstance().getKeyword());
			outState.putBoolean("webmode", isWebMode);
			outState.putBoolean("localmode", isLocalMode);
	    }
		catch(Exception e)
		{
			System.out.println("onSaveInstanceStateErr");
			finish();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			System.out.println(savedInstanceState.getInt("from"));
	
			// Runs after onCreate and before onResume, so the restored page and keyword are in
			// place when onResume decides whether to load the list.
			MyMessage.getInstance().setPage(savedInstanceState.getLong("page"));
			mPageId.setText(String.valueOf(savedInstanceState.getLong("page")));
			MyMessage.getInstance().setKeyword(savedInstanceState.getString("keyword"));
			isWebMode = savedInstanceState.getBoolean("webmode");
			isLocalMode = savedInstanceState.getBoolean("localmode");
		}
		catch(Exception e)
		{
			System.out.println("onRestoreInstanceStateErr");
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		// Hides the page controls in web and local mode, rebuilds the save folder, and loads the
		// list only when none is held. In web or local mode with no prepared messages in
		// MyMessage, the activity closes.
		try
		{
			System.out.println("onResume");
	
			super.onResume();
			mContext = getApplicationContext();
			if (isWebMode)
			{
				mPageTitle.setVisibility(View.GONE);
				mImageButton.setVisibility(View.GONE);
				mPageTitle.setVisibility(View.GONE);
				mPageId.setVisibility(View.GONE);
				Log.d(LOG_TAG, "onResume ウェブモード");
			}
			else if (isLocalMode)
			{
				mPageTitle.setVisibility(View.GONE);
				mImageButton.setVisibility(View.GONE);
				mPageTitle.setVisibility(View.GONE);
				mPageId.setVisibility(View.GONE);
				Log.d(LOG_TAG, "onResume ローカルモード");
			}
			else
			{
				Log.d(LOG_TAG, "onResume 通常");
			}
			try
			{
				if (isWebMode)
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/unknown/";
				}
				else
				{
					SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
							+ "/SuperImageSearch/" + getConvKeywordToDir(MyMessage.getInstance().getKeyword());
				}
			}
			catch(Exception e)
			{				
			}

			// A non-null list means the activity is coming back, for example from the slideshow,
			// so the grid is not reloaded.
			if (messages == null)
			{
				if (isWebMode)
				{
					if (MyMessage.getInstance().getWebMessages() == null)
					{
						finish();
					}
					else
					{
						dispList();
					}
				}
				else if (isLocalMode)
				{
					if (MyMessage.getInstance().getLocalMessages() == null)
					{
						finish();
					}
					else
					{
						dispList();
					}
				}
				else
				{
					dispList();
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("onResume_Error");
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean result = true;

		switch (keyCode)
		{
			// Back first leaves download or selection mode. Only when no mode is active does it
			// cancel the tasks, clear both cache tables and let the activity close.
			case KeyEvent.KEYCODE_BACK:
			{
				if (downloadMode)
				{
					endDownloadMode();
				}
				else if (selSlideshowMode)
				{
					endSelSlideshowMode();
				}
				else
				{
					if (adapter != null)
					{
						adapter.clearTask();
					}
					
					try
					{
						deleteImageCache(null);
					}
					catch(Exception e)
					{					
					}
					result = super.onKeyDown(keyCode, msg);
				}
				break;
			}

			default:
			{
				result = super.onKeyDown(keyCode, msg);
				break;
			}
		}

		return result;
	}

	/**
	 * Turns a horizontal drag longer than 40% of the screen width into a page change. Example: on
	 * a 720-pixel-wide screen the finger must travel more than 288 pixels. A drag to the right
	 * goes back one page, refused on page 1; a drag to the left goes forward. Returning false
	 * otherwise lets the grid still scroll and receive clicks.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		int x;

		try
		{
			// Swiping is off in selection modes and in web and local mode, where the list has no
			// pages.
			if (downloadMode || selSlideshowMode)
			{
				return false;
			}
	
			if (isWebMode)
			{
				return false;
			}
	
			if (isLocalMode)
			{
				return false;
			}
	
			int width = wm.getDefaultDisplay().getWidth();
			x = (int) event.getRawX();
			switch (event.getAction())
			{
				// 押された時の動作
				case MotionEvent.ACTION_DOWN:
				{
					// ACTION_DOWN has no break, so it falls into the ACTION_MOVE check with x
					// equal to firstTouch. The distance there is zero, so nothing happens until
					// the finger moves.
					firstTouch = event.getRawX();
				}
	
				// スライドさせた時の動作
				case MotionEvent.ACTION_MOVE:
				{
					// No page change while a load's spinner is showing or after this gesture has
					// already turned a page.
					if (progressDialog == null && isFlip == false)
					{
						if (x - firstTouch > width * 0.4)
						{
							long page = MyMessage.getInstance().getPage();
							if (page <= 1)
							{
								return true;
							}
	
							isFlip = true;
							viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.move_in_left));
							viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.move_out_right));
							MyMessage.getInstance().setPage(page - 1);
							viewFlipper.setDisplayedChild(0);
	
							blnSwipeMsg = false;
							
							SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor e = config.edit();
							
							// Records that the user has swiped, which stops the hint toast in
							// later loads.
							e.putBoolean(SWIPE, true);
		
							e.commit();

							dispList();
	
							return true;
						}
						else if (firstTouch - x > width * 0.4)
						{
							isFlip = true;
							viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.move_in_right));
							viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.move_out_left));
							long page = MyMessage.getInstance().getPage();
	
							MyMessage.getInstance().setPage(page + 1);  
							viewFlipper.setDisplayedChild(0);
							
							blnSwipeMsg = false;
	
							SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor e = config.edit();
							
							e.putBoolean(SWIPE, true);
		
							e.commit();
	
							dispList();
	
							return true;
						}
					}
					break;
				}
	
				// 指が離された時
				case MotionEvent.ACTION_UP:
				{
					// Lifting the finger ends the gesture, allowing the next swipe and item clicks
					// again.
					isFlip = false;
					break;
				}
			}
		
		}
		catch(Exception e)
		{
		}
		
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Kept so onDestroy can clear the menu.
		_menu = menu;

		menu.clear();

		// The menu is rebuilt on every preparation and stays empty while a selection mode is
		// active. Item ids and order are MenuGridView ordinals.
		if (!downloadMode && !selSlideshowMode)
		{
			menu.add(0, MenuGridView.SELSLIDESHOW.ordinal(),
					MenuGridView.SELSLIDESHOW.ordinal(),
					R.string.sel_slideshow).setIcon(
					android.R.drawable.ic_menu_slideshow);
			menu.add(0, MenuGridView.SLIDESHOW.ordinal(),
					MenuGridView.SLIDESHOW.ordinal(), R.string.slideshow)
					.setIcon(android.R.drawable.ic_menu_slideshow);
			menu.add(0, MenuGridView.DOWNLOAD.ordinal(),
					MenuGridView.DOWNLOAD.ordinal(), R.string.download)
					.setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, MenuGridView.SETTING.ordinal(),
					MenuGridView.SETTING.ordinal(), R.string.setting).setIcon(
					android.R.drawable.ic_menu_preferences);
			

			if (messages != null)
			{
				if (messages.size() <= 0)
				{
					// getItem takes a menu position. These lookups hit the intended items when
					// each enum ordinal equals that item's position among the four added items.
					menu.getItem(MenuGridView.SLIDESHOW.ordinal()).setEnabled(
							false);
					menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(
							false);
				}
			}
			else
			{
				menu.getItem(MenuGridView.SLIDESHOW.ordinal()).setEnabled(false);
				menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(false);
			}

            // Download is hidden in local mode, where the images are already stored on the device.
            if (isLocalMode)
            {
				menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setVisible(
						false);
            }
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		super.onMenuItemSelected(featureId, item);
		// Turns the item id back into the enum constant; ids come from ordinal() when the menu is
		// built.
		MenuGridView type = MenuGridView.values()[item.getItemId()];
		switch (type)
		{
			case SELSLIDESHOW:
				startSelSlideshowMode();
			break;
			
			case SLIDESHOW:
				// Opens the slideshow with the whole page, after cancelling pending thumbnail
				// tasks the same way an item click does.
				Intent intent = new Intent(this, ActivitySlideShow.class);
				CommonMessages cms = new CommonMessages();
				cms.setMessages(messages);
		        intent.putExtra("messages", cms);
				intent.putExtra("db_name", TABLE_FILE_NAME);
				intent.putExtra("db_version", _ReadDb.getVersion());
				intent.putExtra("google_safe", MyMessage.getInstance().getSafeSearch());
				intent.putExtra("save_path", SD_FILEPATH);
				intent.putExtra("webview_app", getString(R.string.webview_app));
				intent.putExtra("webview_activity",	getString(R.string.webview_activity));
				intent.putExtra("LocalMode", isLocalMode);
				intent.putExtra("WEB_MODE", isWebMode);
				intent.putExtra("LOCAL_MODE", isLocalMode);
				isOpenSlideshow = true;
				if (adapter != null)
				{
					adapter.clearTask();
				}
				startActivityForResult(intent, ACT_SLIDESHOW);
			break;
			
			case DOWNLOAD:
				startDownloadMode();
			break;
			
			case SETTING:
				// The result is handled in onActivityResult under ACT_SETTING.
				startActivityForResult(new Intent(this, Settings.class), ACT_SETTING);
			break;
		}
		return true;
	}

	/**
	 * Reads each source toggle, stores it in MyMessage and builds the button caption by joining
	 * enabled source names with commas, in a fixed order. Example: only FROM_FLICKR and FROM_IMGUR
	 * on gives the captions of those two joined by a comma.
	 */
	private void setFromSetting()
	{
		try
		{
			SharedPreferences config = PreferenceManager
					.getDefaultSharedPreferences(this);
			String caption = "";
			boolean blnGmf = false;
	
			// Flickr
			boolean blnEngine = config.getBoolean(FROM_FLICKR, false);
			MyMessage.getInstance().setIncludeFLICKR(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_flickr);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_flickr);
				}
			}
	
			// PICASA
			blnEngine = config.getBoolean(FROM_PICASA, false);
			MyMessage.getInstance().setIncludePICASA(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_picasa);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_picasa);
				}
			}
	
			// IMGUR
			blnEngine = config.getBoolean(FROM_IMGUR, false);
			MyMessage.getInstance().setIncludeIMGUR(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_imgur);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_imgur);
				}
			}
	
			// TWITPIC
			blnEngine = config.getBoolean(FROM_TWITPIC, false);
			MyMessage.getInstance().setIncludeTWITPIC(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_twitpic);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_twitpic);
				}
			}
	
			// PHOTOZOU
			blnEngine = config.getBoolean(FROM_PHOTOZOU, false);
			MyMessage.getInstance().setIncludePHOTOZOU(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_photozou);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_photozou);
				}
			}
	
			// HATENA_KEYWORD
			blnEngine = config.getBoolean(FROM_HATENA_KEYWORD, false);
			MyMessage.getInstance().setIncludeHATENA_KEYWORD(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_hatena_keyword);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_hatena_keyword);
				}
			}
	
			// HATENA_TAG
			blnEngine = config.getBoolean(FROM_HATENA_TAG, false);
			MyMessage.getInstance().setIncludeHATENA_TAG(blnEngine);
			if (blnEngine)
			{
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_hatena_tag);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_hatena_tag);
				}
			}
	
			// INSTAGRAM
			blnEngine = config.getBoolean(FROM_INSTAGRAM, false);
			// Switching FROM_INSTAGRAM on when it was off resets the page to 1, and dispList then
			// disables the page field while that source is included.
			if (blnEngine)
			{
				if (MyMessage.getInstance().isIncludeINSTAGRAM() == false)
				{
					MyMessage.getInstance().setPage(1);
					mPageId.setText("1");
				}
				blnGmf = blnEngine;
				if (caption.equals(""))
				{
					caption = getString(R.string.from_instagram);
				}
				else
				{
					caption = caption + "," + getString(R.string.from_instagram);
				}
			}
			MyMessage.getInstance().setIncludeINSTAGRAM(blnEngine);
	
			// With no source enabled, every source except FROM_INSTAGRAM is switched on and the
			// caption lists those seven.
			if (blnGmf == false)
			{
				MyMessage.getInstance().setIncludeFLICKR(true);
				MyMessage.getInstance().setIncludePICASA(true);
				MyMessage.getInstance().setIncludeIMGUR(true);
				MyMessage.getInstance().setIncludeTWITPIC(true);
				MyMessage.getInstance().setIncludePHOTOZOU(true);
				MyMessage.getInstance().setIncludeHATENA_KEYWORD(true);
				MyMessage.getInstance().setIncludeHATENA_TAG(true);
				MyMessage.getInstance().setIncludeINSTAGRAM(false);
				caption = getString(R.string.from_flickr);
				caption = caption + "," + getString(R.string.from_picasa);
				caption = caption + "," + getString(R.string.from_imgur);
				caption = caption + "," + getString(R.string.from_twitpic);
				caption = caption + "," + getString(R.string.from_photozou);
				caption = caption + "," + getString(R.string.from_hatena_keyword);
				caption = caption + "," + getString(R.string.from_hatena_tag);
			}
			// The all-sources caption appears only when all eight flags are true. The fallback
			// above leaves one off, so it shows the joined list instead.
			if ((MyMessage	.getInstance().isIncludeFLICKR() && MyMessage.getInstance().isIncludePICASA() &&
					MyMessage.getInstance().isIncludeIMGUR() && MyMessage .getInstance()
					.isIncludeTWITPIC() && MyMessage.getInstance().isIncludePHOTOZOU() &&
					MyMessage.getInstance().isIncludeHATENA_KEYWORD() &&
					MyMessage.getInstance().isIncludeHATENA_TAG() &&
					MyMessage.getInstance().isIncludeINSTAGRAM()))
			{
				caption = getString(R.string.from_all);
			}
			mFromButton.setText(caption);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Runs on the UI thread after a load. It cancels old tasks, clears the caches, takes the list
	 * for the current mode, sets the fetch limit, builds the adapter data from each message's
	 * thumbnail URL, attaches the adapter and fades the grid back in. A missing or empty list
	 * shows the no-image dialog instead.
	 */
	private void showFeed()
	{
		int intCnt = 0;
		String strImage = "";

		try
		{
			System.out.println("showFeed1");
	
			isDestroy = false;
			intCnt = 0;
	
			if (adapter != null)
			{
				adapter.clearTask();
			}
	
			deleteImageCache(null);
			
			if (isWebMode)
			{
				messages = MyMessage.getInstance().getWebMessages();
			}
            else if (isLocalMode)
			{
				messages = MyMessage.getInstance().getLocalMessages();
			}
			else
			{
				messages = MyMessage.getInstance().getMessages();
			}
			
			if (messages != null)
			{
				if (isWebMode)
				{
					// Web mode allows 4 fetches at a time; the other modes allow one per message.
					ImageGetTaskMax = 4;
				}
				else
				{
					ImageGetTaskMax = messages.size();
				}
			}
			System.out.println("showFeed2");
	
			if (messages != null)
			{
				System.out.println("showFeed3");
				// The old adapter was told to cancel its tasks above, and its reference is dropped
				// before the new one is built.
				adapter = null;
	
				// アダプタに渡すデータのキー
				String[] from_template = new String[] { "viewImage" };
	
				// その時どのviewに貼るのか
				int[] to_template = new int[] { R.id.GridImageThumb };
	
				// Image一覧表示のやつ
				GridView list_group = null;
				list_group = (GridView) findViewById(R.id.ImageGrid);
	
				ArrayList<Map<String, Object>> data;
				data = new ArrayList<Map<String, Object>>();
				System.out.println("showFeed4");
	
				// このビュー用のアダプタを作って
				// リストビューに入れてく
				for (Message msg : messages)
				{
					if (strImage.equals(""))
					{
						strImage = msg.getThumbnail();
					}
	
					// サムネイルURLを格納して
					HashMap<String, Object> map = new HashMap<String, Object>();
	
					map.put("viewImage", msg.getThumbnail());
					intCnt += 1;
	
					data.add(map);
				}
				System.out.println("showFeed5");
	
				// An empty list gets an error dialog and no new adapter, so the grid keeps the
				// zero-alpha state from dispList.
				if (intCnt == 0)
				{
	
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.error);
					alert.setMessage(R.string.error_no_Image);
	
					alert.setPositiveButton("OK", null);
	
					alert.show();
					return;
				}
	
				System.out.println("showFeed6");
				// The layout id passed here is not used for cells, because getView inflates
				// image_grid_rowdata itself.
				adapter = new ListTemplateAdapter(getApplicationContext(), data,
						R.layout.act_gridview, from_template, to_template);
	
				if (data != null && data.size() > 0)
				{
					System.out.println("showFeed8");
					adapter.setListData(data);
					list_group.setFocusable(false);
					list_group.setAdapter(adapter);
					// The scrolling cache is disabled for the grid.
					list_group.setScrollingCacheEnabled(false);
					list_group.setTextFilterEnabled(true);
	
					// 最後にグリッドを表示させる
					Thread thre1 = new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								mHandler.post(new Runnable()
								{
									public void run()
									{
										try
										{
											AlphaAnimation alphaDispSoon = new AlphaAnimation(0.0f,1.0f);
				
											alphaDispSoon.setDuration(0);
				
											alphaDispSoon.setFillAfter(true);
											alphaDispSoon.setFillEnabled(true);
											mImageGrid.startAnimation(alphaDispSoon);
										}
										catch(Exception e)
										{
										}
									}
								});
							}
							catch(Exception e)
							{								
							}
						}
					});
					thre1.start();
				}
	
				System.out.println("showFeed7");
				// The swipe hint appears only in normal mode, either until the user first swipes
				// or when the page was typed as a neighbour of the previous one.
				if (isWebMode == false && isLocalMode == false)
				{
					SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					boolean swipe = config.getBoolean(SWIPE, false);
					if (swipe == false || blnSwipeMsg)
					{
						Toast.makeText(this, R.string.move_by_swipe, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else
			{
	
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.error);
				alert.setMessage(R.string.error_no_Image);
				alert.setPositiveButton("OK", null);
				alert.show();
			}
		}
		catch(Throwable e)
		{
			System.out.println("showFeedErr");
			// Any Throwable, including an out-of-memory error while building the list, sends the
			// task to the background instead of crashing.
			this.moveTaskToBack(true);
		}
	}

	/**
	 * In normal mode it first checks that no load is running and that a keyword exists. It then
	 * resets the fetch counter, shows the page number, drops the current list, hides the grid and
	 * sets whether the page field can be edited. In every mode it then shows the spinner and
	 * starts `runnable` on a new thread, which ends by posting showFeed.
	 */
	public void dispList()
	{
		if (isWebMode || isLocalMode)
		{
		}
		else
		{
	        try
	        {
				// A non-null progressDialog means a load is still running; `runnable` nulls it
				// when done. An empty or missing keyword leaves the grid as it is.
				if (progressDialog != null || MyMessage.getInstance().getKeyword() == null || MyMessage.getInstance().getKeyword().equals(""))
				{
					return;
				}
	        }
	        catch(Exception e)
	        {
	        	return;        	
	        }
	    
			ImageGetTaskCount = 0;
	        
	        long page = MyMessage.getInstance().getPage();
	        String sPage = String.valueOf(page);
	        mPageId.setText(sPage);
	
			// A null list keeps item clicks, the menu and selection from using the outgoing page
			// while the load runs.
			messages = null;
	
			Thread thre1 = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						mHandler.post(new Runnable()
						{
							public void run()
							{
								try
								{
									// The 0-to-0 alpha kept with fillAfter leaves the grid
									// invisible until showFeed starts the fade-in.
									AlphaAnimation alphaHideSoon = new AlphaAnimation(0.0f,0.0f);
				
									alphaHideSoon.setDuration(0);
				
									alphaHideSoon.setFillAfter(true);
									alphaHideSoon.setFillEnabled(true);
									mImageGrid.startAnimation(alphaHideSoon);
								}
								catch(Exception e)
								{
								}
							}
						});
					}
					catch(Exception e)
					{								
					}
				}
			});
			thre1.start();
	
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
	
			System.out.println("dispList2");
	
			System.out.println("dispList3");
	
			if (MyMessage.getInstance().isIncludeINSTAGRAM())
			{
				mPageId.setEnabled(false);
			}
			else
			{
				mPageId.setEnabled(true);
			}
			
			System.out.println("dispList4");
		}
		
		progressDialog = new ProgressDialog(this);

		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));

		// Backing out of the spinner only dismisses it; the worker still finishes and posts
		// showFeed.
		progressDialog.setCancelable(true);
		progressDialog.show();
		Thread thre = new Thread(runnable);
		thre.start();
		System.out.println("dispList5");
		
		// Both cache tables are cleared while the load runs; showFeed clears them again before
		// binding.
		deleteImageCache(null);
		System.out.println("dispList6");
	}

	/**
	 * Resets the counters and cancel flag, then shows a horizontal progress dialog whose maximum
	 * is the selected count, with a Cancel button, and posts the first progress notification. It
	 * then starts runDownloadAll on a new thread; a failure while setting up finishes the
	 * activity.
	 */
	public void downloadAll()
	{
        try
        {
    		if (isWebMode || isLocalMode)
    		{
    		}
    		else
    		{
    			if (MyMessage.getInstance().getKeyword() == null)
    			{
    				finish();
    			}
    	
    			if (MyMessage.getInstance().getKeyword().equals(""))
    			{
    				finish();
    			}
    		}
    
    		mDlPos = 0;
    		mDlSucceed = 0;
    		mDlFailed = 0;
    		mDlCancel = false;
    		mDlStatus = null;
    
    		progressDialog = new ProgressDialog(this);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			// setCancelable(false) blocks the back key, so this listener fires only through
    			// dialog.cancel() in the Cancel button. The worker checks the flag between images,
    			// so the image in progress still finishes.
    			public void onCancel(DialogInterface dialog)
    			{
    				mDlCancel = true; // フラグをupdateして
    			}
    		});
    		progressDialog.setTitle(getString(R.string.download));
    		progressDialog.setIndeterminate(false);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		int max = countSelect();
    		progressDialog.setMax(max);
    		progressDialog.setProgress(0);
    		setNotificationDownloading();
    		progressDialog.setCancelable(false);
    		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
    		{
    			// Cancel unbinds the service, raises the cancel flag through onCancel, removes the
    			// notification and clears the field so another download can create a new dialog.
    			public void onClick(DialogInterface dialog, int which)
    			{
                    try
                    {
						doUnbindService();
		
						dialog.cancel();
						setNotificationDownloadCancel();
						progressDialog = null;
                    }
                    catch(Exception e)
                    {                    	
                    }
    			}
    		});
    		progressDialog.setMessage(getString(R.string.success) + " : 0" + "\n" + getString(R.string.failure) + " : 0");
    
    		progressDialog.show();
    
    		Thread thre1 = new Thread(runDownloadAll);
    
    		thre1.start();
        }
        catch(Exception e)
        {
    		finish();
    		return;        	
        }
	}
	
	/**
	 * Catching Throwable also covers out-of-memory errors during decoding; the task then goes to
	 * the background instead of crashing.
	 */
	private void downloadAllMain()
	{
		try
		{
			downloadImage();
		}
		catch(Throwable e)
		{
			this.moveTaskToBack(true);
			return;			
		}
	}

	/**
	 * Runs on the download worker thread. It walks every message and downloads only the selected
	 * ones, counting each as succeeded or failed and posting progress to the UI thread. It checks
	 * for cancellation before each image and once after the loop, and posts a summary dialog when
	 * all are done. Every view change goes through mHandler.
	 */
	public void downloadImage()
	{
		try
		{
			if (messages == null)
			{
				doUnbindService();
				finish();
			}
	
			if (messages.size() == 0)
			{
				doUnbindService();
				finish();
			}
	
			String path;
			BufferedInputStream imageIs;
	
			if (mDlCancel == false)
			{
				mDlPos = 0;
				// Example: with 10 messages of which positions 2 and 5 are selected, the loop
				// makes ten passes and downloads twice.
				while (messages.size() > mDlPos)
				{
					// On cancel the flag is reset and the exit from download mode is posted to the
					// UI thread.
					if (mDlCancel)
					{
						mDlCancel = false;
						
				        mHandler.post(new Runnable()
		                {
		                    public void run() 
		                    {	                    	
		                    	try
		                    	{
		                    		endDownloadMode();
		                    	}
		                    	catch(Exception e)
		                    	{		                    		
		                    	}
		                    }
			            });
						return;
					}
	
					mDlStatus = null;
					if (messages.get(mDlPos).isSelect())
					{
						path = messages.get(mDlPos).getImage();
						// A stream that could not be opened counts as a failure and nothing is
						// written.
						CommonPatchInputStream imageIsTmp = getInputStream(path);
						if (imageIsTmp != null)
						{
							imageIs = new BufferedInputStream(imageIsTmp, 32768);
							if (saveImage(imageIs, path))
							{
								mDlStatus = DlStatusType.SUCCEED;
							}
							else
							{
								mDlStatus = DlStatusType.FAILED;
							}
						}
						else
						{
							mDlStatus = DlStatusType.FAILED;
						}
	
						if (mDlStatus != null)
						{
							// Each outcome bumps its counter on this thread, then posts a dialog
							// and notification update. The update reads the counters when it runs,
							// so the text can already include later results.
							switch (mDlStatus)
							{
								case FAILED:
								{
									mDlFailed++;
	
									mHandler.post(new Runnable()
						            {
						                public void run() 
						                {
						                	try
						                	{
							                	// The bar advances by one per posted update instead
							                	// of being set from the counters, so it reaches the
							                	// selected count once every selected image has an
							                	// outcome.
							                	progressDialog.setProgress(progressDialog.getProgress() + 1);
							                	setNotificationDownloading();
												progressDialog.setMessage(getString(R.string.success) + " : " + String.valueOf(mDlSucceed) + "\n" + getString(R.string.failure) + " : " + String.valueOf(mDlFailed));
						                	}
						                	catch(Exception e)
						                	{
						                	}
						                }
						            });
	
									break;
								}
	
								case SUCCEED:
								{
									mDlSucceed++;
	
									mHandler.post(new Runnable()
						            {
						                public void run() 
						                {
						                	try
						                	{
							                	progressDialog.setProgress(progressDialog.getProgress() + 1);
							                	setNotificationDownloading();
												progressDialog.setMessage(getString(R.string.success) + " : " + String.valueOf(mDlSucceed) + "\n" + getString(R.string.failure) + " : " + String.valueOf(mDlFailed));
						                	}
						                	catch(Exception e)
						                	{								
						                	}
						                }
						            });
	
									break;
								}
	
							}
						}
					}
					mDlPos++;
				}
			}
			else
			{
				mDlCancel = false;
				endDownloadMode();
				return;
			}
			
			// A cancel raised during the last image is noticed here, and no summary is shown.
			if (mDlCancel)
			{
				mDlCancel = false;
				
		        mHandler.post(new Runnable()
                {
                    public void run() 
                    {	                    	
                    	try
                    	{
                    		endDownloadMode();
                    	}
                    	catch(Exception e)
                    	{		                    		
                    	}
                    }
	            });
				return;
			}
	
			// On success it unbinds the service, swaps in the finished notification, dismisses the
			// progress dialog and shows counts and the save folder before leaving download mode.
			mHandler.post(new Runnable()
            {
                public void run() 
                {	                    	
                	try
                	{
                		doUnbindService();
                		setNotificationDownloadEnd();		        	
		
						progressDialog.setProgress(progressDialog.getMax());
						progressDialog.dismiss();
						progressDialog = null;
		
						AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
						alert.setTitle(R.string.download);
		
						alert.setMessage(getString(R.string.dl_finish) + "\n\n" + getString(R.string.success) + " : " + String.valueOf(mDlSucceed) + "\n"
								+ getString(R.string.failure) + " : "
								+ String.valueOf(mDlFailed) + "\n"
								+ getString(R.string.saveto) + " : "
								+ SD_FILEPATH);
		
						alert.setPositiveButton("OK", null);
		
						alert.show();
						mDlCancel = false;
		
						endDownloadMode();
                	}
                	catch(Exception e)
                	{                	
                	}
                }
            });
		}
		catch(Exception e)
		{
	        // Any exception during the run ends download mode on the UI thread.
	        mHandler.post(new Runnable()
            {
                public void run() 
                {	                    	
                	try
                	{
                		endDownloadMode();
                	}
                	catch(Exception e)
                	{		                    		
                	}
                }
            });
	        return;
		}
	}

	/**
	 * Builds a file name from the URL's last path segment, strips characters that are not allowed
	 * in file names, and keeps an extension of at most 5 characters including the dot. Otherwise
	 * it guesses one from the image's MIME type. It picks a name that is not yet used, copies the
	 * stream into the file, then asks the media scanner to index it. Returns true only when the
	 * file exists after copying.
	 */
	private boolean saveImage(InputStream imageIs, String path)
	{
		boolean saved = false;
		if (imageIs != null)
		{
			OutputStream imageOs = null;
	
			try
			{
				File dir = new File(SD_FILEPATH);
				if (!dir.exists())
				{
					dir.mkdirs();
				}
	
				// The greedy ".+" removes everything up to the last slash. Example: a URL ending
				// in /a/pic.jpg?s=1 gives "pic.jpg?s=1", and replaceFileName then makes it
				// "pic.jpgs=1".
				Pattern pattern = Pattern.compile("^http.+/");
				Matcher matcher = pattern.matcher(path);
				String fileName = matcher.replaceAll("");
	
				fileName = replaceFileName(fileName);
	
				int pos = fileName.lastIndexOf(".");
				String fileHead;
				String ext;
				if (pos >= 0)
				{
					fileHead = fileName.substring(0, pos);
					ext = fileName.substring(pos);
					// Continuing the example, ".jpgs=1" is 7 characters, so it is dropped and the
					// MIME type decides; ".jpeg" at 5 characters is kept.
					if (ext.length() > 5)
					{
						ext = null;
					}
				}
				else
				{
					fileHead = fileName;
					ext = null;
				}
	
				if ((ext == null) || (ext.equals("")))
				{
					// getMimeType fetches the URL a second time just to read the image header.
					String mimeType = getMimeType(path);
					if (mimeType != null)
					{
						if (mimeType.equals("image/jpeg"))
						{
							ext = ".jpg";
						}
						else if (mimeType.equals("image/png"))
						{
							ext = ".png";
						}
						else if (mimeType.equals("image/gif"))
						{
							ext = ".gif";
						}
						else if (mimeType.equals("image/bmp"))
						{
							ext = ".bmp";
						}
					}
				}
				// Types other than the four recognised ones are saved with no extension.
				if (ext == null)
				{
					ext = "";
				}
	
				String filePath = SD_FILEPATH + fileHead + ext;
				int idx = 0;
				File imageFile = new File(filePath);
				// Example: if pic.jpg exists, the next names tried are pic_1.jpg, pic_2.jpg and so
				// on until one is free.
				while (true)
				{
					if (!imageFile.exists())
					{
						break;
					}
					idx++;
					filePath = SD_FILEPATH + fileHead + "_"
							+ String.valueOf(idx) + ext;
					imageFile = new File(filePath);
				}
	
				imageOs = new FileOutputStream(filePath);
	
				try
				{
					byte[] buf = new byte[1024];
					int len;
	
					// Copies in 1 KB chunks until read reports no more data.
					while ((len = imageIs.read(buf)) > 0)
					{
						imageOs.write(buf, 0, len);
					}
					imageOs.flush();
	
					if (imageFile.exists())
					{
						saved = true;
						try
						{
							// The scanner callbacks read the path from this field, not from a
							// local, so a new scan must not start until the previous connection
							// has finished.
							_savePath = filePath;
		
							MediaScannerConnection.MediaScannerConnectionClient scannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient()
							{
								public void onScanCompleted(String path, Uri uri)
								{
									Log.d("MediaScannerConnection", "Scanned "
											+ path + ":");
									Log.d("MediaScannerConnection", "-> uri="
											+ uri);
	
									_MediaScannerConnection.disconnect();
								}
	
								public void onMediaScannerConnected()
								{
									try
									{
										Log.d("MediaScannerConnection",
												"onMediaScannerConnected ");
			
										// スキャン対象のファイルパスを指定
										String path = _savePath;
		
										// スキャン
										_MediaScannerConnection
												.scanFile(path, null);
									}
									catch(Exception e)
									{
									}
								}
							};
							// Spins until the previous scanner connection disconnects in
							// onScanCompleted before the shared field is replaced by a new
							// connection.
							if (_MediaScannerConnection != null)
							{
								while (_MediaScannerConnection.isConnected())
								{
									; // Waiting for disconnect connection
								}
							}
		
							// インスタンス生成
							_MediaScannerConnection = new MediaScannerConnection(
									getApplicationContext(), scannerConnectionClient);
		
							_MediaScannerConnection.connect();		
						}
						catch(Exception e)
						{
							System.out.println(e);
						}
					}
				}
				finally
				{
					try
					{
						imageIs.close();
						imageOs.close();
					}
					catch(Exception e)
					{
					}
				}
			}
			catch(Exception e)
			{
				// The download stream is closed here too when the file could not be created.
				try
				{
					imageIs.close();
				}
				catch(Exception e2)
				{
				}
			}
		}
		return saved;
	}

	/**
	 * With the "save_file_dir" preference off, images go straight into SuperImageSearch/. With it
	 * on, which is the default, they go into a folder named after the cleaned keyword, or into
	 * unknown/ when there is no keyword. Example: keyword "cats?" gives "cats/".
	 */
	private String getConvKeywordToDir(String keyword)
	{
		String path = "unknown/";
		try
		{
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean blnDir = config.getBoolean("save_file_dir", true);
			if (blnDir == false)
			{
				path = "";
			}
			else
			{
				if (keyword == null)
				{
					path = "unknown/";
				}
				else
				{
					path = replaceFileName(keyword) + "/";
				}
			}
		}
		catch(Exception e)
		{
		}
		return path;
	}

	/**
	 * Removes < > : * ? " / \ and | from the name, escaping those that are regex metacharacters.
	 * Example: "a/b:c" becomes "abc". A null argument throws inside the try and returns null.
	 */
	private String replaceFileName(String fileName)
	{
		String strTmp = fileName;
		try
		{
			strTmp = strTmp.replaceAll("<", "");
			strTmp = strTmp.replaceAll(">", "");
			strTmp = strTmp.replaceAll(":", "");
			strTmp = strTmp.replaceAll("\\*", "");
			strTmp = strTmp.replaceAll("\\?", "");
			strTmp = strTmp.replaceAll("\"", "");
			strTmp = strTmp.replaceAll("/", "");
			strTmp = strTmp.replaceAll("\\\\", "");
			strTmp = strTmp.replaceAll("\\|", "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			strTmp = null;
		}
		return strTmp;
	}

	/**
	 * Sends a GET, buffers the whole response body in memory and decodes only the image bounds to
	 * read outMimeType. A status of 400 or more, a body that cannot be decoded or any exception
	 * gives null. The connection manager is shut down on every path.
	 */
	private String getMimeType(String url)
	{
		String mimeType = null;
		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet getMethod = new HttpGet();
			getMethod.setURI(new URI(url));
			HttpResponse resp = client.execute(getMethod);
			if (resp.getStatusLine().getStatusCode() < 400)
			{
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp.getEntity());
				InputStream isTmp = bufHttpEntity.getContent();
				if (isTmp == null)
				{
				}
				else
				{
					BufferedInputStream is = new BufferedInputStream(isTmp, 32768);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, opt);
					mimeType = opt.outMimeType;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mimeType = null;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		return mimeType;
	}

	/**
	 * Empties both cache tables on a new thread so the caller does not wait for the database.
	 */
	private void deleteImageCache(String url)
	{
		Thread thre1 = new Thread(new Runnable()
		{
			public void run()
			{
				SQLiteDatabase db = null;
				try
				{
					_WriteDb.delete("image_cache", null, null);
					_WriteDb.delete("thumbnail_cache", null, null);
				}
				catch(Exception e)
				{
				}
				finally
				{
					try
					{
						if (db != null)
						{
							db.close();
						}
					}
					catch(Exception e)
					{						
					}
				}
			}
		});

		thre1.start();
	}

	/**
	 * Local mode treats the argument as a file path. Other modes open it as a URL with 10-second
	 * connect and read timeouts and a 32 KB buffer. Either way the stream is wrapped in
	 * CommonPatchInputStream, and any failure returns null.
	 */
	public CommonPatchInputStream getInputStream(String uri)
	{
		CommonPatchInputStream stream;
		try
		{
			if (isLocalMode)
			{
				FileInputStream fs = new FileInputStream(uri);
				stream = new CommonPatchInputStream(fs);
			}
			else
			{
				URL imageUrl = new URL(uri);
				
				URLConnection conn = imageUrl.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.connect();
				InputStream is = conn.getInputStream();
				stream = new CommonPatchInputStream(new BufferedInputStream(is, 32768));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			stream = null;
		}
		return stream;
	}

	/**
	 * Local mode first finds the MediaStore row whose DATA column equals the given path. On API
	 * level 5 and later it reads the thumbnail through CommonGetThumbnail by that row's first
	 * column; older versions decode the file itself. Other modes open the URI, decoding twice when
	 * resizing. A non-null result is stored through setBlob with the path from the MediaStore row
	 * in local mode, or the given URI otherwise. Any failure gives null.
	 */
	public Bitmap getBitmap(String uri, boolean resize, ImageView imgView)
	{
		try
		{
			Bitmap thumbnail;

			BitmapFactory.Options opt = null;
			if (isLocalMode)
			{
	            String where;
	            
	            where = MediaStore.MediaColumns.DATA + " = ?";
	            Uri image_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            // With a null projection, columns 0 and 1 are the first two columns the provider
	            // returns. An empty cursor makes getLong throw, which ends in the catch and gives
	            // null.
	            Cursor c = getContentResolver().query(image_uri, null, where, new String[] { uri }, MediaStore.MediaColumns.DATA);
	            long id;
	            try
	            {
	            	c.moveToFirst();
	
	            	// 取得した IMAGE_ID を元に、実際の画像オブジェクト BMP を取得する。
	            	id = c.getLong(0);
	            	uri = c.getString(1);
	            }
	            finally
	            {
	            	c.close();
	            }
				
	            if (Build.VERSION.SDK_INT > 4)
				{
					CommonGetThumbnail cgt = new CommonGetThumbnail(this);
					thumbnail = cgt.getThumbnail(id);
				}
				else
				{
					if (resize)
					{
						// 縮小率を求めるためにサイズだけ読み込む
						InputStream is = getInputStream(uri);
						opt = getBitmapOption(new BufferedInputStream( is, 32768));
						is.close();
					}
					
					InputStream is = getInputStream(uri);
					thumbnail = createBitmap(new BufferedInputStream(is, 32768), opt);
					is.close();
				}
			}
			else
			{
				if (resize)
				{
					// 縮小率を求めるためにサイズだけ読み込む
					InputStream is = getInputStream(uri);
					opt = getBitmapOption(new BufferedInputStream( is, 32768));
					is.close();
				}
				
				InputStream is = getInputStream(uri);
				thumbnail = createBitmap(new BufferedInputStream(is, 32768), opt);
				is.close();
			}

			if (thumbnail != null)
			{
				setBlob(uri, thumbnail, imgView);
			}
			
			return thumbnail;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Reads only the bounds, then sets inSampleSize to the floor of the larger ratio between the
	 * image's sides and a 120 by 120 box. Example: 1600x1200 gives 1600/120 = 13.3 and 1200/120 =
	 * 10, so the rate is 13; the decoder rounds this down to a power of two, 8. Images smaller
	 * than the box get a rate of at least 1. Any failure returns null, which means decode at full
	 * size.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is)
	{
		BitmapFactory.Options options = null;
		try
		{
			double d_width = 120;
			double d_height = 120;

			double d_max_size;
			double d_min_size;

			if (d_width > d_height)
			{
				d_max_size = d_width;
				d_min_size = d_height;
			}
			else
			{
				d_max_size = d_height;
				d_min_size = d_width;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			double _width = opt.outWidth;
			double _height = opt.outHeight;
			double _max_size;
			double _min_size;

			if (_width > _height)
			{
				_max_size = _width;
				_min_size = _height;
			}
			else
			{
				_max_size = _height;
				_min_size = _width;
			}

			int rate;
			if ((float) _max_size / (float) d_max_size > (float) _min_size / (float) d_min_size)
			{
				rate = (int) Math.floor((float) _max_size / (float) d_max_size);
			}
			else
			{
				rate = (int) Math.floor((float) _min_size / (float) d_min_size);
			}

			if (rate < 1)
			{
				rate = 1;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = rate;

			SharedPreferences config = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// 画質設定は読むだけで、常に2バイト(RGB_565)で読み込む
			config.getBoolean(IMAGE_QUALITY, false);
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// These two flags allow the decoder to purge pixel data under memory pressure on
			// platforms that honour them.
			options.inPurgeable = true;
			options.inInputShareable = true;
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// The decode density is set to the screen density.
			options.inDensity = dm.densityDpi;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			options = null;
		}

		return options;
	}

	/**
	 * Looks up the cached thumbnail for this exact URL and decodes the first matching row's blob.
	 * No row, an undecodable blob or any database error gives null, which the thumbnail task
	 * treats as "not cached".
	 */
	protected Bitmap getBlobBitmap(String url)
	{
		Bitmap bit = null;
		Cursor cursor = null;
		
		try
		{
			String sql = String.format("select %s from %s where %s = ?", "bitmap", "thumbnail_cache", "image_url");
			String[] args = { url };
			cursor = _ReadDb.rawQuery(sql, args);
			if (cursor.moveToFirst())
			{
				bit = data2bmp(cursor.getBlob(0));
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{				
			}
		}
		
		return bit;
	}

	/**
	 * Same query as getBlobBitmap but only checks whether a row exists, without decoding; any
	 * error counts as absent.
	 */
	protected Boolean isExistBlobBitmap(String url)
	{
		Boolean bln = false;
		Cursor cursor = null;
		
		try
		{
			String sql = String.format("select %s from %s where %s = ?", "image_url", "thumbnail_cache", "image_url");
			String[] args = { url };
			cursor = _ReadDb.rawQuery(sql, args);
			if (cursor.moveToFirst())
			{
				bln = true;
			}
		}
		catch(Exception e)
		{
			bln = false;
		}
		finally
		{
			try
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{				
			}
		}
		
		return bln;
	}

	/**
	 * Decodes with the given options. Only when options are given, which is the resize path, is
	 * the result scaled further by resizeBitmap. A stream that does not decode gives null, and the
	 * scaling step then fails inside its own catch and also returns null.
	 */
	protected Bitmap createBitmap(InputStream pis, BitmapFactory.Options opt)
	{
		Bitmap bitmap = null;
		try
		{
			Bitmap image = null;

			image = BitmapFactory.decodeStream(pis, null, opt);
			if (opt != null)
			{
				image = resizeBitmap(image);
			}
			
			bitmap = image; 
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Scales the bitmap so that it covers a 120 by 120 box. The factor is the larger of 120 over
	 * the longer side and 120 over the shorter side, so the shorter side ends at 120. Example:
	 * 480x360 gives 0.25 and 0.333, so it becomes 160x120. Bitmaps already at or below that size
	 * are returned unchanged, and the original is recycled when a scaled copy is made.
	 */
	protected Bitmap resizeBitmap(Bitmap bmp)
	{
		try
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay();
			int width = 120;
			int height = 120;

			float f_max_size;
			float f_min_size;

			if (width > height)
			{
				f_max_size = (float) width;
				f_min_size = (float) height;
			}
			else
			{
				f_max_size = (float) height;
				f_min_size = (float) width;
			}

			float _max_size;
			float _min_size;

			if (bmp.getWidth() > bmp.getHeight())
			{
				_max_size = (float) bmp.getWidth();
				_min_size = (float) bmp.getHeight();
			}
			else
			{
				_max_size = (float) bmp.getHeight();
				_min_size = (float) bmp.getWidth();
			}

			float scale;
			if ((f_max_size / _max_size) > (f_min_size / _min_size))
			{
				scale = f_max_size / _max_size;
			}
			else
			{
				scale = f_min_size / _min_size;
			}

			if (scale < 1)
			{
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap resizedBmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
				bmp.recycle();
				bmp = resizedBmp;
				resizedBmp = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * Encodes a bitmap as lossless PNG bytes, the opposite of data2bmp.
	 */
	private byte[] bmp2data(Bitmap src)
	{
		// Pngとして入れる
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, os);
		return os.toByteArray();
	}

	/**
	 * Decodes a cached blob. A null array throws, which getBlobBitmap catches and turns into null.
	 */
	protected static Bitmap data2bmp(byte[] data)
	{
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Hands the thumbnail, its URL, the write database and the target view to
	 * CommonInsertBlobThumb. Exceptions are ignored, so a failed store only means the thumbnail is
	 * not found in the cache later.
	 */
	private void setBlob(String url, Bitmap bit, ImageView imgView)
	{
		try
		{
			new CommonInsertBlobThumb(mContext, url, bit, _WriteDb, imgView, false);
		}
		catch(Exception e)
		{
		}
	}
}
