/*
 * An ImageView that uses an image matrix to scale its bitmap to fit inside the view, keeping the
 * aspect ratio, and then centers it. fitImage drives the layout: getMinRate picks the scale, then
 * moveCenter adds the translation. Setting a bitmap or drawable, resizing, or hiding the view
 * resets both edge flags to true and passes isEnd to CommonGlobalVariable's setEnd.
 */
package in.solrato.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MatrixImageView extends ImageView {

	protected Matrix matrix = new Matrix();
	protected float oldDist = 0;
	protected PointF mid = new PointF();
	protected float curRatio = 1.0f;
	protected boolean IsRightEnd=true;
	protected boolean IsLeftEnd=true;
	protected boolean LongTapFlg=true;
	protected boolean isDestroy=false;

	public MatrixImageView(final Context context, final AttributeSet attrs,final int defStyle) {
		super(context, attrs, defStyle);
		}

	protected void destroy(){

		this.matrix=null;
		this.setImageMatrix(null);
		this.mid=null;
	}
	/**
	 * A view that is GONE always counts as at an end. Otherwise it is at an end when either edge
	 * flag is set.
	 */
	protected boolean isEnd(){
		return  (this.getVisibility()==View.GONE)?true:(IsRightEnd||IsLeftEnd);
	}

	public boolean IsRightEnd(){
		return this.IsRightEnd;
	}

	public boolean IsLeftEnd(){
		return this.IsLeftEnd;
	}

	public MatrixImageView(final Context context) {
		this(context, null);
	}

	public MatrixImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public boolean getLongTapFlg(){
	return this.LongTapFlg;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		try{
		super.setImageBitmap(bitmap);
		if(bitmap!=null){
		this.fitImage();
		}
		this.IsRightEnd=true;
		this.IsLeftEnd=true;
		CommonGlobalVariable.getInstance().setEnd(this.isEnd());
		}catch(Exception e){}
	}
	@Override
	public void setImageDrawable(final Drawable drawable) {
		try{
		super.setImageDrawable(drawable);
		if(drawable!=null){
			// Only a BitmapDrawable is refit. Any other drawable makes the cast throw; the catch
			// swallows it and leaves the flags and the global end state unchanged.
			if(((BitmapDrawable)drawable).getBitmap()!=null){
		this.fitImage();
		}
		}
		this.IsRightEnd=true;
		this.IsLeftEnd=true;
		CommonGlobalVariable.getInstance().setEnd(this.isEnd());
		}catch(Exception E){}
	}
	
	@Override
	public void setVisibility(final int visibility) {
		try{
	super.setVisibility(visibility);
	if(visibility==View.GONE){
		this.IsRightEnd=true;
		this.IsLeftEnd=true;
		CommonGlobalVariable.getInstance().setEnd(this.isEnd());
	}
		}catch(Exception E){}
}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Before the first layout the view is 0 by 0 and the fit rate is 0, so refitting here once
		// the real size is known gives the image its proper scale.
		this.fitImage();
	}

	public void fitImage() {
		final BitmapDrawable bd = (BitmapDrawable) getDrawable();
		Bitmap bmp = null;
		if (bd != null) {
			bmp = bd.getBitmap();
		}

		/* 画像を画面にフィットさせる */
		matrix = new Matrix();
		if (bmp != null) {
			/* imageの縦横比を保ちながらviewにフィットさせる */
			final float rate = getMinRate();
			matrix.postScale(rate, rate);
			curRatio = rate;
			/* matrixをimageに設定 */
			setImageMatrix(matrix);
			/* imageを画面中央に移動させる */
			moveCenter();
		}
		this.IsRightEnd=true;
		this.IsLeftEnd=true;
	}

	public void moveCenter() {
		/* imageを画面中央に移動させる */
		final BitmapDrawable bd = (BitmapDrawable) getDrawable();
		Bitmap bmp = null;
		if (bd != null) {
			bmp = bd.getBitmap();
		}
		if (bmp != null) {
			int width = getWidth();
			int height = getHeight();

			float[] values = new float[9];
			matrix.getValues(values);

			/* 画像のサイズを算出 */
			float dw = bmp.getWidth() * values[0];
			float dh = bmp.getHeight() * values[4];
			/* 縦横の移動距離を算出 */
			float dy = (height - dh) / 2;
			float dx = (width - dw) / 2;
			// Translation is set only on an axis where the scaled image is smaller than the view.
			// On an axis the image fills, the gap is 0 and the existing translation is kept.
			if(dx>0)
				values[2] = dx;
			if(dy>0)			
			values[5] = dy;
			matrix.setValues(values);
			setImageMatrix(matrix);
		}
	}

	public float getMinRate() {
		/* 縦横の収まる率を計算 */
		final BitmapDrawable bd = (BitmapDrawable) getDrawable();
		Bitmap bmp = null;
		if (bd != null) {
			bmp = bd.getBitmap();
		}
		float rate = 1.0f;
		if (bmp != null) {
			final float vwidth = getWidth();
			final float vheight = getHeight();
			final float bwidth = bmp.getWidth();
			final float bheight = bmp.getHeight();
			// The smaller ratio makes the whole image fit. Example: a 1080x1920 view and a
			// 2000x1000 bitmap give 0.54 and 1.92, so the rate is 0.54. The image becomes
			// 1080x540, and moveCenter moves it down by 690.
			if (vwidth / bwidth < vheight / bheight) {
				rate = vwidth / bwidth;
			} else {
				rate = vheight / bheight;
			}
		}
		return rate;
	}
}
