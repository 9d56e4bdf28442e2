package com.syteza.gallery.ui;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the paths the user picked on a page. In select-all mode the set holds the exceptions
 * instead: every item of the source set is selected except the ones clicked since.
 */
public class SelectionManager {
    public static final int ENTER_SELECTION_MODE = 1;
    public static final int LEAVE_SELECTION_MODE = 2;
    public static final int SELECT_ALL_MODE = 3;
    /** Everything was selected and one item has just been unselected. */
    public static final int DESELECT_ALL_MODE = 4;

    private final Set<Path> mClickedSet = new HashSet<Path>();
    private final DataManager mDataManager;
    private final boolean mIsAlbumSet;
    private MediaSet mSourceMediaSet;
    private SelectionListener mListener;
    private boolean mInverseSelection;
    private boolean mInSelectionMode;
    private boolean mAutoLeave = true;
    private int mTotal = -1;

    public interface SelectionListener {
        public void onSelectionModeChange(int mode);

        public void onSelectionChange(Path path, boolean selected);
    }

    public SelectionManager(AbstractGalleryActivity activity, boolean isAlbumSet) {
        mDataManager = activity.getDataManager();
        mIsAlbumSet = isAlbumSet;
    }

    public void setAutoLeaveSelectionMode(boolean enable) {
        mAutoLeave = enable;
    }

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    public void setSourceMediaSet(MediaSet set) {
        mSourceMediaSet = set;
        mTotal = -1;
    }

    public boolean inSelectionMode() {
        return mInSelectionMode;
    }

    public boolean inSelectAllMode() {
        return mInverseSelection;
    }

    /** True while every item of the source set is selected. */
    public boolean isSelectAll() {
        return mInverseSelection && mClickedSet.isEmpty();
    }

    public void enterSelectionMode() {
        if (mInSelectionMode) return;
        mInSelectionMode = true;
        notifyMode(ENTER_SELECTION_MODE);
    }

    public void leaveSelectionMode() {
        if (!mInSelectionMode) return;
        mInSelectionMode = false;
        mInverseSelection = false;
        mClickedSet.clear();
        notifyMode(LEAVE_SELECTION_MODE);
    }

    /** Drops the selection (select-all included) but stays in selection mode. */
    public void reEnterSelectionMode() {
        mInverseSelection = false;
        mClickedSet.clear();
        mInSelectionMode = true;
    }

    public void selectAll() {
        mInverseSelection = true;
        mClickedSet.clear();
        mTotal = -1;
        enterSelectionMode();
        notifyMode(SELECT_ALL_MODE);
    }

    public boolean isItemSelected(Path itemId) {
        return mInverseSelection ^ mClickedSet.contains(itemId);
    }

    public void resetTotalCount() {
        mTotal = -1;
    }

    private int getTotalCount() {
        if (mSourceMediaSet == null) return -1;
        if (mTotal < 0) {
            mTotal = mIsAlbumSet
                    ? mSourceMediaSet.getSubMediaSetCount()
                    : mSourceMediaSet.getMediaItemCount();
        }
        return mTotal;
    }

    public int getSelectedCount() {
        int count = mClickedSet.size();
        if (mInverseSelection) {
            count = getTotalCount() - count;
        }
        return count;
    }

    public void toggle(Path path) {
        boolean wasAll = isSelectAll();
        if (mClickedSet.contains(path)) {
            mClickedSet.remove(path);
        } else {
            enterSelectionMode();
            mClickedSet.add(path);
        }

        // Go back to normal mode when everything is picked one by one.
        int count = getSelectedCount();
        if (count == getTotalCount() && !mInverseSelection) {
            selectAll();
        } else if (wasAll && !isSelectAll()) {
            notifyMode(DESELECT_ALL_MODE);
        }

        if (mListener != null) mListener.onSelectionChange(path, isItemSelected(path));
        if (count == 0 && mAutoLeave) {
            leaveSelectionMode();
        }
    }

