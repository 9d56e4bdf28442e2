/*
 * Turns images into lock-screen style backgrounds and writes them to disk as JPEG. The blur entry
 * points decode or take a bitmap, pass it through blur, and hand the result to save. blur shrinks
 * the image, blurs it with RenderScript, samples one color from each half and returns a
 * display-sized vertical gradient between those colors rather than the blurred image itself.
 * saveAuto writes a bitmap under a portrait or landscape name and, for landscape, reads the
 * written file back and stores a rotated portrait copy. The remaining helpers copy files and
 * streams.
 */
package com.lenovo.artlock.gallery.load;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {
	/**
	 * A factor of 1 makes the intermediate copy in blur the same size as the shrunk bitmap and
	 * makes the canvas scale an identity.
	 */
	private static final float BLUR_SCALE_FACTOR = 1; 
	/**
	 * Passed to ScriptIntrinsicBlur.setRadius, whose accepted range tops out at 25, so this is the
	 * strongest blur it allows.
	 */
	private static final int BLUR_SCALE_RADIUS = 25; 
	private static final String TAG = "gallery";
	/**
	 * Shared by every decodeFile call here; nothing in this class changes its fields, so decodes
	 * run with default options.
	 */
	private static Options mOptions                                  = new Options();

	/**
	 * Returns false when the file can't be decoded (blur receives null and returns null) or when
	 * save fails.
	 */
	public static boolean blurTo(Context context, String src, String des) {
		Bitmap bmSrc = BitmapFactory.decodeFile(src, mOptions);
		Bitmap bmDes = blur(context, bmSrc);
		
		
		if (bmDes == null) {
			Log.i(TAG, "blur error: des == null");
			return false;
		}
		
		return save(bmDes, des);
	}
	
	/**
	 * Unlike blurTo, the save result is only logged: a drawable is returned even when writing des
	 * fails, and null only when decoding or blurring fails.
	 */
	public static Drawable blurDefault(Context context, String src, String des) {
		Bitmap bmSrc = BitmapFactory.decodeFile(src, mOptions);
		Bitmap bmDes = blur(context, bmSrc);
		
		if (bmDes == null) {
			Log.i(TAG, "blur error: des == null");
			return null;
		}
		
		boolean result = save(bmDes, des);
		Log.i(TAG, "save success:" + result);
		return new BitmapDrawable(bmDes);
	}
	
	public static boolean blurTo(Context context, Bitmap bmSrc, String des) {
		Bitmap bmDes = blur(context, bmSrc);
		if (bmDes == null) {
			Log.i(TAG, "blur error: des == null");
			return false;
		}
		
		return save(bmDes, des);
	}
	
	/**
	 * Overwrites filePath with a quality-100 JPEG, deleting any existing file first.
	 */
	public static boolean save(Bitmap bitmap, String filePath) {
        if (bitmap == null) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // If createNewFile or the stream constructor threw, out is still null here; the
            // exception from close is caught by the inner handler, so the method still returns
            // false.
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
	
	/**
	 * des_dir is joined to the file name by plain concatenation, so it must end with a path
	 * separator.
	 */
	public static boolean saveAuto(Bitmap bitmap, String des_dir, String fileName_portrait, String fileName_landscape) {
        if (bitmap == null) {
            return false;
        }
        
        boolean landscape = false;
        // Only strictly wider images count as landscape; a square bitmap is saved under the
        // portrait name.
        if(bitmap.getWidth()>bitmap.getHeight())
        	landscape = true;
        
        String fileName = landscape ? fileName_landscape: fileName_portrait;
        File file = new File(des_dir+fileName);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The rotated copy is built by reading back the file just written, so this must run after
        // the landscape save succeeds.
        if(landscape)
        {
        	Log.d("landx", "generateWallpaperPort!");
        	generateWallpaperPort(des_dir+fileName_landscape, des_dir+fileName_portrait);
        }
        return true;
    }

	public static Bitmap blur(Context context, Bitmap src) {
		if (src == null) {
			Log.i(TAG, "blur src is null!");
			return null;
		}
		
		int w = src.getWidth();
		int h = src.getHeight();
		// The divisor makes the shrunk image about 10 pixels wide or 20 high, whichever limit is
		// tighter; e.g. 1080x1920 gives min(108, 96) = 96 and an 11x20 bitmap. Images already that
		// small keep a divisor of 1.
		float radio = Math.min(w / 10f, h / 20f);
		if (radio <= 1) {
			radio = 1;
		}
		
		int toW =(int)( w / radio);
		int toH =(int)( h / radio);
		
		Matrix matrix = new Matrix();
		matrix.postScale(toW / (float)w, toH / (float)h);
		Bitmap srcBlur = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
		if (srcBlur == null) {
			Log.i(TAG, "srcBlur(10 * h) is null!");
			return null;
		}
		
		// Redrawn into an ARGB_8888 bitmap because the blur uses a U8_4 element, which matches
		// that four-bytes-per-pixel layout whatever config the scaled copy had.
		Bitmap blurSrc = Bitmap.createBitmap((int)(srcBlur.getWidth() / BLUR_SCALE_FACTOR),
				(int)(srcBlur.getHeight() / BLUR_SCALE_FACTOR), Config.ARGB_8888);
		Canvas canvas = new Canvas(blurSrc);
		canvas.scale(1 / BLUR_SCALE_FACTOR, 1 / BLUR_SCALE_FACTOR);
		canvas.drawBitmap(srcBlur, 0, 0, null);
		
		Bitmap blurDes = Bitmap.createBitmap(blurSrc.getWidth(), blurSrc.getHeight(),
				Config.ARGB_8888);
		RenderScript rs = RenderScript.create(context);
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
				Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, blurSrc);
		Allocation tmpOut = Allocation.createFromBitmap(rs, blurDes);
		theIntrinsic.setRadius(BLUR_SCALE_RADIUS);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(blurDes);
		srcBlur.recycle();
		blurSrc.recycle();
		rs.destroy();
		
		// The top and bottom halves each yield one color; both use height/2, so for a height of 21
		// the halves are rows 0-9 and 10-19 and the last row is not sampled.
		int color1 = getPolationColor(Bitmap.createBitmap(blurDes, 0, 0, blurDes.getWidth(), blurDes.getHeight()/2));
		int color2 = getPolationColor(Bitmap.createBitmap(blurDes, 0, blurDes.getHeight()/2, blurDes.getWidth(), blurDes.getHeight()/2));
		WindowManager windowManager = (WindowManager) context
                .getSystemService (Context.WINDOW_SERVICE );
		
        Point point = new Point ();  
	    Display mDisplay= windowManager.getDefaultDisplay();
	    // The gradient height comes from getRealSize, which includes system decoration areas,
	    // while the width comes from getWidth; direction 1 makes it run top to bottom from color1
	    // to color2.
	    mDisplay.getRealSize(point);
	    Log.i("wmm","getWidth="+mDisplay.getWidth()+",point.y="+point.y);
		return getLinearGradientBitmap(mDisplay.getWidth(),point.y, color1, color2, 1);
	}
    /**
     * Leaves src untouched: it blurs into a fresh allocation and copies the result into a mutable
     * copy of src, which is returned. radius goes straight to setRadius, which accepts values
     * above 0 up to 25.
     */
    public static Bitmap fastblur(Context context, Bitmap src,int radius) {
		if (src == null) {
			Log.i(TAG, "blur src is null!");
			return null;
		}

		Bitmap sentBitmap =src.copy(src.getConfig(),true);
		Bitmap bitmap = sentBitmap;
		RenderScript rs = null;
		ScriptIntrinsicBlur theIntrinsic = null;
		Allocation tmpIn =null;
		Allocation tmpOut =null;

		try
		{
			rs = RenderScript.create(context);

			tmpIn= Allocation.createFromBitmap(rs, src, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			tmpOut = Allocation.createTyped(rs, tmpIn.getType());
			theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			theIntrinsic.setRadius(radius);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
			tmpOut.copyTo(bitmap);
		}
		finally
		{
			if (rs != null)
			{
				rs.destroy();
			}
			if (theIntrinsic != null)
			{
				theIntrinsic.destroy();
			}
			if (tmpIn != null)
			{
				tmpIn.destroy();
			}
			if (tmpOut != null)
			{
				tmpOut.destroy();
			}
		}
		return bitmap;
	}


	/**
	 * Counts pixels equal to the first pixel; when the scan reaches the last index it records that
	 * first pixel's color, so e.g. a 2x2 region returns pixels[0]. A one-pixel region skips the
	 * loop and returns 0.
	 */
	private static int getPolationColor(Bitmap bitmap) {
		int pixelsNum = bitmap.getWidth() * bitmap.getHeight();
		final int[] pixels = new int[pixelsNum];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());
		int temp = pixels[0];
		int _temp = 0;
		boolean flag = false;
		int num = 1;
		int max = 0;
		
		for (int i = 1; i < pixelsNum; i++) {
			if(flag)
			{
				flag = false;
				temp = pixels[i];
			}
			
			if (pixels[i] == temp) {

				num++;
			} 
			if(i == pixelsNum-1)
			{
				if(max<num)
				{
					max = num;
					_temp = temp;
					flag = true;
					num = 0;
				}
				else
				{
					flag = true;
				}
			}
		}
		return _temp;

	}
	private static Bitmap getLinearGradientBitmap(int w, int h, int color1, int color2,
			int direction) {
		// An ALPHA_8 bitmap filled fully opaque acts as a mask: drawing it with a shader paint
		// fills the masked area with the shader's colors.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
		
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRect(new RectF(0, 0, w, h), paint);
	
		Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint2 = new Paint();

		Canvas canvas2 = new Canvas();
		canvas2.setBitmap(bitmap2);
		
		// gradient end point: 0 = horizontal, 1 = vertical, otherwise diagonal
		int W = w;
		int H = h;
		
		if(direction == 0)
			H = 0;
		else if(direction == 1)
			W = 0;
		paint2
				.setShader(new LinearGradient(0, 0, W, H,
						new int[] { color1, color2 }, null,
						Shader.TileMode.CLAMP));
		// Only the gradient's colors reach bitmap2, held at the end colors beyond the end points
		// because of CLAMP.
		canvas2.drawBitmap(bitmap, 0, 0, paint2);
		// Detaches bitmap2 from the canvas before it is returned.
		canvas2.setBitmap(null);
		return bitmap2;
	}
	
	/**
	 * Overwrites des rather than appending, copying in 5 KB chunks.
	 */
	public static void copyFile(File src, File des) throws IOException {
        FileInputStream in = new FileInputStream(src);
        BufferedInputStream bin = new BufferedInputStream(in);
        FileOutputStream out = new FileOutputStream(des, false);
        BufferedOutputStream bout = new BufferedOutputStream(out);
        byte[] buffer = new byte[5 * 1024];
        int len = 0;
        while ((len = bin.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.flush();
        
        bin.close();
        bout.close();
        out.close();
        in.close();
    }
	
	public static void readInputStream(File des, InputStream is)
            throws IOException {
        // An existing des is left as it is; in that case the stream is also not closed, so the
        // caller stays responsible for it.
        if (!des.exists()) {
            FileOutputStream fos = new FileOutputStream(des);
            // available() is only an estimate, so the buffer is at least 5 KB and the read loop
            // runs until end of stream regardless.
            byte[] buffer = new byte[Math.max(is.available(), 5 * 1024)];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fos.flush();
            fos.close();
            is.close();
        }
    }
	
    /**
     * Failures are silent to callers: a missing source returns early and an undecodable one writes
     * nothing.
     */
    private static void generateWallpaperPort(String source,String destination)
    {
    	FileInputStream  is = null;
    	try{
    		is = new FileInputStream(source);
    	} catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("landx", "generateWallpaperPort FileNotFoundException:");
            return;
        }
  
        Bitmap tempBmp = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tempBmp != null) {
            Matrix matrix = new Matrix();
            // A positive angle turns clockwise, so a 1920x1080 image becomes 1080x1920.
            matrix.postRotate(90);
            // 旋转bitmap生成一张和屏幕的横竖屏匹配的竖屏图片
            Bitmap bitmap = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(), tempBmp.getHeight(), matrix, true);
            save(bitmap, destination);
        }
    	
    }
}
