package com.syteza.gallery.mpo;

import android.media.MediaMetadataRetriever;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.MicroVideoInfo;
import com.syteza.gallery.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "micro video" (motion) photos: a JPEG with a short MP4 appended after the image. The
 * JPEG's XMP packet tells how long the video is: MicroVideoOffset (the video's distance from the
 * end of the file) or, in the newer form, the Length of the container item whose Semantic is
 * MotionPhoto.
 */
public class MicrovideoParser {
    private static final String TAG = "MicrovideoParser";

    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;

    private static final Pattern MICRO_VIDEO_OFFSET = Pattern.compile(
            "MicroVideoOffset(?:\\s*=\\s*\"|>)\\s*(\\d+)");
    private static final Pattern MOTION_PHOTO_ITEM = Pattern.compile(
            "<[^>]*Item:Semantic\\s*=\\s*\"MotionPhoto\"[^>]*>");
    private static final Pattern ITEM_LENGTH = Pattern.compile(
            "Item:Length\\s*=\\s*\"(\\d+)\"");

    /**
     * True when the file at path is a micro video photo. When checkVideoHeader is set, the
     * embedded part must also start like an MP4 file (an "ftyp" box).
     */
    public static boolean parser(String path, boolean checkVideoHeader) {
        long offset = findVideoOffset(path);
        if (offset <= 0) {
            return false;
        }
        if (!checkVideoHeader) {
            return true;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            byte[] box = new byte[8];
            file.seek(offset);
            file.readFully(box);
            return box[4] == 'f' && box[5] == 't' && box[6] == 'y' && box[7] == 'p';
        } catch (IOException e) {
            return false;
        } finally {
            Utils.closeSilently(file);
        }
    }

    /**
     * The embedded video of the photo at path, with its size and rotation; null when there is
     * none or it cannot be read.
     */
    public static MicroVideoInfo getMicroVideoInfo(String path) {
        long offset = findVideoOffset(path);
        if (offset <= 0) {
            return null;
        }
        long fileSize = new File(path).length();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            retriever.setDataSource(in.getFD(), offset, fileSize - offset);
            int width = parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (width <= 0 || height <= 0) {
                return null;
            }
            return new MicroVideoInfo(path, fileSize, offset, width, height, rotation);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot read the video of " + path, e);
            return null;
        } finally {
            Utils.closeSilently(in);
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }

    /** Where the video starts in the file, or -1. */
    private static long findVideoOffset(String path) {
        if (path == null) {
            return -1;
        }
        long fileSize = new File(path).length();
        String xmp = readXmp(path);
        if (xmp == null) {
            return -1;
        }
        long videoLength = -1;
        Matcher offset = MICRO_VIDEO_OFFSET.matcher(xmp);
        if (offset.find()) {
            videoLength = Long.parseLong(offset.group(1));
        } else {
            Matcher item = MOTION_PHOTO_ITEM.matcher(xmp);
            if (item.find()) {
                Matcher length = ITEM_LENGTH.matcher(item.group());
                if (length.find()) {
                    videoLength = Long.parseLong(length.group(1));
                }
            }
        }
        if (videoLength <= 0 || videoLength >= fileSize) {
            return -1;
        }
        return fileSize - videoLength;
    }

    /** The XMP packet of the JPEG at path, or null. */
    private static String readXmp(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            if (file.readUnsignedShort() != MARKER_SOI) {
                return null;
            }
            byte[] header = XMP_HEADER.getBytes(StandardCharsets.ISO_8859_1);
            while (true) {
                int marker = file.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == MARKER_SOS) {
                    return null;
                }
                int length = file.readUnsignedShort() - 2;
                if (length < 0) {
                    return null;
                }
                if (marker == MARKER_APP1 && length > header.length) {
                    byte[] segment = new byte[length];
                    file.readFully(segment);
                    String text = new String(segment, StandardCharsets.UTF_8);
                    if (text.startsWith(XMP_HEADER)) {
                        return text.substring(XMP_HEADER.length());
                    }
                } else {
                    file.seek(file.getFilePointer() + length);
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            Utils.closeSilently(file);
        }
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
