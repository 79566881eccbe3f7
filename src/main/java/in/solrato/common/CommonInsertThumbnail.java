/*
 * Stores a bitmap as a PNG blob in the thumbnail_cache table on a worker thread, opening and
 * closing its own database for that single insert. The constructor saves the arguments and starts
 * the thread. There is no completion flag, and every exception is swallowed.
 */
package in.solrato.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class CommonInsertThumbnail {

	static final String IMAGE_QUALITY = "image_quality";
	protected int _dbVersion;
	protected String _dbName;
	protected Context _context;
	protected String _uri;
	byte[] _bytes;

	Bitmap _bit;

	public CommonInsertThumbnail(Context context, String uri, Bitmap bit , String dbname) {
		try{
			_dbName = dbname;
			_context = context;
			_uri = uri;
			_bit = bit;
			new Thread(new Runnable() {
				public void run() {
					try {
						_bytes = bmp2data(_bit);
						setBlob(_uri, _bytes);
					} catch (Exception e) {
					}
				}
			}).start();
		}catch(Exception e){
		}
	}

	/**
	 * PNG is lossless, so the quality value of 100 does not change the output.
	 */
	private byte[] bmp2data(Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	private void setBlob(String url, byte[] bytes) {
		SQLiteDatabase db = null;
		try {
			// The open and the insert run while holding the context's monitor, so inserts that
			// lock the same context run one at a time.
			synchronized (_context) {
				CommonDatabaseHelper myDbHelper;
				myDbHelper = new CommonDatabaseHelper(_context,_dbName,_dbVersion);
				db = myDbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("image_url", url);
				values.put("bitmap", bytes);

				db.insert("thumbnail_cache", null, values);
			}
		} catch (Exception e) {
		
		} finally {
			try{
			if (db!=null){
				db.close();
			}
			}catch(Exception e){}
		}
	}
}
