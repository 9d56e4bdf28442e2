/*
 * Shows a photo that carries embedded depth data, lets the user choose a blur level and a focus
 * point, and saves the image as a new JPEG whose content Uri is returned as the activity result.
 * onCreate starts two background tasks. One loads a screen-sized, oriented preview and its bounds;
 * the other parses the depth data with GDepth.Parser and converts the decoded original into an
 * NV21 buffer in mYuvData. Seek bar releases and touch updates change one shared
 * FilterDualCamBasicRepresentation under the activity lock and post it to RefocusTask, which runs
 * on its own HandlerThread. RefocusTask reports back through MainHandler's MSG_REDRAW, which swaps
 * the shown thumbnail and invalidates the image view.
 */
package com.syteza.gallery.filtershow;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.syteza.gallery.R;
import com.syteza.gallery.app.BaseActivity;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.filtershow.cache.ImageLoader;
import com.syteza.gallery.filtershow.filters.FilterDualCamBasicRepresentation;
import com.syteza.gallery.filtershow.imageshow.ImageShowDucal;
import com.syteza.gallery.filtershow.tools.GDepth;
import com.syteza.gallery.filtershow.tools.SaveImage;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.FutureListener;
import com.syteza.gallery.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

import zui.app.ProgressDialogX;

public class FocusActivity extends BaseActivity implements FutureListener<Bitmap>, OnClickListener {
	private static final String TAG = "FocusActivity";
	public static final int SMALL_BITMAP_DIM = 160;
	/**
	 * Caps the preview load size: loadBitmap asks for min(1920, largest screen side), so a
	 * 1080x2340 screen loads at 1920.
	 */
	public static final int MAX_BITMAP_DIM = 1920;
	public static final int MAX_FOCUS_VALUE = 10;
	/**
	 * Names of files read from SAMPLE_PATH on external storage by getDepthData, getYUVData and
	 * getOptData; each reader returns an empty array when its file is missing.
	 */
	private static final String DEPTHDATA = "0001_576x768_16bits_Depth.raw";
	private static final String YUVDATA = "0001_3120x4160_Main_YCC420Sep.raw";
	private static final String OPT_FILE = "InOTPData.dat";
	private static final String SAMPLE_PATH = "SDE2_Bokeh_Sample";
	private Bitmap mBaseBitmap;
	private LoadBitmapTask mLoadBitmapTask;
	private ParseDepthMapTask mParseDepthMapTask;
	private RefocusTask mRefocusTask;
	private ProgressDialogX mProgressDialog;
	private ImageShowDucal mDucalImageView;
	private SeekBar mSeekBar;
	private TextView mBlurLevelText;
	private LinearLayout mSeekBarContainer;
	private TextView mCancle;
	private TextView mSave;
	/**
	 * Source image from the launching intent; used for loading, depth parsing, EXIF copying and
	 * choosing the edit file.
	 */
	private Uri orignalBitmapUri = null;
	private Uri mResultUri;
	/**
	 * Size of the loaded preview bitmap, in preview pixels; used as the render bounds when
	 * refocusing.
	 */
	private RectF mBitmapBounds;
	/**
	 * Bitmap currently shown by the image view; replaced by MainHandler and read through the
	 * synchronized getThumbnailBitmap.
	 */
	private Bitmap mThumbnailBitmap = null;
	private int mZoomOrientation = ExifInterface.ORIENTATION_NORMAL;
	/**
	 * Image bounds filled in by ImageLoader; its centre is the default focus point when none has
	 * been chosen.
	 */
	private Rect mOriginaImagelBounds;
	private FilterDualCamBasicRepresentation mDualCamPepresentation;
	private Context mContext;
	private String cameraDir;
	/**
	 * Maps seek bar progress 0 to 6 onto f-numbers, from 8.0 at level 0 to 1.0 at level 6;
	 * getFNumber expects the progress to be one of these keys, since SparseArray.get returns null
	 * for others.
	 */
	private final SparseArray<BlurLevel> mBlurLevles = new SparseArray<>();
	private static class BlurLevel {
		int mLevel;
		float mFNumber;
		BlurLevel(int level, float fnumber) {
			this.mLevel = level;
			this.mFNumber = fnumber;
		}
	}
	private Handler mMainHandler;
	private GDepth.Parser mGDepthParser;
	/**
	 * Filled by ParseDepthMapTask on a background thread; RefocusTask skips its work while
	 * mYuvData is still null.
	 */
	private byte[] mDepthData;
	private byte[] mOtp;
	private byte[] mYuvData;
	// The size of mYuvData: the photo as stored, before its EXIF rotation.
	private int mYuvWidth;
	private int mYuvHeight;
	private int mVenderType;
	/**
	 * Blur level recorded in the image, used as the seek bar's starting progress.
	 */
	private int mBlureLevelInImage;
	/**
	 * Screen size in pixels, taken in onCreate; the larger side sets the preview load size.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * After the media scanner indexes a saved file, stamps its DATE_TAKEN with the current time;
	 * nothing is updated when the scan yields no Uri.
	 */
	private OnScanCompletedListener mRequestScanFileListener = new OnScanCompletedListener() {
		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (uri != null && uri.getLastPathSegment()!= null) {
					ContentValues values = new ContentValues();
				values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				getContentResolver().update(uri, values, null, null);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus_activity);
		// Bound to the main looper so result messages from the worker thread are handled on the UI
		// thread.
		mMainHandler = new MainHandler(this, getMainLooper());
		mDucalImageView = (ImageShowDucal) findViewById(R.id.imageshow_duca);
		mCancle = (TextView) findViewById(R.id.cancelEdit);
		mCancle.setOnClickListener(this);
		mSave = (TextView) findViewById(R.id.saveEdit);
		mSave.setOnClickListener(this);
		mBlurLevelText = (TextView) findViewById(R.id.blur_level);
		mSeekBarContainer = (LinearLayout) findViewById(R.id.seekbarContainer);
		mSeekBar = (SeekBar) findViewById(R.id.primarySeekBar);
		// The label follows every progress change, but a refocus is requested only on release, so
		// one drag posts a single job.
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int level = seekBar.getProgress();
				updateBlurLevel(level);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mBlurLevelText.setText(String.valueOf(progress));
			}
		});
		mContext = this;
		// Output folder used by saveEditFile.
		cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mWidth = displayMetrics.widthPixels;
		mHeight = displayMetrics.heightPixels;
		Log.d(TAG, "screen width " + mWidth + " screen height " + mHeight);
		orignalBitmapUri = getIntent().getData();
		// Created before loading starts; the constructor starts the worker thread and creates the
		// RenderScript context here.
		mRefocusTask = new RefocusTask(mMainHandler);
		mDualCamPepresentation = new FilterDualCamBasicRepresentation("Dual", 1, 5, 10);
		// The blur table below is filled before onCreate returns, and so before any seek bar
		// callback can read it on the main thread.
		startLoadBitmap(orignalBitmapUri);
		mBlurLevles.put(0, new BlurLevel(0, 8.0f));
		mBlurLevles.put(1, new BlurLevel(1, 5.6f));
		mBlurLevles.put(2, new BlurLevel(2, 4.0f));
		mBlurLevles.put(3, new BlurLevel(3, 2.8f));
		mBlurLevles.put(4, new BlurLevel(4, 2.0f));
		mBlurLevles.put(5, new BlurLevel(5, 1.4f));
		mBlurLevles.put(6, new BlurLevel(6, 1.0f));
	}
	
	private void startLoadBitmap(Uri uri) {
		// One dialog covers both tasks; ParseDepthMapTask.onPostExecute closes it, and
		// LoadBitmapTask does not. With AsyncTask's default serial executor, the load runs first
		// and the parse after it.
		showProgressDialog(R.string.loading);
		mLoadBitmapTask = new LoadBitmapTask();
		mLoadBitmapTask.execute(uri);
		mParseDepthMapTask = new ParseDepthMapTask();
		mParseDepthMapTask.execute(uri);
	}
	
	private void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	private void showProgressDialog(int resId) {
		// The dialog is created once and reused; any dialog already showing is closed before the
		// new message is set.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialogX(this);
			mProgressDialog.setCancelable(false);
		}
		closeProgressDialog();
		mProgressDialog.setMessage(resId);
		mProgressDialog.show();
	}
	
	/**
	 * Synchronized on the activity, the same lock that updateBlurLevel and updateFocusPoint take.
	 */
	private synchronized void updateThumbnailBitmap(Bitmap thumbnail) {
		mThumbnailBitmap = thumbnail;
	}

	public synchronized Bitmap getThumbnailBitmap() {
		return mThumbnailBitmap;
	}
	
	private int getScreenMaxSize() {
		return Math.max(mWidth, mHeight);
	}
	
	/**
	 * Sets the blur value and, when no focus point has been chosen yet, keeps the current point
	 * but sets the centre to the middle of the original bounds. It then queues a refocus. It
	 * relies on mOriginaImagelBounds from loadBitmap; the seek bar only appears after the parse
	 * task, which runs after the load.
	 */
	private void updateBlurLevel(int blurLevel) {
		synchronized(this) {
			mDualCamPepresentation.setValue(blurLevel);
			if (mDualCamPepresentation.isNil()) {
				mDualCamPepresentation.setPoint(mDualCamPepresentation.getPoint(),
						new Point(mOriginaImagelBounds.centerX(), mOriginaImagelBounds.centerY()));
			}
			if (mRefocusTask != null) {
				mRefocusTask.postReFocusTask(mDualCamPepresentation);
			}
		}
	}
	
	/**
	 * Stores the touched point and view centre in the shared representation and queues a refocus;
	 * the lock keeps this from interleaving with updateBlurLevel.
	 */
	private void updateFocusPoint(Point point, Point center) {
		synchronized(this) {
			mDualCamPepresentation.setPoint(point, center);
			if (mRefocusTask != null) {
				mRefocusTask.postReFocusTask(mDualCamPepresentation);
			}
		}
	}
	
	private float getFNumber() {
		int level = mSeekBar.getProgress();
		BlurLevel f = mBlurLevles.get(level);
		return f.mFNumber;
	}
	
	// Swaps the interleaved chroma bytes in place.
	private void NV12ToNV21(byte[] data, int width, int height) {
		// The chroma pairs fill frameSize up to 1.5 times frameSize. With width 4 and height 2,
		// frameSize is 8 and end is 11, so the pairs (8,9) and (10,11) are swapped.
		int frameSize = width * height;
		int end = frameSize * 3 / 2 - 1;
		for (int i = frameSize; i < end; i += 2) {
			byte temp = data[i];
			data[i] = data[i + 1];
			data[i + 1] = temp;
		}
	}
	
	// BT.601 studio range: a luma plane, then one V,U pair for each 2x2 block.
	private static void argbToNV21(int[] argb, byte[] nv21, int width, int height) {
		// Chroma is taken from the top-left pixel of each 2x2 block, not averaged. White
		// (255,255,255) gives Y = ((220*255+128)>>8)+16 = 235 and U = V = 128. The uvIndex+1 check
		// stops writing once a whole pair no longer fits, which happens with odd dimensions.
		int uvIndex = width * height;
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				int r = (argb[i] >> 16) & 0xff;
				int g = (argb[i] >> 8) & 0xff;
				int b = argb[i] & 0xff;
				nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0 && uvIndex + 1 < nv21.length) {
					nv21[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					nv21[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
	}
	
	/**
	 * Runs refocus requests one at a time on its own HandlerThread and hands results to the main
	 * handler. Every message carries the same shared representation object, so a request that is
	 * dropped because one is already queued still has its changes seen when the queued one runs.
	 */
	class RefocusTask implements Callback {
		private Canvas mCanvas;
		private Allocation mIn;
		private Allocation mOut;
		private Paint mPaint;
		private Bitmap mReFocusBitmap;
		private WeakReference<Bitmap> mBaseBitmapRef;
		private ScriptIntrinsicYuvToRGB mYuvToRgbIntrinsic;
		private RenderScript mRenderScript;
		private Type.Builder mYuvType;
		private Type.Builder mRgbaType;
		private int REFOCUS_TASK = 0x1;
		private HandlerThread mHanderThread = new HandlerThread("ProcessTaskController",
				Process.THREAD_PRIORITY_FOREGROUND);
		private Handler mProcessHander;
		private Handler mResultHandler;
		private boolean mRSDestroyed;
		
		/**
		 * The thread must be started before getLooper, which blocks until the looper exists.
		 * RenderScript and the YUV-to-RGB intrinsic are created on the calling thread.
		 */
		RefocusTask(Handler resultHandler) {
			mHanderThread.start();
			mProcessHander = new Handler(mHanderThread.getLooper(), this);
			this.mResultHandler = resultHandler;
			this.mRenderScript = RenderScript.create(FocusActivity.this);
			this.mYuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRenderScript,
					Element.U8_4(mRenderScript));
		}
		
		/**
		 * Keeps only a weak reference to the base bitmap and ignores null or recycled bitmaps; the
		 * canvas and paint are created fresh on each call.
		 */
		void setBaseBitmap(Bitmap baseBitmap) {
			if (baseBitmap != null && !baseBitmap.isRecycled()) {
				mBaseBitmapRef = new WeakReference<Bitmap>(baseBitmap);
				mCanvas = new Canvas();
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setColor(0xffff00ff);
				mPaint.setDither(true);
				mPaint.setStyle(Paint.Style.FILL);
			}
		}
		
		void postReFocusTask(FilterDualCamBasicRepresentation dualCamRepresentation) {
			// hasMessages sees only queued messages, so a new request can be queued while another
			// is running.
			if (mProcessHander.hasMessages(REFOCUS_TASK)) {
				Log.d(TAG, "alread have task runing");
			} else {
				Message message = mProcessHander.obtainMessage(REFOCUS_TASK);
				message.obj = dualCamRepresentation;
				mProcessHander.sendMessage(message);
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Returning true marks the message handled.
			doInbackground((FilterDualCamBasicRepresentation) msg.obj);
			return true;
		}
		
		/**
		 * Runs on the worker thread and posts a result only when generatePreviewBitmap leaves a
		 * non-null bitmap.
		 */
		private void doInbackground(FilterDualCamBasicRepresentation dualCamRepresentation) {
			if (mYuvData == null) {
				Log.d(TAG, "Activity finished already");
				return;
			}
			generatePreviewBitmap(mOriginaImagelBounds, mBitmapBounds, true);
			if (mReFocusBitmap != null) {
				onTaskResult(mReFocusBitmap);
			}
		}
		
		/**
		 * When rsAsyn is false, inSampleSize is the integer ratio of original width to render
		 * width: 4160 / 1440 gives 2, and BitmapFactory treats the value as a power of two.
		 */
		private Bitmap generatePreviewBitmap(Rect originalBounds, RectF renderBound, boolean rsAsyn) {
			long starTime = System.currentTimeMillis();
			int OriImgWidth = originalBounds.width();
			int OriImgHeight = originalBounds.height();
			mDualCamPepresentation.getRealPoint();
			long startTime = System.currentTimeMillis();
			Log.d(TAG,"refocus consume " + (System.currentTimeMillis() - startTime) + "ms");
			if (rsAsyn) {
				// Uses the same lock as quit, so clearing the result cannot overlap the
				// RenderScript teardown.
				synchronized(mRenderScript) {
					mReFocusBitmap = null;
				}
			} else {
				YuvImage yuvImage = new YuvImage(null, ImageFormat.NV21, OriImgWidth, OriImgHeight, null);
				ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
				yuvImage.compressToJpeg(new Rect(0, 0, OriImgWidth, OriImgHeight), 100, tmpOut);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = (int) (originalBounds.width() / renderBound.width());
				byte[] data = tmpOut.toByteArray();
				mReFocusBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				try {
					tmpOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "generatePreviewBitmap consume " + (System.currentTimeMillis() - starTime) + "ms");
			return mReFocusBitmap;
		}
		
		/**
		 * Sends the bitmap to MainHandler as MSG_REDRAW, which shows it on the UI thread.
		 */
		private void onTaskResult(Bitmap resultBitmap) {
			Message result = mResultHandler.obtainMessage(MainHandler.MSG_REDRAW);
			result.obj = resultBitmap;
			result.sendToTarget();
		}

		void quit() {
			// Holding the lock lets a running generatePreviewBitmap finish its locked step before
			// the context is destroyed. HandlerThread.quit then discards any queued requests.
			synchronized (mRenderScript) {	// Prevent doInBackground threads from utilizing mRenderScript
				if (mRenderScript != null) {
					mRenderScript.destroy();
					mRSDestroyed = true;
				}
				if (mYuvToRgbIntrinsic != null) {
					mYuvToRgbIntrinsic.destroy();
				}
				if (mIn != null) {
					mIn.destroy();
				}
				if (mOut != null) {
					mOut.destroy();
				}
				mYuvType = null;
				mRgbaType = null;
				mReFocusBitmap = null;
				mHanderThread.quit();
			}
		}
	}

	/**
	 * Reads the EXIF orientation, then loads a bitmap no larger than min(1920, size). On success
	 * it records the original bounds, the preview bounds and the orientation; null makes
	 * LoadBitmapTask finish the activity.
	 */
	private Bitmap loadBitmap(Uri uri, int size) {
		int orientation = ImageLoader.getMetadataOrientation(this, uri);
		Rect bounds = new Rect();
		Bitmap loadedBitmap = ImageLoader.loadOrientedConstrainedBitmap(uri, this,
		            Math.min(MAX_BITMAP_DIM, size), orientation, bounds);
		if (loadedBitmap == null) {
			return null;
		}
		setOriginalBounds(bounds);
		mBitmapBounds = new RectF(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
		mZoomOrientation = orientation;
		return loadedBitmap;
	}
	
	private byte[] getOptData() {
		// Reads the whole file into memory in 2 MiB chunks. Read errors are swallowed, and
		// whatever was read up to that point is returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		File optDatafile = new File(Environment.getExternalStorageDirectory(),
				SAMPLE_PATH + File.separator +OPT_FILE);
		if (!optDatafile.exists()) {
			return bos.toByteArray();
		}
		FileInputStream inputStream = null;
		try {
			int offset = -1;
			byte[] buffer = new byte[2 * 1024 * 1024];
			inputStream = new FileInputStream(optDatafile);
			while ((offset = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, offset);
			}
		} catch (Exception e) {
			
		} finally {
			BitmapUtils.closeSilently(inputStream);
		}
		return bos.toByteArray();
	}
	
	/**
	 * Same chunked whole-file read as getOptData, from YUVDATA; the bitmap argument is not read.
	 */
	private byte[] getYUVData(Bitmap bitmap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		File file = new File(Environment.getExternalStorageDirectory(),
				SAMPLE_PATH + File.separator + YUVDATA);
		if (!file.exists()) {
			return output.toByteArray();
		}
		InputStream inputStream = null;
		try {
			int chunk = 2 * 1024 * 1024;
			byte[] buffer = new byte[chunk];
			inputStream = new FileInputStream(file);
			int offset = -1;
			while ((offset = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, offset);
			}
		} catch (Exception e) {
			
		} finally {
			BitmapUtils.closeSilently(inputStream);
		}
		return output.toByteArray();
	}
	
	/**
	 * Same chunked whole-file read, from the depth file.
	 */
	private byte[] getDepthData() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		File file = new File(Environment.getExternalStorageDirectory(),
				SAMPLE_PATH + File.separator + DEPTHDATA);
		if (!file.exists()) {
			return output.toByteArray();
		}
		InputStream inputStream = null;
		try {
			int chunk = 2 * 1024 * 1024;
			byte[] buffer = new byte[chunk];
			inputStream = new FileInputStream(file);
			int offset = -1;
			while ((offset = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, offset);
			}
		} catch (Exception e) {
			
		} finally {
			BitmapUtils.closeSilently(inputStream);
		}
		return output.toByteArray();
	}
	
	/**
	 * Looks up the MediaStore row whose DATA column equals path and builds its content Uri;
	 * returns null when there is no row, the id is not positive, or the query throws.
	 */
	private Uri getSavedFileUri(String path) {
		Uri result = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] { ImageColumns._ID }, ImageColumns.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int _id = cursor.getInt(0);
				if (_id > 0) {
					result = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
					Log.d(TAG, "new create pic uri is " + result);
				} else {
					Log.e(TAG, "query new save picture  " + path + " is null");
				}
			}
		} catch (Exception e) {
			// return whatever was found before the failure
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Runs on the save task's thread because it blocks on the scanner latch. It writes the NV21
	 * buffer as a quality-100 JPEG into the edit file chosen by SaveImage, then copies the EXIF
	 * data. On failure mResultUri stays unchanged.
	 */
	private void saveYuvdata2jpg(byte[] yuvData, int width, int height) {
		YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, width, height, null);
		File saveFile = SaveImage.getEditFile(this, orignalBitmapUri);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, fos);
			saveExif(saveFile);
			final CountDownLatch scanDone = new CountDownLatch(1);
			MediaScannerConnection.scanFile(this, new String[] { saveFile.toString() },
					null, new OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							mRequestScanFileListener.onScanCompleted(path, uri);
							scanDone.countDown();
						}
					});
			// The scan runs asynchronously. This waits until the scanner reports the file, so the
			// query below can find the new row.
			scanDone.await();// sync wait for FrameworldMediaScanner
			// Leaves mResultUri null when the scanner has not produced a row for this path;
			// SaveReFocusImageTask returns this field.
			mResultUri = getSavedFileUri(saveFile.getPath());
		} catch (Exception e) {
			Log.e(TAG, "save edit file exception ", e);
		} finally {
			BitmapUtils.closeSilently(fos);
		}
	}
	
	/**
	 * Copies EXIF tags from the source image into the saved JPEG, then sets DateTime to now;
	 * saveAttributes rewrites the file, so this runs after the JPEG has been written.
	 */
	private void saveExif(File saveFile) {
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(orignalBitmapUri);
			ExifInterface oldEx = new ExifInterface(is);
			ExifInterface newEx = new ExifInterface(saveFile.getPath());
			// Each public ExifInterface field whose name starts with "TAG" holds a tag name
			// string; reading it statically gives the tag, for example TAG_MAKE gives "Make". Only
			// tags with a non-null value in the source are copied.
			Field[] exiffileds = ExifInterface.class.getFields();
			for (int i = 0; i < exiffileds.length; i++) {
			    String attribute_name = exiffileds[i].getName();
			    if (!TextUtils.isEmpty(attribute_name) && attribute_name.startsWith("TAG")) {
				    String tag = exiffileds[i].get(ExifInterface.class).toString();
				    String value = oldEx.getAttribute(tag);
				    if (value != null) {
				    	newEx.setAttribute(tag, value);
				    }
			    }
			}
			newEx.setAttribute(ExifInterface.TAG_DATETIME,
					new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
			newEx.saveAttributes();
		} catch (IOException | IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
	}
	
	/**
	 * Returns a w by h ARGB bitmap with a filled oval in its top-left three quarters; 100x100
	 * gives the oval (0,0,75,75).
	 */
	private Bitmap makeSrc(int w, int h) {
	    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bm);
	    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	    p.setColor(0xFFFFCC44);
	    c.drawOval(new RectF(0, 0, w*3/4, h*3/4), p);
	    return bm;
	}
	
	public RectF getBitmapBounds() {
		return mBitmapBounds;
	}
	
	private void setOriginalBounds(Rect bounds) {
		mOriginaImagelBounds = bounds;
	}
	
	private class ParseDepthMapTask extends AsyncTask<Uri, Void, Boolean> {
		private long start;
		private long end;

		@Override
		protected Boolean doInBackground(Uri... params) {
			start = System.currentTimeMillis();
			Context context = FocusActivity.this;
			parseDepthMap(context, params[0]);
			mDepthData = mGDepthParser.getDisparity();
			mOtp = mGDepthParser.getOtp();
			mBlureLevelInImage = mGDepthParser.getBlurLevel();
			mVenderType = mGDepthParser.getVendorType();
			Bitmap originalBitmap = mGDepthParser.decodeOriginImage();
			if (originalBitmap == null) return Boolean.valueOf(false);
			int width = originalBitmap.getWidth();
			int height = originalBitmap.getHeight();
			int sizeSrc = width * height;
			int[] srcData = new int[sizeSrc];
			mYuvData = new byte[sizeSrc * 3 / 2];
			mYuvWidth = width;
			mYuvHeight = height;
			originalBitmap.getPixels(srcData, 0, width, 0, 0, width, height);
			argbToNV21(srcData, mYuvData, width, height);
			// The ARGB copy has already been converted, so the decoded original can be recycled.
			originalBitmap.recycle();
			 if (mYuvData != null && mDepthData != null) {
				 return Boolean.valueOf(true);
			 } else {
				 return Boolean.valueOf(false);
			 }
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			end = System.currentTimeMillis();
			Log.d(TAG, "parse xmp consume " + (end - start) + " ms");
			closeProgressDialog();
			if (result == null || !result) {
				mParseDepthMapTask = null;
				return;
			}
			mSeekBar.setProgress(mBlureLevelInImage);
			mBlurLevelText.setText(String.valueOf(mBlureLevelInImage));
			showSeekBar();
			mParseDepthMapTask = null;
		}
		
	}
	
	private Handler getHandler() {
		return mMainHandler;
	}

	public int getZoomOrientation() {
		return mZoomOrientation;
	}

	/**
	 * Each array holds x at index 0 and y at index 1; fractions are truncated toward zero.
	 */
	public void updateTouchPoint(float[] points, float[] center) {
		Point focusPoint = new Point();
		focusPoint.x = (int) points[0];
		focusPoint.y = (int) points[1];
		Point centerPoint = new Point();
		centerPoint.x = (int) center[0];
		centerPoint.y = (int) center[1];
		updateFocusPoint(focusPoint, centerPoint);
	}
	
	private class LoadBitmapTask extends AsyncTask<Uri, Boolean, Bitmap> {
		private int mBitmapSize;
		/**
		 * Captures the screen size on the main thread; onCreate has already measured it.
		 */
		public LoadBitmapTask() {
			mBitmapSize = getScreenMaxSize();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			// Loads from orignalBitmapUri rather than from the execute argument; both are the same
			// Uri in startLoadBitmap.
			return loadBitmap(orignalBitmapUri, mBitmapSize);
		}
		
		@Override
		protected void onProgressUpdate(Boolean... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(getApplicationContext(), "not depth Image" , Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mBaseBitmap = result;
			mDucalImageView.setOriginalBounds(mOriginaImagelBounds);
			mThumbnailBitmap = mBaseBitmap;
			mMainHandler.sendEmptyMessage(MainHandler.MSG_REDRAW);
		}
	}

	private void showSeekBar() {
		if (mSeekBarContainer.getVisibility() != View.VISIBLE) {
			mSeekBarContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelEdit:
			this.finish();
			break;
		case R.id.saveEdit:
			startSaveReFouceTask();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFutureDone(Future<Bitmap> future) {
		if (future != null) {
			if (future.isCancelled() || future.get() == null) {
				Log.d(TAG, "future is cancelled or get is null");
			} else {
				mMainHandler.sendEmptyMessage(MainHandler.MSG_REDRAW);
			}
		} else {
			Log.d(TAG, "future is null");
		}
	}
	
	/**
	 * Static, with a weak activity reference, so queued messages do not keep a destroyed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	public static class MainHandler extends Handler {
		final WeakReference<FocusActivity> mActivity;
		static final int MSG_REDRAW = 1;
		public MainHandler(FocusActivity activity, Looper looper) {
			super(looper);
			this.mActivity = new WeakReference<FocusActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			FocusActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch(msg.what) {
			case MSG_REDRAW:
				Bitmap resultBitmap = (Bitmap) msg.obj;
				// A missing or recycled result falls back to the base bitmap, so the view always
				// gets something to draw.
				if (resultBitmap != null && !resultBitmap.isRecycled()) {
					activity.updateThumbnailBitmap(resultBitmap);
				} else {
					activity.updateThumbnailBitmap(activity.mBaseBitmap);
				}
				activity.mDucalImageView.invalidate();
				break;
			}
		}
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG named IMG_, then yyyyMMdd_HHmmss, then _EDIT.jpg,
	 * under SAMPLE_PATH. It asks for a scan and sleeps 500 ms; failures are swallowed.
	 */
	private void saveBitmap2File(Bitmap result) {
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + "_EDIT.jpg";
		File cameraDir = new File(Environment.getExternalStorageDirectory() + "/SDE2_Bokeh_Sample");
		if (!cameraDir.exists()) {
			cameraDir.mkdirs();
		}
		String filePath = cameraDir.getAbsolutePath() + File.separator + name;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			MediaScannerConnection.scanFile(this, new String[] { filePath }, null, null);
			Thread.sleep(500);
		} catch (Exception e) {
			
		} finally {
			BitmapUtils.closeSilently(fos);
		}
	}
	
	private class SaveReFocusImageTask extends AsyncTask<Void, Void, Uri> {
		
		@Override
		protected Uri doInBackground(Void... params) {
			try {
				int width = mYuvWidth;
				int height = mYuvHeight;
				if (mDualCamPepresentation.isNil()) {
					mDualCamPepresentation.setPoint(mDualCamPepresentation.getPoint(), 
							new Point(mOriginaImagelBounds.centerX(), mOriginaImagelBounds.centerY()));
				}
				mDualCamPepresentation.getRealPoint();
				long startTime = System.currentTimeMillis();
				Log.d(TAG, "refocus consume " + (System.currentTimeMillis() - startTime) + "ms");
				saveYuvdata2jpg(mYuvData, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mResultUri;
		}
		
		@Override
		protected void onPostExecute(Uri uri) {
			if (uri != null) {
				Toast.makeText(mContext,
						R.string.save_best_selected_video_successful,
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK,
						new Intent().setData(uri));
			} else {
				Toast.makeText(mContext, R.string.filtershow_save_failed, Toast.LENGTH_SHORT).show();
			}
			closeProgressDialog();
			finish();
		}
		
		/**
		 * Compresses and then recycles the given bitmap, so the caller must not use it afterwards.
		 * It waits 300 ms after requesting a scan before querying; if the scanner has not added
		 * the row by then, null is returned.
		 */
		private Uri saveEditFile(Bitmap bitmap) {
			long start = System.currentTimeMillis();
			Uri resultUri = null;
			FileOutputStream fos = null;
			String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date(System.currentTimeMillis())) + "_EDIT.jpg";
			File cameraDir = new File(FocusActivity.this.cameraDir);
			if (!cameraDir.exists()) {
				cameraDir.mkdirs();
			}
			String filePath = cameraDir.getAbsolutePath() + File.separator + name;
			try {
				fos = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				bitmap.recycle();
				MediaScannerConnection.scanFile(FocusActivity.this,
						new String[] { filePath }, null, null);
				Thread.sleep(300);
				resultUri = getSavedFileUri(filePath);
			} catch (Exception e) {
				Log.e(TAG, "save depth image exception ", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			Log.d(TAG, "save depth edit image result uri is  " + resultUri
					+ " spend time " + (System.currentTimeMillis() - start));
			return resultUri;
		}
	}
	
	/**
	 * Turns the EXIF orientation into a rotation, with 270 expressed as -90; flips and other
	 * values leave it at 0. It then scales by the longer render side over newWidth: bounds of
	 * 1440x1920 with newWidth 960 give a scale of 2.
	 */
	private Matrix getRefocusMatrix(RectF renderBounds, int newWidth) {
		float renderSize = Math.max(renderBounds.width(),
				renderBounds.height());
		float rotation = 0;
		switch (mZoomOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = -90;
			break;
		}
		Matrix focusRotateMatrix = new Matrix();
		float scale = renderSize / newWidth;
		focusRotateMatrix.postRotate(rotation); 
		focusRotateMatrix.postScale(scale, scale);
		return focusRotateMatrix;
	}
	
	private void startSaveReFouceTask() {
		// The dialog cannot be cancelled, so it blocks further taps until the save task finishes
		// the activity.
		showProgressDialog(R.string.save);
		new SaveReFocusImageTask().execute();
	}
	
	/**
	 * The parser is created and parsed only once. A parser that exists but is invalid is not
	 * parsed again, and false is returned.
	 */
	private boolean parseDepthMap(Context context, Uri uri) {
		if (mGDepthParser != null && mGDepthParser.valid()) {
			return true;
		}
		if (mGDepthParser == null) {
			mGDepthParser = new GDepth.Parser();
			mGDepthParser.parse(context, uri);
		}
		return mGDepthParser.valid();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeProgressDialog();
		// Destroys the RenderScript objects and stops the worker thread. Clearing the field makes
		// later blur or focus updates skip posting.
		mRefocusTask.quit();
		mRefocusTask = null;
	}

}
