package com.syteza.gallery.trash;

import android.content.ContentUris;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.ThumbnailType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the trash detail screen, one picture per trashed item: a local item from its trashed
 * file (old_full_path), a cloud item from the cloud recycle bin's larger thumbnail. The page
 * that becomes primary is reported to the fragment as its current item.
 */
public class TrashPreviewPagerAdapter extends PagerAdapter {
    private final List<TrashItem> mItems = new ArrayList<>();
    private final LenovoTrashDetailFragment mFragment;
    private View mCurrentView;

    public TrashPreviewPagerAdapter(LenovoTrashDetailFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Copies the items, so clearing the caller's list later does not change the pages.
     */
    public void setData(List<TrashItem> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public List<TrashItem> getData() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(container.getContext()).load(getUri(mItems.get(position))).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (mCurrentView != object) {
            mCurrentView = (View) object;
            TrashItem item = mItems.get(position);
            mFragment.setCurrentImagePath(item.isCloudyItem() ? getUri(item).toString() : item.getOld_full_path());
            mFragment.setCurrentTrashItem(item);
            mFragment.setCurrentImagePosition(position + 1);
            mFragment.dismissProgressDialog();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private static Uri getUri(TrashItem item) {
        if (item.isCloudyItem()) {
            return ContentUris.appendId(CloudManager.CLOUD_TRASH_URI.buildUpon(), item.getId())
                    .appendQueryParameter("thumbnail_type", String.valueOf(ThumbnailType.LARGER_THUMBNAIL.ordinal()))
                    .build();
        }
        return Uri.fromFile(new File(item.getOld_full_path()));
    }
}
