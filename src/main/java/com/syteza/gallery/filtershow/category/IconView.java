/*
 * Draws one category tile: a background fill, an optional bitmap and a caption. In onDraw the
 * paint is reset, then computeBitmapBounds and computeTextPosition prepare the fields and paint
 * that the bitmap and text drawing read afterwards. Several sizes and branches depend on the
 * static FilterShowActivity.mCurrentPanel. When panel 7 is current, the bitmap is drawn unclipped
 * and unscaled. For any other panel, a mutable copy gets a translucent dark band and is then drawn
 * through a matrix. The attribute constructor loads android:src and switches the view to the
 * scale-to-fit, drawable-only layout.
 */
package com.syteza.gallery.filtershow.category;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class IconView extends View {

    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 0;
    private Paint mPaint = new Paint();
    private Bitmap mBitmap;
    private String mText;
    // Margins around the text and icon
    private int mMargin = 16;
    private int mOrientation = HORIZONTAL;
    private int mTextSize = 32; // default text size
    /**
     * Icon edge length in pixels, replaced in setup from a dimension that depends on the current
     * panel.
     */
    private int mIconView = 210;
    private Context mContext;
    private Rect mTextBounds = new Rect();
    private Rect mBitmapBounds;
    private int mTextColor;
    private int mBackgroundColor;
    private boolean mUseOnlyDrawable = false;
    /**
     * These three fields are written only by the last branch of computeBitmapBounds, and onDraw
     * reuses them for the vertical offset of the scaled bitmap.
     */
    private int rectHeight;
    private int bitmapHeight;
    private int bitmapTop;
    /**
     * Pixel offsets read from dimension resources; top_margin_look places the panel-7 bitmap and
     * top_margin_name bounds the darkened band in addGradient.
     */
    private int top_margin_filter = 0;
    private int top_margin_look = 0;
    private int look_left = 0;
    private int top_margin_name = 0;

    public IconView(Context context) {
        super(context);
        mContext = context;
        setup(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup(context);
        // If android:src is absent, the resource id defaults to 0.
        int image = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                "src", 0);
        Resources res = context.getResources();
        InputStream in = res.openRawResource(image);
        Bitmap drawable = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            Log.d("IconView", "close error:" + e.toString());
        }
        setBitmap(drawable);
        setUseOnlyDrawable(true);
        top_margin_filter = (int) res.getDimension(R.dimen.filter_iconview_top);
        top_margin_name = (int) res.getDimension(R.dimen.top_margin_name);
        top_margin_look = (int) res.getDimension(R.dimen.look_iconview_top);
        look_left = (int) res.getDimension(R.dimen.look_left);
    }

    /**
     * Icon size and text size are fixed here from the panel current at construction, so a later
     * panel switch does not resize an existing view.
     */
    private void setup(Context context) {
        Resources res = getResources();
        mTextColor = res.getColor(R.color.filtershow_categoryview_text);
        mBackgroundColor = res.getColor(R.color.filtershow_mainpanel_background);
        mMargin = res.getDimensionPixelOffset(R.dimen.category_panel_margin);
        mTextSize = res.getDimensionPixelSize(R.dimen.category_panel_text_size);
        top_margin_filter = (int) res.getDimension(R.dimen.filter_iconview_top);
        top_margin_name = (int) res.getDimension(R.dimen.top_margin_name);
        top_margin_look = (int) res.getDimension(R.dimen.look_iconview_top);
        look_left = (int) res.getDimension(R.dimen.look_left);
        if (FilterShowActivity.mCurrentPanel == 7) {
            mIconView = res.getDimensionPixelSize(R.dimen.effect_icon_view_size);
            mTextSize = res.getDimensionPixelSize(R.dimen.category_panel_effect_text_size);
        } else {
            mIconView = res.getDimensionPixelSize(R.dimen.icon_view_size);
            mTextSize = res.getDimensionPixelSize(R.dimen.category_panel_text_size);
        }
    }

    protected void computeTextPosition(String text) {
        if (text == null) {
            return;
        }
        // Size and typeface set here stay on mPaint for drawText, because onDraw resets the paint
        // only before this call, so the order in onDraw matters.
        mPaint.setTextSize(mTextSize);
        if (getOrientation() == VERTICAL) {
            text = text.toUpperCase();
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
    }

    public boolean needsCenterText() {
        return (mOrientation == HORIZONTAL);
    }

    /**
     * Text is centred horizontally using integer division, so with canvas width 200 and text width
     * 81, x = 59. The baseline sits the text height above the canvas bottom, shifted down by
     * filter_text_margin_top.
     */
    protected void drawText(Canvas canvas, String text) {
        if (text == null) {
            return;
        }
        int cHeight = canvas.getWidth();
        float y = canvas.getHeight();
        Rect r = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), r);
        int fontMarginTop = (int) mContext.getResources().getDimensionPixelOffset(R.dimen.filter_text_margin_top);
        float x = (cHeight - r.width()) / 2;
        y = y - r.height() + fontMarginTop;
        canvas.drawText(text, x, y, mPaint);

    }

    protected void drawTextRect(Canvas canvas, String text) {
        if (text == null) {
            return;
        }
        canvas.drawRect(0, 120, 174, 210, mPaint);
    }

    /**
     * The text is drawn twice at the same position, first in the background colour and then over
     * it in the text colour.
     */
    protected void drawOutlinedText(Canvas canvas, String text) {
        mPaint.setColor(getBackgroundColor());
        drawText(canvas, text);
        if (!FilterShowActivity.isLandscape) {
            mPaint.setColor(getTextColor());

        } else {
            if (FilterShowActivity.mCurrentPanel == 7) {
                mPaint.setColor(getTextColor());
            } else {
                mPaint.setColor(getTextColor());
            }
        }
        drawText(canvas, text);

    }

    public int getOrientation() {
        return mOrientation;
    }

    // To display the text below or to the right of the Drawable
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getMargin() {
        return mMargin;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setUseOnlyDrawable(boolean value) {
        mUseOnlyDrawable = value;
    }

    public Rect getBitmapBounds() {
        return mBitmapBounds;
    }

    @Override
    public CharSequence getContentDescription() {
        return mText;
    }

    public boolean isHalfImage() {
        return false;
    }

    /**
     * In the drawable-only case with width 200, height 300, margin 16 and text size 32, the bounds
     * are (8, 16, 192, 236), which keeps room at the bottom for the caption. isHalfImage returns
     * false here, so the second branch runs only if a subclass overrides it.
     */
    public void computeBitmapBounds() {
        if (mUseOnlyDrawable) {
            mBitmapBounds = new Rect(mMargin / 2, mMargin, getWidth()
                    - mMargin / 2, getHeight() - mTextSize - mMargin * 2);
        } else if (getOrientation() == VERTICAL && isHalfImage()) {
            // The image is only half of the length of the IconView:
            mBitmapBounds = new Rect(mMargin / 2, mMargin, getWidth() / 2, getWidth());
        } else {
            if (FilterShowActivity.mCurrentPanel == 7) {
                mBitmapBounds = new Rect(48, 0, 48 + mIconView, mIconView);
            } else {
                Resources res = mContext.getResources();
                rectHeight = res.getDimensionPixelSize(R.dimen.categorytrack_height);
                bitmapHeight = res.getDimensionPixelSize(R.dimen.icon_view_size);
                // Centres the icon vertically in the category track; a track of 300 and an icon of
                // 210 give a top of 45.
                bitmapTop = (rectHeight - bitmapHeight) / 2;
                // The left edge is indented by mMargin but the right edge is not, so the icon is
                // mIconView minus mMargin wide.
                mBitmapBounds = new Rect(this.look_left + mMargin, bitmapTop, this.look_left + mIconView, bitmapTop + mIconView);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        canvas.drawColor(mBackgroundColor);
        // Bounds are recomputed on every draw, so they follow the current width, height and panel.
        computeBitmapBounds();
        computeTextPosition(getText());
        if (mBitmap != null) {
            canvas.save();
            if (FilterShowActivity.mCurrentPanel != 7) {
                canvas.clipRect(mBitmapBounds);
            }
            Matrix m = new Matrix();
            if (mUseOnlyDrawable) {
                mPaint.setFilterBitmap(true);
                m.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                        new RectF(mBitmapBounds), Matrix.ScaleToFit.CENTER);
            } else {
                // Centre-crop scale: the larger ratio makes the bitmap cover the bounds. For
                // 100x100 bounds and a 200x50 bitmap, sx = max(0.5, 2) = 2, so the scaled width is
                // 400 and left = bounds.left - 150. The clip set above trims the overflow.
                float sx = Math.max((float) mBitmapBounds.width() / mBitmap.getWidth(),
                        (float) mBitmapBounds.height() / mBitmap.getHeight());
                float left = (mBitmapBounds.width() - mBitmap.getWidth() * sx) / 2 + mBitmapBounds.left;

                m.postScale(sx, sx);
                m.postTranslate(left, (rectHeight - bitmapHeight) / 2);

            }
            if (FilterShowActivity.mCurrentPanel != 7) {
                Log.d("woidshi", "onDraw: id " + FilterShowActivity.mCurrentPanel);
                // Drawing onto a bitmap through a Canvas needs a mutable one, so a fresh ARGB_8888
                // copy is made on each draw and mBitmap keeps its own pixels.
                Bitmap copyBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
                copyBitmap = addGradient(copyBitmap, null);
                canvas.drawBitmap(copyBitmap, m, mPaint);
            } else {
                // On panel 7 the matrix and bounds are not used: the bitmap keeps its own size,
                // centred horizontally and placed below mMargin / 2 + top_margin_look.
                canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2, mMargin / 2 + top_margin_look, mPaint);
            }
            canvas.restore();
        }
        // draw shadow and text
        drawOutlinedText(canvas, getText());
    }

    /**
     * SRC_ATOP paints only where the bitmap already has coverage, so transparent pixels stay
     * transparent. Both gradient stops share one colour, so the band from top_margin_name - 20 to
     * the bottom is tinted evenly. If drawing throws, the error is logged and the same bitmap is
     * returned.
     */
    private Bitmap addGradient(Bitmap originalBitmap, int[] indexImageBottomColor) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        try {
            Canvas canvas = new Canvas(originalBitmap);
            Paint mPaint = new Paint();
            mPaint.setShader(new LinearGradient(0, 0, width, height,
                    new int[]{0x66000000, 0x66000000},/*black 0.4*/null,
                    Shader.TileMode.CLAMP));
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, top_margin_name - 20, width, height, mPaint);
        } catch (Exception e) {
            Log.d("kk", "addGradient error:" + e.toString());
        }
        return originalBitmap;
    }


    /**
     * 得到返回颜色值
     *
     * @param alpha：透明度
     * @param blkAlphaf：颜色
     */
    private int getColorWithAlpha(float alpha, int blkAlphaf) {
        // The RGB of the colour is kept and its alpha is replaced. alpha 0.4 gives (int)(0.4 *
        // 255) = 102, which is 0x66, so the top byte becomes 0x66. Values outside 0 to 1 clamp to
        // 0 or 255. Because the alpha sits above bit 23, the addition acts like a bitwise OR.
        int ret = 0;
        int baseColor = blkAlphaf & 0xffffff; //计算RGB, 16进制
        int a = Math.min(255, Math.max(0, (int) (alpha * 0xff))) << 24; //计算alpha
        ret = a + baseColor;
        return ret;

    }


}
