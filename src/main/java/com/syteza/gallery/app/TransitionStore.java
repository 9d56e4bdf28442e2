package com.syteza.gallery.app;

import java.util.HashMap;

/**
 * Values one page leaves for the next one across a state switch (index hint, animation rect,
 * fade texture, resume effect), kept by the activity.
 */
public class TransitionStore {
    private HashMap<String, Object> mStorage = new HashMap<String, Object>();

    public void put(String key, Object value) {
        mStorage.put(key, value);
    }

    /** Keeps a value another page stored first. */
    public void putIfNotPresent(String key, Object value) {
        if (!mStorage.containsKey(key)) {
            mStorage.put(key, value);
        }
    }

    public Object get(String key) {
        return mStorage.get(key);
    }

    public void clear() {
        mStorage.clear();
    }
}
