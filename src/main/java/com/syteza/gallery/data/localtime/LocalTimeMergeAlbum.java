package com.syteza.gallery.data.localtime;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.ChangeNotifier;
import com.syteza.gallery.data.LocalAlbum;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.LocalTimeDateUtil.TimeEntry;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumViewModel;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The time line: the photos and videos of one bucket (of all buckets for
 * MediaSetUtils.TIME_BUCKET_ID) merged newest first, and grouped into days, months or years.
 * Each TimeEntry covers one period and counts the items in it, in item order.
 */
public class LocalTimeMergeAlbum extends MediaSet {
    private static final String TAG = "LocalTimeMergeAlbum";
    private static final String[] DATE_PROJECTION = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN};

    /**
     * The number of local and remote items taken on one day; displayname holds their file names,
     * joined by ",".
     */
    public static class TimeCount {
        public long time;
        public int count;
        public String displayname = "";

        public TimeCount(long time, int count) {
            this.time = time;
            this.count = count;
        }
    }

    private final GalleryApp mApplication;
    private final String mWhere;
    private final String[] mWhereArgs;
    private final ChangeNotifier mNotifier;
    // dates taken of all items, in item order
    private long[] mDates = new long[0];
    private final HashMap<LocalTimeAlbumViewModel, List<TimeEntry>> mTimeEntries =
            new HashMap<LocalTimeAlbumViewModel, List<TimeEntry>>();

    public LocalTimeMergeAlbum(Path path, GalleryApp application, int bucketId) {
        super(path, nextVersionNumber());
        mApplication = application;
        if (bucketId == MediaSetUtils.TIME_BUCKET_ID) {
            mWhere = null;
            mWhereArgs = null;
        } else {
            mWhere = MediaStore.MediaColumns.BUCKET_ID + " = ?";
            mWhereArgs = new String[] {String.valueOf(bucketId)};
        }
        mNotifier = new ChangeNotifier(this, new Uri[] {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}, application);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return LocalAlbum.queryMediaItems(mApplication, true, true, mWhere, mWhereArgs, start, count);
    }

    @Override
    public synchronized int getMediaItemCount() {
        return mDates.length;
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(com.syteza.gallery.R.string.tab_photos);
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public long reload() {
        boolean dayChanged = LocalTimeDateUtil.getInstance(mApplication.getAndroidContext())
                .initIfNeed();
        if (mNotifier.isDirty() | dayChanged) {
            long[] dates = loadDates();
            synchronized (this) {
                mDates = dates;
                mTimeEntries.clear();
                mDataVersion = nextVersionNumber();
            }
        }
        return mDataVersion;
    }

    /**
     * The periods of the view (null means DAY), newest first, with the count of each.
     */
    public synchronized List<TimeEntry> getTimeEntry(LocalTimeAlbumViewModel viewModel) {
        if (viewModel == null) viewModel = LocalTimeAlbumViewModel.DAY;
        List<TimeEntry> entries = mTimeEntries.get(viewModel);
        if (entries == null) {
            entries = groupDates(mDates, viewModel);
            mTimeEntries.put(viewModel, entries);
        }
        return entries;
    }

    private static List<TimeEntry> groupDates(long[] dates, LocalTimeAlbumViewModel viewModel) {
        ArrayList<TimeEntry> entries = new ArrayList<TimeEntry>();
        TimeEntry current = null;
        Calendar c = Calendar.getInstance();
        for (long date : dates) {
            if (current != null && date >= current.startMillion && date <= current.endMillion) {
                current.timeCount++;
                continue;
            }
            c.setTimeInMillis(date);
            String[] dateName = LocalTimeDateUtil.getDateName(c);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String name;
            int field;
            if (viewModel == LocalTimeAlbumViewModel.YEAR) {
                c.set(Calendar.DAY_OF_YEAR, 1);
                field = Calendar.YEAR;
                name = dateName[0];
            } else if (viewModel == LocalTimeAlbumViewModel.MONTH) {
                c.set(Calendar.DAY_OF_MONTH, 1);
                field = Calendar.MONTH;
                name = dateName[0] + LocalTimeDateUtil.getMonthEn(dateName[1]);
            } else {
                field = Calendar.DAY_OF_MONTH;
                name = dateName[0] + dateName[1] + dateName[2];
            }
            long start = c.getTimeInMillis();
            c.add(field, 1);
            current = new TimeEntry(start, c.getTimeInMillis() - 1, name, 1);
            if (field == Calendar.DAY_OF_MONTH) {
                LocalTimeDateUtil.getLocalTimeName(current);
            }
            entries.add(current);
        }
        return entries;
    }

    /**
     * The dates taken of the image and video rows, in the order of LocalAlbum's merged pages
     * (date taken, then id, newest first).
     */
    private long[] loadDates() {
        ArrayList<long[]> rows = new ArrayList<long[]>();
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (int i = 0; i < uris.length; i++) {
            Cursor cursor = mApplication.getContentResolver().query(uris[i], DATE_PROJECTION,
                    mWhere, mWhereArgs, null);
            if (cursor == null) {
                Log.w(TAG, "query fail: " + uris[i]);
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    rows.add(new long[] {cursor.getLong(1), cursor.getLong(0), i});
                }
            } finally {
                cursor.close();
            }
        }
        Collections.sort(rows, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                int result = Long.compare(b[0], a[0]);
                if (result == 0) result = Long.compare(b[1], a[1]);
                return result != 0 ? result : Long.compare(a[2], b[2]);
            }
        });
        long[] dates = new long[rows.size()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = rows.get(i)[0];
        }
        return dates;
    }
}
