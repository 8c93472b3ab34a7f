/*
 * An ImageView that draws its drawable through its own matrix so the user can drag it, pinch-zoom
 * it and double-tap to zoom, while the image is held inside the view's edges. Setting a drawable
 * posts init, which fits the image to the view; each gesture then rebuilds mMatrix from a copy
 * saved when the gesture began. Events sent through mDispatcher tell listeners when an outer
 * container may scroll (CAN_SCROLL) or must not (DISABLE_SCROLL), and the first measure sends
 * READY_TO_LOAD. A tap that does not move resets the zoom after 250 ms. After stopAndDestruct,
 * mIsDead turns most methods into no-ops.
 */
package p4t.smdg.modules.profile.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.IDestructible;

public class ZoomView extends ImageView implements IDestructible {

	/**
	 * Event names sent through mDispatcher; READY_TO_LOAD carries height then width, and
	 * CAN_SCROLL carries the MotionEvent only while zoomed during a drag.
	 */
	public static final String CAN_SCROLL = "CAN_SCROLL";
	public static final String DISABLE_SCROLL = "DISABLE_SCROLL";
	public static final String READY_TO_LOAD = "READY_TO_LOAD";

	private EventDispatcher mDispatcher = null;
	private Matrix mMatrix = new Matrix();
	/**
	 * Copy of mMatrix taken at ACTION_DOWN and ACTION_POINTER_DOWN; drag, pinch and double tap
	 * restart from it, so each move applies the total offset since the gesture began instead of
	 * adding up steps.
	 */
	private Matrix mSavedMatrix = new Matrix();
	private PointF mStart = new PointF();
	/**
	 * Midpoint of the first two pointers, used as the pinch pivot.
	 */
	private PointF mMid = new PointF();
	/**
	 * Pointer spacing when the second finger went down; the pinch scale is the current spacing
	 * divided by this.
	 */
	private float mOldDist = 0f;
	private Modes mMode = Modes.NONE;
	private boolean mIsFirstMeasure = true;
	/**
	 * Intrinsic drawable size; multiplied by the matrix scale to get the displayed size.
	 */
	private float mDefaultWidth = 0f;
	private float mDefaultHeight = 0f;
	private float mDefaultX = 0f;
	private float mDefaultY = 0f;
	private float mInitImageWidth = 0f;
	private float mInitImageHeight = 0f;
	/**
	 * Set false by initDefaults when the drawable is not wider than tall; picks the axis used for
	 * the fit scale and for the pinch-release test.
	 */
	private boolean mDefaultBasedWidth = true;
	private GestureDetector mGestureDetector;
	private GestureListener mGestureListener = null;
	public boolean mInitComplete = false;
	/**
	 * True from ACTION_DOWN until a move over 10 px, a pinch or a double tap; at ACTION_UP it
	 * decides whether the tap resets the zoom.
	 */
	private boolean mNotMoved = false;
	private Handler mHandler = new Handler();
	/**
	 * Posted 250 ms after a still tap and removed on the next ACTION_DOWN, so a second tap in that
	 * window cancels the reset.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (!mIsDead) {
				mDispatcher.dispatchEvent(CAN_SCROLL);
				moveToDefaults();
			}
		}
	};
	private boolean mIsZoomed = false;
	private boolean mIsDead = false;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDispatcher = new EventDispatcher();
	}

	public EventDispatcher getDispatcher() {
		return mDispatcher;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (!mIsDead) {
			// The view may be destroyed before the posted runnable runs, so mIsDead is checked
			// again inside it.
			post(new Runnable() {
				@Override
				public void run() {
					if (!mIsDead) {
						init();
					}
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mIsFirstMeasure) {
			mIsFirstMeasure = false;
			// Sent only once, with the spec sizes in height, width order; stopAndDestruct clears
			// the flag so this never reaches the nulled dispatcher.
			mDispatcher.dispatchEvent(READY_TO_LOAD, MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
		}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init() {
		if (!mIsDead) {
			mGestureListener = new GestureListener();
			// onTouchEvent uses mGestureDetector without a null check, so touches are expected
			// only after this has run; initDefaults must come before moveToDefaults because
			// scaling divides by the sizes it sets.
			mGestureDetector = new GestureDetector(UI.getUIContext(), mGestureListener);
			mDispatcher.dispatchEvent(CAN_SCROLL);
			initDefaults();
			moveToDefaults();
			mInitComplete = true;
		}
	}

	protected void moveToDefaults() {
		if (!mIsDead) {
			scaleToDefault();
			mIsZoomed = false;
		}
	}

	private void initDefaults() {
		if (!mIsDead) {
			// The layout params must be MarginLayoutParams or this cast throws.
			int tmpMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin;
			//get the original drawable size
			mDefaultHeight = getDrawable().getIntrinsicHeight();
			mDefaultWidth = getDrawable().getIntrinsicWidth();
			float tmpDefaultScaleFactor;
			//based on drawable size get the default scale factor which is factor from which all other matrix manipulation start
			if (mDefaultWidth > mDefaultHeight) {
				tmpDefaultScaleFactor = getWidth() / mDefaultWidth;
			} else {
				mDefaultBasedWidth = false;
				tmpDefaultScaleFactor = getHeight() / mDefaultHeight;
			}
			//get the initial image size after the default scale factor applied
			mInitImageHeight = mDefaultHeight * tmpDefaultScaleFactor;
			mInitImageWidth = mDefaultWidth * tmpDefaultScaleFactor;
			//get the initial x and y position of the image so we will know where the image start at first load
			mDefaultY = ((getHeight() - (tmpMargin * 2)) - mInitImageHeight) / 2 + tmpMargin;
			mDefaultX = ((getWidth() - (tmpMargin * 2)) - mInitImageWidth) / 2 + tmpMargin;
		}
	}

	private void scaleToDefault() {
		if (!mIsDead) {
			float scale;
			if (mDefaultBasedWidth) {
				//make the scale factor based on difference of original size the the initial size
				scale = (mInitImageWidth / getMatrixSize()[0]);
			} else {
				scale = (mInitImageHeight / getMatrixSize()[1]);
			}
			//scale the image initially to default scale factor
			mMatrix.postScale(scale, scale);
			//if the image is big then the view scale it down
			if (getMatrixSize()[0] > getWidth()) {
				mMatrix.postScale(getWidth() / getMatrixSize()[0], getWidth() / getMatrixSize()[0]);
			}
			//if the image is big then the view scale it down
			if (getMatrixSize()[1] > getHeight()) {
				mMatrix.postScale(getHeight() / getMatrixSize()[1], getHeight() / getMatrixSize()[1]);
			}
			// postScale pivots on the origin and also scales the translation, so keepInBorders
			// repositions the image afterwards.
			keepInBorders();
			invalidate();
		}
	}

	private void translateToDefault() {
		if (!mIsDead) {
			RectF tmpOffset = getBitmapOffset();
			//only translate the position based on remaining that cant be shown in on axis
			if (mDefaultBasedWidth) {
				mMatrix.postTranslate(-tmpOffset.left, mDefaultY - tmpOffset.top);
			} else {
				mMatrix.postTranslate(mDefaultX - tmpOffset.left, -tmpOffset.top);
			}
		}
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		if (!mIsDead) {
			// Applies mMatrix to the canvas before ImageView draws the drawable.
			canvas.concat(mMatrix);
			super.onDraw(canvas);
		}
	}

	private float[] getMatrixSize() {
		float[] size;
		if (mIsDead) {
			size = null;
		} else {
			float[] tmpValues = new float[9];
			mMatrix.getValues(tmpValues);
			// Valid because mMatrix only ever gets scale and translate, never rotation or skew.
			float tmpWidth = tmpValues[Matrix.MSCALE_X] * mDefaultWidth;
			float tmpHeight = tmpValues[Matrix.MSCALE_Y] * mDefaultHeight;
			size = new float[]{ tmpWidth, tmpHeight };
		}
		return size;
	}

	private RectF getBitmapOffset() {
		RectF tmpOffset;
		if (mIsDead) {
			tmpOffset = null;
		} else {
			tmpOffset = new RectF();
			// Mapping an empty rect at the origin yields the image's translated top-left corner.
			mMatrix.mapRect(tmpOffset);
			tmpOffset.bottom = tmpOffset.top + getMatrixSize()[1];
			tmpOffset.right = tmpOffset.left + getMatrixSize()[0];
		}
		return tmpOffset;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		boolean handled;
		if (mIsDead) {
			handled = false;
		} else {
			// The detector sees each event first, so onDoubleTap can set DOUBLE_TAP before the
			// ACTION_DOWN case below would set DRAG.
			mGestureDetector.onTouchEvent(event);
			// Size is read before the switch and passed to dragImage as the border limits.
			float tmpH = getMatrixSize()[1];
			float tmpW = getMatrixSize()[0];

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mNotMoved = true;
					mSavedMatrix.set(mMatrix);
					mStart.set(event.getX(), event.getY());
					if (mMode != Modes.DOUBLE_TAP) {
						mMode = Modes.DRAG;
					}
					mHandler.removeCallbacks(mRunnable);
					break;
				case MotionEvent.ACTION_UP:
					if (mMode != Modes.DOUBLE_TAP && mNotMoved) {
						mHandler.postDelayed(mRunnable, 250);
					}
					mMode = Modes.NONE;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if (mMode == Modes.ZOOM) {
						if (mDefaultBasedWidth) {
							// Ends a pinch by resetting to the fit if the image on the fitted axis
							// ended smaller than its fitted size.
							if (getMatrixSize()[0] - mInitImageWidth < 0) {
								moveToDefaults();
							}
						} else {
							if (getMatrixSize()[1] - mInitImageHeight < 0) {
								moveToDefaults();
							}
						}
					}
					mMode = Modes.NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldDist = distance(event);
					mSavedMatrix.set(mMatrix);
					float tmpX = event.getX(0) + event.getX(1);
					float tmpY = event.getY(0) + event.getY(1);
					mMid.set(tmpX / 2, tmpY / 2);
					mMode = Modes.ZOOM;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mMode == Modes.DRAG) {
						float tmpDistanceToY = event.getY() - mStart.y;
						float tmpDistanceToX = event.getX() - mStart.x;
						Out._l("sm_sd :: ZoomView :: onTouchEvent tmpDistanceToX = " + tmpDistanceToX);
						Out._l("sm_sd :: ZoomView :: onTouchEvent tmpDistanceToY = " + tmpDistanceToY);
						// Movement within 10 px on both axes still counts as a tap.
						if (Math.abs(tmpDistanceToX) > 10f || Math.abs(tmpDistanceToY) > 10f) {
							mNotMoved = false;
							// A true result means horizontal movement was limited at an edge or by
							// a narrow image, so scrolling is handed to the container.
							if (dragImage(tmpDistanceToY, tmpDistanceToX, tmpW, tmpH)) {
								if (mIsZoomed) {
									mDispatcher.dispatchEvent(CAN_SCROLL, event);
								} else {
									mDispatcher.dispatchEvent(CAN_SCROLL);
								}
							} else {
								mDispatcher.dispatchEvent(DISABLE_SCROLL);
							}
						}
					} else if (mMode == Modes.ZOOM) {
						float tmpNewDist = distance(event);
						// Example: fingers moving from 200 px to 300 px apart give 1.5, applied to
						// the saved matrix around mMid.
						float tmpScale = tmpNewDist / mOldDist;
						mMatrix.set(mSavedMatrix);
						mNotMoved = false;
						mMatrix.postScale(tmpScale, tmpScale, mMid.x, mMid.y);
						mIsZoomed = true;
						keepInBorders();
						mDispatcher.dispatchEvent(DISABLE_SCROLL);
						invalidate();
					}
					break;
			}
			handled = true;
		}
		return handled;
	}

	private boolean dragImage(float tmpDistanceToY, float tmpDistanceToX, float width, float height) {
		boolean clamped;
		if (mIsDead) {
			clamped = false;
		} else {
			clamped = false;
			// Restoring the saved matrix makes the distances totals from mStart.
			mMatrix.set(mSavedMatrix);
			float tmpLeft = getBitmapOffset().left;

			float tmpNewLeft = tmpLeft + tmpDistanceToX;
			// Left must stay within [getWidth() - width, 0]; e.g. view 1080, width 2160, left
			// -500, drag -700 gives -1200, so the move becomes -580 and is flagged.
			if (width >= getWidth()) {
				float tmpLeftBorder = getWidth() - width;
				if (tmpNewLeft < tmpLeftBorder) {
					tmpDistanceToX = tmpLeftBorder - tmpLeft;
					clamped = true;
				} else if (tmpNewLeft >= 0) {
					tmpDistanceToX = Math.abs(tmpLeft);
					clamped = true;
				}
			} else {
				// An image narrower than the view cannot move sideways and always counts as
				// clamped.
				tmpDistanceToX = 0;
				clamped = true;
			}

			float tmpTop = getBitmapOffset().top;
			float tmpNewTop = tmpTop;
			tmpNewTop += tmpDistanceToY;
			// The vertical limit works the same way but does not affect the returned flag.
			if (height >= getHeight()) {
				float tmpTopBorder = getHeight() - height;
				if (tmpNewTop < tmpTopBorder) {
					tmpDistanceToY = tmpTopBorder - tmpTop;
				} else if (tmpNewTop >= 0) {
					tmpDistanceToY = Math.abs(tmpTop);
				}
			} else {
				tmpDistanceToY = 0;
			}

			mMatrix.postTranslate(tmpDistanceToX, tmpDistanceToY);
			invalidate();
		}
		return clamped;
	}

	private void keepInBorders() {
		if (!mIsDead) {
			float tmpH = getMatrixSize()[1];
			float tmpW = getMatrixSize()[0];
			float tmpLeft = getBitmapOffset().left;
			float tmpTop = getBitmapOffset().top;
			float tmpDistanceToX = 0f;
			float tmpDistanceToY = 0f;
			// A wide image is pulled back so it covers the view edge to edge; a narrow one is
			// centred, e.g. view 1080, width 540, left 100 moves by 170 to 270.
			if (tmpW >= getWidth()) {
				float tmpLeftBorder = getWidth() - tmpW;
				if (tmpLeft < tmpLeftBorder) {
					tmpDistanceToX = tmpLeftBorder - tmpLeft;
				} else if (tmpLeft >= 0) {
					tmpDistanceToX = -tmpLeft;
				}
			} else {
				float tmpNewLeft = (getWidth() - tmpW) / 2;
				tmpDistanceToX = tmpNewLeft - tmpLeft;
			}

			if (tmpH >= getHeight()) {
				float tmpTopBorder = getHeight() - tmpH;
				if (tmpTop < tmpTopBorder) {
					tmpDistanceToY = tmpTopBorder - tmpTop;
				} else if (tmpTop >= 0) {
					tmpDistanceToY = -tmpTop;
				}
			} else {
				float tmpNewTop = (getHeight() - tmpH) / 2;
				tmpDistanceToY = tmpNewTop - tmpTop;
			}
			if (tmpDistanceToX != 0f || tmpDistanceToY != 0F) {
				mMatrix.postTranslate(tmpDistanceToX, tmpDistanceToY);
			}
		}
	}

	private float distance(MotionEvent event) {
		float result;
		if (mIsDead) {
			result = 0f;
		} else {
			// Uses only the first two pointers.
			float tmpX = event.getX(0) - event.getX(1);
			float tmpY = event.getY(0) - event.getY(1);
			result = FloatMath.sqrt(tmpX * tmpX + tmpY * tmpY);
		}
		return result;
	}

	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			// Set first so the posted init and any queued runnable become no-ops; clearing
			// mHandler also drops a pending tap reset.
			mIsDead = true;

			mMode = Modes.NONE;
			mStart = null;
			mMid = null;
			mMatrix.reset();
			mMatrix = null;
			mSavedMatrix.reset();
			mSavedMatrix = null;
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
			mRunnable = null;
			if (mDispatcher != null) {
				mDispatcher.stopAndDestruct();
				mDispatcher = null;
			}
			mGestureDetector = null;
			mGestureListener = null;
			mDefaultWidth = 0f;
			mDefaultHeight = 0f;
			mDefaultX = 0f;
			mDefaultY = 0f;
			mInitImageWidth = 0f;
			mInitImageHeight = 0f;
			mDefaultBasedWidth = true;
			mIsFirstMeasure = false;
			mNotMoved = false;
			mOldDist = 0f;
			mInitComplete = false;
			mIsZoomed = false;
		}
	}

	private enum Modes {NONE, DRAG, ZOOM, DOUBLE_TAP}

	/**
	 * Gesture callbacks fed from onTouchEvent; only a double tap changes the zoom state.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onDown(MotionEvent e) {
			return true;
		}

		// event when double tap occurs
		public boolean onDoubleTap(MotionEvent e) {
			boolean handled = false;
			if (!mIsDead) {
				mMode = Modes.DOUBLE_TAP;
				mMatrix.set(mSavedMatrix);
				mNotMoved = false;
				// Doubles the gesture-start scale around the view centre; DOUBLE_TAP keeps the
				// ACTION_DOWN case from starting a drag and ACTION_UP from scheduling a reset.
				mMatrix.postScale(2.0f, 2.0f, getWidth() / 2, getHeight() / 2);
				mIsZoomed = true;
				invalidate();
				handled = true;
			}
			return handled;
		}
	}
}
