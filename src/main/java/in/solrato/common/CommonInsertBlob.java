/*
 * Compresses a bitmap to JPEG and inserts it, keyed by its URL, into the image_cache table on a
 * background thread started by the constructor. It may then recycle the bitmap. Two constructors
 * take an open database, and two open their own through CommonDatabaseHelper from a name and
 * version. Only the second pair sets _dbName, which is what lets setBlob and clear close the
 * database afterwards. Callers poll isFinished to learn that the work is done. A null bitmap
 * finishes at once without touching the database.
 */
package in.solrato.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class CommonInsertBlob {
	static String LOG_TAG = "CommonInsertBlob";
	protected byte[] _bytes;
	protected String _dbName;
	protected int _dbVersion;
	protected Context _context;
	protected String _uri;
	protected ImageView _imgView;
	protected Bitmap _bit;
    protected SQLiteDatabase _db = null;
    protected boolean _recycle;
    /**
     * volatile so that a write by the worker thread is seen by other threads polling isFinished.
     */
    protected volatile boolean _finished = false;
    
	public CommonInsertBlob(final Context context, final String uri, final Bitmap bit,final SQLiteDatabase db,final ImageView imgView) {
		// The shorter constructors default recycle to true.
		this(context, uri, bit, db, imgView,true);
	}
	public CommonInsertBlob(final Context context, final String uri, final Bitmap bit,final String dbName,final int dbVersion,final ImageView imgView) {
		this(context, uri, bit, dbName, dbVersion, imgView,true);
	}
	public CommonInsertBlob(final Context context, final String uri, final Bitmap bit,final SQLiteDatabase db,final ImageView imgView,final boolean recycle) {
		try {
			if(bit != null) {
				_db = db;
				_context = context;
				_uri = uri;
				_imgView = imgView;
				_recycle = recycle;
				_bit = bit;
				new Thread(
						new Runnable() {
							public void run() {
								try {
									_bytes = bmp2data(_bit);
									// The insert happens only when compression produced bytes and
									// the bitmap is still live.
									if(_bytes != null && !_bit.isRecycled()) {
										setBlob(_uri, _bytes); // ＤＢ挿入処理
										// The bitmap is recycled unless the image view currently
										// shows that very bitmap, so a displayed bitmap is kept
										// alive. The cast below expects a BitmapDrawable; any
										// other drawable throws, the catch runs, and the work ends
										// without recycling.
										if(_recycle == true) {
											if(_imgView != null) {
												Log.d(LOG_TAG,"_imgView 有り");
												Drawable toRecycle = _imgView.getDrawable();
												if(toRecycle != null) {
													Log.d(LOG_TAG,"Drawable 有り");
													Bitmap bit = ((BitmapDrawable)toRecycle).getBitmap();
													if(bit != null) {
														Log.d(LOG_TAG,"Bitmap 有り");
														if(bit != _bit) {
															Log.d(LOG_TAG,"Bitmap 異なる");
															if(!_bit.isRecycled()) { // Recycleがされてないなら
																Log.d(LOG_TAG,"recycleBitmap 完了");
																_bit.recycle();
																_bit = null;
															}
														}
													} else {
														Log.d(LOG_TAG,"Bitmap 無し");
														if(!_bit.isRecycled()) { // Recycleがされてないなら
															Log.d(LOG_TAG,"recycleBitmap 完了");
															_bit.recycle();
															_bit = null;
														}
													}
												} else {
													Log.d(LOG_TAG,"Drawabl 無し");
													if(!_bit.isRecycled()) { // Recycleがされてないなら
														Log.d(LOG_TAG,"recycleBitmap 完了");
														_bit.recycle();
														_bit = null;
													}
												}
											} else {
												Log.d(LOG_TAG,"_imgView 無し");
												if(!_bit.isRecycled()) { // Recycleがされてないなら
													Log.d(LOG_TAG,"recycleBitmap 完了");
													_bit.recycle();
													_bit = null;
												}
											}
										}
									}
									// setBlob has already closed the database by now, so clearing
									// _dbName does not leave it open.
									_dbName = null;
									_context = null;
									_uri = null;
									_imgView = null;
									_bit = null;
									// The flag is set before clear; with a caller-supplied
									// database, _dbName is null, so clear drops the reference
									// without closing it.
									_finished = true;
									clear();
								} catch(Exception ex) {
									ex.printStackTrace();
									_finished = true;
									clear();
								}
							}
						}
						).start();
			} else {
				// A null bitmap needs no thread: the object is marked finished and released
				// immediately.
				_finished = true;
				clear();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			_finished = true;
			clear();
		}
	}
	public CommonInsertBlob(final Context context, final String uri, final Bitmap bit,final String dbName,final int dbVersion,final ImageView imgView,final boolean recycle) {
		try {
			if(bit != null) {
				_dbName = dbName;
				_dbVersion = dbVersion;
				_context = context;
				_uri = uri;
				_imgView = imgView;
				CommonDatabaseHelper helper = new CommonDatabaseHelper(_context, _dbName, _dbVersion);
			    // The database is opened on the calling thread, so this constructor does disk work
			    // before returning.
			    _db = helper.getWritableDatabase();
				_recycle = recycle;
				_bit = bit;
				new Thread(
						new Runnable() {
							public void run() {
								try {
									_bytes = bmp2data(_bit);
									if(_bytes != null && !_bit.isRecycled()) {
										setBlob(_uri, _bytes); // ＤＢ挿入処理
										if(_recycle == true) {
											if(_imgView != null) {
												Log.d(LOG_TAG,"_imgView 有り");
												Drawable toRecycle = _imgView.getDrawable();
												if(toRecycle != null) {
													Log.d(LOG_TAG,"Drawable 有り");
													Bitmap bit = ((BitmapDrawable)toRecycle).getBitmap();
													if(bit != null) {
														Log.d(LOG_TAG,"Bitmap 有り");
														if(bit != _bit) {
															Log.d(LOG_TAG,"Bitmap 異なる");
															if(!_bit.isRecycled()) { // Recycleがされてないなら
																Log.d(LOG_TAG,"recycleBitmap 完了");
																_bit.recycle();
																_bit = null;
															}
														}
													} else {
														Log.d(LOG_TAG,"Bitmap 無し");
														if(!_bit.isRecycled()) { // Recycleがされてないなら
															Log.d(LOG_TAG,"recycleBitmap 完了");
															_bit.recycle();
															_bit = null;
														}
													}
												} else {
													Log.d(LOG_TAG,"Drawabl 無し");
													if(!_bit.isRecycled()) { // Recycleがされてないなら
														Log.d(LOG_TAG,"recycleBitmap 完了");
														_bit.recycle();
														_bit = null;
													}
												}
											} else {
												Log.d(LOG_TAG,"_imgView 無し");
												if(!_bit.isRecycled()) { // Recycleがされてないなら
													Log.d(LOG_TAG,"recycleBitmap 完了");
													_bit.recycle();
													_bit = null;
												}
											}
										}
									}
									// _dbName is kept here, so if setBlob was skipped, clear still
									// closes the database this instance opened.
									_context = null;
									_uri = null;
									_imgView = null;
									_bit = null;
									_finished = true;
									clear();
								} catch(Exception ex) {
									ex.printStackTrace();
									_finished = true;
									clear();
								}
							}
						}
						).start();
			} else {
				_finished = true;
				clear();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			_finished = true;
			clear();
		}
	}


    /** JPEGで圧縮するときのクオリティ情報設定のキー */
    static final String IMAGE_QUALITY = "image_quality";
	private byte[] bmp2data(Bitmap src) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The preference defaults to false, which gives quality 70; true gives 100.
			boolean iq = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(IMAGE_QUALITY,false);
			if(iq) {
				src.compress(Bitmap.CompressFormat.JPEG, 100, os);
			} else {
				src.compress(Bitmap.CompressFormat.JPEG, 70, os);
			}
			return os.toByteArray();
			} catch(Exception ex) {
				Log.d(LOG_TAG,"bmp2data error");
				ex.printStackTrace();
			}
		return null;
	}
    // DBに画像を挿入する
    private void setBlob(String url, byte[] blob) { 
    	try {
			ContentValues values = new ContentValues();
		    values.put("image_url", url);
		    values.put( "bitmap", blob );
		    // Locks on the context object, so inserts from instances sharing the same context run
		    // one at a time.
		    synchronized(_context) {
		    	_db.insert("image_cache", null, values);
		    }
		    Log.d(LOG_TAG,"INSERT済");
    	} catch(Exception ex) {
			ex.printStackTrace();
    	} finally {
    		try {
				// Closes only a database this instance opened, which is marked by a non-null
				// _dbName; one supplied by the caller stays open.
				if(_db != null && _dbName != null) {
					_db.close();
					_db = null;
				}
    		} catch(Exception ex_) {
    			ex_.printStackTrace();
    		}
    	}
    }

	public boolean isFinished() {
		return _finished;
	}
	/**
	 * Returns null once the worker has finished or recycled the bitmap.
	 */
	public Bitmap getBitmap() {
		return _bit;
	}

	public void clear() {
		if(_db != null) {
			// Same ownership rule as in setBlob: only a self-opened database is closed.
			if(_dbName != null) _db.close();
			_db = null;
		}
		_dbName = null;
		_context = null;
		_bit = null;
		_bytes = null;
		_imgView=null;
		Log.d(LOG_TAG,"CommonInsertBlob clear");
	}

}
