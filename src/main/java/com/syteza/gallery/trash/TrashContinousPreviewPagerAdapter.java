/*
 * Supplies one ImageView per ViewPager page for the images of one continuous-shot group in the
 * trash. Each page loads its file with Glide from the trash directory, under the item's group
 * folder and name. Whenever the pager settles on a new primary page, the adapter passes that
 * page's path, item and position back to the owning fragment. setData replaces the whole backing
 * list and tells the pager to rebuild.
 */
package com.syteza.gallery.trash;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.syteza.gallery.database.GalleryContract.TrashFiles;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashContinousPreviewPagerAdapter extends PagerAdapter {
    private static final String TAG = "TrashContinousPreviewPagerAdapter";
    /**
     * Last page reported as primary, compared by identity so repeated reports are skipped.
     */
    View mCurrentPhotoView;
    List<TrashItem> mMeidaFilePathSet = new ArrayList<>();
    LenovoTrashContinousListFragment mTrashContinuousListFragment;

    TrashContinousPreviewPagerAdapter(LenovoTrashContinousListFragment trashContinuousListFragment){
        this.mTrashContinuousListFragment = trashContinuousListFragment;
    }

    @Override
    public int getCount() {
        return mMeidaFilePathSet.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == (View) object;
    }

    public void setData(List<TrashItem> trashItems) {
        mMeidaFilePathSet.clear();
        mMeidaFilePathSet.addAll(trashItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView trashItemIV = new ImageView(mTrashContinuousListFragment.getContext());
        // The path is the trash directory, then the item's group folder, "/", and the file name;
        // for example, folder "f1" and name "a.jpg" give the trash directory followed by
        // "f1/a.jpg".
        String imagePath = TrashFiles.TRASH_DIRECTORY_PATH + mMeidaFilePathSet.get(position).getContinousFolderName() + "/" + mMeidaFilePathSet.get(position).getName();
        Glide.with(mTrashContinuousListFragment.getContext())
            .load(Uri.fromFile(new File(imagePath)))
            .into(trashItemIV);
        trashItemIV.setId(position);
        container.addView(trashItemIV);
        return trashItemIV;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        Log.d(TAG, "setPrimaryItem: position:" + position);
        // The pager calls setPrimaryItem on many layout passes; this check makes the fragment
        // callbacks fire only when the primary page actually changes.
        if (mCurrentPhotoView != object) {
            mCurrentPhotoView = (View) object;
            String imagePath = TrashFiles.TRASH_DIRECTORY_PATH + mMeidaFilePathSet.get(position).getContinousFolderName() + "/" + mMeidaFilePathSet.get(position).getName();
            mTrashContinuousListFragment.setCurrentImagePath(imagePath);
            mTrashContinuousListFragment.setCurrentTrashItem(mMeidaFilePathSet.get(position));
            mTrashContinuousListFragment.setCurrentPosition(position);
        }

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Returns the live backing list; changes made through it reach the pager only after
     * notifyDataSetChanged is called.
     */
    public List<TrashItem> getData() {
        return mMeidaFilePathSet;
    }
}
