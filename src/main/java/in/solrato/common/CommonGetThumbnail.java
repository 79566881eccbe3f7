/*
 * Builds a square, orientation-corrected thumbnail for a MediaStore image id. getThumbnail fetches
 * the MINI_KIND thumbnail and turns 120 dip into pixels for the target side. It then reads the
 * image's ORIENTATION column and passes all three to resizeBitmap. resizeBitmap scales and rotates
 * the image, then crops it around the centre through cutBitmap. Any failure along the way yields
 * null.
 */
package in.solrato.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

public class CommonGetThumbnail {
	protected Activity _act = null;
	public CommonGetThumbnail(Activity act) {
		_act = act;
	}
	public Bitmap getThumbnail(long id) {
		Bitmap bits = null;
		try {
			ContentResolver cr=_act.getContentResolver();
			Bitmap bit = MediaStore.Images.Thumbnails.getThumbnail(cr,id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			float GESTURE_THRESHOLD_DIP = 120.0f;
			// dip→pxに変換
			float scale = _act.getResources().getDisplayMetrics().density;
			// Rounds to the nearest pixel; for example, density 1.5 gives 120 * 1.5 + 0.5 = 180.5,
			// which truncates to 180.
			int len = (int) (GESTURE_THRESHOLD_DIP * scale + 0.5f);
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			String[] columns = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = cr.query(uri, columns,null,null,null);
			int rot;
			try {
				// The cursor is closed in finally even when reading the column fails; the
				// exception then reaches the outer catch and null is returned.
				c.moveToFirst();
				rot = c.getInt(0);
			} finally {
				c.close();
			}
			bits = resizeBitmap(bit,len,len,rot);
		} catch(Exception ex) {
		}
		return bits;
	}
	/**
	 * ori is in degrees and is applied as a rotation after scaling.
	 */
	protected Bitmap resizeBitmap(Bitmap bmp, int width, int height,int ori) {
		try {
	        int		dWidth, dHeight, sx, sy;      //コンテンツ幅、高さ、

	        float	scale;
	        Matrix	matrix;
	        Bitmap	resizeBmp;              //サイズ変更画像の格納

	        //コンテンツ幅、高さがキャンバスよりも大きい場合、倍率＜１
	        sx = width;
	        sy = height;
	        //＊＊＊＊　キャンバス、コンテンツの縦横比を固定してる
	        if( (float)sx / bmp.getWidth() > (float)sy / bmp.getHeight() ){
	            scale = (float)sx / bmp.getWidth();     //キャンバスに対しコンテンツＸ幅で合わせ
	        } else {
	            scale = (float)sy / bmp.getHeight();    //キャンバスに対しコンテンツＹ幅で合わせ
	        }

	        //コンテンツ用Martix
	        matrix = new Matrix();
	        //倍率設定
	        matrix.postScale(scale, scale);
	        //回転設定
	        matrix.postRotate(ori);
	        //bitmapを作成
	        resizeBmp = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

	        dWidth = resizeBmp.getWidth();
	        dHeight = resizeBmp.getHeight();

	        // Continuing the example, 270x180 with a 180 target gives left (270 - 180) / 2 = 45
	        // and top 0, keeping the centre.
	        resizeBmp = cutBitmap(resizeBmp, getLeft( dWidth, width, true), getTop( dHeight, height, true), width, height);
			return resizeBmp;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private int getLeft( int bmpWidth, int scrWidth, boolean blnWall) {
	    // Integer division truncates toward zero, so an odd overflow such as 91 gives 45.
	    return (bmpWidth - scrWidth) / 2;
	}
	private int getTop( int bmpHeight, int scrHeight, boolean blnWall) {
	    return (bmpHeight - scrHeight) / 2;
	}
	public Bitmap cutBitmap(Bitmap bmp, int x, int y, int w, int h){

	    //切り出し後の画像を生成
	    Bitmap cutBmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);
	    //Bitmapのまま描画
	    Canvas canvas = new Canvas( cutBmp);
	    // Drawing at negative offsets moves the wanted region onto the new bitmap's origin; pixels
	    // outside the source stay transparent.
	    canvas.drawBitmap( bmp, -x, -y, null);

	    return cutBmp;
	}
}
