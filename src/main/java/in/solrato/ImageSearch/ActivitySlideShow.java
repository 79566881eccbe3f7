/*
 * Shows the image slideshow for the current keyword, adding menu handling and save-path logic to
 * the shared slideshow base. In web or local mode, onCreate registers this activity in the
 * MyMessage singleton and finishes any other registered instance, and onDestroy clears that slot
 * only if it still points here. SD_FILEPATH is built from external storage, a fixed app folder and
 * a per-keyword subfolder, and is rebuilt when the settings screen returns.
 */
package in.solrato.ImageSearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.solrato.common.CommonActivitySlideShow;

/**
 * Super Image Search
 *
 * @name	ActivitySlideShow 
 * @description	Slideshow view class
 * 
 *
 */
public class ActivitySlideShow extends CommonActivitySlideShow implements View.OnTouchListener {

	/**
	 * Menu entries whose ordinal serves as both item id and order, so onOptionsItemSelected can
	 * index values() with the id; reordering the constants shifts ids on both sides together.
	 */
	private static enum SlideshowMenuType {
		/** Back */
		BACK, 
		/** Start Slideshow */
	    START, 
	    /** Stop Slideshow */
	    STOP,
	    /** Setting */
		SETTING,
		/** Other */
		OTHER
	}
	
	/** Setting Request Code */
	static final int ACT_SETTING			= 1;
	
	/**
	 * Read from the launching intent's extras; when either is true this instance joins the
	 * MyMessage registration done in onCreate and undone in onDestroy.
	 */
	private boolean isWebMode = false;
	private boolean isLocalMode = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Intent i = getIntent();
			isWebMode = i.getBooleanExtra("WEB_MODE", false);
			isLocalMode = i.getBooleanExtra("LOCAL_MODE", false);
			
			if (isWebMode || isLocalMode) {
				// Finish a different, older instance so the new launch replaces it; skipped when
				// the slot is empty or already holds this.
				if (MyMessage.getInstance().getActSlideShow() != null && MyMessage.getInstance().getActSlideShow() != this) {
					MyMessage.getInstance().getActSlideShow().finish();
				}
				MyMessage.getInstance().setActSlideshow(this);
			}
		} catch (Exception e) {
		}
		// Runs after the try block, so the path is set even when reading the extras fails.
		SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/SuperImageSearch/" + getConvKeywordToDir(MyMessage.getInstance().getKeyword());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			if (isWebMode || isLocalMode) {
				// Clear only if the slot is still this, so a newer instance that already replaced
				// it stays registered.
				if (MyMessage.getInstance().getActSlideShow() != null && MyMessage.getInstance().getActSlideShow() == this) {
					MyMessage.getInstance().setActSlideshow(null);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) {
			case ACT_SETTING:							// 設定
				// Settings may have changed save_file_dir, so the path is rebuilt the same way as
				// in onCreate.
				SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/SuperImageSearch/" + getConvKeywordToDir(MyMessage.getInstance().getKeyword());
			break;
			default:
				break;
			}	
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Rebuilt each time the menu opens, so the start or stop entry matches the current
		// mblnSlideshow state.
		menu.clear();
		menu.add(0, SlideshowMenuType.BACK.ordinal(), SlideshowMenuType.BACK.ordinal(), R.string.back).setIcon(android.R.drawable.ic_menu_revert);
	    // Start or stop is offered only with at least two messages, and only one of the two
	    // appears at a time.
	    if (messages.size() > 1) {
	    	if (!mblnSlideshow) {
	    		menu.add(0, SlideshowMenuType.START.ordinal(), SlideshowMenuType.START.ordinal(), R.string.start).setIcon(android.R.drawable.ic_media_play);
	    	} else {
	    		menu.add(0, SlideshowMenuType.STOP.ordinal(), SlideshowMenuType.STOP.ordinal(), R.string.stop).setIcon(android.R.drawable.ic_media_pause);
	    	}
	    }
		menu.add(0, SlideshowMenuType.SETTING.ordinal(), SlideshowMenuType.SETTING.ordinal(), R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, SlideshowMenuType.OTHER.ordinal(), SlideshowMenuType.OTHER.ordinal(), R.string.other).setIcon(android.R.drawable.ic_menu_more);
		
		return true;
	}
	/** Menu Selection Process */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		SlideshowMenuType eMenuType = SlideshowMenuType.values()[item.getItemId()];
		
		switch (eMenuType) {
		case BACK:							// Back
			stopSlideshow();
	        finish();
			break;
		case START:								// Start SlideShow
			// restartSlideshow runs off the UI thread; an exception there is only printed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						restartSlideshow();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();			

	        break;
		case STOP:							// Stop Slideshow
			stopSlideshow();
			break;
		case SETTING:						// Show Setting 
			startActivityForResult(new Intent(this, Settings.class), ACT_SETTING);
			break;
		case OTHER:							// Other - contextmenu
			stopSlideshow();
			// getChildAt counts visible children only, so subtract the first visible position:
			// selected 12 with first visible 10 gives child 2.
			// With no selection, or before the gallery has laid out its children, there is no view
			// to open the menu on.
			View selected = mImageGrid.getChildAt(mImageGrid.getSelectedItemPosition() - mImageGrid.getFirstVisiblePosition());
			if (selected != null) {
				mActivity.openContextMenu(selected);
			}
			break;
		default:
			break;
		}
		return true;
	}
	/** 
	 * Dir convert for keyword
	 * @param keyword
	 * @return dirname
	 */
	private String getConvKeywordToDir(String keyword) {
		
		// Kept when the keyword is null or reading the preference throws.
		String		dirname			= "unknown/";
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The preference defaults to true; when it is false the empty dirname puts files
			// straight into the app folder, so the path ends in "/SuperImageSearch/".
			if (!prefs.getBoolean("save_file_dir", true)) {
				dirname = "";
			} else {
				if (keyword != null)		dirname = replaceFileName(keyword) + "/";
			}
		} catch (Exception e) {
		}
	
		return dirname;
	}
}
