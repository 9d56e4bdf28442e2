/*
 * Interns media paths as a tree of segments under one hidden root, so each path string maps to one
 * Path object and paths compare by identity. fromString and getChild find or grow nodes, split and
 * toString rebuild the text by climbing parents, and each node may weakly hold its media object; a
 * single static lock guards the whole tree.
 */
package com.syteza.gallery.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A media path such as "/local/all/12". Paths are interned: one Path object per string, so they
 * compare by identity and carry the media object made for them (held weakly).
 */
public class Path {
    private static final Object sLock = new Object();
    /**
     * The root is never part of a path's text: split stops before it, so its "ROOT" segment never
     * shows and the root's own toString is empty.
     */
    private static final Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    /**
     * Weak, so a media object nobody else holds can be collected; getObject then returns null and
     * a new object has to be made.
     */
    private WeakReference<MediaObject> mObject;
    private HashMap<String, Path> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public Path getChild(String segment) {
        synchronized (sLock) {
            if (mChildren == null) {
                mChildren = new HashMap<String, Path>();
            }
            Path p = mChildren.get(segment);
            if (p == null) {
                p = new Path(this, segment);
                mChildren.put(segment, p);
            }
            return p;
        }
    }

    /**
     * getChild(12) and getChild("12") return the same node, since both look up the segment "12".
     */
    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        synchronized (sLock) {
            return mParent;
        }
    }

    public void setObject(MediaObject object) {
        synchronized (sLock) {
            mObject = new WeakReference<MediaObject>(object);
        }
    }

    public MediaObject getObject() {
        synchronized (sLock) {
            return (mObject == null) ? null : mObject.get();
        }
    }

    /**
     * Forgets the object of every path: objects belong to the application (DataManager) that made
     * them, and a new one makes its own.
     */
    static void clearObjects() {
        synchronized (sLock) {
            sRoot.clearObjectsLocked();
        }
    }

    private void clearObjectsLocked() {
        mObject = null;
        if (mChildren != null) {
            for (Path child : mChildren.values()) {
                child.clearObjectsLocked();
            }
        }
    }

    /**
     * "/local/all/12" gives "12".
     */
    public String getSuffix() {
        return mSegment;
    }

    /**
     * "/local/all/12" gives "local".
     */
    public String getPrefix() {
        if (this == sRoot) return "";
        Path p = this;
        // Climbs to the ancestor just below the root, whose segment is the first one of the path.
        while (p.mParent != sRoot) {
            p = p.mParent;
        }
        return p.mSegment;
    }

    public String[] split() {
        synchronized (sLock) {
            ArrayList<String> segments = new ArrayList<String>();
            // Climbing from this node and inserting each segment at the front gives root-first
            // order, so "/local/all/12" yields {"local", "all", "12"}.
            for (Path p = this; p != sRoot; p = p.mParent) {
                segments.add(0, p.mSegment);
            }
            return segments.toArray(new String[segments.size()]);
        }
    }

    public static Path fromString(String s) {
        synchronized (sLock) {
            Path current = sRoot;
            // Empty segments are skipped, so "/local/all/12", "local/all/12" and "//local/all/12"
            // give one Path, and "" gives the root.
            for (String segment : s.split("/")) {
                if (!segment.isEmpty()) {
                    current = current.getChild(segment);
                }
            }
            return current;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }
}
