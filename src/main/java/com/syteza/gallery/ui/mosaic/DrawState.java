/*
 * Strokes a round pen onto the bitmap given at construction, one straight segment per touch event.
 * mouseDown marks a dot and sets the start point, each mouseMove draws from the last point to the
 * new one, and mouseUp draws the final segment. Call mouseDown first, since mLast starts at (0,0).
 */
package com.syteza.gallery.ui.mosaic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * A pen that strokes paint onto a bitmap as the finger moves (points in bitmap pixels).
 */
public class DrawState
{
  protected final CPaint paint = new CPaint();
  private final Canvas mCanvas;
  private final Path mPath = new Path();
  private final Point mLast = new Point();

  public DrawState(Bitmap bitmap)
  {
    mCanvas = new Canvas(bitmap);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  public void setPenWidth(int width)
  {
    paint.setStrokeWidth(width);
  }

  public int getPenWidth()
  {
    return (int) paint.getStrokeWidth();
  }

  public void mouseDown(Point point)
  {
    mPath.reset();
    mPath.moveTo(point.x, point.y);
    // A tap leaves a dot.
    mPath.lineTo(point.x + 0.1f, point.y);
    mCanvas.drawPath(mPath, paint);
    mLast.set(point.x, point.y);
  }

  public void mouseMove(Point point)
  {
    // Only the new segment is drawn onto the bitmap. Round caps and joins let consecutive segments
    // meet without gaps.
    mPath.reset();
    mPath.moveTo(mLast.x, mLast.y);
    mPath.lineTo(point.x, point.y);
    mCanvas.drawPath(mPath, paint);
    mLast.set(point.x, point.y);
  }

  public void mouseUp(Point point)
  {
    mouseMove(point);
  }
}
