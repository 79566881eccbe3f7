/*
 * Runs the search-condition screen, where the user types or speaks a keyword, picks image sources
 * and opens the image grid. onCreate shows the terms screen whenever the stored accepted version
 * differs from the current versionCode, then shows at most one prompt dialog before wiring the
 * views. Past keywords live in the SQLite table keyword_cache and fill the list while the field is
 * empty; typing starts a background suggestion lookup whose result is posted back through the
 * Handler. The blnSuggest flag records whether the list holds history or suggestions, and that
 * decides what a tap and a long-press do. Keyword, page and source flags travel to other screens
 * through the MyMessage singleton, and onActivityResult re-applies them when the user comes back.
 */
package in.solrato.ImageSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that owns the keyword field, the history or suggestion list, the source button and the
 * banner ad, and all the preference, database and dialog handling behind them.
 */
public class ActivityCondition extends Activity {

  static String LOG_TAG = "ActivityCondition";

  /**
   * Request code for the speech recognizer; showTwitterClient also starts its share intent with
   * this code, and onActivityResult reads recognition results for any RESULT_OK returned under it.
   */
  private static final int VOICE_DIALOG = 0;
  /**
   * Request code for the image grid; returning from it re-applies the source settings and may
   * reload the history.
   */
  private static final int GRIDVIEW_ACTIVITY = 2;
  /**
   * Request code for the source settings screen, whose return only re-applies the source settings.
   */
  private static final int FROM_SETTING = 99;
  
  /**
   * Preference keys holding the answer to each one-time install prompt: "yes", "no", or empty
   * while unanswered or postponed.
   */
  static final String DOWNLOADER = "DOWNLOADER";
  static final String SEARCH4TWITTER = "SEARCH4TWITTER";
  static final String BLOREA = "BLOREA";

  /**
   * Preference keys for the source checkboxes; setFromSetting reads each one as a boolean that
   * defaults to false.
   */
  static final String FROM_FLICKR = "from_flickr";
  static final String FROM_PICASA = "from_picasa";
  static final String FROM_IMGUR = "from_imgur";
  static final String FROM_TWITPIC = "from_twitpic";
  static final String FROM_PHOTOZOU = "from_photozou";
  static final String FROM_HATENA_KEYWORD = "from_hatena_keyword";
  static final String FROM_HATENA_TAG = "from_hatena_tag";
  static final String FROM_INSTAGRAM = "from_instagram";

  static final String FOLLOW = "FOLLOW";

  private Context mContext;
  private EditText mEditText01;
  private ImageButton mbtnVoice;
  private ImageButton mImageButton01;
  private Button mFromButton;
  private ListView mListView;
  /**
   * Keywords in the same order as the list rows, so a row position from the context menu indexes
   * straight into this list.
   */
  private List<String> mListId = new ArrayList<String>(0);
 
  /**
   * True while the list shows suggestions and false while it shows the keyword history; a tap
   * searches only from history, and the delete menu appears only for history.
   */
  private boolean blnSuggest;
  /**
   * Set while a history row is copied into the field, so afterTextChanged skips its suggestion
   * lookup for that programmatic change.
   */
  private boolean blnSelect;
  /**
   * Created together with the activity on the main thread, so the Runnables posted from the
   * suggestion thread update the list on the UI thread.
   */
  private Handler handler = new Handler();
  /**
   * Most recent non-empty text from the field, handed to the background suggestion thread.
   */
  private String sugKey;
  
  /**
   * One helper supplies both connections: _ReadDb serves the list queries and _WriteDb the inserts
   * and deletes, which run inside transactions.
   */
  private DatabaseHelper _helper;
  private SQLiteDatabase _ReadDb;
  private SQLiteDatabase _WriteDb;
  private UITextWatcher _UITextWatcher;
  
  /**
   * Keyword picked by the last long-press, kept until onContextItemSelected deletes it.
   */
  private String mDelId;

  /**
   * Request code for the terms screen; its result decides whether the accepted version is stored
   * or the activity closes.
   */
  private static final int TERMS_ACTIVITY = 999;
  /**
   * Preference key that stores the versionCode at which the terms were accepted; an empty value
   * means they have never been accepted.
   */
  static final String TERMS= "TERMS";
  static final String TUMBLR = "TUMBLR";
  static final String TWEET = "TWEET";
  static final String REVIEWS = "REVIEWS";
  static final String PLS_WALL = "WALLPAPER";
  static final String SIMILAR = "SIMILAR";
  final static String encoding = "UTF-8";

  static final String ENGINE_KEY = "engine";

  /**
   * Banner view, created in onCreate and placed in the con_admob container, which onDestroy
   * empties.
   */
  AdView adView;
  static final String IMOBILE_BANNER_MID = "YOUR_IMOBILE_MID";
  static final String IMOBILE_BANNER_PID = "YOUR_IMOBILE_PID";
  static final String IMOBILE_BANNER_SID = "YOUR_IMOBILE_SID";

