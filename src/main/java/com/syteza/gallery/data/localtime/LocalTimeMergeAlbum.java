package com.syteza.gallery.data.localtime;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.data.ChangeNotifier;
import com.syteza.gallery.data.CloudSource;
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
 * Signed in, the time line of all buckets also holds the items of the auto-synced camera,
 * screenshot, screen-recording and highlight cloud albums not on the device, by backup time.
 */
public class LocalTimeMergeAlbum extends MediaSet {
    private static final String TAG = "LocalTimeMergeAlbum";
    private static final String[] DATE_PROJECTION = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN};
    // the cloud albums the time line shows, as CloudUtils.getTimeEntryCount counts them
    private static final String[] CLOUD_ALBUMS = {"Camera", "Screenshots", "screenrecorder",
            "Highlight"};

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
    // the cloud item at each position (null where a local one is); null when there are none
    private MediaItem[] mCloudItems;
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
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CloudManager.DEFAULT_CLOUD_MEDIA_URI,
                CloudUtils.ALBUM_AUTO_SYNC_CHANGED_URI}, application);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        MediaItem[] cloudItems;
        synchronized (this) {
            cloudItems = mCloudItems;
        }
        if (cloudItems == null) {
            return LocalAlbum.queryMediaItems(mApplication, true, true, mWhere, mWhereArgs, start,
                    count);
        }
        int end = Math.min(start + count, cloudItems.length);
        int localStart = 0;
        int localCount = 0;
        for (int i = 0; i < end; i++) {
            if (cloudItems[i] != null) continue;
            if (i < start) localStart++;
            else localCount++;
        }
        ArrayList<MediaItem> local = LocalAlbum.queryMediaItems(mApplication, true, true, mWhere,
                mWhereArgs, localStart, localCount);
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = start, k = 0; i < end; i++) {
            if (cloudItems[i] != null) {
                items.add(cloudItems[i]);
            } else if (k < local.size()) {
                items.add(local.get(k++));
            }
        }
        return items;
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
            ArrayList<MediaItem> cloud = loadCloudItems();
            ArrayList<long[]> rows = loadRows(cloud);
            long[] dates = new long[rows.size()];
            MediaItem[] cloudItems = cloud.isEmpty() ? null : new MediaItem[dates.length];
            for (int i = 0; i < dates.length; i++) {
                long[] row = rows.get(i);
                dates[i] = row[0];
                if (row[2] == 2) cloudItems[i] = cloud.get((int) -row[1]);
            }
            synchronized (this) {
                mDates = dates;
                mCloudItems = cloudItems;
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
                // R.string.year may be the day name's separator "/": a year alone goes without it,
                // as getMonthEn drops it from a month.
                name = dateName[0].endsWith("/") ? String.valueOf(c.get(Calendar.YEAR)) : dateName[0];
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
     * The cloud items of the time line (CloudAlbum leaves out those in the local folder of the
     * album's name), each album's newest first; none when signed out or on a bucket's time line.
     */
    private ArrayList<MediaItem> loadCloudItems() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        if (mWhere != null || !mApplication.getCloudManager().isLogin()) return items;
        for (String name : CLOUD_ALBUMS) {
            MediaSet album = mApplication.getDataManager().getMediaSet(
                    CloudSource.PATH_ALBUM.getChild(name));
            album.reload();
            items.addAll(album.getMediaItem(0, album.getMediaItemCount()));
        }
        return items;
    }

    /**
     * {date, id, kind} of the image (kind 0) and video (1) rows, in the order of LocalAlbum's
     * merged pages (date taken, then id, newest first), with the cloud items (kind 2, id minus
     * their index) among them by backup time.
     */
    private ArrayList<long[]> loadRows(ArrayList<MediaItem> cloud) {
        ArrayList<long[]> rows = new ArrayList<long[]>();
        for (int i = 0; i < cloud.size(); i++) {
            rows.add(new long[] {cloud.get(i).getDateInMs(), -i, 2});
        }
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
        return rows;
    }
}
