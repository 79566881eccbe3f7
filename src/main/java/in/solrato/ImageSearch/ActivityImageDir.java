/*
 * Lists the folders that hold the device's external images, each row showing a folder name, parent
 * path, image count and thumbnail, with an "all" row on top. dispImageDir reads MediaStore, fills
 * the adapter's row maps and mListDir together so both share row positions, and
 * ListTemplateAdapter draws each row from those maps. Tapping a row runs parse on that row's
 * folder path, stores the resulting messages in the MyMessage singleton, and starts
 * ActivityGridView in local mode to read them. A banner ad is placed in the dir_admob container on
 * create, and onDestroy drops adapters, views and the fallback bitmap.
 */
package in.solrato.ImageSearch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonGetThumbnail;
import in.solrato.common.CommonPatchInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ActivityImageDir extends Activity {
	private Context mContext;
	/**
	 * Blank placeholder shown for the "all" row; it is recycled in onDestroy, so the adapter must
	 * not draw after that.
	 */
	protected Bitmap mNotFoundImage;
	private ListView mListView;
	/**
	 * Holds one folder path per list row, in the same order as the adapter data; index 0 is the
	 * empty string for the "all" row.
	 */
	private List<String> mListDir = new ArrayList<String>(0);
	private enum ConMenuKeyword {
		DELETE
	}
	AdView adView;
	static final String IMOBILE_BANNER_SID = "IMOBILE_MEDIA_SET_ID";
	static final String IMOBILE_BANNER_PID = "IMOBILE_PUBLISHER_ID";
	static final String IMOBILE_BANNER_MID = "IMOBILE_MEDIA_ID";
	/**
	 * Kept for the adapter, which hands it to CommonGetThumbnail; cleared in onDestroy.
	 */
	protected Activity _act = null;
	@Override
	public void onCreate(Bundle icicle) {
		// Any exception during setup finishes the activity instead of leaving a half-built screen.
		try {
			super.onCreate(icicle);
			_act = this;
			mContext = this.getApplicationContext();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.act_imagedir);
			mListView = (ListView) findViewById(R.id.ListDir);
			mNotFoundImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.blank);
			LinearLayout lay = (LinearLayout) findViewById(R.id.dir_admob);
			// The container is emptied first so only the banner built here is in it.
			lay.removeAllViewsInLayout();
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			adView.setAdSize(AdSize.BANNER);
			lay.addView(adView);
			AdRequest adRequest =
			        new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The list is filled before the click listener is attached, so positions already match
			// mListDir when taps arrive.
			dispImageDir();
			mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					try {
						MyMessage msg = MyMessage.getInstance();
						// Row 0 maps to the empty path, which makes parse return every external
						// image; other rows return only that folder's images.
						msg.setLocalMessages(ActivityImageDir.this.parse(mListDir.get(position)));
						showActivityGridView();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			finish();
			return;
		}
	}

	@Override
	public void onDestroy() {
		try {
			LinearLayout lay = (LinearLayout) findViewById(R.id.dir_admob);
			lay.removeAllViewsInLayout();
		} catch (Exception e) {
		}
        try {
			if( mListView != null ){
				mListView.setAdapter(null);
				mListView.setOnItemClickListener(null);
				mListView = null;
			}
			mListDir = null;
			mContext = null;
			if( mNotFoundImage != null ){
				mNotFoundImage.recycle();
				mNotFoundImage = null;
			}
			_act = null;
			try{
				// Walks the whole view tree from the root layout to release drawables.
				cleanupView(findViewById(R.id.ImageDirMain)); 
			} catch (Exception e) {
			}

			super.onDestroy();
        } catch( Exception e ){
			e.printStackTrace();
        }
	}
	
	/**
	 * Recursively clears image, progress, thumb and background drawables, visiting a ViewGroup's
	 * own drawables first and then each child depth-first.
	 */
	public final static void cleanupView(View view) { 
	  if (view instanceof ImageButton) { 
	    ImageButton ib = (ImageButton) view; 
	    ib.setImageDrawable(null); 
	  } else if (view instanceof ImageView) { 
	    ImageView iv = (ImageView) view; 
	    iv.setImageDrawable(null); 
	  } else if (view instanceof SeekBar) { 
	      SeekBar sb = (SeekBar) view; 
	      sb.setProgressDrawable(null); 
	      sb.setThumb(null); 
	  }

	  view.setBackgroundDrawable(null); 

	  if (view instanceof ViewGroup) { 
	    ViewGroup vg = (ViewGroup) view; 

	    for (int i=0, size = vg.getChildCount(); i < size; ++i) { 
	      cleanupView(vg.getChildAt(i)); 
	    } 
	  } 
	}
	

	private enum MenuType2 {
		ID_SEARCH, DELETE, SETTING, TWEET, MORE_APP
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both item id and order are the enum ordinal, which lets onOptionsItemSelected turn the
		// id back into a MenuType2.
		menu.add(0, MenuType2.SETTING.ordinal(), MenuType2.SETTING.ordinal(),
		R.string.setting).setIcon(
		android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Relies on every item id being a MenuType2 ordinal; only SETTING is added in
		// onCreateOptionsMenu.
		MenuType2 mType = MenuType2.values()[item.getItemId()];
		switch (mType) {
		case SETTING:
			Intent intent = new Intent(ActivityImageDir.this, Settings.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Rebuilds the folder list from scratch: images are read sorted by path, and a new row is
	 * added each time an image's parent folder differs from the previous image's.
	 */
	public void dispImageDir() {
		Cursor cur = null;
		try {
			String[] from_template = { "path", "viewImage" };
			int[] to_template = { R.id.DirPath, R.id.DirImageThumb };
			// Detaching first means that if anything below throws, the list is left without an
			// adapter.
			mListView.setAdapter(null);
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		    String where = null;
			cur = getContentResolver().query(uri,
					null, where, null, MediaStore.Images.Media.DATA);
			cur.moveToFirst();
			int cnt = cur.getCount();
			String pathDir = "";
			String dirName = getString(R.string.dir_all);
			mListDir.clear();
			{
				Map<String, Object> map = new HashMap<String, Object>();
				mListDir.add(pathDir);
				map.put("path", "");
				map.put("dirName", dirName);
				map.put("viewImage", "");
				map.put("id", 0);
				data.add(map);
			}
			for (int i = 0; i < cnt; i++) {
				// Column 1 is used as the file path and column 0 as the image id for the thumbnail
				// loader.
				String fullPath = cur.getString(1); 
				File file = new File(fullPath);
				if( pathDir.equals(file.getParentFile().getPath()) != true ){
					file = new File(fullPath);
					pathDir = file.getParentFile().getPath();
					// The grandparent path becomes the row's subtitle, e.g. "/sdcard/DCIM" for
					// images in "/sdcard/DCIM/Camera".
					String pathParent = file.getParentFile().getParentFile().getPath();
					// Leaves only the last folder segment, e.g. "/sdcard/DCIM/Camera" with parent
					// "/sdcard/DCIM" becomes "/Camera". The parent is matched as plain text.
					dirName = file.getParentFile().getPath().replaceFirst(Pattern.quote(pathParent), "");
					where = MediaStore.Images.Media.DATA +" LIKE ? ";
					// Counts every image whose path starts with pathDir and a separator, which
					// includes images in its subfolders but not in sibling folders with longer names.
					Cursor curDir = getContentResolver().query(uri,
							null, where, new String[] { pathDir + "/%" }, MediaStore.Images.Media.DATA);
					// Only the row count of this second query is used.
					curDir.moveToFirst();
					int imgCnt = curDir.getCount();
					curDir.close();
					Map<String, Object> map = new HashMap<String, Object>();
					mListDir.add(pathDir);
					map.put("path", pathParent);
					map.put("dirName", dirName);
					// The first image met in a folder, in path order, supplies that row's
					// thumbnail.
					map.put("viewImage", cur.getString(1));
					map.put("id", cur.getLong(0));
					map.put("imgCnt", imgCnt);
					data.add(map);
				}
				cur.moveToNext();
			}
			cur.close();
			// The layout passed here is not used for drawing, because getView inflates dir_row
			// itself.
			ListTemplateAdapter adapterlist = new ListTemplateAdapter(
					this .getApplicationContext(), data, R.layout.act_gridview,
					from_template, to_template);
			// data always holds at least the "all" row at this point.
			if (data != null && data.size() > 0) {
				adapterlist.setListData(data);
				mListView.setFocusable(false);
				mListView.setAdapter(adapterlist);
				mListView.setScrollingCacheEnabled(false);
				mListView.setTextFilterEnabled(true);
			}

		} catch (Exception e) {
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Loads the full-size image for a content URI, then shrinks it; returns null if loading fails.
	 */
	protected Bitmap createBitmap(Uri uri) {
		Bitmap image = null;
		try {
			image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			image = resizeBitmap(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Scales so the image still covers a 120 by 120 box, using the larger of the two side ratios;
	 * e.g. 1200x800 gives 120/1200=0.1 and 120/800=0.15, so rate 0.15 and a 180x120 result. Only
	 * shrinks: with rate of 1 or more the input is returned as is; when scaled, the input bitmap
	 * is recycled. Returns null on error, such as a null input.
	 */
	protected Bitmap resizeBitmap(Bitmap bmp) {
		try {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay();
			int d_width = 120;
			int d_height = 120;
			float d_max_size;
			float d_min_size;

			if (d_width > d_height) {
				d_max_size = d_width;
				d_min_size = d_height;
			} else {
				d_max_size = d_height;
				d_min_size = d_width;
			}

			float bmp_max_size;
			float bmp_min_size;

			if (bmp.getWidth() > bmp.getHeight()) {
				bmp_max_size = bmp.getWidth();
				bmp_min_size = bmp.getHeight();
			} else {
				bmp_max_size = bmp.getHeight();
				bmp_min_size = bmp.getWidth();
			}

			float rate;

			if ((d_max_size / bmp_max_size) > (d_min_size / bmp_min_size)) {
				rate = d_max_size / bmp_max_size;
			} else {
				rate = d_min_size / bmp_min_size;
			}
			if (rate < 1) {
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), matrix, true);
				bmp.recycle();
				bmp = bitmap;
			}
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Encodes the bitmap as JPEG at quality 100 into a byte array.
	 */
	private byte[] bmp2data(Bitmap src){
		ByteArrayOutputStream os;
		os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.JPEG, 100, os);
		return os.toByteArray();
	}
	/**
	 * Replaces any cached row for the URL inside one transaction: delete then insert, committed
	 * only if setTransactionSuccessful is reached, otherwise ending the transaction rolls both
	 * back. Errors are swallowed and the database is always closed.
	 */
	private void setBlob(String url, byte[] bit) {
		byte[]  blob;
		SQLiteDatabase db = null;
		blob = bit;
		try {
			DatabaseHelper helper = new DatabaseHelper(mContext);
			db = helper.getWritableDatabase();
			db.beginTransaction();
			db.delete("image_cache", "image_url = ?", new String[] { url });
			ContentValues values = new ContentValues();
			values.put("image_url", url);
			values.put("bitmap", blob);
			db.insert("image_cache", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {

				}
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns a value from min to max inclusive; e.g. max 5, min 1 gives floor(r*5)+1, which is 1
	 * to 5.
	 */
	private int getRandom(int max, int min) {
		int ret = (int) Math.floor(Math.random() * (max - min + 1)) + min;
		return ret;
	}

	/**
	 * The grid screen gets no data through the intent; it must read the messages stored in
	 * MyMessage before this call.
	 */
	public void showActivityGridView() {
		try {
			Intent intent = new Intent(this, ActivityGridView.class);
			intent.putExtra("WEB_MODE", false);
			intent.putExtra("LOCAL_MODE", true);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws rows from the list given to setListData, which must be the same list passed to the
	 * constructor so positions agree.
	 */
	private class ListTemplateAdapter extends SimpleAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<Map<String, Object>> items;

		public ListTemplateAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Must be called before the adapter is shown, or getView fails on a null list and returns
		 * no view.
		 */
		private void setListData(ArrayList<Map<String, Object>> data) {
			items = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one, inflating dir_row only
			// otherwise.
			View v = convertView;
			try {
				if (v == null) {
					v = inflater.inflate(R.layout.dir_row, null);
				}
				final Map<String, Object> settingData = items.get(position);
				TextView text_dir = (TextView) v.findViewById(R.id.DirName);
				TextView text_url = (TextView) v.findViewById(R.id.DirPath);
				ImageView thumbImage = (ImageView) v.findViewById(R.id.DirImageThumb);
				LinearLayout waitBar = (LinearLayout) v.findViewById(R.id.DirWaitBar);
				// The wait bar is shown until the thumbnail is resolved below, then hidden in
				// every branch.
				waitBar.setVisibility(View.VISIBLE);
				thumbImage.setVisibility(View.GONE);
				String path = settingData.get("dirName").toString();
				// Folder rows show the count, e.g. "/Camera (12)"; the "all" row has no imgCnt and
				// shows only its name.
				if( settingData.get("imgCnt") != null )
					path += " ("+ settingData.get("imgCnt") +")";
				text_dir.setText(path);
				if( settingData.get("path").toString() == null ) {
					text_url.setText("");
					text_url.setVisibility(View.GONE);
				} else if (settingData.get("path").toString().equals("")) {
					text_url.setText("");
					text_url.setVisibility(View.GONE);
				} else {
					text_url.setText(settingData.get("path").toString());
					text_url.setVisibility(View.VISIBLE);
				}
				// An empty path marks the "all" row, which gets the placeholder instead of a
				// thumbnail.
				if (settingData.get("path").toString().equals("")) {
					thumbImage.setImageBitmap(mNotFoundImage);
					waitBar.setVisibility(View.GONE);
					thumbImage.setVisibility(View.VISIBLE);
				} else {
					InputStream is;
					BitmapFactory.Options opt;
					String thumbUrl = settingData.get("viewImage").toString();
					Bitmap image = null;
				    // Newer platforms ask CommonGetThumbnail for a thumbnail by MediaStore id;
				    // older ones decode the file twice, first for its bounds, then for pixels with
				    // a fresh stream, since the first stream has been read.
				    if (Build.VERSION.SDK_INT > 4){
						CommonGetThumbnail cgt = new CommonGetThumbnail(_act);
						image = cgt.getThumbnail(Long.valueOf(settingData.get("id").toString()));
				    } else {
						is = getInputStream(thumbUrl);
						opt = getBitmapOption(is);
						is = getInputStream(thumbUrl);
						image = createBitmap(is, opt);
				    }
					if (image != null) {
						thumbImage.setImageBitmap(image);
						waitBar.setVisibility(View.GONE);
						AlphaAnimation alphaDisp = new AlphaAnimation(1,1);
						alphaDisp.setDuration(1);
						alphaDisp.setFillAfter(true);
						alphaDisp.setFillEnabled(true);
						thumbImage.startAnimation(alphaDisp);
						thumbImage.setVisibility(View.VISIBLE);
					} else {
						// A failed thumbnail falls back to the blank drawable rather than an empty
						// image view.
						thumbImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.blank));
						waitBar.setVisibility(View.GONE);
						thumbImage.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				v = null;
			}
			return v;
		}
	}

	/**
	 * Builds one Message per image in path order, with the file path used as both image and
	 * thumbnail; returns an empty list if the query fails.
	 */
	private List<Message> parse(String path) {
		List<Message> messages = null;
		String where = null;
		String[] whereArgs = null;
		Cursor c = null;
		try {
			messages = new ArrayList<Message>();
			// An empty or null path means no filter, so the "all" row lists every external image;
			// otherwise every image under the folder path is listed.
			if( path != null && path.equals("") != true ) {
				where =  MediaStore.Images.Media.DATA +" LIKE ? ";
				whereArgs = new String[] { path + "/%" };
			}
			Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			// Sorting by path keeps the order the same as the one used to build the folder rows.
			c = getContentResolver().query(uri, null, where, whereArgs, MediaStore.Images.Media.DATA);
			c.moveToFirst();
			int cnt = c.getCount();
			for (int i = 0; i < cnt; i++) {
				Message currentMessage = new Message();
				currentMessage.setImage(c.getString(1));
				currentMessage.setThumbnail(c.getString(1));
				messages.add(currentMessage);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
		return messages;
	}
	/**
	 * Picks a decode sample size from the image bounds alone, without loading pixels, dividing the
	 * larger of the two side ratios by the 120 target; e.g. 1200x800 gives 10 and 6.67, so 10.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is ){
		try {
			double d_width = 120;
			double d_height = 120;
			double d_max_size, d_min_size;
			if (d_width > d_height) {
				d_max_size = d_width;
				d_min_size = d_height;
			} else {
				d_max_size = d_height;
				d_min_size = d_width;
			}
			//Read image bounds only
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// With inJustDecodeBounds only outWidth and outHeight are filled; the stream is
			// consumed, so callers open a new one to decode.
			BitmapFactory.decodeStream(is, null, opt);
			//Calculate ratio to fit in our dimension
            double bmp_max_size, bmp_min_size;
			double width = opt.outWidth;
			double height = opt.outHeight;
			if( width > height ){
				bmp_max_size = width;
				bmp_min_size = height;
			} else {
				bmp_max_size = height;
				bmp_min_size = width;
			}
			int size;
			if(((float)bmp_max_size/(float)d_max_size) > ((float)bmp_min_size/(float)d_min_size)){
				size = (int)Math.floor((float)bmp_max_size / (float)d_max_size);
			} else {
				size = (int)Math.floor((float)bmp_min_size / (float)d_min_size);
			}
			// Images already smaller than the target, e.g. 100x80, give 0 and are clamped to 1,
			// meaning no subsampling.
			if( size < 1 ) size = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = size;
			// RGB_565 stores two bytes per pixel, half of ARGB_8888, which suits small thumbnails.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			DisplayMetrics dm = getResources().getDisplayMetrics();
			options.inDensity = dm.densityDpi;
			return options;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes with the sampled options, then passes the result through resizeBitmap; e.g. 1200x800
	 * at sample 10 gives 120x80, whose rate of 1.5 is not below 1, so it is returned unscaled.
	 */
	protected Bitmap createBitmap(InputStream pis, BitmapFactory.Options opt) {
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeStream(pis, null, opt);
			image = resizeBitmap(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	/**
	 * Opens the path as a file and wraps it in CommonPatchInputStream; returns null if opening
	 * fails, e.g. for a missing file.
	 */
	public CommonPatchInputStream getInputStream(String uri) {
		CommonPatchInputStream bitmap;
		try {
			FileInputStream fs;
			fs = new FileInputStream(uri);
			bitmap = new CommonPatchInputStream(fs);
		} catch (Exception e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}

}
