/*
 * Each update returns the new value and sets mUpdated when it differs from the old one. For
 * example, update(3, 4) returns 4 and sets the flag. The flag is never cleared.
 */
package com.syteza.gallery.util;

/**
 * Copies fresh values over old ones and remembers whether any of them differed.
 */
public class UpdateHelper {
    private boolean mUpdated;

    public int update(int original, int update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public long update(long original, long update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public double update(double original, double update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public <T> T update(T original, T update) {
        // Null-safe equals: null to null is no change, and null to a value is one.
        if (original == null ? update != null : !original.equals(update)) {
            mUpdated = true;
        }
        return update;
    }

    public boolean isUpdated() {
        return mUpdated;
    }
}
