package com.syteza.gallery.app;

import com.syteza.gallery.data.AlbumSetCategoryEntry;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of an album set for the album-set pages: each album with up to three cover items
 * and its item count, and the categories the grid shows them under, read as one version on each
 * reload.
 */
public class AlbumSetDataLoader extends MediaSetDataLoader<AlbumSetDataLoader.Albums> {
    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size, List<AlbumSetCategoryEntry> categoryEntries);

        public void onMoreCoverChange();
    }

    /** One album as the grid shows it. */
    private static class Entry {
        MediaSet set;
        MediaItem[] covers = new MediaItem[3];
        int totalCount;
    }

    /** One version: the albums and their categories. */
    static class Albums {
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        List<AlbumSetCategoryEntry> categories;
    }

    private ArrayList<Entry> mEntries = new ArrayList<Entry>();
    private DataListener mDataListener;

    public AlbumSetDataLoader(AbstractGalleryActivity activity, MediaSet albumSet, int cacheSize) {
        super(activity, albumSet);
    }

    public void setModelListener(DataListener listener) {
        mDataListener = listener;
    }

    @Override
    public int size() {
        return mEntries.size();
    }

    public MediaSet getMediaSet(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.set;
    }

    public MediaItem getCoverItem(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[0];
    }

    public MediaItem getCoverItem2(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[1];
    }

    public MediaItem getCoverItem3(int index) {
        Entry entry = getEntry(index);
        return entry == null ? null : entry.covers[2];
    }

    public int getTotalCount(int index) {
        Entry entry = getEntry(index);
        return entry == null ? 0 : entry.totalCount;
    }

    /** The index of the album with this path, or -1. */
    public int findSet(Path path) {
        ArrayList<Entry> entries = mEntries;
        for (int i = 0, n = entries.size(); i < n; ++i) {
            if (entries.get(i).set.getPath() == path) return i;
        }
        return -1;
    }

    private Entry getEntry(int index) {
        ArrayList<Entry> entries = mEntries;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * The recycle bin (system id 9) is SMART: AlbumSetSlotView gives a SMART category one strip
     * row whose taps all go to its first slot. The group albums (system and user ones) and the
     * folders of user groups are CUSTOM, the plain folders OTHER.
     */
    private static AlbumSetCategoryEntry.AlbumEntryType typeOf(MediaSet set) {
        if (set.getSystemId() == 9) return AlbumSetCategoryEntry.AlbumEntryType.SMART;
        if (set.isGroupAlbum() || set.isGroupFolderAlbum()) {
            return AlbumSetCategoryEntry.AlbumEntryType.CUSTOM;
        }
        return AlbumSetCategoryEntry.AlbumEntryType.OTHER;
    }

    /** One category for each run of albums of the same type, in slot order. */
    private static List<AlbumSetCategoryEntry> categoriesOf(ArrayList<Entry> entries) {
        List<AlbumSetCategoryEntry> categories = new ArrayList<AlbumSetCategoryEntry>();
        AlbumSetCategoryEntry.AlbumEntryType type = null;
        int count = 0;
        for (Entry entry : entries) {
            AlbumSetCategoryEntry.AlbumEntryType t = typeOf(entry.set);
            if (t != type && count > 0) {
                categories.add(new AlbumSetCategoryEntry(type, count));
                count = 0;
            }
            type = t;
            count++;
        }
        if (count > 0) categories.add(new AlbumSetCategoryEntry(type, count));
        return categories;
    }

    @Override
    protected Albums load() {
        Albums albums = new Albums();
        for (int i = 0, n = mSource.getSubMediaSetCount(); i < n; ++i) {
            MediaSet set = mSource.getSubMediaSet(i);
            if (set == null) continue;
            Entry entry = new Entry();
            entry.set = set;
            entry.totalCount = set.getTotalMediaItemCount();
            ArrayList<MediaItem> items = set.getMediaItem(0, entry.covers.length);
            for (int k = 0; items != null && k < items.size(); ++k) {
                entry.covers[k] = items.get(k);
            }
            if (entry.covers[0] == null) entry.covers[0] = set.getCoverMediaItem();
            albums.entries.add(entry);
        }
        albums.categories = categoriesOf(albums.entries);
        return albums;
    }

    @Override
    protected void apply(Albums albums) {
        mEntries = albums.entries;
        clampActiveWindow(mEntries.size());
        if (mDataListener == null) return;
        mDataListener.onSizeChanged(mEntries.size(), albums.categories);
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            mDataListener.onContentChanged(i);
        }
    }
}
