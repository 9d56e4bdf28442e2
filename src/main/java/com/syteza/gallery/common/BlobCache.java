package com.syteza.gallery.common;

import com.syteza.gallery.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * An on-disk map from long keys to byte arrays.
 *
 * The entries live in two files, <path>.0 and <path>.1, each an append-only log: a header
 * (magic, version, generation) and then records of key (8 bytes), length (4), CRC32 of the data
 * (4) and the data; a length of -1 marks a cleared key. New entries go to the file with the
 * higher generation. When it holds half the entries or bytes allowed, the other file is emptied
 * and takes over with the next generation, so the oldest half of the cache is dropped at once.
 * An entry found in the older file is copied into the newer one, so used entries survive.
 * The offsets of the records are kept in memory and rebuilt from the files on open.
 */
public class BlobCache implements Closeable {
    private static final String TAG = "BlobCache";
    private static final int MAGIC = 0xB10BCAC8;
    private static final int HEADER_SIZE = 12;
    private static final int RECORD_HEADER_SIZE = 16;
    private static final int CLEARED = -1;

    public static class LookupRequest {
        public long key;
        // The caller may pass a buffer to reuse; a larger one is allocated if needed.
        public byte[] buffer;
        // The number of bytes filled in buffer.
        public int length;
    }

    private static class Generation {
        final RandomAccessFile file;
        int generation;
        // key -> position of the record
        final HashMap<Long, Long> index = new HashMap<Long, Long>();
        long bytes;

        Generation(File f) throws IOException {
            file = new RandomAccessFile(f, "rw");
        }
    }

    private final int mMaxEntries;
    private final int mMaxBytes;
    private final int mVersion;
    private final Generation[] mGens = new Generation[2];
    private int mActive;

    /**
     * Opens the cache at path, or creates it. Files written with another version are emptied.
     */
    public BlobCache(String path, int maxEntries, int maxBytes, int version) throws IOException {
        mMaxEntries = maxEntries;
        mMaxBytes = maxBytes;
        mVersion = version;
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try {
            for (int i = 0; i < 2; i++) {
                mGens[i] = new Generation(new File(path + "." + i));
                if (!readHeader(mGens[i])) {
                    reset(mGens[i], 0);
                }
            }
            mActive = mGens[1].generation > mGens[0].generation ? 1 : 0;
            // The older file is read first, so clear marks in the newer one apply to both.
            scan(mGens[1 - mActive]);
            scan(mGens[mActive]);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private boolean readHeader(Generation g) throws IOException {
        if (g.file.length() < HEADER_SIZE) {
            return false;
        }
        g.file.seek(0);
        if (g.file.readInt() != MAGIC || g.file.readInt() != mVersion) {
            return false;
        }
        g.generation = g.file.readInt();
        return true;
    }

    private void reset(Generation g, int generation) throws IOException {
        g.file.setLength(0);
        g.file.seek(0);
        g.file.writeInt(MAGIC);
        g.file.writeInt(mVersion);
        g.file.writeInt(generation);
        g.generation = generation;
        g.index.clear();
        g.bytes = 0;
    }

    /** Rebuilds the index of g; a record cut short (e.g. by a crash) is dropped from the file. */
    private void scan(Generation g) throws IOException {
        RandomAccessFile f = g.file;
        long end = f.length();
        long pos = HEADER_SIZE;
        while (pos + RECORD_HEADER_SIZE <= end) {
            f.seek(pos);
            long key = f.readLong();
            int length = f.readInt();
            if (length == CLEARED) {
                mGens[0].index.remove(key);
                mGens[1].index.remove(key);
            } else if (length < 0 || pos + RECORD_HEADER_SIZE + length > end) {
                break;
            } else {
                g.index.put(key, pos);
            }
            pos += RECORD_HEADER_SIZE + Math.max(length, 0);
        }
        if (pos != end) {
            f.setLength(pos);
        }
        g.bytes = pos - HEADER_SIZE;
    }

    private long append(Generation g, long key, byte[] data, int length) throws IOException {
        RandomAccessFile f = g.file;
        long pos = f.length();
        byte[] record = new byte[RECORD_HEADER_SIZE + Math.max(length, 0)];
        writeLong(record, 0, key);
        writeInt(record, 8, length);
        if (length > 0) {
            CRC32 crc = new CRC32();
            crc.update(data, 0, length);
            writeInt(record, 12, (int) crc.getValue());
            System.arraycopy(data, 0, record, RECORD_HEADER_SIZE, length);
        }
        f.seek(pos);
        f.write(record);
        g.bytes += record.length;
        return pos;
    }

    private static void writeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (24 - 8 * i));
        }
    }

    private static void writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) (v >>> 32));
        writeInt(b, off + 4, (int) v);
    }

    /** Makes the other file the active one when the active one is full. */
    private void flipIfFull(int addBytes) throws IOException {
        Generation active = mGens[mActive];
        if (active.index.size() + 1 <= mMaxEntries / 2
                && active.bytes + addBytes <= mMaxBytes / 2) {
            return;
        }
        int next = 1 - mActive;
        reset(mGens[next], active.generation + 1);
        mActive = next;
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        int size = RECORD_HEADER_SIZE + data.length;
        if (size > mMaxBytes / 2) {
            throw new IOException("entry too large: " + data.length);
        }
        flipIfFull(size);
        Generation active = mGens[mActive];
        active.index.put(key, append(active, key, data, data.length));
        mGens[1 - mActive].index.remove(key);
    }

    /**
     * Fills request.buffer and request.length with the data stored under request.key. Returns
     * false when there is none or it is damaged.
     */
    public synchronized boolean lookup(LookupRequest request) throws IOException {
        for (int i = 0; i < 2; i++) {
            int g = i == 0 ? mActive : 1 - mActive;
            Long pos = mGens[g].index.get(request.key);
            if (pos == null) {
                continue;
            }
            if (!read(mGens[g], pos, request)) {
                mGens[g].index.remove(request.key);
                return false;
            }
            if (g != mActive) {
                byte[] copy = new byte[request.length];
                System.arraycopy(request.buffer, 0, copy, 0, request.length);
                insert(request.key, copy);
            }
            return true;
        }
        return false;
    }

    private boolean read(Generation g, long pos, LookupRequest request) throws IOException {
        RandomAccessFile f = g.file;
        f.seek(pos);
        long key = f.readLong();
        int length = f.readInt();
        int checksum = f.readInt();
        if (key != request.key || length < 0) {
            Log.w(TAG, "bad record at " + pos);
            return false;
        }
        byte[] buffer = request.buffer;
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        f.readFully(buffer, 0, length);
        CRC32 crc = new CRC32();
        crc.update(buffer, 0, length);
        if ((int) crc.getValue() != checksum) {
            Log.w(TAG, "checksum mismatch for key " + key);
            return false;
        }
        request.buffer = buffer;
        request.length = length;
        return true;
    }

    /** Removes the entry stored under key, if any. */
    public synchronized void clearEntry(long key) throws IOException {
        boolean had = mGens[0].index.remove(key) != null;
        had |= mGens[1].index.remove(key) != null;
        if (had) {
            append(mGens[mActive], key, null, CLEARED);
        }
    }

    @Override
    public synchronized void close() {
        for (Generation g : mGens) {
            if (g != null) {
                Utils.closeSilently(g.file);
            }
        }
    }
}
