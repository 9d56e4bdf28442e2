/*
 * Caches the contents of URLs as files in one folder, each named by the hex form of a 64-bit CRC
 * of the URL text. download returns an existing file at once, touching its time, or streams the
 * URL into a temporary file, renames it into place and trims the folder. The times set on a hit
 * and by the write are what trim uses to find the least recently used files.
 */
package com.syteza.gallery.data;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.ThreadPool.JobContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files downloaded from URLs, kept in one folder under a name made from the URL. When the folder
 * grows past its capacity the least recently used files are removed.
 */
public class DownloadCache {
    private static final String TAG = "DownloadCache";

    public static class Entry {
        public final File cacheFile;

        private Entry(File file) {
            cacheFile = file;
        }
    }

    private final File mRoot;
    private final long mCapacity;

    public DownloadCache(GalleryApp application, File root, long capacity) {
        mRoot = root;
        mCapacity = capacity;
    }

    /**
     * Returns the cached file of the URL, downloading it first when needed; null when cancelled
     * or when the download failed.
     */
    public Entry download(JobContext jc, URL url) {
        // The same URL string always maps to the same file name, so a later call finds the earlier
        // download.
        File file = new File(mRoot, Long.toHexString(Utils.crc64Long(url.toString().getBytes())));
        synchronized (this) {
            if (file.isFile()) {
                // Touching the file moves it to the back of trim's deletion order.
                file.setLastModified(System.currentTimeMillis());
                return new Entry(file);
            }
        }
        // The thread id in the temp name keeps two threads downloading the same URL from writing
        // one file.
        File temp = new File(mRoot, file.getName() + ".tmp" + Thread.currentThread().getId());
        InputStream is = null;
        FileOutputStream os = null;
        boolean done = false;
        try {
            is = url.openStream();
            os = new FileOutputStream(temp);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                // A cancel returns null with done still false, so the finally block deletes the
                // partial temp file.
                if (jc.isCancelled()) return null;
                os.write(buffer, 0, n);
            }
            done = true;
        } catch (Throwable t) {
            Log.w(TAG, "fail to download: " + url, t);
            return null;
        } finally {
            Utils.closeSilently(is);
            Utils.closeSilently(os);
            // The temp file becomes the cache file only after a full copy; an unfinished copy or a
            // failed rename deletes it.
            if (!done || !temp.renameTo(file)) {
                temp.delete();
            }
        }
        synchronized (this) {
            trim();
        }
        // trim may have removed the new file, so its presence is checked again before returning.
        return file.isFile() ? new Entry(file) : null;
    }

    private void trim() {
        File[] files = mRoot.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes oldest first until the total fits: with capacity 100 and files of 60, 50 and 30
        // bytes in that age order, deleting the 60 leaves 80 and stops.
        for (int i = 0; i < files.length && total > mCapacity; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
