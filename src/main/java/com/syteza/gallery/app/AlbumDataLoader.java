package com.syteza.gallery.app;

import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;

import java.util.ArrayList;

/**
 * The items of one album for its page, in the role LocalTimeAlbumDataLoader has for the time
 * line: each reload reads all the album's items as one version.
 */
public class AlbumDataLoader extends MediaSetDataLoader<ArrayList<MediaItem>> {
    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size);
    }

    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private DataListener mDataListener;

    public AlbumDataLoader(AbstractGalleryActivity activity, MediaSet mediaSet) {
        super(activity, mediaSet);
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    /** The item at index, or null outside the album. */
    public MediaItem get(int index) {
        ArrayList<MediaItem> items = mItems;
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public MediaItem getMediaItem(int index) {
        return get(index);
    }

    public int findItem(Path path) {
        ArrayList<MediaItem> items = mItems;
        for (int i = 0, n = items.size(); i < n; ++i) {
            MediaItem item = items.get(i);
            if (item != null && item.getPath() == path) return i;
        }
        return -1;
    }

    @Override
    protected ArrayList<MediaItem> load() {
        int count = mSource.getMediaItemCount();
        ArrayList<MediaItem> items = count > 0
                ? mSource.getMediaItem(0, count) : new ArrayList<MediaItem>();
        mLoadingFailed = count > 0 && items.isEmpty();
        return items;
    }

    @Override
    protected void apply(ArrayList<MediaItem> items) {
        ArrayList<MediaItem> old = mItems;
        mItems = items;
        clampActiveWindow(items.size());
        if (mDataListener == null) return;
        if (old.size() != items.size()) {
            mDataListener.onSizeChanged(items.size());
        }
        // Items are shared objects that may have changed in place, so every slot on screen is
        // reported once per new version.
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            mDataListener.onContentChanged(i);
        }
    }
}
