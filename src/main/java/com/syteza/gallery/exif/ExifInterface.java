package com.syteza.gallery.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * EXIF data read from one JPEG, changed, and written into another. Reading and writing are done
 * by android.media.ExifInterface; this class keeps the tags in between, by their
 * android.media.ExifInterface names.
 */
public class ExifInterface {
    /** EXIF tag numbers of the tags callers set. */
    public static final int TAG_ORIENTATION = 0x0112;
    public static final int TAG_DATE_TIME = 0x0132;

    /** Tags that describe the embedded thumbnail of the source file. */
    private static final String[] THUMBNAIL_TAGS = {
            android.media.ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT,
            android.media.ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH,
            android.media.ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH,
            android.media.ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH,
            android.media.ExifInterface.TAG_THUMBNAIL_ORIENTATION,
    };

    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    public ExifInterface() {
    }

    /** Reads the tags of the JPEG in inStream, replacing any tags held so far. */
    public void readExif(InputStream inStream) throws IOException {
        android.media.ExifInterface source = new android.media.ExifInterface(inStream);
        mAttributes.clear();
        for (String name : allTagNames()) {
            String value = source.getAttribute(name);
            if (value != null) {
                mAttributes.put(name, value);
            }
        }
    }

    /**
     * A stream for writing a JPEG to the file at exifOutFileName. When the stream is closed, the
     * tags held here are written into that file.
     */
    public OutputStream getExifWriterStream(String exifOutFileName) throws FileNotFoundException {
        final String path = exifOutFileName;
        return new FilterOutputStream(new FileOutputStream(exifOutFileName)) {
            private boolean mClosed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (mClosed) {
                    return;
                }
                mClosed = true;
                super.close();
                writeExif(path);
            }
        };
    }

    /** Sets tagId to the time timestamp in timezone, in the EXIF date form. */
    public boolean addDateTimeStampTag(int tagId, long timestamp, TimeZone timezone) {
        String name = tagName(tagId);
        if (name == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(timezone);
        mAttributes.put(name, format.format(new Date(timestamp)));
        return true;
    }

    public ExifTag buildTag(int tagId, Object value) {
        return new ExifTag(tagId, value);
    }

    /** Stores tag, replacing the value held for the same tag. */
    public void setTag(ExifTag tag) {
        String name = tagName(tag.getTagId());
        String value = tag.getValueAsString();
        if (name != null && value != null) {
            mAttributes.put(name, value);
        }
    }

    /** The written file gets no thumbnail tags of the source. */
    public void removeCompressedThumbnail() {
        for (String name : THUMBNAIL_TAGS) {
            mAttributes.remove(name);
        }
    }

    private void writeExif(String path) throws IOException {
        if (!new File(path).isFile()) {
            return;
        }
        android.media.ExifInterface target = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
            target.setAttribute(entry.getKey(), entry.getValue());
        }
        target.saveAttributes();
    }

    private static String tagName(int tagId) {
        switch (tagId) {
            case TAG_ORIENTATION:
                return android.media.ExifInterface.TAG_ORIENTATION;
            case TAG_DATE_TIME:
                return android.media.ExifInterface.TAG_DATETIME;
            default:
                return null;
        }
    }

    /** Every tag name android.media.ExifInterface declares (its public TAG_* constants). */
    private static String[] allTagNames() {
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (Field field : android.media.ExifInterface.class.getFields()) {
            if (field.getName().startsWith("TAG_") && field.getType() == String.class
                    && Modifier.isStatic(field.getModifiers())) {
                try {
                    String name = (String) field.get(null);
                    names.put(name, name);
                } catch (IllegalAccessException e) {
                    // public constants are always readable
                }
            }
        }
        return names.keySet().toArray(new String[0]);
    }
}
