package com.syteza.gallery.ui.mosaic;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A pen that clears what was painted on the bitmap, so the image below shows again.
 */
public class EraserState extends DrawState
{
  public EraserState(Bitmap bitmap)
  {
    super(bitmap);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }
}