  /**
   * Builds the screen in three stages: terms and prompt checks, then view and database setup, then
   * the ad banner. Any exception escaping the outer try finishes the activity, so a failed setup
   * closes the screen instead of leaving it half built.
   */
  @Override
  public void onCreate(Bundle icicle) {

    try {
      super.onCreate(icicle);

      mContext = getApplicationContext();

      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      setContentView(R.layout.act_condition);

      // Errors in the terms and prompt checks are swallowed here, so view setup below still runs
      // when a preference or package lookup fails.
      try {
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String terms     = config.getString(TERMS, "");
        
          // バージョンチェック
          PackageInfo packageInfo = null;
          try {
            // versionCode of the installed package is what the stored TERMS value is compared
            // against, so every new version asks for the terms again.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                PackageManager.GET_META_DATA);
          } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
          }
          // Example: TERMS holds "12" and the installed versionCode is 13, so the strings differ
          // and the terms screen opens; on a first run TERMS is "" and it opens as well.
          if (!terms.equals(String.valueOf(packageInfo.versionCode))) {
            showTermsActivity();
        }

        // Derives google_safe once from the older boolean safesearch, which defaults to true: true
        // stores "moderate", false stores "off", and later launches reuse the stored string.
        String safe = config.getString("google_safe", "");
        if (safe == "") {
          if (config.getBoolean("safesearch", true)) {
            safe = "moderate";
            SharedPreferences.Editor edt = config.edit();
            edt.putString("google_safe", safe);
            edt.commit();
          } else {
            safe = "off";
            SharedPreferences.Editor edt = config.edit();
            edt.putString("google_safe", safe);
            edt.commit();
          }
        }

        // The prompts form one else-if chain, so each launch shows at most one of them: the
        // search4twitter install prompt first, then the downloader prompt, then the random review,
        // tweet and wallpaper prompts.
        String search4twitter = config.getString(SEARCH4TWITTER, "");
        String downloader = config.getString(DOWNLOADER, "");
        
        // search4twitterのインストール確認
        if (search4twitter.equals("")) {
  
          // All three buttons close the dialog; only "yes" and "no" store an answer, so "later" or
          // a cancel leaves the key empty and the prompt appears again on the next launch.
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
          alertDialogBuilder.setMessage(R.string.please_search4twitter);
          alertDialogBuilder.setPositiveButton(R.string.search4twitter_yes,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
  
                  // Opens the store page through a market: URI; if no activity can handle it,
                  // startActivity throws out of this click handler.
                  String path = "market://details?id=in.solrato.Search4Twitter";
                  Intent viewMessage = new Intent("android.intent.action.VIEW", Uri.parse(path));
                  startActivity(viewMessage);
  
                  SharedPreferences config = PreferenceManager
                      .getDefaultSharedPreferences(getApplicationContext());
                  SharedPreferences.Editor e = config.edit();
                  // Storing the answer right after starting the store page makes the empty-key
                  // check above false on every later launch.
                  e.putString(SEARCH4TWITTER, "yes");
                  e.commit();
  
                }
              });
          alertDialogBuilder.setNeutralButton(R.string.search4twitter_no,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  SharedPreferences config = PreferenceManager
                      .getDefaultSharedPreferences(getApplicationContext());
                  SharedPreferences.Editor e = config.edit();
                  e.putString(SEARCH4TWITTER, "no");
                  e.commit();
                }
              });
          alertDialogBuilder.setNegativeButton(R.string.search4twitter_later,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
  
          alertDialogBuilder.setCancelable(true);
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }
        // downloaderのインストール確認
        else if (downloader.equals("")) {
  
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
          alertDialogBuilder.setMessage(R.string.please_downloader);
          alertDialogBuilder.setPositiveButton(R.string.downloader_yes,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
  
                  String path = "market://details?id=in.solrato.ImageDownloader";
                  Intent viewMessage = new Intent("android.intent.action.VIEW", Uri.parse(path));
                  startActivity(viewMessage);
  
                  SharedPreferences config = PreferenceManager
                      .getDefaultSharedPreferences(getApplicationContext());
                  SharedPreferences.Editor e = config.edit();
                  e.putString(DOWNLOADER, "yes");
                  e.commit();
  
                }
              });
          alertDialogBuilder.setNeutralButton(R.string.downloader_no,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  SharedPreferences config = PreferenceManager
                      .getDefaultSharedPreferences(getApplicationContext());
                  SharedPreferences.Editor e = config.edit();
                  e.putString(DOWNLOADER, "no");
                  e.commit();
                }
              });
          alertDialogBuilder.setNegativeButton(R.string.downloader_later,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
  
          alertDialogBuilder.setCancelable(true);
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }
        // レビュー促進ダイアログ
        else if (!terms.equals("")) {
            String reviews = config.getString(REVIEWS, "");
            // 確率1/5
            int rand = 0;
            if (reviews.equals("")) {

              // getRandom(5, 1) returns 1 to 5 with equal odds, so the review dialog appears on
              // about one launch in five until it is answered.
              rand = getRandom(5, 1);
              if (rand == 1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(R.string.please_review);
                alertDialogBuilder.setPositiveButton(R.string.review_yes,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        String path = "market://details?id=in.solrato.ImageSearch";
                        Intent viewMessage = new Intent("android.intent.action.VIEW", Uri.parse(path));
                        startActivity(viewMessage);

                        SharedPreferences config = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor e = config.edit();
                        e.putString(REVIEWS, "yes");
                        e.commit();

                      }
                    });
                alertDialogBuilder.setNeutralButton(R.string.review_no,
                   new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                       SharedPreferences config = PreferenceManager
                         .getDefaultSharedPreferences(getApplicationContext());
                       SharedPreferences.Editor e = config.edit();
                       e.putString(REVIEWS, "no");
                       e.commit();
                     }
                   });
                alertDialogBuilder.setNegativeButton(R.string.review_later,
                  new DialogInterface.OnClickListener() {
                    @Override
                     public void onClick(DialogInterface dialog, int which) {
                     }
                   });

             alertDialogBuilder.setCancelable(true);
             AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
             }
            }
            else {
              
              // tweet促進ダイアログ
              String tweet = config.getString(TWEET, "");
              // 確率1/5
              if (tweet.equals("")) {
  
                // Same one-in-five roll as the review prompt, this time for the tweet request.
                rand = getRandom(5, 1);
                if (rand == 1) {
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                  alertDialogBuilder.setMessage(R.string.please_tweet);
                  alertDialogBuilder.setPositiveButton(R.string.tweet_yes,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Opens the share chooser with the tweet text and then stores "yes",
                          // even if no share target exists.
                          showTwitterClient();
  
                          SharedPreferences config = PreferenceManager
                              .getDefaultSharedPreferences(getApplicationContext());
                          SharedPreferences.Editor e = config.edit();
                          e.putString(TWEET, "yes");
                          e.commit();
  
                        }
                      });
                  alertDialogBuilder.setNeutralButton(R.string.tweet_no,
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              SharedPreferences config = PreferenceManager
                                  .getDefaultSharedPreferences(getApplicationContext());
                              SharedPreferences.Editor e = config.edit();
                              e.putString(TWEET, "no");
                              e.commit();
                            }
                          });
                  alertDialogBuilder.setNegativeButton(R.string.tweet_later,
                          new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                             }
                           });

                  alertDialogBuilder.setCancelable(true);
                  AlertDialog alertDialog = alertDialogBuilder.create();
                  alertDialog.show();
                }
              }
                    
              // The wallpaper roll happens only when the tweet dialog was not shown. Example:
              // tweet already answered leaves rand at 0, so the roll happens; tweet unanswered
              // with a roll of 1 shows the tweet dialog and skips this one.
              if (rand != 1) {
                String pls_wall = config.getString(PLS_WALL, "");
                // 確率1/5
                if (pls_wall.equals("")) {
    
                  // A fresh roll, so the wallpaper dialog has its own one-in-five chance on the
                  // launches that reach this point.
                  rand = getRandom(5, 1);
                  if (rand == 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.please_wallpaper);
                    alertDialogBuilder.setPositiveButton(R.string.tumblr_yes,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            String path = "market://details?id=in.solrato.wallpaper";
                            Intent viewMessage = new Intent("android.intent.action.VIEW", Uri.parse(path));
                            startActivity(viewMessage);
  
                            SharedPreferences config = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor e = config.edit();
                            e.putString(PLS_WALL, "yes");
                            e.commit();
  
                          }
                        });
                    alertDialogBuilder.setNeutralButton(R.string.tumblr_no,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences config = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor e = config.edit();
                            e.putString(PLS_WALL, "no");
                            e.commit();
                          }
                        });
                    alertDialogBuilder.setNegativeButton(R.string.tumblr_later,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                          }
                        });
  
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                  }
               }
              }
            }
        }
      } catch (Exception e1) {
      }

      // The views must be found before the database and settings calls below, because
      // dispCacheKeyword and setFromSetting write to mListView and mFromButton.
      mEditText01 = (EditText) findViewById(R.id.EditText01);
      mbtnVoice = (ImageButton) findViewById(R.id.btnVoice);
      mImageButton01 = (ImageButton) findViewById(R.id.ImageButton01);
      mFromButton = (Button) findViewById(R.id.btnFrom);
      mListView = (ListView) findViewById(R.id.ListKeyword);

      // The helper uses the application context, so it does not hold a reference to this activity;
      // both connections are closed in onDestroy.
      _helper = new DatabaseHelper(mContext);
      _ReadDb = _helper.getReadableDatabase();
      _WriteDb = _helper.getWritableDatabase();

      // 前回のキャッシュ値をリストに表示
       dispCacheKeyword();

       // Copies the saved source choices into MyMessage and the button label before any search can
       // start.
       setFromSetting();

      // メイン画面のエンターキーイベントを取得
      mEditText01.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

          boolean consumed = false;
          // メイン画面のエンターキーイベントを設定
          if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            ActivityCondition.this.mImageButton01.performClick();
            consumed = true;
          } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.d(ActivityCondition.LOG_TAG, "onKey finish");
          }

          return consumed;

        }
      });

      // Kept in a field so onDestroy can remove this same instance from the field.
      _UITextWatcher  = new UITextWatcher();
      // サジェストのリスナーを設定
      mEditText01.addTextChangedListener(_UITextWatcher);

      // Asks the speech recognizer for free-form text; the result comes back in onActivityResult
      // under VOICE_DIALOG.
      mbtnVoice.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // When no recognizer is installed, ActivityNotFoundException is caught and the tap does
          // nothing.
          try {
            // 音声認識のインテントを発行
            Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // 音声認識モードを設定します：
            // 自由回答
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // インテントの発行
            ActivityCondition.this.startActivityForResult(intent, VOICE_DIALOG);

          } catch (ActivityNotFoundException e) {
          }
        }

      });
      
      // Opens the source settings; returning triggers setFromSetting through the FROM_SETTING
      // request code.
      mFromButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          try {

            Intent intent = new Intent(mContext, FromSettings.class);
            startActivityForResult(intent, FROM_SETTING);

          } catch (Exception e) {
          }
        }

      });

      // 画像検索ボタンを押された場合
      mImageButton01.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          try {
            	
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditText01.getWindowToken(), 0);

            // キーワードの取得
            String keyword = mEditText01.getText().toString().trim();

            if (keyword.equals("")) {
              AlertDialog.Builder alert = new AlertDialog.Builder(ActivityCondition.this);
              alert.setTitle(R.string.input_text);
              alert.setMessage(R.string.no_keyword);
              alert.setPositiveButton("OK", null);
              alert.show();
            }
            else {
              
              // メッセージに設定
              MyMessage.getInstance().setKeyword(keyword);
              // Every new search starts from page 1, whatever page an earlier search reached.
              MyMessage.getInstance().setPage(1l);

              // Cleared before leaving, so text changes made while this screen is behind the grid
              // still start suggestion lookups.
              blnSelect = false;
              showImageSearchActivity();
            }

          } catch (Exception e) {
          }
        }

      });

      // リストビューのリスナー
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

          try {
            TextView textView = (TextView) view.findViewWithTag("text");

            // リストビュー選択時、リスナーで移動するよう修正
            if (!blnSuggest)
              blnSelect = true;

            // setText calls afterTextChanged before returning, so blnSelect has to be set before
            // this line and can be cleared right after it.
            mEditText01.setText(textView.getText().toString());
            
            //２重にサーチする対応
            blnSelect = false;
            
            if (!blnSuggest) {
              // 画像検索ボタンを選択する
              mImageButton01.performClick();
            }
          } catch (Exception e) {
          }
        }
      });

      // A long-press on a row then calls onCreateContextMenu, which offers delete only while
      // history is shown.
      registerForContextMenu(mListView);

      // Empties the container before adding a new banner, so only one ad view sits in it.
      LinearLayout lay = (LinearLayout) findViewById(R.id.con_admob);
      lay.removeAllViewsInLayout();

      // アドビューを作成
      adView = new AdView(this);
      adView.setAdUnitId(this.getString(R.string.MY_AD_UNIT_ID));
      adView.setAdSize(AdSize.BANNER);
      lay.addView(adView);

      // 広告をリクエスト
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);      
   
    } catch (Exception e) {
      finish();
    }

  }

  /**
   * Closes the writer, the reader and then the helper, detaches every listener and adapter, nulls
   * the view fields, and strips drawables from the whole layout before calling super.
   */
  @Override
  protected void onDestroy() {

    Log.d(LOG_TAG, "onDestroy");

    try {
      // admob解放
      LinearLayout lay = (LinearLayout) findViewById(R.id.con_admob);
      lay.removeAllViewsInLayout();
    } catch (Exception e) {
    }

    // Each close has its own try, so a failure in one still lets the later connections and views
    // be released.
    try {
      if (_WriteDb != null)
        _WriteDb.close();
    } catch (Exception e) {
    }

    try {
      _WriteDb = null;

      try {
        if (_ReadDb != null)
          _ReadDb.close();
      } catch (Exception e) {
      }
      _ReadDb = null;

      try {
        if (_helper != null)
          _helper.close();
      } catch (Exception e) {
      }
      _helper = null;

      if (mEditText01 != null) {
        mEditText01.setOnKeyListener(null);
        mEditText01.removeTextChangedListener(_UITextWatcher);
        mEditText01 = null;
      }

      if (mbtnVoice != null) {
        mbtnVoice.setOnClickListener(null);
        mbtnVoice = null;
      }

      if (mFromButton != null) {
        mFromButton.setOnClickListener(null);
        mFromButton = null;
      }

      if (mImageButton01 != null) {
        mImageButton01.setOnClickListener(null);
        mImageButton01 = null;
      }

      if (mListView != null) {
        mListView.setAdapter(null);
        mListView.setOnItemClickListener(null);
        mListView = null;
      }

      mEditText01 = null;
      mbtnVoice = null;
      mImageButton01 = null;
      mFromButton = null;
      // Both onItemClick and onContextItemSelected go through fields nulled here; once these are
      // null, a callback arriving after destroy would throw.
      mListId = null;
      mContext = null;
      handler = null;

      try {
        // Runs after the field references are cleared; it walks the whole tree under
        // ConditionMain, found again by id.
        cleanupView(findViewById(R.id.ConditionMain));
      } catch (Exception e) {
      }

      super.onDestroy();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Recursively removes image, progress, thumb and background drawables from a view and all its
   * descendants. ImageButton is tested before ImageView because it is a subclass and would
   * otherwise take the ImageView branch; every view loses its background.
   */
  public static final void cleanupView(View view) {

    if (view instanceof ImageButton) {
      ImageButton ib = (ImageButton) view;
      ib.setImageDrawable(null);
    }

    else if (view instanceof ImageView) {
      ImageView iv = (ImageView) view;
      iv.setImageDrawable(null);
    }

    else if (view instanceof SeekBar) {
      SeekBar sb = (SeekBar) view;
      sb.setProgressDrawable(null);
      sb.setThumb(null);
    }

    view.setBackgroundDrawable(null);

    // Depth-first recursion over the children; the child count is read once, before any child is
    // visited.
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      int size = vg.getChildCount();
      for (int i = 0; i < size; i++)
        cleanupView(vg.getChildAt(i));
    }
    
    return;
  }

  /**
   * Sends the tweet text, padded with a space on each side, through an ACTION_SEND chooser; when
   * no app accepts text/plain a toast shows the error instead.
   */
  public void showTwitterClient() {

    try {

      // ACTION_SENDのIntent生成
      String msg = " " + getString(R.string.tweet_msg) + " ";
      Intent intent = new Intent(Intent.ACTION_SEND);
      // EXTRA_TEXTにintentで渡したい文字列を指定
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, msg);

      try {
        // Started for a result under VOICE_DIALOG, so a RESULT_OK from the share target lands in
        // the voice branch of onActivityResult.
        startActivityForResult(intent, VOICE_DIALOG);
      } catch (ActivityNotFoundException e) {
        // 共有先のアプリケーションが見つからない
        Toast.makeText(mContext, R.string.tweet_error, Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
    }

  }

  /**
   * The terms screen answers through onActivityResult with TERMS_ACTIVITY: RESULT_OK stores the
   * version and anything else finishes this activity.
   */
  public void showTermsActivity() {
    Intent intent = new Intent(this, ActivityTerms.class);
    startActivityForResult(intent, TERMS_ACTIVITY);
  }

  /**
   * Handles the result of every child screen by its request code; the checks are separate ifs, not
   * else-ifs, and everything runs inside a try that swallows errors.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    try {
      // 利用規約の確認画面から戻った場合
      if (requestCode == TERMS_ACTIVITY) {
        // Storing the current versionCode makes the check in onCreate pass until the next version
        // is installed; any other result, back included, closes the app screen.
        if (resultCode == RESULT_OK) {
          // 同意したので設定完了を覚えておく
          SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          SharedPreferences.Editor e = config.edit();

          // バージョンチェック
          PackageInfo packageInfo = null;
          try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                PackageManager.GET_META_DATA);
          } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
          }

          e.putString(TERMS, String.valueOf(packageInfo.versionCode));
          e.commit();
        } else {
          // 同意しないので強制終了
          this.finish();
        }
      }

      // Puts the first recognition result into the field, which triggers a suggestion lookup for
      // the spoken text.
      if (requestCode == VOICE_DIALOG && resultCode == RESULT_OK) {
        // 音声認識の結果を取得
        ArrayList<String> resultsString = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String resultString = resultsString.get(0);
        mEditText01.setText(resultString);
      }

      // 画像一覧より戻った場合
      if (requestCode == GRIDVIEW_ACTIVITY) {
        // 検索対象の設定を反映
        setFromSetting();
        if (mEditText01.getText().toString().equals(""))
          dispCacheKeyword();
      }

      // 検索対象の設定から戻った場合
      if (requestCode == FROM_SETTING) {
        // 検索対象の設定を反映
        setFromSetting();
      }

      super.onActivityResult(requestCode, resultCode, data);

    } catch (Exception e) {
    }

  }

  /**
   * Options menu ids are these ordinals, so onOptionsItemSelected can turn an id back into a
   * constant with values()[id]; reordering the constants changes both the ids and the menu order.
   */
  private enum MenuType2 {
    LOCAL_MODE, WEB_MODE, DELETE, SETTING, TWEET, MORE_APP
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    // The ordinal is both the item id and the sort order, so items appear in enum order.
    menu.add(0, MenuType2.LOCAL_MODE.ordinal(), MenuType2.LOCAL_MODE.ordinal(), R.string.local_mode)
        .setIcon(R.drawable.ic_menu_archive);
    menu.add(0, MenuType2.DELETE.ordinal(),     MenuType2.DELETE.ordinal(),     R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
    menu.add(0, MenuType2.SETTING.ordinal(),    MenuType2.SETTING.ordinal(),    R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, MenuType2.TWEET.ordinal(),      MenuType2.TWEET.ordinal(),      R.string.tweet).setIcon(android.R.drawable.ic_menu_share);
    menu.add(0, MenuType2.MORE_APP.ordinal(),   MenuType2.MORE_APP.ordinal(),   R.string.more_app).setIcon(android.R.drawable.ic_menu_add);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    // Relies on every added item using an ordinal as its id; an id outside 0 to 5 would throw
    // here.
    MenuType2 type = MenuType2.values()[item.getItemId()];

    switch (type) {

      case WEB_MODE:
        // ウェブモードに戻す
        Intent viewMessage = new Intent("android.intent.action.VIEW", Uri.parse("http://www.google.com/imghp"));
        viewMessage.setClassName(getString(R.string.webview_app), getString(R.string.webview_activity));

        startActivity(viewMessage);

        break;
      case LOCAL_MODE:
        // ギャラリーに
        startActivity(new Intent(this, ActivityImageDir.class));

        break;
      // Asks for confirmation, then clears the whole table with deleteId(null), reloads the empty
      // list and clears the field.
      case DELETE:

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_delete)
            .setTitle(R.string.delete)
            .setMessage(R.string.mgs_delete_all)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                try {
                  deleteId(null);
                  dispCacheKeyword();
                  // Clearing the field fires afterTextChanged with "", which reloads the history a
                  // second time.
                  mEditText01.setText("");
                } catch (Exception e) {
                }
              }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // 処理なし
              }
            }).show();
        break;

      case SETTING:

        startActivity(new Intent(this, Settings.class));

        break;

      case TWEET:
        // ツイートクライアント
        showTwitterClient();
        break;

      // Opens the store search for the publisher's apps; the value after q= is URL-encoded.
      case MORE_APP:
        String path = "market://search?q=pub%3Aexample_publisher";
        Intent viewMessage2 = new Intent("android.intent.action.VIEW", Uri.parse(path));
        startActivity(viewMessage2);
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Offers delete only while history is shown, and records the long-pressed keyword in mDelId for
   * onContextItemSelected.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    try {

      super.onCreateContextMenu(menu, view, menuInfo);

      if (!blnSuggest) {

        // コンテキストメニューの呼び出し元の情報を取得
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // コンテキストメニュー表示のタイトルを設定
        mDelId = mListId.get(info.position);
        // Shows the keyword taken from mListId at the pressed row position as the menu title.
        menu.setHeaderTitle(mDelId);

        menu.add(Menu.NONE, ConMenuKeyword.DELETE.ordinal(), ConMenuKeyword.DELETE.ordinal(), R.string.delete2);

      }
    } catch (Exception e) {
    }

  }

  /**
   * Context menu ids are these ordinals and are decoded the same way as MenuType2.
   */
  private enum ConMenuKeyword {
    DELETE
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    super.onContextItemSelected(item);

    // The id is converted back through values(), so DELETE with ordinal 0 is the only valid id.
    ConMenuKeyword type = ConMenuKeyword.values()[item.getItemId()];
    switch (type) {

      case DELETE:
        // Deletes every row whose keyword equals mDelId and rebuilds the history list.
        deleteId(mDelId);
        // 再表示
         dispCacheKeyword();
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Reads the eight source checkboxes, copies each into MyMessage, and joins the labels of the
   * checked ones with commas for the source button. Example: only Flickr and Imgur checked gives
   * "flickr-label,imgur-label". With nothing checked, every source except Instagram is switched on
   * instead.
   */
  private void setFromSetting() {

    try {

      // 検索対象の設定を取得
      SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);

      // Becomes true when any checkbox is on; it decides whether the fallback below applies.
      boolean blnFrom = false;

      // The empty check before each append keeps the first label free of a leading comma.
      String from = "";
      boolean blnFlickr = config.getBoolean(FROM_FLICKR, false);
      MyMessage.getInstance().setIncludeFLICKR(blnFlickr);
      if (blnFlickr) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_flickr);
        } else {
          from = from + "," + getString(R.string.from_flickr);
        }
      }

      boolean blnPicasa = config.getBoolean(FROM_PICASA, false);
      MyMessage.getInstance().setIncludePICASA(blnPicasa);
      if (blnPicasa) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_picasa);
        } else {
          from = from + "," + getString(R.string.from_picasa);
        }
      }

      boolean blnImgur = config.getBoolean(FROM_IMGUR, false);
      MyMessage.getInstance().setIncludeIMGUR(blnImgur);
      if (blnImgur) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_imgur);
        } else {
          from = from + "," + getString(R.string.from_imgur);
        }
      }

      boolean blnTwitpic = config.getBoolean(FROM_TWITPIC, false);
      MyMessage.getInstance().setIncludeTWITPIC(blnTwitpic);
      if (blnTwitpic) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_twitpic);
        } else {
          from = from + "," + getString(R.string.from_twitpic);
        }
      }

      boolean blnPhotozou = config.getBoolean(FROM_PHOTOZOU, false);
      MyMessage.getInstance().setIncludePHOTOZOU(blnPhotozou);
      if (blnPhotozou) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_photozou);
        } else {
          from = from + "," + getString(R.string.from_photozou);
        }
      }

      boolean blnHatenaKeyword = config.getBoolean(FROM_HATENA_KEYWORD, false);
      MyMessage.getInstance().setIncludeHATENA_KEYWORD(blnHatenaKeyword);
      if (blnHatenaKeyword) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_hatena_keyword);
        } else {
          from = from + "," + getString(R.string.from_hatena_keyword);
        }
      }

      boolean blnHatenaTag = config.getBoolean(FROM_HATENA_TAG, false);
      MyMessage.getInstance().setIncludeHATENA_TAG(blnHatenaTag);
      if (blnHatenaTag) {
        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_hatena_tag);
        } else {
          from = from + "," + getString(R.string.from_hatena_tag);
        }
      }

      // The previous Instagram flag is read before it is overwritten, so the code can see a change
      // from off to on.
      boolean blnInstagram = config.getBoolean(FROM_INSTAGRAM, false);
      boolean blnWasInstagram = MyMessage.getInstance().isIncludeINSTAGRAM();
      MyMessage.getInstance().setIncludeINSTAGRAM(blnInstagram);
      // Turning Instagram on from off resets the page to 1, so paging does not carry over from the
      // other sources.
      if (blnInstagram) {
        // タグから他媒体に変更時は、ページ数を１に戻す
        if (!blnWasInstagram)
          MyMessage.getInstance().setPage(1l);

        blnFrom = true;
        if (from.equals("")) {
          from = getString(R.string.from_instagram);
        } else {
          from = from + "," + getString(R.string.from_instagram);
        }
      }

      // Fallback when no checkbox is on: seven sources are switched on, Instagram stays off, and
      // the label lists those seven.
      if (!blnFrom) {
        MyMessage.getInstance().setIncludeFLICKR(true);
        MyMessage.getInstance().setIncludePICASA(true);
        MyMessage.getInstance().setIncludeIMGUR(true);
        MyMessage.getInstance().setIncludeTWITPIC(true);
        MyMessage.getInstance().setIncludePHOTOZOU(true);
        MyMessage.getInstance().setIncludeHATENA_KEYWORD(true);
        MyMessage.getInstance().setIncludeHATENA_TAG(true);
        MyMessage.getInstance().setIncludeINSTAGRAM(false);

        from = getString(R.string.from_flickr);
        from = from + "," + getString(R.string.from_picasa);
        from = from + "," + getString(R.string.from_imgur);
        from = from + "," + getString(R.string.from_twitpic);
        from = from + "," + getString(R.string.from_photozou);
        from = from + "," + getString(R.string.from_hatena_keyword);
        from = from + "," + getString(R.string.from_hatena_tag);
      }

      // The combined label appears only when all eight sources, Instagram included, are on, so it
      // never appears through the fallback above.
      if (MyMessage.getInstance().isIncludeFLICKR() && MyMessage.getInstance().isIncludePICASA() && MyMessage.getInstance().isIncludeIMGUR()
          && MyMessage.getInstance().isIncludeTWITPIC() && MyMessage.getInstance().isIncludePHOTOZOU() && MyMessage.getInstance().isIncludeHATENA_KEYWORD()
          && MyMessage.getInstance().isIncludeHATENA_TAG() && MyMessage.getInstance().isIncludeINSTAGRAM()) {
        from = getString(R.string.from_all);
      }
      mFromButton.setText(from);

    } catch (Exception e) {
    }

  }

  /**
   * Loads keyword_cache newest first into mListId and the list, and marks the list as history by
   * setting blnSuggest to false.
   */
  public void dispCacheKeyword() {

    Cursor c = null;
    
    try {
      // 取得項目のrelColumnId
      String[] from_template = { "url" };
      // 表示用ListViewのrelColumnID
      int[] to_template = { R.id.list_id };

      // The adapter is removed first, so an empty table leaves an empty list instead of the
      // previous rows.
      mListView.setAdapter(null);

      // リストビューデータの作成start------------------------------------------------
      ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

      // SELECT処理実行
      String sqlstr = "select keyword from keyword_cache order by crtdate desc ;";

      // crtdate descending puts the keyword searched most recently first.
      c = _ReadDb.rawQuery(sqlstr, null);

      // The loop reads exactly getCount rows, so an empty result never reads from the cursor.
      c.moveToFirst();
      int cnt = c.getCount();

      mListId.clear();
      // 設定項目リスト作成開始
      for (int i = 0; i < cnt; i++) {

        // mListId and the adapter data are filled in the same order, keeping positions aligned for
        // the context menu.
        mListId.add(c.getString(0));

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", c.getString(0));
        data.add(map);
        c.moveToNext();

      }
      
      c.close();
      c = null;

      // リストビューのアダプター作成
      ListTemplateAdapter adapter = new ListTemplateAdapter(getApplicationContext(), data, R.layout.act_gridview, from_template, to_template);

      // The adapter is set only when rows exist; it gets its data through setListData, which
      // getView reads.
      if (data != null && data.size() > 0) {

        // リストビュー作成
        adapter.setListData(data);

        // リストビューのフォーカスを解除
        mListView.setFocusable(false);
        mListView.setAdapter(adapter);
        // 指の上下のスライドでキャッシュをOFF
        mListView.setScrollingCacheEnabled(false);
        mListView.setTextFilterEnabled(true);
      }

      // リストビュー選択時、リスナーで移動するよう修正
      blnSuggest = false;
    }
    catch (Exception e) {
      // The cursor is closed in the error path too, and blnSuggest stays unchanged there.
      if (c != null) {
        try {
          c.close();
        } catch (Exception e1) {
        }
      }
    }
  }

  /**
   * Runs on the watcher's worker thread: it fetches suggestions for the keyword, then posts the
   * list rebuild to the main thread. The result is dropped when the field no longer holds the same
   * keyword or has become empty, so an older lookup does not replace the rows of a newer one.
   */
  public void dispSuggest(String keyword) {

    try {

      // サジェストを取得する
      XmlPullFeedParserSuggest parser = new XmlPullFeedParserSuggest();
      // Each lookup keeps its own list, so the posted update shows this keyword's suggestions.
      final List<String> sugList = parser.parse(keyword);

      // 空文字以外
      if (sugList != null 
    		&& mEditText01.getText().toString().equals(keyword)
    		&& !mEditText01.getText().toString().equals("")
      ) {
        // Lists and adapters may only be changed on the UI thread, so the rebuild runs through the
        // Handler created with the activity.
        handler.post(new Runnable() {
          public void run() {

            // 取得項目のrelColumnId
            String[] from_template = { "url" };
            // 表示用ListViewのrelColumnID
            int[] to_template = { R.id.list_id };

            try {

              // リストビューデータの作成start------------------------------------------------
              ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

              // mListId is refilled with the suggestions, so a long-press on a row would index
              // into these; onCreateContextMenu skips that while blnSuggest is true.
              mListId.clear();
              // 設定項目リスト作成開始
              for (int i = 0; i < sugList.size(); i++) {

                mListId.add(sugList.get(i));

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("url", sugList.get(i));
                data.add(map);

              }

              // リストビューのアダプター作成
              ListTemplateAdapter adapter = new ListTemplateAdapter(getApplicationContext(), data,
                  R.layout.act_gridview, from_template, to_template);

              if (data != null && data.size() > 0) {

                // リストビュー作成
                adapter.setListData(data);

                // リストビューのフォーカスを解除
                mListView.setFocusable(false);
                mListView.setAdapter(adapter);
                // 指の上下のスライドでキャッシュをOFF
                mListView.setScrollingCacheEnabled(false);
                mListView.setTextFilterEnabled(true);
              }

              // Set even when no suggestion arrived, in which case the list keeps its earlier rows
              // but taps no longer search.
              blnSuggest = true;
            } catch (Exception e) {
            }

          }
        });
      }
    } catch (Exception e) {
    }
  }

  // インスタグラム用サジェスト
  public void dispInstagramSuggest(String keyword) {

    try {

      // サジェストを取得する
      JsonParserInstagramSuggest parser = new JsonParserInstagramSuggest();
      // Same flow as dispSuggest, but with the Instagram suggestion parser.
      // Each lookup keeps its own list, so the posted update shows this keyword's suggestions.
      final List<String> sugList = parser.parse(keyword);

      // 空文字以外
      if (sugList != null 
         && mEditText01.getText().toString().equals(keyword)
    	     && !mEditText01.getText().toString().equals("")
      ) {
        // Same rebuild as in dispSuggest, posted to the UI thread.
        handler.post(new Runnable() {
          public void run() {

            // 取得項目のrelColumnId
            String[] from_template = { "url" };
            // 表示用ListViewのrelColumnID
            int[] to_template = { R.id.list_id };

            try {

              // リストビューデータの作成start------------------------------------------------
              ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

              // The Instagram suggestions replace the keywords in mListId as well, keeping
              // positions aligned with the rows.
              mListId.clear();
              // 設定項目リスト作成開始
              for (int i = 0; i < sugList.size(); i++) {

                mListId.add(sugList.get(i));

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("url", sugList.get(i));
                data.add(map);

              }

              // リストビューのアダプター作成
              ListTemplateAdapter adapter = new ListTemplateAdapter(getApplicationContext(), data,
                  R.layout.act_gridview, from_template, to_template);

              if (data != null && data.size() > 0) {

                // リストビュー作成
                adapter.setListData(data);

                // リストビューのフォーカスを解除
                mListView.setFocusable(false);
                mListView.setAdapter(adapter);
                // 指の上下のスライドでキャッシュをOFF
                mListView.setScrollingCacheEnabled(false);
                mListView.setTextFilterEnabled(true);
              }

              // Marks the list as suggestions, so a tap fills the field instead of searching.
              blnSuggest = true;
            } catch (Exception e) {
            }

          }
        });
      }
    } catch (Exception e) {
    }
  }

  /**
   * Saves the keyword from MyMessage into the history, then opens the grid under GRIDVIEW_ACTIVITY
   * with both mode flags false.
   */
  public void showImageSearchActivity() {

    // メイン画面のインテント生成
    Intent intent = new Intent(this, ActivityGridView.class);
    // 検索条件の取得
    CharSequence text = MyMessage.getInstance().getKeyword();

    // insKeyword has no catch, so a database error stops the method here; the search button's
    // handler catches it and the grid is not opened.
    insKeyword(text.toString());

    intent.putExtra("MAIN_FORM_TEXT", text);
    intent.putExtra("WEB_MODE", false);
    intent.putExtra("LOCAL_MODE", false);

    startActivityForResult(intent, GRIDVIEW_ACTIVITY);
  }

  /**
   * Moves the keyword to the top of the history and caps the table, all inside one transaction:
   * old rows with the same keyword are deleted, one row is inserted with the current local time,
   * and the 51st newest row is removed.
   */
  public void insKeyword(String keyword) {
    
    Cursor c = null;
    
    try {
      // トランザクションの開始
      _WriteDb.beginTransaction();
      
      // 同じキーワードの削除
      _WriteDb.delete("keyword_cache", "keyword = ?", new String[] { keyword });
      
      // 登録構文作成
      SQLiteStatement stmt = _WriteDb.compileStatement("insert into keyword_cache values (?, datetime('now', 'localtime'));");
      stmt.bindString(1, keyword);
      
      // データ登録の実行
      stmt.executeInsert();
      stmt.close();

      // 51個以上のキーワードは削除
      String sqlstr = "select keyword from keyword_cache order by crtdate desc limit 1 offset 50;";

      c = _WriteDb.rawQuery(sqlstr, null);

      c.moveToFirst();
      int cnt = c.getCount();

      // 古いキーワードの削除
      for (int i = 0; i < cnt; i++) {

          // Deletes by keyword rather than by row, so every row with that keyword goes; the delete
          // at the start already keeps each keyword to a single row.
          _WriteDb.delete("keyword_cache", "keyword = ?", new String[] { c.getString(0) });
          c.moveToNext();

      }

      c.close();
      c= null;

      // トランザクションを成功
      _WriteDb.setTransactionSuccessful();
    } finally {

    	// Reached with a live cursor only when an exception skipped the close above.
    	if (c != null) {
          try {
            c.close();
          } catch (Exception e) {
          }
        }

      // トランザクションの終了
      try {
        // endTransaction commits only when setTransactionSuccessful was reached; otherwise the
        // delete and insert are rolled back and the exception continues to the caller.
        if (_WriteDb != null)
          _WriteDb.endTransaction();
      } catch (Exception e) {
      }
    }
  }

  /**
   * A null id clears the whole history; any other id deletes the rows with that keyword. Errors
   * are not caught, so they reach the caller after the transaction is rolled back.
   */
  public void deleteId(String id) {
    try {
      // トランザクションの開始
      _WriteDb.beginTransaction();

      if (id == null) {
        _WriteDb.delete("keyword_cache", null, null);
      } else {
        _WriteDb.delete("keyword_cache", "keyword = ?", new String[] { id });
      }

      // トランザクションを成功
      _WriteDb.setTransactionSuccessful();
    } finally {

      // トランザクションの終了
      try {
        if (_WriteDb != null)
          _WriteDb.endTransaction();
      } catch (Exception e) {
      }
    }
  }

  /**
   * ListItemのアダプタ。
   */
  private class ListTemplateAdapter extends SimpleAdapter {
    /** レイアウトinflater */
    private LayoutInflater inflater;
    /** アイテムデータ(表示用) */
    private ArrayList<Map<String, Object>> items;
    /** 保存するコンテキスト */
    private Context context;

    /**
     * Keeps the context and a LayoutInflater; the resource passed to super is not what getView
     * inflates.
     */
    public ListTemplateAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
        String[] from, int[] to) {
      super(context, data, resource, from, to);

      try {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      } catch (Exception e) {
      }
    }

    /**
     * getView reads rows only from the list given here, so setListData must be called before the
     * adapter reaches the ListView, as both list builders do.
     */
    @SuppressWarnings("unchecked")
    private void setListData(ArrayList<Map<String, Object>> data) {
      try {
        this.items = data;
      } catch (Exception e) {
      }
    }

    /**
     * Reuses convertView when one is given, otherwise inflates id_row, and writes the row's "url"
     * value into list_id. Any exception is swallowed and the view is returned as it stands.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View v = convertView;

      try {

        if (v == null) {
          v = inflater.inflate(R.layout.id_row, null);
        }

        // 位置に合わせたデータを取得
        Map<String, Object> settingData = items.get(position);

        // URLのセット
        TextView textUrl = (TextView) v.findViewById(R.id.list_id);
        textUrl.setText(settingData.get("url").toString());

      } catch (Exception e) {
      }

      return v;
    }

  }

  /**
   * Starts suggestion lookups as the user types, and shows the history whenever the field becomes
   * empty.
   */
  public class UITextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable arg) {

      // Skipped while a history row is copied into the field, so choosing history never starts a
      // lookup.
      if (!blnSelect) {

        if (arg.toString().equals("")) {
          // Runs on the UI thread because afterTextChanged is called there, so the history loads
          // directly.
          dispCacheKeyword();
        } else {

          // Stored in a field, which the thread below reads when it runs.
          sugKey = arg.toString();

          // Each text change starts its own thread; the text check inside dispSuggest and
          // dispInstagramSuggest drops results for text that has since changed.
          new Thread(new Runnable() {
            public void run() {

              // Instagram suggestions are used only when Instagram is the single selected source;
              // any other combination, the fallback included, uses the general suggestion parser.
              if (MyMessage.getInstance().isIncludeINSTAGRAM() 
            		  && (!MyMessage.getInstance().isIncludeFLICKR())
            		  && (!MyMessage.getInstance().isIncludePICASA())
            		  && (!MyMessage.getInstance().isIncludeIMGUR())
                  && (!MyMessage.getInstance().isIncludeTWITPIC())
                  && (!MyMessage.getInstance().isIncludePHOTOZOU())
                  && (!MyMessage.getInstance().isIncludeHATENA_KEYWORD())
                  && (!MyMessage.getInstance().isIncludeHATENA_TAG())
                  ) 
              {
                dispInstagramSuggest(sugKey);
              } else {
                dispSuggest(sugKey);
              }
            }
          }).start();

        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }

  /**
   * Returns a whole number from min to max inclusive: Math.random() is in [0,1), so for max 5 and
   * min 1 the product is below 5, floor gives 0 to 4, and adding 1 gives 1 to 5.
   */
  private int getRandom(int max, int min) {
    int ret = (int) Math.floor(Math.random() * (max - min + 1)) + min;
    return ret;
  }
}
