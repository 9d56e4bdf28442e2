/*
 * Draws a horizontal strip of trash thumbnails from one continuous-shot folder and slides it so
 * the selected shot sits in the middle of the view. setData stitches every image into one wide
 * bitmap off the main thread, one equal-width cell per item, and stores it for onDraw.
 * setCurrentIndex only changes which cell is centred and redraws. The cell width and subsampling
 * factor come from the first item and are reused for the rest, and the item list is kept so onDraw
 * can split the strip back into cells.
 */
package com.syteza.gallery.trash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.Log;

import java.util.List;

public class ContinuousThumbnailSlidingView extends View{

    private static final String TAG = "ContinuousThumbnailSlidingView";
    /**
     * Null until the background stitch finishes, and onDraw draws nothing before then.
     */
    private Bitmap longThubmnailsBitmap = null;
    private List<TrashItem> itemList;
    private int mCurrentPosition = 0;
    /**
     * Strip height in pixels (100 dp) and view width taken as the full screen width. Both stay 0
     * until initParameter runs.
     */
    private int height = 0;
    private int width =0;


    public ContinuousThumbnailSlidingView(Context context) {
        super(context);
        initParameter(context);
    }

    public ContinuousThumbnailSlidingView(Context context,AttributeSet attrs) {
        super(context,attrs);

    }

    public ContinuousThumbnailSlidingView(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        initParameter(context);
    }

    public ContinuousThumbnailSlidingView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
        initParameter(context);
    }

    private void initParameter(Context context){
        // Returns early once both sizes are known, so repeated calls from constructors and the
        // background task keep the first values.
        if (height >= 1 && width >= 1) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        height = (int)(100*density);
        width = context.getResources().getDisplayMetrics().widthPixels;
    }

    //根据TrashItem集合,合成大图不允许在主线程中执行,因此开辟AsyncTask
    public void setData(final List<TrashItem> trashItemList){
        if (trashItemList == null || trashItemList.size() == 0) {
            return;
        }
        itemList = trashItemList;
        new AsyncTask<List<TrashItem>,Void,Bitmap>(){

            @Override
            protected Bitmap doInBackground(List<TrashItem>... params) {
                // The two-argument constructor does not set the sizes, so they are filled here on
                // first use.
                if (height < 1 || width < 1) {
                    initParameter(getContext());
                }
                List<TrashItem> list = params[0];
                if (list.size() < 1) {
                    return null;
                }
                Bitmap result = null;
                int singleThumbnailWidth = 0;
                //一次压缩图片
                int scale = 0;
                Canvas canvas = null;
                String path = null;
                BitmapFactory.Options options = null;
                for (int i = 0; i < list.size(); i++) {
                    //获取所有图片的地址
                    path = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + list.get(i).getContinousFolderName() + "/" + list.get(i).getName();
                    if (i == 0) {
                        //初始化大图参数
                        int rotatedBitmapHeight = list.get(i).getHeight();
                        int rotatedBitmapWidth = list.get(i).getWidth();
                        if (list.get(i).getRotation() == 90 || list.get(i).getRotation() == 270) {
                            rotatedBitmapHeight = list.get(i).getWidth();
                            rotatedBitmapWidth = list.get(i).getHeight();
                        }
                        Log.d(TAG, "rotated bitmap height" + rotatedBitmapHeight + " width:" + rotatedBitmapWidth +" roataion:"+list.get(i).getRotation());

                        //决定每张Item的宽度
                        double rate = (double) rotatedBitmapWidth / rotatedBitmapHeight;
                        Log.d(TAG, "height" + height + " rate:" + rate);
                        // The cell width keeps the first image's aspect ratio at the strip height.
                        // For example, a 4000x3000 image with rotation 0 and a 300 px strip gives
                        // rate 1.333 and a 400 px cell.
                        if(singleThumbnailWidth == 0){
                            singleThumbnailWidth = (int) (height * rate);
                        }
                        Log.d(TAG, "singleThumbnailWidth" + singleThumbnailWidth + " list.size():" + list.size() + " list.size():" + list.size());
                        // One cell per item, so five items with 400 px cells give a 2000x300
                        // bitmap.
                        result = Bitmap.createBitmap(singleThumbnailWidth * list.size(), height, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(result);
                        //一次压缩图片
                        if (scale == 0) {
                            // Integer ratio of the first image's width to the cell width, for
                            // example 4000 / 400 = 10, used as inSampleSize for every decode. A
                            // result of 0 for a narrow image leaves decoding at full size.
                            scale = rotatedBitmapWidth / singleThumbnailWidth;
                        }
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        // The first image is scaled into the first cell rect, like later images.
                        Rect firstRect = new Rect(0, 0, singleThumbnailWidth, height);
                        Bitmap first = BitmapFactory.decodeFile(path, options);
                        if (first != null) {
                            canvas.drawBitmap(BitmapUtils.rotateBitmap(first, list.get(i).getRotation(), false), null, firstRect, null);
                        }

                    } else {
                        //沿用第一张图片的压缩比例
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        Bitmap decoded = BitmapFactory.decodeFile(path, options);
                        if (decoded == null) {
                            // A file that cannot be decoded is skipped, leaving its cell empty
                            // while later items keep their own slots.
                            continue;
                        }
                        Bitmap bit = BitmapUtils.rotateBitmap(decoded, list.get(i).getRotation(), false);
                        Log.d(TAG, "fengle height" + bit.getHeight() + " width:" + bit.getWidth() + " i:" + i);
                        Rect rect = new Rect();
                        // Cell i spans i*cellWidth to (i+1)*cellWidth, so item 2 with 400 px cells
                        // covers 800 to 1200.
                        rect.set(i * singleThumbnailWidth, 0, (i + 1) * singleThumbnailWidth, height);
                        canvas.drawBitmap(bit, null, rect, null);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap == null){
                    return;
                }
                // Assigned on the main thread only once stitching is complete, so onDraw never
                // sees a partly built strip.
                longThubmnailsBitmap = bitmap;
                Log.d(TAG, "result height" + longThubmnailsBitmap.getHeight() + " width:" + longThubmnailsBitmap.getWidth());
                invalidate();
            }
        }.execute(trashItemList);

    }

    public void setCurrentIndex(int position){
        // Negative positions are ignored and the previous index is kept.
        if (position < 0) {
            return;
        }
        mCurrentPosition = position;
        //refresh
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (longThubmnailsBitmap == null) {
            return;
        }
        int size = itemList.size();
        // Recovers the cell width by dividing the strip width by the item count.
        int singleWidth = longThubmnailsBitmap.getWidth() / size;
        Matrix matrix = new Matrix();
        // Shifts the strip so the centre of the current cell lands at half the view width. For
        // example, width 1080, cell 400 and position 2 give 540 - 800 - 200 = -460, which moves
        // cell 800..1200 to 340..740.
        matrix.postTranslate( width/2 - mCurrentPosition * singleWidth -singleWidth/2, 0);
        canvas.drawBitmap(longThubmnailsBitmap,matrix,null);
    }
}
