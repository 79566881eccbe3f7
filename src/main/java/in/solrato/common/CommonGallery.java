/*
 * Extends the Gallery widget so that its own scrolling is driven from the intercept phase. Down,
 * up and pointer events are passed straight to the base touch handler, but move events go through
 * only while the shared end flag in CommonGlobalVariable is true. Interception always returns
 * false, so child views keep receiving every event. onTouchEvent forwards each listed action to
 * the base class. Exceptions in both paths are swallowed. If base measuring throws, onMeasure
 * falls back to the raw spec sizes.
 */
package in.solrato.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CommonGallery extends Gallery {
	public CommonGallery(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
    	return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		try {
		Log.d("CommonGallery","CommonGallery onInterceptTouchEvent");
		// Masking with ACTION_MASK strips the pointer index bits, so a second finger's down or up
		// lands in the POINTER cases and not in ACTION_DOWN or ACTION_UP.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Log.d("CommonGallery","CommonGallery onInterceptTouchEvent ACTION_DOWN");
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// When the flag is false, drags are ignored here, but down and up still reach the base
			// handler, so taps keep working.
			if (CommonGlobalVariable.getInstance().isEnd()==true) {
				Log.d("CommonGallery","CommonGallery onInterceptTouchEvent isEnd true");
				// 終了フラグが立っている場合のみスワイプを処理する
				super.onTouchEvent(ev);
			} else {
				Log.d("CommonGallery","CommonGallery onInterceptTouchEvent isEnd false");
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.d("CommonGallery","CommonGallery onInterceptTouchEvent ACTION_UP");
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.d("CommonGallery","CommonGallery onInterceptTouchEvent ACTION_POINTER_DOWN");
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.d("CommonGallery", "CommonGallery onInterceptTouchEvent ACTION_POINTER_UP");
			super.onTouchEvent(ev);
			break;
		}

		} catch(Exception ex) {}
		// Returning false leaves the gesture with the children, while the base class has already
		// seen it through the direct onTouchEvent calls above.
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)  {
		// Stays false for actions not listed, such as ACTION_CANCEL, and when the base handler
		// throws.
		boolean ret = false;
		try {
			Log.d("CommonGallery", "CommonGallery onTouchEvent");
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.d("CommonGallery","CommonGallery onTouchEvent ACTION_DOWN");
				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Unlike the intercept path, move events are forwarded here whatever the end flag
				// holds.
				Log.d("CommonGallery","CommonGallery onTouchEvent isEnd true");
				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
				Log.d("CommonGallery","CommonGallery onTouchEvent ACTION_UP");
				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d("CommonGallery","CommonGallery onTouchEvent ACTION_POINTER_DOWN");
				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.d("CommonGallery","CommonGallery onTouchEvent ACTION_POINTER_UP");
				ret = super.onTouchEvent(event);
				break;
			}
		} catch(Exception ex) {}
		return ret;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch(Exception ex) {
			// getSize ignores the spec mode, so an UNSPECIFIED spec of size 0 yields a zero
			// dimension.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}

}
