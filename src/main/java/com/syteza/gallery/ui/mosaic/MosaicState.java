package com.syteza.gallery.ui.mosaic;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

public class MosaicState extends DrawState
{
  /**
   * Side length of a mosaic block, in pixels.
   */
  private static final int MOSAIC_RANGE = 18;

  /**
   * Pixelates a copy of the original once and uses it as a shader. The shader has no local matrix,
   * so a stroke at (x, y) shows the mosaic copy's pixel (x, y).
   */
  public MosaicState(Bitmap bitmap_origin, Bitmap bitmap_moasic)
  {
    super(bitmap_moasic);
    // Works on a copy so the original bitmap keeps its pixels.
    Bitmap mosaicSource = bitmap_origin.copy(Bitmap.Config.ARGB_8888, true);
    int width = mosaicSource.getWidth();
    int height = mosaicSource.getHeight();

    int[] arrayPixel = new int[width * height];	// Originbitmap Array
    mosaicSource.getPixels(arrayPixel, 0, width, 0, 0, width, height);
    arrayPixel = mosaic(arrayPixel, width, height, MOSAIC_RANGE);
    mosaicSource.setPixels(arrayPixel, 0, width, 0, 0, width, height);
    BitmapShader shader = new BitmapShader(mosaicSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    this.paint.setShader(shader);
  }
  
  /**
   * Averages the pixels in square blocks of the bitmap.
   * @param arrayPixel pixels of the bitmap
   * @param bitmapWidth Width of the Bitmap 
   * @param bitmapHeight Height of the Bitmap 
   * @param arrayLen The side length of each square block
   * @return The Bitmap array which has been changed
   */
  private int[] mosaic(int[] arrayPixel, int bitmapWidth, int bitmapHeight, int arrayLen) {
		// These are the last row and column indices (height - 1 and width - 1).
		int rowNumber = arrayPixel.length / bitmapWidth - 1;
		int lineNumber = arrayPixel.length / bitmapHeight - 1;

		int squareHeight = 0;
		int squareWidth = 0;

		for (int row = 0; row <= rowNumber; row += squareHeight + 1) {
			// Full blocks span 18 rows, and the last block takes what is left. With height 40:
			// rowNumber 39, blocks cover rows 0-17 and 18-35, then row 36 gets squareHeight 3,
			// which covers rows 36-39.
			if (row + arrayLen - 1 <= rowNumber) {
				squareHeight = arrayLen - 1;
			} else {
				squareHeight = rowNumber - row;
			}

			for (int line = 0; line <= lineNumber; line += squareWidth + 1) {
				if (line + arrayLen - 1 <= lineNumber) {
					squareWidth = arrayLen - 1;
				} else {
					squareWidth = lineNumber - line;
				}
				// Calculate the average colour of each square
				int red = 0;
				int green = 0;
				int blue = 0;
				int alpha = 0;
				for (int m = 0; m <= squareHeight; m++) {
					for (int n = 0; n <= squareWidth; n++) {
						alpha += (arrayPixel[(row + m) * bitmapWidth + line + n] >> 24) & 0xff;
						red += (arrayPixel[(row + m) * bitmapWidth + line + n] >> 16) & 0xff;
						green += (arrayPixel[(row + m) * bitmapWidth + line + n] >> 8) & 0xff;
						blue += arrayPixel[(row + m) * bitmapWidth + line + n] & 0xff;
					}
				}
				
				// Channel sums stay far below int overflow: at most 18 * 18 * 255 = 82620.
				int squareLen = (squareHeight + 1) * (squareWidth + 1);
				alpha = alpha / squareLen;
				red = red / squareLen;
				green = green / squareLen;
				blue = blue / squareLen;
				//set array
				for (int m = 0; m <= squareHeight; m++) {
					for (int n = 0; n <= squareWidth; n++) {
						arrayPixel[(row + m) * bitmapWidth + line + n] = (alpha << 24) | (red << 16) | (green << 8) | blue;
					}
				}
			}

		}
		return arrayPixel;
  
  }
}
