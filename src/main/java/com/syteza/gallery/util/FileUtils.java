package com.syteza.gallery.util;

import com.syteza.gallery.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations of the group albums: sizes, copies and moves into a group folder, and removal
 * of a group folder.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /** The length in bytes, or 0 when there is no such file. */
    public static long getFileLength(String path) {
        if (path == null) return 0;
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    /**
     * Copies src to dest, making dest's folder when needed. An existing dest is replaced only
     * when overwrite is set. A partly written dest is removed on failure.
     */
    public static boolean copyFile(String src, String dest, boolean overwrite) {
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (!srcFile.isFile()) return false;
        if (destFile.exists() && !overwrite) return false;
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            destFile.setLastModified(srcFile.lastModified());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy " + src + " to " + dest + " failed", e);
            destFile.delete();
            return false;
        } finally {
            Utils.closeSilently(in);
            Utils.closeSilently(out);
        }
    }

    /** Moves src to dest: a rename, or a copy and a delete across file systems. */
    public static boolean moveFile(String src, String dest, boolean overwrite) {
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (!srcFile.isFile()) return false;
        if (destFile.exists()) {
            if (!overwrite) return false;
            destFile.delete();
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        if (srcFile.renameTo(destFile)) return true;
        return copyFile(src, dest, overwrite) && srcFile.delete();
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteFolder(String path) {
        return deleteRecursively(new File(path));
    }

    /** Deletes the folder itself; a folder that still holds files stays. */
    public static boolean deleteFolderDirectory(String path) {
        File folder = new File(path);
        return folder.isDirectory() && folder.delete();
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
