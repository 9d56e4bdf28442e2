package com.syteza.gallery;

import com.syteza.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Test data: real image files in folders, indexed into the device's media store stand-in. */
public final class MediaFiles {
    public static final long DAY = 24L * 60 * 60 * 1000;

    private MediaFiles() {
    }

    /** Writes a width x height image of one colour, taken daysAgo days before now. */
    public static File image(File folder, String name, int width, int height, int rgb, int daysAgo)
            throws IOException {
        folder.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(folder, name);
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        file.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        return file;
    }

    /** Registers the media store stand-in and indexes the folder's files into it. */
    public static void index(File root) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.scanFolder(RuntimeEnvironment.getApplication().getContentResolver(), root);
    }
}
