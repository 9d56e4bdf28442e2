package com.syteza.gallery.mpo;

import android.content.Context;
import android.net.Uri;

import com.syteza.gallery.common.Utils;
import com.syteza.gallery.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a multi-picture (MPO) JPEG: the primary image followed by more images, listed in the MP
 * index of the primary image's APP2 "MPF" segment. Each index entry gives an image's type,
 * size and offset (from the start of the MP header; 0 for the primary image).
 */
public class MpoParser {
    private static final String TAG = "MpoParser";

    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP2 = 0xFFE2;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int TAG_NUMBER_OF_IMAGES = 0xB001;
    private static final int TAG_MP_ENTRY = 0xB002;
    private static final int MP_ENTRY_SIZE = 16;
    /** Type codes of the preview-size thumbnails an MPO may also carry. */
    private static final int TYPE_CLASS_MASK = 0xFF0000;
    private static final int TYPE_CLASS_THUMBNAIL = 0x010000;

    private final byte[] mData;
    private final int[] mTypes;
    private final int[] mOffsets;
    private final int[] mSizes;

    private MpoParser(byte[] data, int[] types, int[] offsets, int[] sizes) {
        mData = data;
        mTypes = types;
        mOffsets = offsets;
        mSizes = sizes;
    }

    /** Returns the parser of the image at uri, or null when it cannot be read or is no MPO. */
    public static MpoParser parse(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return parse(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        } finally {
            Utils.closeSilently(is);
        }
    }

    private static MpoParser parse(byte[] data) {
        if (data.length < 4 || readShort(data, 0, false) != MARKER_SOI) {
            return null;
        }
        int pos = 2;
        while (pos + 4 <= data.length) {
            int marker = readShort(data, pos, false);
            if ((marker & 0xFF00) != 0xFF00 || marker == MARKER_SOS) {
                return null;
            }
            int length = readShort(data, pos + 2, false);
            int content = pos + 4;
            if (marker == MARKER_APP2 && length >= 8 && content + 4 <= data.length
                    && data[content] == 'M' && data[content + 1] == 'P'
                    && data[content + 2] == 'F' && data[content + 3] == 0) {
                return parseMpIndex(data, content + 4, pos + 2 + length);
            }
            pos += 2 + length;
        }
        return null;
    }

    /** base: the MP header (a TIFF header); end: the end of the APP2 segment. */
    private static MpoParser parseMpIndex(byte[] data, int base, int end) {
        if (base + 8 > end || end > data.length) {
            return null;
        }
        boolean little;
        if (data[base] == 'I' && data[base + 1] == 'I') {
            little = true;
        } else if (data[base] == 'M' && data[base + 1] == 'M') {
            little = false;
        } else {
            return null;
        }
        int ifd = base + readInt(data, base + 4, little);
        if (ifd + 2 > end) {
            return null;
        }
        int count = readShort(data, ifd, little);
        int imageCount = 0;
        int entriesOffset = -1;
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return null;
            }
            int tag = readShort(data, entry, little);
            if (tag == TAG_NUMBER_OF_IMAGES) {
                imageCount = readInt(data, entry + 8, little);
            } else if (tag == TAG_MP_ENTRY) {
                entriesOffset = base + readInt(data, entry + 8, little);
            }
        }
        if (imageCount <= 0 || entriesOffset < 0
                || entriesOffset + imageCount * MP_ENTRY_SIZE > end) {
            return null;
        }
        int[] types = new int[imageCount];
        int[] offsets = new int[imageCount];
        int[] sizes = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            int entry = entriesOffset + i * MP_ENTRY_SIZE;
            types[i] = readInt(data, entry, little) & 0xFFFFFF;
            sizes[i] = readInt(data, entry + 4, little);
            int offset = readInt(data, entry + 8, little);
            offsets[i] = i == 0 ? 0 : base + offset;
        }
        return new MpoParser(data, types, offsets, sizes);
    }

    /**
     * True when, besides the primary image, the file holds a second full image (the second
     * camera's view the depth map is computed from); a preview thumbnail does not count.
     */
    public boolean isDepthImage() {
        return mTypes.length >= 2 && (mTypes[1] & TYPE_CLASS_MASK) != TYPE_CLASS_THUMBNAIL
                && readImgData(false) != null;
    }

    /** The JPEG bytes of the primary image, or of the second image; null when missing. */
    public byte[] readImgData(boolean primary) {
        int index = primary ? 0 : 1;
        if (index >= mTypes.length) {
            return null;
        }
        int offset = mOffsets[index];
        int size = mSizes[index];
        if (offset < 0 || size <= 0 || size > mData.length - offset) {
            return null;
        }
        byte[] image = new byte[size];
        System.arraycopy(mData, offset, image, 0, size);
        return image;
    }

    private static int readShort(byte[] data, int pos, boolean little) {
        int b0 = data[pos] & 0xFF;
        int b1 = data[pos + 1] & 0xFF;
        return little ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    private static int readInt(byte[] data, int pos, boolean little) {
        if (pos + 4 > data.length) {
            return -1;
        }
        int b0 = data[pos] & 0xFF;
        int b1 = data[pos + 1] & 0xFF;
        int b2 = data[pos + 2] & 0xFF;
        int b3 = data[pos + 3] & 0xFF;
        return little ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0
                : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }
}
