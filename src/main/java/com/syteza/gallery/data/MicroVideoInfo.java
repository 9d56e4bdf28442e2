/*
 * Immutable record of one video within a file: its path, file size, an offset, its width, height
 * and rotation, plus a comparison that checks all of them.
 */
package com.syteza.gallery.data;

public class MicroVideoInfo {
    public final String videoPath;
    public final long fileSize;
    public final long microVideoOffset;
    public final int videoWidth;
    public final int videoHeight;
    public final int rotation;

    public MicroVideoInfo(String videoPath, long fileSize, long microVideoOffset, int videoWidth, int videoHeight, int rotation) {
        this.videoPath = videoPath;
        this.fileSize = fileSize;
        this.microVideoOffset = microVideoOffset;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.rotation = rotation;
    }

    /**
     * Matches only when all six fields are equal; the same instance always matches and null never
     * does. A null videoPath on this side throws.
     */
    public boolean isSameVideo(MicroVideoInfo another) {
        return this == another || (another != null && this.videoPath.equals(another.videoPath)
                && this.microVideoOffset == another.microVideoOffset
                && this.fileSize == another.fileSize
                && this.rotation == another.rotation
                && this.videoWidth == another.videoWidth
                && this.videoHeight == another.videoHeight);
    }
}
