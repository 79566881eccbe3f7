/*
 * Saves a bitmap as a compressed row in an SQLite table and can then free the bitmap. Each
 * constructor stores its arguments in fields and starts a worker thread. The worker compresses the
 * bitmap to JPEG, inserts it with its URL, recycles it when allowed, drops all references and sets
 * the finished flag. Callers poll isFinished. The database is closed here only when this object
 * opened it from a name and version; a database passed in stays open for its owner.
 */
package in.solrato.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class CommonInsertBlobThumb {

	static final String IMAGE_QUALITY = "image_quality";

	protected Context _context;
	protected String _uri;
	protected byte[] _bytes;
	protected ImageView _imgView = null;
	protected String _dbName;
	protected int _dbVersion;
	public boolean isFinished() {
		return _finished;
	}
	/**
	 * Every ending path sets _bit to null, so once isFinished is true this returns null.
	 */
	public Bitmap getBitmap() {
		return _bit;
	}
	protected boolean _finished = false;

	protected Bitmap _bit;
	protected SQLiteDatabase _db=null;
	/**
	 * When true, the worker recycles the bitmap after the insert unless the ImageView is still
	 * showing that same bitmap.
	 */
	protected boolean _recycle;
	public CommonInsertBlobThumb(Context context,String uri,Bitmap bit ,SQLiteDatabase db,ImageView imgView){
		this(context,uri,bit,db,imgView,true);
	}

	public CommonInsertBlobThumb(Context context,String uri,Bitmap bit ,SQLiteDatabase db,ImageView imgView,boolean recycle) {
		try{
			// A null bitmap leaves nothing to store, so the object is marked finished at once and
			// no thread starts.
			if(bit !=null){
				_db= db;
				_context = context;
				_uri = uri;
				_imgView=imgView;
				_recycle=recycle;

				_bit = bit;

			new Thread(new Runnable() {
				public void run() {
					try{
					_bytes = bmp2data(_bit);
					setBlob(_uri, _bytes);
					// Recycling is skipped when the view still draws _bit, because drawing a
					// recycled bitmap fails. If the view's drawable is not a BitmapDrawable, the
					// cast throws and the catch below ends the task without recycling.
					if(_recycle){
					
					if (_imgView!=null){
						Log.d("CommonInsertBlobThumb","_imgView 有り");
						Drawable d = _imgView.getDrawable();
						if(d!=null){
							Log.d("CommonInsertBlobThumb","Drawable 有り");
							Bitmap bmp= ((BitmapDrawable) d).getBitmap();
							if(bmp!=null){
								Log.d("CommonInsertBlobThumb","Bitmap 有り");
								if(bmp!=_bit){
									Log.d("CommonInsertBlobThumb","Bitmap 異なる");
									if(! _bit.isRecycled()){
										Log.d("CommonInsertBlobThumb","recycle");
										_bit.recycle();
										_bit = null;
									}
								}
							}else{
								Log.d("CommonInsertBlobThumb","Bitmap 無し");
								if(! _bit.isRecycled()){
									Log.d("CommonInsertBlobThumb","recycle");
									_bit.recycle();
									_bit = null;
								}
							}
						}else{
							Log.d("CommonInsertBlobThumb","Drawabl 無し");
							if(! _bit.isRecycled()){
								Log.d("CommonInsertBlobThumb","recycle");
								_bit.recycle();	
								_bit = null;
							}
						}
					}else{
						Log.d("CommonInsertBlobThumb","_imgView 無し");
						if(! _bit.isRecycled()){
							Log.d("CommonInsertBlobThumb","recycle");
							_bit.recycle();		
							_bit = null;
						}
					}
					}
					// Dropping these references lets the context, view and bitmap be collected
					// even while this object is kept around to poll isFinished.
					_dbName=null;
					_context = null;
					_uri=null;
					_imgView = null;
					_bit=null;
					_finished=true;
					clear();
					}catch(Exception e){
						_finished=true;
						clear();
					}
				}
			}).start();
			}else{
				_finished=true;
				clear();
			}
		}catch(Exception e){
			_finished=true;
			clear();
		}
	}
	/**
	 * Opens its own writable database through CommonDatabaseHelper and always recycles. Because
	 * _dbName is set, setBlob closes this database after the insert.
	 */
	public CommonInsertBlobThumb(Context context,String uri,Bitmap bit,String dbname,int dbvesion,ImageView imgView){
		try{
			if(bit!=null){
				_dbName=dbname;
				_dbVersion = dbvesion;
				_context = context;
				_uri = uri;
				_imgView=imgView;
				CommonDatabaseHelper myDbHelper;
				myDbHelper = new CommonDatabaseHelper(_context,_dbName,_dbVersion);
				SQLiteDatabase db = myDbHelper.getWritableDatabase();
				_db= db;
				_recycle=true;
	
				_bit = bit;
	
			new Thread(new Runnable() {
				public void run() {
					try{
					_bytes = bmp2data(_bit);
					setBlob(_uri, _bytes);
					if(_recycle){
					
					if (_imgView!=null){
						Log.d("CommonInsertBlobThumb","_imgView 有り");
						Drawable d = _imgView.getDrawable();
						if(d!=null){
							Log.d("CommonInsertBlobThumb","Drawable 有り");
							Bitmap bmp= ((BitmapDrawable) d).getBitmap();
							if(bmp!=null){
								Log.d("CommonInsertBlobThumb","Bitmap 有り");
								if(bmp!=_bit){
									Log.d("CommonInsertBlobThumb","Bitmap 異なる");
									if(! _bit.isRecycled()){
										Log.d("CommonInsertBlobThumb","recycle");
										_bit.recycle();
										_bit = null;
									}
								}
							}else{
								Log.d("CommonInsertBlobThumb","Bitmap 無し");
								if(! _bit.isRecycled()){
									Log.d("CommonInsertBlobThumb","recycle");
									_bit.recycle();
									_bit = null;
								}
							}
						}else{
							Log.d("CommonInsertBlobThumb","Drawabl 無し");
							if(! _bit.isRecycled()){
								Log.d("CommonInsertBlobThumb","recycle");
								_bit.recycle();	
								_bit = null;
							}
						}
					}else{
						Log.d("CommonInsertBlobThumb","_imgView 無し");
						if(! _bit.isRecycled()){
							Log.d("CommonInsertBlobThumb","recycle");
							_bit.recycle();		
							_bit = null;
						}
					}
					}
					_dbName=null;
					_context = null;
					_uri=null;
					_imgView = null;
					_bit=null;
					_finished=true;
					clear();
					}catch(Exception e){
						_finished=true;
						clear();
					}
				}
			}).start();
			}else{
				_finished=true;
				clear();
			}
		}catch(Exception e){
			_finished=true;
			clear();
		}
	}
	
	/**
	 * Encodes to JPEG at quality 80 in memory; these bytes become the blob column value.
	 */
	private byte[] bmp2data(Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.JPEG, 80, os);
		return os.toByteArray();
	}

	
	/**
	 * Inserts one row into thumbnail_cache that pairs the URL with the JPEG bytes. Exceptions are
	 * swallowed so the worker still reaches its cleanup.
	 */
	private void setBlob(String url, byte[] bytes) {
		try {
			ContentValues values = new ContentValues();
			values.put("image_url", url);
			values.put("bitmap", bytes);
			synchronized (_context) {
			}
			_db.insert("thumbnail_cache", null, values);
			Log.d("CommonInsertBlobThumb","INSERT済");
		} catch (Exception e) {

		} finally {
			// A non-null _dbName marks a database this object opened, and only that one is closed.
			// Setting _db to null afterwards keeps clear from closing it a second time.
			try{
			if (_db!=null&&_dbName!=null){
				_db.close();
			_db=null;
			}
			}catch(Exception e){}
		}
	}	
	/**
	 * Closes the database only when it was opened from a name, as setBlob does, and nulls every
	 * reference; repeated calls are harmless because _db is nulled after the close.
	 */
	public void clear(){
		if(_db!=null){
			if (_dbName != null) {
				_db.close();	
				}

			_db=null;

		}
		_context=null;
		_bit=null;
		_bytes=null;
		_imgView=null;
	}

}
