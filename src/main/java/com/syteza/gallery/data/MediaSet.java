package com.syteza.gallery.data;

import com.syteza.gallery.util.Future;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A set of media items and/or sub-sets (an album, a set of albums, the time line...). reload()
 * returns the data version, which changes when the content changed; listeners are told when the
 * content may be dirty.
 */
public abstract class MediaSet extends MediaObject {
    public static final int SYNC_RESULT_SUCCESS = 0;
    public static final int SYNC_RESULT_ERROR = 2;

    public interface SyncListener {
        void onSyncDone(MediaSet mediaSet, int resultCode);
    }

    private final WeakHashMap<ContentListener, Object> mListeners =
            new WeakHashMap<ContentListener, Object>();

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public int getMediaItemCount() {
        return 0;
    }

    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    public int getSubMediaSetCount() {
        return 0;
    }

    public MediaSet getSubMediaSet(int index) {
        throw new IndexOutOfBoundsException();
    }

    public int getTotalMediaItemCount() {
        int total = getMediaItemCount();
        for (int i = 0, n = getSubMediaSetCount(); i < n; i++) {
            total += getSubMediaSet(i).getTotalMediaItemCount();
        }
        return total;
    }

    /**
     * The first item of this set, else the cover of the first sub-set that has one.
     */
    public MediaItem getCoverMediaItem() {
        ArrayList<MediaItem> items = getMediaItem(0, 1);
        if (items.size() > 0) return items.get(0);
        for (int i = 0, n = getSubMediaSetCount(); i < n; i++) {
            MediaItem cover = getSubMediaSet(i).getCoverMediaItem();
            if (cover != null) return cover;
        }
        return null;
    }

    public abstract String getName();

    public abstract long reload();

    @Override
    public boolean isMediaSet() {
        return true;
    }

    public boolean isLeafAlbum() {
        return false;
    }

    public boolean isCameraRoll() {
        return false;
    }

    public int getSystemId() {
        return -1;
    }

    public int getBucketId() {
        return -1;
    }

    public boolean isGroupAlbum() {
        return false;
    }

    public boolean isGroupFolderAlbum() {
        return false;
    }

    public boolean isSystemGroupAlbum() {
        return false;
    }

    public boolean isSelfAlbum() {
        return false;
    }

    public boolean isVideoAlbum() {
        return false;
    }

    public boolean isPanoAlbum() {
        return false;
    }

    public boolean isFavoriteAlbum() {
        return false;
    }

    public int getImageItemCount() {
        return 0;
    }

    public int getVideoItemCount() {
        return 0;
    }

    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Called by the ChangeNotifier when a watched URI changed.
     */
    public void notifyContentChanged() {
        ArrayList<ContentListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<ContentListener>(mListeners.keySet());
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }

    /**
     * Local sets have nothing to fetch: the sync is done at once and reported as a success.
     */
    public Future<Integer> requestSync(SyncListener listener) {
        listener.onSyncDone(this, SYNC_RESULT_SUCCESS);
        return new Future<Integer>() {
            public void cancel() {
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Integer get() {
                return SYNC_RESULT_SUCCESS;
            }

            public void waitDone() {
            }
        };
    }
}
