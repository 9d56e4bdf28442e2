/*
 * Touch-driven editor that paints a mosaic over a bitmap or erases it. init copies the source
 * bitmap and sizes the drawing area as the display minus two bars. It centres the image and
 * creates a transparent overlay of the same size. Two DrawStates are built on that overlay: pen 1
 * is mosaic and pen 2 is the eraser, chosen by setPenState. onDraw stacks the overlay on the copy,
 * and saveBitmap merges the two. init must run before touches, and clean recycles both bitmaps.
 */
package com.syteza.gallery.ui.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.R;

public class MosaicView extends View
{
  private static final String TAG = "MosaicView";
  /**
   * After init, this is in view coordinates; touches outside it are ignored and those inside are
   * made relative to its top-left.
   */
  private Rect mValidRect = null;
  private Bitmap mOriginBitmap = null;
  private MosaicActivity mActivity;
  private DrawState mEraserDrawState;
  private DrawState mDrawState;
  private DrawState mMosaicDrawSate;
  private Paint mPaint;
  private int offsetY;
  private int offsetX;
  private Bitmap mMoasicBitmap = null;
  /**
   * 1 selects the mosaic pen and 2 the eraser; any other value keeps the current state.
   */
  private int mPenId = 1;
  private Matrix mMatrix;
  private Matrix mInverseViewMatrix;
  private int mViewWidth;
  private int mViewHeight;
  /**
   * Set on the first mosaic touch-down and never reset; after that, every touch-down, eraser
   * included, notifies onChange.
   */
  private boolean hasMosaiced;
  private MosaicListener mListener;

  public interface MosaicListener {
      public void onChange();
      public void onRest();
  }

  public MosaicView(Context context)
  {
    super(context);
  }

  public MosaicView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MosaicView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

public MosaicView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void init(MosaicActivity activity, Bitmap bitmap, Rect validRect, MosaicListener listener)
  {
    // With a null bitmap nothing is set up: onDraw draws nothing and onTouchEvent returns false.
    if (bitmap == null)
      return;
    this.mActivity = activity;
    Display display = this.mActivity.getWindowManager().getDefaultDisplay();
    Point displaySize = new Point();
    display.getSize(displaySize);
    final int nBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.top_panel_height);
    final int bottomBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.moasic_bottom_bar_height);
    this.mViewWidth = displaySize.x;
    // For example, a 1080x1920 display with bars of 144 and 168 gives a 1080x1608 area.
    this.mViewHeight = displaySize.y - nBarHeight - bottomBarHeight;
    this.mOriginBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    this.mValidRect = validRect;
    // Centring offset: a 900-wide rect in a 1080-wide area gives offsetX 90; it is negative when
    // the image is larger than the area.
    this.offsetX = ((this.mViewWidth - this.mValidRect.width())/2);
    this.offsetY = ((this.mViewHeight - this.mValidRect.height())/2);

    // Move the valid rect to where the centered bitmap is drawn
    if (offsetY > 0 || offsetX > 0)
    {
      // This mutates the caller's rect in place, because mValidRect is the same object. Both
      // offsets are added once either is positive, so a negative one moves that axis back.
      mValidRect.set(validRect.left + offsetX, 
    		  validRect.top + offsetY, 
    		  validRect.right + offsetX, 
    		  validRect.bottom + offsetY);
    }

    // Starts fully transparent and matches the source size, so overlay pixels line up with the
    // copy's pixels.
    this.mMoasicBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    mListener = listener;

    initTwoDrawState();
    setPenState(1);
    invalidate();
  }

  private void initTwoDrawState() {
    // Because of the null checks, a second init keeps the states built from the first bitmaps.
    if (this.mMosaicDrawSate == null) {
      this.mMosaicDrawSate = new MosaicState(this.mOriginBitmap, this.mMoasicBitmap);
      this.mMosaicDrawSate.setPenWidth(10);
    }
    if (this.mEraserDrawState == null) {
      this.mEraserDrawState = new EraserState(this.mMoasicBitmap);
      this.mEraserDrawState.setPenWidth(10);
    }
  }

  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if ((this.mMoasicBitmap == null) || (this.mOriginBitmap == null)) 
        return;
    // Same values as offsetX and offsetY, because shifting the rect does not change its size.
    canvas.drawBitmap(this.mOriginBitmap,
    			(this.mViewWidth - this.mValidRect.width())/2,
    			(this.mViewHeight - this.mValidRect.height())/2,
    			null);
    canvas.drawBitmap(this.mMoasicBitmap, 
    		(this.mViewWidth - this.mValidRect.width()) / 2, 
    		(this.mViewHeight - this.mValidRect.height()) / 2, 
    		null);
    }

  public boolean onTouchEvent(MotionEvent event)
  {
    if (this.mDrawState == null) return false;

    int x = (int)event.getX();
    int y = (int)event.getY();
    // Touches outside the image are still consumed, so no parent handles them.
    if (!this.mValidRect.contains(x, y))
      return true;
    Point point = new Point();
    // Converts the touch into bitmap pixel coordinates.
    point.x = (x - this.mValidRect.left);
    point.y = (y - this.mValidRect.top);
    switch (event.getAction())
    {
    default:
      break;
    // Cases 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; other actions, such as cancel,
    // fall to default.
    case 0:
      this.mDrawState.mouseDown(point);
      invalidate();
      if (this.mPenId == 1) {
          hasMosaiced = true;
      }
      // The listener is not told about eraser touches until the mosaic pen has been used once.
      if (hasMosaiced && null != mListener) {
          mListener.onChange();
      }
      break;
    case 1:
      this.mDrawState.mouseUp(point);
      invalidate();
      break;
    case 2:
      this.mDrawState.mouseMove(point);
      invalidate();
    }
    return true;
  }

  public void setPenState(int penId) {
    this.mPenId = penId;
    if (this.mPenId == 1)
      this.mDrawState = this.mMosaicDrawSate;
    else if (this.mPenId == 2)
      this.mDrawState = this.mEraserDrawState;
  }

  public void setPenWidth(int width) {
    if (this.mDrawState != null)
      this.mDrawState.setPenWidth(width);
  }

  public int getPenWidth() {
    if (this.mDrawState != null) {
      return this.mDrawState.getPenWidth();
    }
    // Falls back to 10, the width both pens start with.
    return 10;
  }

  public void syncMosaic() {
    // Copies the width between the pens; both states exist only after init.
    this.mMosaicDrawSate.setPenWidth(this.mEraserDrawState.getPenWidth());
  }

  public void syncEraser() {
    this.mEraserDrawState.setPenWidth(this.mMosaicDrawSate.getPenWidth());
  }

  public Bitmap saveBitmap() {
    if ((this.mOriginBitmap == null) || (this.mMoasicBitmap == null)) {
      return this.mOriginBitmap;
    }
    // Draws the overlay permanently into the view's own copy and returns that copy, not the
    // caller's bitmap.
    Canvas canvas = new Canvas(this.mOriginBitmap);
    canvas.drawBitmap(this.mMoasicBitmap, 0.0F, 0.0F, null);
    return this.mOriginBitmap;
  }

  public void clean()
  {
    // After clean, onDraw draws nothing and saveBitmap returns null.
    if ((this.mOriginBitmap != null) && (!this.mOriginBitmap.isRecycled()))
    {
      this.mOriginBitmap.recycle();
      this.mOriginBitmap = null;
    }
    if ((this.mMoasicBitmap != null) && (!this.mMoasicBitmap.isRecycled()))
    {
      this.mMoasicBitmap.recycle();
      this.mMoasicBitmap = null;
    }
  }
}
