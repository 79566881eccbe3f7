/*
 * An image view that pans and pinch-zooms its bitmap through the inherited matrix. Drags are
 * clamped so the image's edges stop at the view's edges, and after the fingers lift the pan
 * continues with decaying inertia. The touch listener installed in the constructor updates the
 * matrix and records the last point and speed; a handler runnable repeatedly calls redraw, which
 * applies that speed only while mode is NONE. When a one-finger horizontal drag reaches an edge,
 * the view sets IsLeftEnd or IsRightEnd, records SwipeX and returns the event unhandled. Every
 * touch ends by writing isEnd() into the CommonGlobalVariable singleton, and the nested Line class
 * gives the angle between successive two-finger lines.
 */
package in.solrato.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MatrixImageViewMulti extends MatrixImageView {
	protected Runnable runnable;
	/**
	 * Delay in milliseconds between inertia frames; initView can replace it from the "interval"
	 * attribute.
	 */
	protected int interval = 20;
	protected Handler handler = new Handler();
	protected boolean inertial = true; // 惯性
	/**
	 * Each inertia frame multiplies the remaining speed by this factor.
	 */
	protected float speedDecRatio = 0.8f; // 惯性
	protected float angleSpeedDecRatio = 0.8f; // 惯性
	protected PointF previous = new PointF(); // 惯性
	protected PointF speed = new PointF(); // 惯性
	/**
	 * Degrees turned between the last two two-finger lines; redraw decays it by angleSpeedDecRatio
	 * and zeroes it once it drops below 1.
	 */
	protected float angleSpeed = 0.0f; // 惯性
	protected long TouchStart;
	protected float FirstX = (float) 0.0;
	protected float FirstY = (float) 0.0;
	protected float SwipeX = (float) 0.0;
	protected boolean _TouchEnable = true;
	/**
	 * A single move step larger than this fraction of the view's width or height clears
	 * LongTapFlg, e.g. dx 11 on a 1000px-wide view gives 0.011 > 0.01.
	 */
	protected float SwipeRate = (float) 0.01;
	MatrixImageViewMulti _this;
	protected Line previousLine;

	enum Mode {
		NONE, ONE_POINT, TWO_POINT
	}

	/**
	 * NONE lets redraw run inertia; ONE_POINT and TWO_POINT hold it off while fingers are down.
	 */
	protected Mode mode = Mode.NONE;

  

	public MatrixImageViewMulti(Context context) {
		this(context, null);
		_this = this;
	}

	public MatrixImageViewMulti(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		_this = this;
	}

	/**
	 * 释放资源
	 */
	protected void destroy() {
		// Callbacks are removed before the handler is nulled so the inertia runnable is not posted
		// again.
		super.destroy();
		isDestroy = true;
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
		}
		runnable = null;
		previous = null;
		speed = null;

		previousLine = null;

		setOnTouchListener(null);
		_this = null;
		mode = null;
	}

	public MatrixImageViewMulti(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_this = this;

		/**
		 * 画像状態のグローバル変数化
		 */
		CommonGlobalVariable cgv = CommonGlobalVariable.getInstance();
		// Marks the shared state as ended before any touch has happened.
		cgv.setEnd(true);

		initView(context, attrs, defStyle);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    try{
                    Log.d("MatrixImageViewMulti","onTouch");
                    // With touch disabled the event is left for other views, and the shared state
                    // is still marked ended.
                    if (!_TouchEnable) {
	                    Log.d("MatrixImageViewMulti","_TouchEnable == false");

                        CommonGlobalVariable cgv = CommonGlobalVariable.getInstance();
                        cgv.setEnd(true);
                        return false;
                    }
				

				ImageView view = (ImageView) v;
				// イベントを消費するかどうか
				boolean handled = false;

				if (_this == null) {
					Log.d("MatrixImageViewMulti", "_this == null");
				}
				BitmapDrawable bd = (BitmapDrawable) _this.getDrawable();
				Bitmap bmp = null;
				if (bd != null) {
					bmp = bd.getBitmap();
				}

                // Without a bitmap there is no size to clamp against, so the event is not
                // consumed.
                if (bmp == null) {
                    Log.d("MatrixImageViewMulti", "bmp == null");

                    CommonGlobalVariable cgv = CommonGlobalVariable.getInstance();
                    cgv.setEnd(true);
                    return false;
                }

				// Masking drops the pointer index so second-finger down/up events match their
				// cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				// 1点目を取得
				case MotionEvent.ACTION_DOWN:

					handled = true;
					Log.d("MatrixImageView", "ACTION_DOWN");
					LongTapFlg = true;
					// Zeroing speed stops any inertia left over from an earlier fling.
					speed.set(0, 0);
					angleSpeed = 0;
					previous.set(event.getX(), event.getY());
					setFirstX(event.getX());
					setFirstY(event.getY());
					setSwipeX(event.getX());
					mode = Mode.ONE_POINT;

					/**
					 * 左右端フラグの初期化
					 */
					IsRightEnd = false;
					IsLeftEnd = false;

					break;

				// 2点目を取得
				case MotionEvent.ACTION_POINTER_DOWN:
					Log.d("MatrixImageView", "ACTION_POINTER_DOWN");
					handled = true;
					LongTapFlg = true;

					previous.set(event.getX(), event.getY());
					// Fingers 10px apart or closer keep the previous mode and create no
					// previousLine.
					oldDist = spacing(event);
					if (oldDist > 10f) {
						midPoint(previous, event);
						mode = Mode.TWO_POINT;
						previousLine = new Line(new PointF(event.getX(0),
								event.getY(0)), new PointF(event.getX(1), event
								.getY(1)));
					}
					IsRightEnd = false;
					IsLeftEnd = false;

					break;

				// スワイプorフリック
				case MotionEvent.ACTION_MOVE: {

					Log.d("MatrixImageView", "ACTION_MOVE");
					handled = true;
					// 1点操作の時

					PointF current;
					// In NONE, e.g. after one of two fingers lifts, moves are ignored until a new
					// ACTION_DOWN.
					if (mode == Mode.ONE_POINT) {
						current = new PointF(event.getX(), event.getY());
					} else if (mode == Mode.TWO_POINT) {
						IsRightEnd = false;
						IsLeftEnd = false;

						// 2点操作の時
						current = new PointF();
						midPoint(current, event);
					} else {
						return false;
					}

					/**
					 * matrixの値を取得
					 */

					float temp[] = new float[9];
					matrix.getValues(temp);
					float dy = current.y - previous.y;
					float dx = current.x - previous.x;

					// Clamping keeps the scaled image covering the view: the top (transY) may not
					// move below 0, and the bottom (transY + scaled height) may not rise above the
					// view's height.
					if (bmp == null) {
					} else {
						// 高さがviewより高い場合
						if (((bmp.getHeight()) * temp[Matrix.MSCALE_Y]) > (float) _this
								.getHeight()) {
							// 上に移る時
							if (dy < 0) {
								// Example: view 1000, bitmap 500 at scale 3 gives 1500, transY
								// -400 puts the bottom at 1100, so dy -300 becomes 1000 - 1100 =
								// -100.
								if (dy < ((float) _this.getHeight() - (temp[Matrix.MTRANS_Y] + (((bmp.getHeight()) * temp[Matrix.MSCALE_Y]))))) {
									dy = (float) _this.getHeight()
											- (temp[Matrix.MTRANS_Y] + ((bmp
													.getHeight()) * temp[Matrix.MSCALE_Y]));
								}

							} else if (dy > 0
									&& dy > -temp[Matrix.MTRANS_Y]) {
								// 下に移る時
								dy = -temp[Matrix.MTRANS_Y];
							}
						}
						// 高さがviewより低い場合
						else if ((bmp.getHeight()) * temp[Matrix.MSCALE_Y] < (float) _this
								.getHeight()) {
							// 画像サイズより小さい場合
							// 移動できないようにする
							dy = 0;
						} else {
							// 位置ぴったりの時
							dy = 0;
						}

						// 幅がviewより広い時
						if (((bmp.getWidth()) * temp[Matrix.MSCALE_X]) > (float) _this
								.getWidth()) {
							// 左に移る時
							if (dx < 0) {
								// Uses <= so landing exactly on the right edge counts as reaching
								// it; SwipeX records x only on the first move that does so.
								if (dx <= ((float) _this.getWidth() - (temp[Matrix.MTRANS_X] + (((bmp.getWidth()) * temp[Matrix.MSCALE_X]))))) {
									dx = (float) _this.getWidth()
											- (temp[Matrix.MTRANS_X] + ((bmp
													.getWidth()) * temp[Matrix.MSCALE_X]));
									if (!IsLeftEnd) {
										setSwipeX(event.getX());
										IsLeftEnd = true;
									}
								}

							} else if (dx > 0
									&& dx >= -temp[Matrix.MTRANS_X]) {
								// 右に移る時
								dx = -temp[Matrix.MTRANS_X];
								if (!IsRightEnd) {
									setSwipeX(event.getX());
									IsRightEnd = true;
								}
							}
						}
						// 幅がviewより狭い時
						else if ((bmp.getWidth()) * temp[Matrix.MSCALE_X] < (float) _this
								.getWidth()) {
							// 画像サイズより小さい場合
							// 移動できないようにする
							dx = 0;
							// An image no wider than the view cannot pan horizontally, so both
							// edge flags are set, and SwipeX is recorded only if neither was set.
							if (!IsLeftEnd && !IsRightEnd) {
								setSwipeX(event.getX());
							}
							IsLeftEnd = true;
							IsRightEnd = true;
						} else {
							// 位置ぴったりの時
							dx = 0;
							if (!IsLeftEnd && !IsRightEnd) {
								setSwipeX(event.getX());
							}
							IsLeftEnd = true;
							IsRightEnd = true;
						}

						/**
						 * LongTapFlg変更
						 * 右ドラッグの時
						 */
						if (dx > 0
								&& (dx / (float) _this.getWidth()) > SwipeRate) {
							// A drag beyond SwipeRate in any direction means the touch is no
							// longer treated as a long tap.
							LongTapFlg = false;
						}

						/**
						 * LongTapFlg変更
						 * 左ドラッグの時
						 */
						if (dx < 0
								&& (dx / (float) _this.getWidth()) < -SwipeRate) {
							LongTapFlg = false;
						}

						/**
						 * LongTapFlg変更
						 * 下ドラッグ
						 */
						if (dy > 0
								&& (dy / (float) _this.getHeight()) > SwipeRate) {
							LongTapFlg = false;
						}
						/**
						 * LongTapFlg変更
						 * 上ドラッグ
						 */
						if (dy < 0
								&& (dy / (float) _this.getHeight()) < -SwipeRate) {
							LongTapFlg = false;
						}

					}
					// The clamped deltas are applied before any scaling in the same move.
					matrix.postTranslate(dx, dy);

					if (mode == Mode.TWO_POINT) {
						LongTapFlg = false;
						IsLeftEnd = false;
						IsRightEnd = false;

						float newDist = spacing(event);
						// 中心を決める
						midPoint(mid, event);
						// Example: spacing 200 to 250 gives tScale 1.25, and curRatio 2 becomes
						// 2.5. Scaling happens only when the result lies strictly between
						// getMinRate() and 20. oldDist is updated either way, so the next step is
						// measured from the new spacing.
						float tScale = newDist / oldDist;
						float tTempRatio = curRatio * tScale;
						oldDist = newDist;

						float r = getMinRate();
						curRatio = Math.min(Math.max(r, curRatio), 20f);
						 if (r < tTempRatio && tTempRatio < 20f) {
						 curRatio = tTempRatio;
						matrix.postScale(tScale, tScale, mid.x, mid.y);
						 }

						Line currentLine = new Line(new PointF(
								event.getX(0), event.getY(0)), new PointF(
								event.getX(1), event.getY(1)));
						// Converts radians to degrees, e.g. PI/2 gives 90.
						float degree = (float) (previousLine
								.getAngle(currentLine) * 180 / Math.PI);
						angleSpeed = degree;
						previousLine = currentLine;
					}

					// Speed takes the raw finger delta, not the clamped dx/dy; redraw clamps it
					// again before applying it.
					speed = new PointF(current.x - previous.x, current.y
							- previous.y);
					previous.set(current.x, current.y);

					/**
					 * 左右どちらか一方が端についていた時はイベントを消費しない
					 */
					if (mode == Mode.ONE_POINT
							&& (IsLeftEnd || IsRightEnd) == true) {
						// At a horizontal edge a one-finger drag is left unconsumed so an
						// enclosing view can take it.
						handled = false;
					}
				}
					break;

				case MotionEvent.ACTION_UP:
					Log.d("MatrixImageView", "ACTION_UP");
					IsRightEnd = false;
					// No break: the pointer-up handling below also runs.
					IsLeftEnd = false;
					// ACTION_POINTER_UPの処理も続けて行う

				case MotionEvent.ACTION_POINTER_UP:
					Log.d("MatrixImageView", "ACTION_POINTER_UP");

					// Any finger lifting returns mode to NONE, which lets redraw start applying
					// the stored speed.
					mode = Mode.NONE;
					IsRightEnd = false;
					IsLeftEnd = false;
					break;

				default:
					break;
				}
				// The matrix is pushed to the view for every action, including those that did not
				// change it.
				view.setImageMatrix(matrix);

				if (mode == Mode.TWO_POINT) {
					moveCenter();
				}

				CommonGlobalVariable cgv = CommonGlobalVariable.getInstance();
				// Publishes the inherited isEnd() result for code that reads the shared state.
				cgv.setEnd(isEnd());
				return handled;
			} catch (Exception e) {			
				// Any failure is logged and the event is reported as not consumed.
				Log.e("MatrixImageViewMulti","message",e);
				return false;
			}
			
			}
		});

	}

	/**
	 * 初期化.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		// The view only honours setImageMatrix with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);

		if (attrs != null) {
			// A null namespace reads unprefixed attribute names; the defaults match the field
			// initializers.
			interval = attrs.getAttributeIntValue(null, "interval", 20);
			speedDecRatio = attrs.getAttributeFloatValue(null,
					"speedDecRatio", 0.8f);
			angleSpeedDecRatio = attrs.getAttributeFloatValue(null,
					"angleSpeedDecRatio", 0.8f);
			inertial = attrs.getAttributeBooleanValue(null, "inertial", true);
		}

		if (inertial) {
			// The runnable reposts itself every interval ms until destroy removes it.
			runnable = new Runnable() {
				@Override
				public void run() {
			// If destroy has nulled the handler, removeCallbacks throws, the exception is
			// swallowed and the loop ends because nothing is reposted.
			try{
					redraw();
					// Removing first keeps at most one copy of the runnable queued.
					handler.removeCallbacks(this);
					handler.postDelayed(this, interval);

				} catch (Exception e) {
				}
				}
			};
			handler.postDelayed(runnable, interval);
		}
	}

	protected boolean isTouchEnable() {
		return _TouchEnable;
	}

	protected void setTouchEnable(boolean TouchEnable) {
		_TouchEnable = TouchEnable;
	}

	protected void redraw() {
		try{
		float temp[] = new float[9];
		matrix.getValues(temp);

		BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
		Bitmap bmp = null;
		if (bd != null) {
			bmp = bd.getBitmap();
		}

		// Inertia runs only while no finger is down.
		if (mode == Mode.NONE) {

			if (bmp == null) {

			} else {
				// 高さがviewより高い場合
				if (((bmp.getHeight()) * temp[Matrix.MSCALE_Y]) > (float) this
						.getHeight()) {
					// 上に移る時
					if (speed.y < 0) {
						// The same edge clamp as in the touch handler, applied to speed, so a
						// fling stops at the image edges.
						if (speed.y < ((float) this.getHeight() - (temp[Matrix.MTRANS_Y] + (((bmp.getHeight()) * temp[Matrix.MSCALE_Y]))))) {
							speed.y = (float) this.getHeight()
									- (temp[Matrix.MTRANS_Y] + ((bmp
											.getHeight()) * temp[Matrix.MSCALE_Y]));
						}

					} else if (speed.y > 0
							&& speed.y > -(temp[Matrix.MTRANS_Y])) {
						// 下に移る時
						speed.y = -(temp[Matrix.MTRANS_Y]);
					}
				}
				// 高さがviewより低い場合
				else if ((bmp.getHeight()) * temp[Matrix.MSCALE_Y] < (float) this
						.getHeight()) {
					speed.y = 0;
				} else {
					// 位置ぴったりの時
					speed.y = 0;

				}

				// 幅がviewより広い時
				if (((bmp.getWidth()) * temp[Matrix.MSCALE_X]) > (float) this
						.getWidth()) {
					// 左に移る時
					if (speed.x < 0) {
						if (speed.x < ((float) this.getWidth() - (temp[Matrix.MTRANS_X] + (((bmp.getWidth()) * temp[Matrix.MSCALE_X]))))) {
							speed.x = (float) this.getWidth()
									- (temp[Matrix.MTRANS_X] + ((bmp
											.getWidth()) * temp[Matrix.MSCALE_X]));
						}

					} else if (speed.x > 0
							&& speed.x > -(temp[Matrix.MTRANS_X])) {
						// 右に移る時
						speed.x = -(temp[Matrix.MTRANS_X]);
					}

				}
				// 幅がviewより狭い時
				else if ((bmp.getWidth()) * temp[Matrix.MSCALE_X] < (float) this
						.getWidth()) {
					speed.x = 0;
				} else {
					// 位置ぴったりの時
					speed.x = 0;

				}

			}
			// previous advances with the image so it stays consistent with the matrix.
			previous.set(previous.x + speed.x, previous.y + speed.y);
			matrix.postTranslate(speed.x, speed.y);

			// Example: speed.x 10 becomes 8, 6.4, 5.12 and so on; it reaches 0 after eleven frames
			// once a value falls below 1.
			speed.set(speed.x * speedDecRatio, speed.y * speedDecRatio);
			if (-1 < speed.x && speed.x < 1) {
				speed.x = 0;
			}
			if (-1 < speed.y && speed.y < 1) {
				speed.y = 0;
			}

			angleSpeed *= angleSpeedDecRatio;
			if (-1 < angleSpeed && angleSpeed < 1) {
				angleSpeed = 0;
			}

			setImageMatrix(matrix);
		}
		}catch (Exception e){
		}
	}

	/**
	 * longTap開始時間設定.
	 * 
	 * @param now
	 */
	public void getTouchStart(long now) {

		// Stores the given time; setTouchStart returns it.
		TouchStart = now;
	}

	/**
	 * longTap開始時間取得.
	 * 
	 * @return
	 */
	public long setTouchStart() {

		return TouchStart;
	}

	/**
	 * 左右端コンテンツ初期値
	 * 
	 * @param now
	 */
	public void setFirstX(float now) {

		// Set from the ACTION_DOWN x coordinate.
		FirstX = now;
	}

	/**
	 * 左右端コンテンツ初期値取得
	 * 
	 * @return
	 */
	public float getFirstX() {

		return FirstX;
	}

	/**
	 * 上下端コンテンツ初期値
	 * 
	 * @param now
	 */
	public void setFirstY(float now) {

		FirstY = now;
	}

	/**
	 * 上下端コンテンツ初期値取得
	 * 
	 * @return
	 */
	public float getFirstY() {

		return FirstY;
	}

	/**
	 * 画像スワイプ左位置
	 * 
	 * @param now
	 */
	public void setSwipeX(float now) {

		// Set on ACTION_DOWN and again when a drag first reaches a horizontal edge.
		SwipeX = now;
	}

	/**
	 * 画像スワイプ左位置取得
	 * 
	 * @return
	 */
	public float getSwipeX() {

		return SwipeX;
	}

	/**
	 * 线.
	 */
	static class Line {

		enum LineType {
			STRAIGHT, // 无限长直线
			HALF, // 射线
			SEGMENT // 线段
		}

		public PointF p1;
		public PointF p2;
		public LineType type;

		public Line(PointF t1, PointF t2) {
			this(t1, t2, null);
		}

		public Line(PointF t1, PointF t2, LineType lineType) {
			p1 = t1;
			p2 = t2;
			// A null type becomes STRAIGHT, for which validateIntersect accepts any k.
			type = null == lineType ? LineType.STRAIGHT : lineType;
		}

		/**
		 * 计算交点.
		 * 
		 * @param l
		 *            线
		 * @return 交点;
		 */
		public PointF getIntersectionPoint(Line l) {
			PointF result = null;
			PointF a = getVector();
			PointF b = l.getVector();
			// Solves p1 + k1·a = l.p1 + k2·b with cross products. Parallel lines (cross 0) return
			// null. Example: (0,0)-(2,0) and (1,-1)-(1,1) give crossb -2, cross1a -4, k1 0.5,
			// point (1,0).
			float crossb = cross(b, subtract(l.p1, p1));
			float cross1a = cross(b, a);
			if (0 != cross1a) {
				float k1 = crossb / cross1a;
				float k2 = cross(a, subtract(p1, l.p1)) / cross(a, b);

				if (validateIntersect(k1) && l.validateIntersect(k2)) {
					a.x *= k1;
					a.y *= k1;
					// The intersection is a new point, so this line's own p1 stays as it is.
					result = new PointF(p1.x + a.x, p1.y + a.y);
				}
			}
			return result;
		}

		/**
		 * 获得夹角[-PI，+PI].
		 * 
		 * @param l
		 *            线
		 * @return 夹角弧度
		 */
		public float getAngle(Line l) {
			PointF a = getVector();
			PointF b = l.getVector();
			// atan2(cross, dot) gives the signed angle from this line to l, e.g. a (1,0) and b
			// (0,1) give PI/2.
			float s = (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y
					* b.y);

			return s;
		}

		public PointF getVector() {
			return new PointF(p2.x - p1.x, p2.y - p1.y);
		}

		/**
		 * 向量减.
		 * 
		 * @param a
		 *            向量A
		 * @param b
		 *            向量B
		 * @return 向量C = 向量A - 向量B
		 */
		public PointF subtract(PointF a, PointF b) {
			return new PointF(a.x - b.x, a.y - b.y);
		}

		/**
		 * 验证交叉.
		 * 
		 * @param k
		 *            交叉系数
		 * @return 是否有交叉
		 */
		protected boolean validateIntersect(float k) {
			boolean result = true;

			// A ray accepts k ≥ 0 and a segment accepts 0 ≤ k ≤ 1; a straight line accepts any k.
			if (LineType.HALF.equals(type)) { // 射线
				result = 0 <= k;
			} else if (LineType.SEGMENT.equals(type)) { // 线段
				result = 0 <= k && k <= 1;
			}

			return result;
		}

		/**
		 * 求叉积.
		 * 
		 * @param a
		 *            向量A
		 * @param b
		 *            向量B
		 * @return a,b的叉积
		 */
		protected float cross(PointF a, PointF b) {
			return a.x * b.y - a.y * b.x;
		}

		/**
		 * 用字符串描述.
		 * 
		 * @return 字符串描述
		 */
		public String toString() {
			String result = "";

			// Leading and trailing arrows mark the directions in which the line extends without
			// end.
			if (LineType.STRAIGHT.equals(type)) {
				result += "---> ";
			}
			result += "(" + p1.x + ", " + p1.y + ") ---> " + "(" + p2.x + ", "
					+ p2.y + ")";

			if (LineType.STRAIGHT.equals(type) || LineType.HALF.equals(type)) {
				result += " --->";
			}

			return result;
		}
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the event must carry
		// two pointers.
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Writes the midpoint of pointers 0 and 1 into the caller's point instead of allocating a
		// new one.
		point.set(x / 2, y / 2);
	}
}
