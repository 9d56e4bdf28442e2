/*
 * Feeds a grid RecyclerView with trashed media. Local items come from setData; cloud items are
 * merged by setCloudItems, where each new cloud batch first replaces the previous one and any
 * cloud item whose name is already listed is left out and recorded in deduplicationList. The
 * shared list mMeidaFilePathSet is sorted after every full load and copied into loadTrashItem, the
 * snapshot handed to the detail screen when a row is tapped. onBindViewHolder picks a thumbnail
 * loader per item kind (cloud URI, still image, video frame or animated GIF), sets a video or HDR
 * badge, and draws the selection overlay through pressUpdate. Selection lives in
 * actionModeSelectPaths and the statusInActionMode flag: a long press or startActionMode enters
 * the mode, taps then toggle items, and selection changes report counts back to the owning
 * fragment. setImage separately builds a stacked three-photo preview for a continuous folder on a
 * background thread.
 */
package com.syteza.gallery.trash;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.syteza.gallery.R;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.ThumbnailType;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.wasabeef.glide.transformations.CropTransformation;

public class LenovoTrashRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "LenovoTrashRecyclerListAdapter";
    /**
     * Rows in adapter order, holding both local TrashItem and CloudTrashItem objects; positions
     * passed to notify calls and onBindViewHolder index straight into it, and Collections.sort
     * relies on TrashItem's natural ordering.
     */
    List<TrashItem> mMeidaFilePathSet = new ArrayList<>();
    Map<String, TrashContinusFolder> mContinousFolder = new HashMap<>();
    Context mContext;
    /**
     * True while multi-select is active; onBindViewHolder and the click listeners read it to
     * decide between toggling selection and opening the detail screen.
     */
    boolean statusInActionMode = false;
    boolean actionModeSelectAll = false;
    /**
     * The cloud batch last passed to setCloudItems, duplicates included, kept so the next batch or
     * clearCloudItem can strip exactly those items; clearCloudItem sets it to null, which both
     * users check.
     */
    List<CloudTrashItem> oldCloudTrashList = new ArrayList<>();

    /**
     * Sorted copy of the rows taken at the end of setData and setCloudItems; deleteCloudItems and
     * clearCloudItem do not refresh it, so it can differ from the visible list until the next full
     * load.
     */
    private ArrayList<TrashItem> loadTrashItem = new ArrayList<>();
    private List<TrashItem> deduplicationList = new ArrayList<>();

    /**
     * Returns the live list itself, so callers see it change on the next setCloudItems or
     * clearCloudItem.
     */
    public List<TrashItem> getDeduplicationList() {
        return deduplicationList;
    }

    LenovoTrashListFragment mLenovoTrashListFragment;
    /**
     * Selected rows; contains and remove here go through TrashItem equality, and selectAllItems
     * fills it with every row.
     */
    List<TrashItem> actionModeSelectPaths = new ArrayList<>();
    List<TrashContinusFolder> actionModeSelectContinuousFolders = new ArrayList<>();
    private static final int TYPE_NORMAL_TRASH_ITEM = 0;
    private static final int TYPE_CONTINUOUS_TRASH_FOLDER = 1;

    /**
     * The context is the fragment's activity, so the fragment must already be attached when the
     * adapter is built.
     */
    public LenovoTrashRecyclerListAdapter(LenovoTrashListFragment lenovoTrashListFragment) {
        mContext = lenovoTrashListFragment.getActivity();
        mLenovoTrashListFragment = lenovoTrashListFragment;
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<TrashItem> getActionModeSelectPaths() {
        return actionModeSelectPaths;
    }

    public List<TrashContinusFolder> getActionModeSelectedContinuousFolders() {
        return actionModeSelectContinuousFolders;
    }

    /**
     * Because the loop variable is an int, List.remove(int) is chosen and removal is by index.
     * Positions are applied one at a time against the shrinking list: removing [2, 5] from ten
     * rows removes original rows 2 and 6.
     */
    public void deleteCloudItems(List<Integer> cloudItemPositions) {
        Log.d(TAG, " deleteCloudItems cloudsize: " + cloudItemPositions.size() + " size: " + mMeidaFilePathSet.size());
        for (int pairPosition : cloudItemPositions) {
            mMeidaFilePathSet.remove(pairPosition);
            notifyItemRemoved(pairPosition);
        }
    }
    /**
     * Merges one cloud batch into the rows; the nested loop compares names only, so a cloud item
     * is added to removeRepetitiveList once for every listed item with the same name.
     */
    public void setCloudItems(List<CloudTrashItem> cloudItemList) {
        Log.d(TAG, " setCloudItems cloudsize: " + cloudItemList.size()
                + " size: " + mMeidaFilePathSet.size());

        if (mMeidaFilePathSet != null) {

            if (oldCloudTrashList != null) {
                mMeidaFilePathSet.removeAll(oldCloudTrashList);//清除上次加载的云端数据，避免重复项
            }

            // Worked case: rows a.jpg and b.jpg with cloud batch b.jpg and c.jpg flags the cloud
            // b.jpg, and after the add and removeAll below the rows hold a.jpg, b.jpg and the
            // cloud c.jpg.
            List<TrashItem> removeRepetitiveList = new ArrayList<>();
            for (CloudTrashItem cloudItem : cloudItemList) {
                for (TrashItem localItem : mMeidaFilePathSet) {
                    if (localItem.getName().equals(cloudItem.getName())) {
                        Log.i("TrashDebug","重复项... " + cloudItem.getName());
                        removeRepetitiveList.add(cloudItem);
                    }
                }
            }
            // deduplicationList holds the twins of the current cloud batch only.
            deduplicationList.clear();
            deduplicationList.addAll(removeRepetitiveList);

            // Appending the whole batch and then removing the flagged items leaves only cloud
            // items with a name not already present.
            mMeidaFilePathSet.addAll(cloudItemList);
            mMeidaFilePathSet.removeAll(removeRepetitiveList);

            // These counts feed only the log line below.
            int local = 0;
            int cloudyCunt = 0;
            for (TrashItem trashItem : mMeidaFilePathSet) {
                if (trashItem.isCloudyItem()) {
                    cloudyCunt++;
                } else
                    local++;
            }
            Log.i("TrashDebug", "setCloudItems  本地  " + local + "  云端 " + cloudyCunt);

            // On the main thread the sort below finishes before the next layout pass, so rows bind
            // in sorted order even though the notify comes first.
            notifyDataSetChanged();

            Collections.sort(mMeidaFilePathSet);
        }
        // Stores the caller's list as given, duplicates included, to be removed wholesale on the
        // next call.
        oldCloudTrashList = cloudItemList;

        if (mMeidaFilePathSet != null) {
            // Refreshes the detail-screen snapshot from the freshly sorted rows.
            loadTrashItem.clear();
            loadTrashItem.addAll(mMeidaFilePathSet);
            android.util.Log.i(TAG, "setCloudItems: loadTrashItem  "+loadTrashItem.size());
        }
    }

    /**
     * Drops the last cloud batch and its duplicate record; nulling oldCloudTrashList makes a
     * repeated call or the next setCloudItems skip the removal step.
     */
    public void clearCloudItem() {
        android.util.Log.d(TAG, " clearCloudItem");
        if (mMeidaFilePathSet != null) {
            if (oldCloudTrashList != null) mMeidaFilePathSet.removeAll(oldCloudTrashList);
            deduplicationList.clear();
            notifyDataSetChanged();
        }
        oldCloudTrashList = null;
    }

    /**
     * Replaces every row with the given items; cloud bookkeeping and the selection are left
     * untouched, so a later setCloudItems still tries to remove the previous batch from the new
     * rows.
     */
    protected void setData(List<TrashItem> trashItemList) {
        Log.d(TAG, " before filter setData mMeidaFilePathSet.size(): " + trashItemList.size());
        mMeidaFilePathSet.clear();
        mMeidaFilePathSet.addAll(trashItemList);
        Log.d(TAG, " after filter setData mMeidaFilePathSet.size(): " + mMeidaFilePathSet.size());
        Log.d(TAG, " after filter setData mContinousFolder.size(): " + mContinousFolder.size());

        notifyDataSetChanged();
        Collections.sort(mMeidaFilePathSet);
        if (mMeidaFilePathSet != null) {
            loadTrashItem.clear();
            loadTrashItem.addAll(mMeidaFilePathSet);

        }
    }

    /**
     * viewType is ignored: every row uses the same layout and holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lenovo_trash_list_item, parent, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mMeidaFilePathSet.size() < position) {
            return;
        }

        TrashItem trashItem = mMeidaFilePathSet.get(position);
        // Stores the current index in the item; it goes stale after a sort or removal until the
        // row is bound again.
        trashItem.setPosition(position);

        String old_full_path = mMeidaFilePathSet.get(position).getOld_full_path();
        ItemHolder itemHolder = (ItemHolder) holder;
        // Local copy of the holder's cell width so the video enlargement below does not alter the
        // holder's own value.
        int mItemW = itemHolder.mItemW;
        if (trashItem.isCloudyItem()) {
            // Builds CLOUD_TRASH_URI/<id>?thumbnail_type=<ordinal of SMALLER_THUMBNAIL>, which
            // Glide resolves through the content resolver.
            Uri uri = ContentUris.appendId(CloudManager.CLOUD_TRASH_URI.buildUpon(), trashItem.getId())
                    .appendQueryParameter("thumbnail_type", String.valueOf(ThumbnailType.SMALLER_THUMBNAIL.ordinal()))
                    .build();

            // For cloud items the kind comes only from the file-name extension; anything isImage
            // rejects gets the plain video badge, and cloud items never get the HDR badge.
            if (!isImage(mMeidaFilePathSet.get(position).getName())) {
                itemHolder.video_icon.setVisibility(View.VISIBLE);
                itemHolder.video_HDR_icon.setVisibility(View.GONE);
            } else {
                itemHolder.video_icon.setVisibility(View.GONE);
                itemHolder.video_HDR_icon.setVisibility(View.GONE);
            }

            Glide.with(mContext).load(uri).diskCacheStrategy(DiskCacheStrategy.ALL).into(itemHolder.img);  //云端缩略图加载
            CloudTrashItem cloudTrashItem = (CloudTrashItem) trashItem;
            // One day or less uses the singular string and more uses the plural: 1 gives "1" plus
            // trash_day, 5 gives "5" plus trash_days, and 0 is also singular.
            itemHolder.left_date.setText(cloudTrashItem.getReminderDays() <= 1 ?
                    cloudTrashItem.getReminderDays() + mContext.getResources().getString(R.string.trash_day) :
                    cloudTrashItem.getReminderDays() + mContext.getResources().getString(R.string.trash_days));
        } else {

            if (!trashItem.isImage()) {
                // isHDRVideo runs a ContentResolver query on every bind of a local video.
                if (isHDRVideo(old_full_path)) {
                    itemHolder.video_HDR_icon.setVisibility(View.VISIBLE);
                    itemHolder.video_icon.setVisibility(View.GONE);
                } else {
                    itemHolder.video_HDR_icon.setVisibility(View.GONE);
                    itemHolder.video_icon.setVisibility(View.VISIBLE);
                }
            } else {
                itemHolder.video_HDR_icon.setVisibility(View.GONE);
                itemHolder.video_icon.setVisibility(View.GONE);
            }

            // Three loaders: non-GIF still images are cropped to an mItemW square; videos get a
            // frame cropped to the enlarged size and cached as the transformed result; GIFs play
            // animated with each frame center-cropped and the source cached.
            if (!isGifImage(old_full_path) && trashItem.isImage()) {
                Glide.with(mContext).load(Uri.fromFile(new File(old_full_path))).asBitmap()
                        .transform(new CropTransformation(mContext, mItemW, mItemW)).into(itemHolder.img);
            } else if (!isGifImage(old_full_path) && !trashItem.isImage()) {
                //视频缩略图加载时增大尺寸提高清晰度
                if (mLenovoTrashListFragment.isLandScreen()) {
                    // With a 340 px cell, the video frame is requested at 540 px in landscape and
                    // 440 px in portrait, then scaled down into the view.
                    mItemW = mItemW + 200;
                } else {
                    mItemW = mItemW + 100;
                }
                Glide.with(mContext).load(Uri.fromFile(new File(old_full_path))).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .transform(new CropTransformation(mContext, mItemW, mItemW)).into(itemHolder.img);
            } else {
                Glide.with(mContext).load(Uri.fromFile(new File(old_full_path))).asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).transformFrame(new CropTransformation(mContext, mItemW, mItemW, CropTransformation.CropType.CENTER)).into(itemHolder.img);
            }
            // The timestamp field is shown as the remaining day count with the same
            // singular/plural rule as the cloud branch.
            itemHolder.left_date.setText(Integer.valueOf(trashItem.getTimestamp()) <= 1 ?
                    trashItem.getTimestamp() + mLenovoTrashListFragment.getResources().getString(R.string.trash_day) :
                    trashItem.getTimestamp() + mLenovoTrashListFragment.getResources().getString(R.string.trash_days));
        }

        // The four action-mode branches depend only on whether the item is selected, not on
        // actionModeSelectAll. Selected rows show the check icon with a full mask, unselected rows
        // show the empty circle with a bottom strip, and outside the mode both icons are hidden.
        if (actionModeSelectPaths.contains(trashItem) && statusInActionMode && actionModeSelectAll) {
            itemHolder.un_selection_part.setVisibility(View.GONE);
            itemHolder.actionModeIcon.setVisibility(View.VISIBLE);
            pressUpdate(itemHolder.view_selector, itemHolder.visible_layout, false);

        } else if (actionModeSelectPaths.contains(trashItem) && statusInActionMode && !actionModeSelectAll) {
            itemHolder.un_selection_part.setVisibility(View.GONE);
            itemHolder.actionModeIcon.setVisibility(View.VISIBLE);
            pressUpdate(itemHolder.view_selector, itemHolder.visible_layout, false);

        } else if (!actionModeSelectPaths.contains(trashItem) && statusInActionMode && !actionModeSelectAll) {
            itemHolder.un_selection_part.setVisibility(View.VISIBLE);
            itemHolder.actionModeIcon.setVisibility(View.GONE);
            pressUpdate(itemHolder.view_selector, itemHolder.visible_layout, true);
        } else if (!actionModeSelectPaths.contains(trashItem) && statusInActionMode && actionModeSelectAll) {
            itemHolder.un_selection_part.setVisibility(View.VISIBLE);
            itemHolder.actionModeIcon.setVisibility(View.GONE);
            pressUpdate(itemHolder.view_selector, itemHolder.visible_layout, true);
        } else {
            pressUpdate(itemHolder.view_selector, itemHolder.visible_layout, true);
            itemHolder.actionModeIcon.setVisibility(View.GONE);
            itemHolder.un_selection_part.setVisibility(View.GONE);
        }
        // Listeners are recreated on every bind and capture this bind's trashItem and position.
        itemHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusInActionMode) {
                    // Selection follows the icon: visibility is flipped first, and the new state
                    // decides whether the item joins or leaves actionModeSelectPaths, so the icon
                    // and the list must stay in step.
                    int vsb = ((ItemHolder) holder).actionModeIcon.getVisibility();
                    ((ItemHolder) holder).actionModeIcon.setVisibility(vsb == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (((ItemHolder) holder).actionModeIcon.getVisibility() == View.VISIBLE) {
                        actionModeSelectPaths.add(trashItem);
                        informSelectedPhotoCount();

                        ((ItemHolder) holder).un_selection_part.setVisibility(View.GONE);
                        pressUpdate(((ItemHolder) holder).view_selector, ((ItemHolder) holder).visible_layout, false);

                    } else {
                        actionModeSelectPaths.remove(trashItem);
                        informSelectedPhotoCount();

                        ((ItemHolder) holder).un_selection_part.setVisibility(View.VISIBLE);
                        pressUpdate(((ItemHolder) holder).view_selector, ((ItemHolder) holder).visible_layout, true);
                    }

                } else {
                    //点击进入详情页 LenovoTrashDetailActivity

                    Intent intent = new Intent();
                    intent.setClass(mContext, LenovoTrashDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The full snapshot goes to the detail fragment through a static setter rather
                    // than the Intent; only the tapped item and its row index plus one (row 0
                    // sends 1) travel in the bundle.
                    LenovoTrashDetailFragment.setData(loadTrashItem);
                    bundle.putParcelable("com.syteza.gallery.trash_item", trashItem);//设置parcelable对象参数
                    bundle.putInt("position", position + 1);
                    intent.putExtra("trash_bundle", bundle);
                    mContext.startActivity(intent);

                }
            }
        });
        // Returning true consumes the long press, so the click listener does not also fire. Inside
        // action mode a long press does nothing more.
        itemHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!statusInActionMode) {
                    // The flag is set before the fragment starts its action mode, and this row is
                    // toggled; its icon was hidden outside the mode, so it becomes selected.
                    statusInActionMode = true;
                    mLenovoTrashListFragment.startActionMode();
                    int vsb = ((ItemHolder) holder).actionModeIcon.getVisibility();
                    ((ItemHolder) holder).actionModeIcon.setVisibility(vsb == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (((ItemHolder) holder).actionModeIcon.getVisibility() == View.VISIBLE) {
                        actionModeSelectPaths.add(trashItem);

                        ((ItemHolder) holder).un_selection_part.setVisibility(View.GONE);
                        pressUpdate(((ItemHolder) holder).view_selector, ((ItemHolder) holder).visible_layout, false);
                    } else {
                        actionModeSelectPaths.remove(trashItem);

                        ((ItemHolder) holder).un_selection_part.setVisibility(View.VISIBLE);
                        pressUpdate(((ItemHolder) holder).view_selector, ((ItemHolder) holder).visible_layout, true);
                    }
                }
                return true;
            }
        });
    }

    /**
     * 根据选择状态刷新选中的色块
     *
     * @param view_selector
     */
    private void pressUpdate(View view_selector, RelativeLayout rl, boolean clickPic) {
        int color = mContext.getColor(R.color.trash_mask_color);

        // The cast requires view_selector to sit in a RelativeLayout. clickPic true gives a mask
        // strip of trash_press_black_height with visible_layout shown; false stretches the mask
        // over the whole cell and hides visible_layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view_selector.getLayoutParams();

        params.height = (int) view_selector.getContext().getResources().getDimension(R.dimen.trash_press_black_height);
        rl.setVisibility(View.VISIBLE);

        if (!clickPic) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rl.setVisibility(View.GONE);
        }

        view_selector.setLayoutParams(params);
        view_selector.setBackgroundColor(color);


    }


    /**
     * Matches only all-lowercase or all-uppercase extensions, so a name ending in ".Gif" is not
     * treated as a GIF.
     */
    boolean isGifImage(String path) {
        return path.endsWith(".gif") || path.endsWith(".GIF");
    }

    /**
     * Same case rule as isGifImage: an extension in mixed case such as ".Jpg" fails, and the cloud
     * branch then badges the item as a video.
     */
    boolean isImage(String path) {
        return path.endsWith(".jpg") || path.endsWith(".jpeg")
                || path.endsWith(".png") || path.endsWith(".dng")
                || path.endsWith(".bmp") || path.endsWith(".webp")
                || path.endsWith(".svg") || path.endsWith(".avif")
                || path.endsWith(".jpg".toUpperCase()) || path.endsWith(".jpeg".toUpperCase())
                || path.endsWith(".png".toUpperCase()) || path.endsWith(".dng".toUpperCase())
                || path.endsWith(".bmp".toUpperCase()) || path.endsWith(".webp".toUpperCase())
                || path.endsWith(".svg".toUpperCase()) || path.endsWith(".avif".toUpperCase())
                || isGifImage(path);    //最后加入gif
    }

    /**
     * 设置垃圾站连续文件夹
     * @param subItems
     * @param imageView
     */
    public void setImage(List<TrashItem> subItems, ImageView imageView) {
        // Builds a stacked three-photo preview for a continuous folder. Glide's into(width,
        // height).get() blocks until each load finishes, so the work runs on a new thread and only
        // the final setImageDrawable is posted to the view's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String path0 = "";
                String path1 = "";
                String path2 = "";
                // Each path is TRASH_DIRECTORY_PATH plus the item's folder name, a slash and its
                // file name. With fewer than three items the last path repeats: two items give
                // path0, path1, path1, and one item gives path0 three times.
                if (subItems.size() >= 3) {
                    path0 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(0).getContinousFolderName() + "/" + subItems.get(0).getName();
                    path1 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(1).getContinousFolderName() + "/" + subItems.get(1).getName();
                    path2 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(2).getContinousFolderName() + "/" + subItems.get(2).getName();
                } else if (subItems.size() == 1) {
                    path0 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(0).getContinousFolderName() + "/" + subItems.get(0).getName();

                    path1 = path0;
                    path2 = path0;
                } else if (subItems.size() == 2) {
                    path0 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(0).getContinousFolderName() + "/" + subItems.get(0).getName();
                    path1 = GalleryContract.TrashFiles.TRASH_DIRECTORY_PATH + subItems.get(1).getContinousFolderName() + "/" + subItems.get(1).getName();

                    path2 = path1;
                }

                float dp90 = 90;
                // 90 dp converted to pixels; at density 3.0 this is 270 px, so the three widths
                // are 270, 255 and 240.
                int dimension90 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp90, mContext.getResources().getDisplayMetrics());
                int itemImageWidth0 = dimension90;
                int itemImageWidth1 = dimension90 - 15;
                int itemImageWidth2 = dimension90 - 30;

                try {
                    // All three photos are loaded as full 90 dp center-cropped squares; the layer
                    // sizes below then scale each one to its slot.
                    GlideDrawable drawable0 = Glide.with(mContext)
                            .load(Uri.fromFile(new File(path0)))
                            .bitmapTransform(new CropTransformation(mContext, itemImageWidth0, itemImageWidth0, CropTransformation.CropType.CENTER))
                            .into(itemImageWidth0, itemImageWidth0).get();
                    GlideDrawable drawable1 = Glide.with(mContext)
                            .load(Uri.fromFile(new File(path1)))
                            .bitmapTransform(new CropTransformation(mContext, itemImageWidth0, itemImageWidth0, CropTransformation.CropType.CENTER))
                            .into(itemImageWidth0, itemImageWidth0).get();
                    GlideDrawable drawable2 = Glide.with(mContext)
                            .load(Uri.fromFile(new File(path2)))
                            .bitmapTransform(new CropTransformation(mContext, itemImageWidth0, itemImageWidth0, CropTransformation.CropType.CENTER))
                            .into(itemImageWidth0, itemImageWidth0).get();

                    // Plain white ARGB_4444 bitmaps used as separator layers between the photos.
                    Bitmap bitmap1 = Bitmap.createBitmap(itemImageWidth0, itemImageWidth0, Bitmap.Config.ARGB_4444);
                    bitmap1.eraseColor(Color.WHITE);
                    Bitmap bitmap2 = Bitmap.createBitmap(itemImageWidth0, itemImageWidth0, Bitmap.Config.ARGB_4444);
                    bitmap2.eraseColor(Color.WHITE);

                    BitmapDrawable bd1 = new BitmapDrawable(bitmap1);
                    BitmapDrawable bd2 = new BitmapDrawable(bitmap2);
                    // LayerDrawable draws in array order, so photo2 is on top, and each white
                    // layer sits just under the photo that follows it.
                    final Drawable[] layers = {drawable0, bd1, drawable1, bd2, drawable2};
                    final LayerDrawable ld = new LayerDrawable(layers);
                    //19 = Gravity.CENTER_VERTICAL | Gravity.LEFT      3 = Gravity.LEFT
                    ld.setLayerGravity(0, 19);
                    ld.setLayerGravity(1, 19);
                    ld.setLayerGravity(2, 19);
                    ld.setLayerGravity(3, 19);
                    ld.setLayerGravity(4, 3);

                    // At 270 px: photo0 is 270x240, white 257x255, photo1 255x255, white 242x270,
                    // photo2 240x270. Each white layer is 2 px wider than the photo above it,
                    // leaving a thin white edge on its right.
                    ld.setLayerWidth(0, itemImageWidth0);
                    ld.setLayerWidth(1, dimension90 - 13);
                    ld.setLayerWidth(2, itemImageWidth1);
                    ld.setLayerWidth(3, dimension90 - 28);
                    ld.setLayerWidth(4, itemImageWidth2);

                    ld.setLayerHeight(0, itemImageWidth2);
                    ld.setLayerHeight(1, itemImageWidth1);
                    ld.setLayerHeight(2, itemImageWidth1);
                    ld.setLayerHeight(3, itemImageWidth0);
                    ld.setLayerHeight(4, itemImageWidth0);
                    // Views may only be touched on their UI thread, so the finished drawable is
                    // posted back to the ImageView.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("testwawa", " ld!=null:" + (ld != null));
                            imageView.setImageDrawable(ld);

                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mMeidaFilePathSet == null ? 0 : mMeidaFilePathSet.size();
    }

    /**
     * Enters multi-select without clearing the selection, so an item picked by the long press
     * stays selected, then rebinds every row to show the selection circles.
     */
    public void startActionMode() {
        statusInActionMode = true;
        actionModeSelectAll = false;
        informSelectedPhotoCount();
        notifyDataSetChanged();
    }

    /**
     * Selects every row, cloud items included, by copying the whole list into the selection.
     */
    public void selectAllItems() {
        actionModeSelectAll = true;
        actionModeSelectPaths.clear();
        actionModeSelectPaths.addAll(mMeidaFilePathSet);
        informSelectedPhotoCount();
        notifyDataSetChanged();
    }

    /**
     * Reports the selected count and the total row count, in that order, to the fragment.
     */
    private void informSelectedPhotoCount() {
        mLenovoTrashListFragment.informSelectedPhotoCount(actionModeSelectPaths.size(), mMeidaFilePathSet.size());
    }

    /**
     * Clears the selection but stays in action mode, so rows rebind with empty circles.
     */
    public void deselectAllItems() {
        actionModeSelectAll = false;
        actionModeSelectPaths.clear();
        informSelectedPhotoCount();
        notifyDataSetChanged();
    }

    /**
     * Leaves multi-select, clears the selection and rebinds so all overlays are hidden again.
     */
    public void destoryActionMode() {
        statusInActionMode = false;
        actionModeSelectAll = false;
        actionModeSelectPaths.clear();
        informSelectedPhotoCount();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views and a square cell size computed once, when the holder is created,
     * from the orientation at that moment; holders created before a rotation keep the old size.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout mainLayout;
        protected ImageView img;
        protected TextView left_date;
        protected ImageView actionModeIcon;
        protected int spanCount;
        protected int mItemW;
        protected ImageView video_icon;
        protected ImageView video_HDR_icon;
        protected ImageView un_selection_part;
        protected View view_selector;
        protected RelativeLayout visible_layout;

        public ItemHolder(View itemView) {
            super(itemView);
            this.mainLayout = itemView.findViewById(R.id.item_layout);
            this.actionModeIcon = itemView.findViewById(R.id.action_mode_icon);
            this.img = itemView.findViewById(R.id.img);
            this.left_date = itemView.findViewById(R.id.left_date);
            this.video_icon = itemView.findViewById(R.id.video_icon);
            this.video_HDR_icon = itemView.findViewById(R.id.video_HDR_icon);
            this.un_selection_part = itemView.findViewById(R.id.un_selection_part);
            this.view_selector = itemView.findViewById(R.id.view_selector);
            this.visible_layout = itemView.findViewById(R.id.visible_layout);
            resetWH(mainLayout);
        }

        /**
         * Cell side is screen width divided by the column count, minus the spacing, in integer
         * pixels: 1080 px over 4 columns with 12 px spacing gives 270 - 12 = 258. The margins add
         * half the spacing on the left and the full spacing below.
         */
        private void resetWH(RelativeLayout rl) {
            if (rl == null) {
                return;
            }
            Context context = rl.getContext();
            Configuration orientation = context.getResources().getConfiguration();
            boolean isLandScreen = orientation.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
            Resources res = rl.getResources();
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int spaceWidth = res.getDimensionPixelSize(R.dimen.trash_item_interval);
            if (isLandScreen) {
                this.spanCount = res.getInteger(R.integer.local_time_album_cols_land);
            } else {
                this.spanCount = res.getInteger(R.integer.local_time_album_cols_port);
            }

            this.mItemW = (screenWidth / spanCount) - spaceWidth;

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) rl.getLayoutParams();
            layoutParams.width = mItemW;
            layoutParams.height = mItemW;
            layoutParams.setMargins(spaceWidth / 2, 0, 0, spaceWidth);
            rl.setLayoutParams(layoutParams);
        }
    }


    /**
     * 将自生发光的视频 再额外提供标识符
     *
     * @param path
     * @return
     */
    private boolean isHDRVideo(String path) {
        // Maps a trashed video path back to a path without the trash prefix and checks the
        // ShadowVideoShips row with that DATA value. A camera path such as
        // /s/DCIM/Camera/.trashed-N-VID_a.mp4 becomes /s/DCIM/Camera/VID_a.mp4, and a group path
        // /s/X/<group marker>/g/VID_a.mp4 becomes /s/X/VID_a.mp4.
        Cursor shadowsCursor = null;
        try {
            String newString = "";
            if (path.indexOf("/DCIM/Camera") != -1 && path.indexOf("-VID_") != -1 && !path.contains("ZuiGalleryGroup")) {  //本地视频  过滤掉影集里的视频
                // A camera path without ".trashed-" makes indexOf return -1 and substring throw;
                // the catch below turns that into false.
                String originId = path.substring(0, path.indexOf(".trashed-"));
                String newId = originId + path.substring(path.indexOf("VID"), path.length());
                newString = newId;
            } else if (path.indexOf("ZuiGalleryGroup/") != -1 && path.indexOf("VID_") != -1) { //影集里的视频
                String s = path.substring(path.indexOf("VID_"), path.length());
                newString = path.substring(0, path.indexOf("ZuiGalleryGroup/")) + s;
            }
            shadowsCursor = mContext.getContentResolver().
                    query(GalleryContract.ShadowVideoShips.CONTENT_URI,
                            GalleryContract.ShadowVideoShips.PROJECTIONS, MediaStore.Files.FileColumns.DATA + "=? ",
                            new String[]{newString},
                            null);
            if (shadowsCursor != null && shadowsCursor.moveToFirst()) {
                // Column index 2 is positional, so it depends on the order of
                // ShadowVideoShips.PROJECTIONS, and only the first matching row is checked.
                int shadow = shadowsCursor.getInt(2);
                if (shadow == 13) {  //这个视频存在自生发光
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.i("LenovoTrashRecyclerListAdapter", "isHdrVideo: " + e.getMessage());
        } finally {
            // The cursor is closed here on every exit, including the early return true.
            if (shadowsCursor != null) {
                shadowsCursor.close();
            }
        }
        return false;
    }

    /**
     * Public pass-through that forces a full rebind of every row.
     */
    public void notFyChanged() {
        notifyDataSetChanged();
    }

}