    /**
     * Selects every path of the set, or unselects them when unselect is true. Enters selection
     * mode first. Returns whether any path changed state.
     */
    public boolean toggleAll(Set<Path> paths, boolean unselect) {
        enterSelectionMode();
        boolean changed = false;
        boolean wasAll = isSelectAll();
        for (Path path : paths) {
            if (isItemSelected(path) == !unselect) continue;
            // In normal mode the set holds the selected paths, in select-all mode the others.
            if (mClickedSet.contains(path)) {
                mClickedSet.remove(path);
            } else {
                mClickedSet.add(path);
            }
            changed = true;
            if (mListener != null) mListener.onSelectionChange(path, !unselect);
        }
        if (wasAll && !isSelectAll()) {
            notifyMode(DESELECT_ALL_MODE);
        }
        return changed;
    }

    /**
     * The selected paths. In select-all mode they are read from the source set. With expandSet,
     * a selected album stands for all its items.
     */
    public ArrayList<Path> getSelected(boolean expandSet) {
        ArrayList<Path> selected = new ArrayList<Path>();
        if (mInverseSelection) {
            if (mSourceMediaSet == null) return selected;
            if (mIsAlbumSet) {
                int count = mSourceMediaSet.getSubMediaSetCount();
                for (int i = 0; i < count; i++) {
                    MediaSet set = mSourceMediaSet.getSubMediaSet(i);
                    if (set == null) continue;
                    Path id = set.getPath();
                    if (!mClickedSet.contains(id)) addPath(selected, set, expandSet);
                }
            } else {
                int total = getTotalCount();
                for (MediaItem item : mSourceMediaSet.getMediaItem(0, Math.max(total, 0))) {
                    Path id = item.getPath();
                    if (!mClickedSet.contains(id)) selected.add(id);
                }
            }
        } else {
            for (Path id : mClickedSet) {
                if (expandSet && mIsAlbumSet) {
                    MediaObject object = mDataManager.getMediaObject(id);
                    if (object instanceof MediaSet) {
                        addPath(selected, (MediaSet) object, true);
                        continue;
                    }
                }
                selected.add(id);
            }
        }
        return selected;
    }

    private static void addPath(ArrayList<Path> out, MediaSet set, boolean expandSet) {
        if (!expandSet) {
            out.add(set.getPath());
            return;
        }
        for (MediaItem item : set.getMediaItem(0, set.getMediaItemCount())) {
            out.add(item.getPath());
        }
    }

    /** Images among the clicked paths (the exceptions in select-all mode). */
    public int getSelectImageItemCount() {
        int count = 0;
        for (Path id : mClickedSet) {
            MediaObject object = mDataManager.getMediaObject(id);
            if (object != null && !object.isMediaSet()
                    && object.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                count++;
            }
        }
        return count;
    }

    /** Videos among the clicked paths (the exceptions in select-all mode). */
    public int getSelectVideoItemCount() {
        int count = 0;
        for (Path id : mClickedSet) {
            MediaObject object = mDataManager.getMediaObject(id);
            if (object != null && !object.isMediaSet()
                    && MediaObject.isVideoType(object.getMediaType())) {
                count++;
            }
        }
        return count;
    }

    /** Continuous-shot covers (each stands for a folder of shots) among the clicked paths. */
    public int getSelectContinuesFolderCount() {
        int count = 0;
        for (Path id : mClickedSet) {
            MediaObject object = mDataManager.getMediaObject(id);
            if (object instanceof MediaItem && ((MediaItem) object).isContinuousCover) {
                count++;
            }
        }
        return count;
    }

    public int getImageItemCount() {
        return mSourceMediaSet == null ? 0 : mSourceMediaSet.getImageItemCount();
    }

    public int getVideoCount() {
        return mSourceMediaSet == null ? 0 : mSourceMediaSet.getVideoItemCount();
    }

    private void notifyMode(int mode) {
        if (mListener != null) mListener.onSelectionModeChange(mode);
    }
}
