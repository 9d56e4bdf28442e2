/*
 * Paint preset with anti-aliasing, bitmap filtering, dithering and subpixel text; copies keep the
 * source's settings.
 */
package com.syteza.gallery.ui.mosaic;

import android.graphics.Paint;

public class CPaint extends Paint
{
  public CPaint()
  {
    setAntiAlias(true);
    setFilterBitmap(true);
    setDither(true);
    setSubpixelText(true);
  }

  public CPaint(CPaint paint)
  {
    super(paint);
  }
}
