package com.syteza.gallery.filtershow.meishefilter;

import android.content.Context;

import com.syteza.gallery.app.GalleryAppImpl;

import java.io.File;

public class FileUtils {
    private static final String STICKER_DIR = "sticker";

    /**
     * Makes sure the folder for sticker assets exists under the app's external files folder
     * (the internal files folder when there is no external storage).
     */
    public static void initStickerDir() {
        Context context = GalleryAppImpl.getContext();
        if (context == null) {
            return;
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, STICKER_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
