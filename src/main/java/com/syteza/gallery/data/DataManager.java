/*
 * Maps path strings and Path objects to media objects through the source registered for the path's
 * prefix, here the local and cloud sources. initializeSourceMap must run before lookups, since
 * getMediaObject, findPathByUri and getDefaultSetOf consult only mSourceMap. getMediaObject first
 * returns the object a Path already holds and otherwise asks the source to create it, all while
 * holding LOCK, which LocalAlbum also takes when it reuses or builds items. getTopSetPath turns
 * numeric ids into root set paths that callers then resolve here.
 */
package com.syteza.gallery.data;

import android.content.Context;
import android.net.Uri;

import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.util.Log;

import java.util.LinkedHashMap;

/**
 * Resolves media paths ("/local/all", "/local/timeall/..", item paths...) to media objects, made
 * once per path by the source of the path's prefix. Creation and lookups of item objects hold
 * LOCK, so one path never gets two objects.
 */
public class DataManager {
    private static final String TAG = "DataManager";

    /**
     * Shared lock for reading and creating the objects of paths; code outside this class that
     * builds items for paths takes it too, so one caller's check and creation never interleave
     * with another's.
     */
    public static final Object LOCK = new Object();

    // top-set ids (getTopSetPath)
    public static final int INCLUDE_IMAGE = 1;
    public static final int INCLUDE_VIDEO = 2;
    public static final int INCLUDE_LOCAL_ALL_ONLY = 5;
    public static final int INCLUDE_ALL = 7;

    private static final String TOP_SET_PATH_IMAGE = "/local/image";
    private static final String TOP_SET_PATH_VIDEO = "/local/video";
    private static final String TOP_SET_PATH_ALL = "/local/all";
    private static final String TOP_SET_PATH_TIME = "/local/timeall";
    private static final String TOP_SET_PATH_SECURE = "/local/secure";
    private static final String TOP_SET_PATH_MORE = "/local/all/moredirs";

    private final GalleryApp mApplication;
    private final LinkedHashMap<String, MediaSource> mSourceMap =
            new LinkedHashMap<String, MediaSource>();

    /**
     * Casts the application context, so the app's Application class has to be GalleryApp.
     */
    public static DataManager from(Context context) {
        GalleryApp app = (GalleryApp) context.getApplicationContext();
        return app.getDataManager();
    }

    public DataManager(GalleryApp application) {
        mApplication = application;
        // Drops the objects held by all paths, so objects made under an earlier DataManager are
        // not handed out by this one.
        Path.clearObjects();
    }

    public synchronized void initializeSourceMap() {
        // Runs once: a later call finds the map filled and returns, so sources are never replaced.
        if (!mSourceMap.isEmpty()) return;
        addSource(new LocalSource(mApplication));
        addSource(new CloudSource(mApplication));
    }

    private void addSource(MediaSource source) {
        // Sources are keyed by prefix; insertion order makes findPathByUri try the local source
        // before the cloud one.
        mSourceMap.put(source.getPrefix(), source);
    }

    /**
     * 1 (8) images, 2 (9) videos, 7, 18, 19 and INCLUDE_LOCAL_ALL_ONLY all local albums,
     * 10 the time line, 11 the secure-camera albums, 12 the "more" folders.
     */
    public String getTopSetPath(int typeBits) {
        // Several ids share a path: 1 and 8 give the image set, 2 and 9 the video set, and 5, 7,
        // 18 and 19 all give /local/all; any other id throws.
        switch (typeBits) {
            case INCLUDE_IMAGE:
            case 8:
                return TOP_SET_PATH_IMAGE;
            case INCLUDE_VIDEO:
            case 9:
                return TOP_SET_PATH_VIDEO;
            case INCLUDE_LOCAL_ALL_ONLY:
            case INCLUDE_ALL:
            case 18:
            case 19:
                return TOP_SET_PATH_ALL;
            case 10:
                return TOP_SET_PATH_TIME;
            case 11:
                return TOP_SET_PATH_SECURE;
            case 12:
                return TOP_SET_PATH_MORE;
            default:
                throw new IllegalArgumentException("unknown top set: " + typeBits);
        }
    }

    public MediaObject peekMediaObject(Path path) {
        return path.getObject();
    }

    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            // An object the path already holds wins, so repeated lookups of one path return the
            // same instance.
            MediaObject obj = path.getObject();
            if (obj != null) return obj;

            MediaSource source = mSourceMap.get(path.getPrefix());
            if (source == null) {
                Log.w(TAG, "cannot find media source for path: " + path);
                return null;
            }
            // Any Throwable from the source is logged and turned into null, as is a null result,
            // so callers see only null on failure.
            try {
                obj = source.createMediaObject(path);
                if (obj == null) {
                    Log.w(TAG, "cannot create media object: " + path);
                }
                return obj;
            } catch (Throwable t) {
                Log.w(TAG, "exception in creating media object: " + path, t);
                return null;
            }
        }
    }

    public MediaObject getMediaObject(String s) {
        return getMediaObject(Path.fromString(s));
    }

    public MediaSet getMediaSet(Path path) {
        // Casts the result, so the path must name a set; a null result passes the cast as null.
        return (MediaSet) getMediaObject(path);
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(s);
    }

    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) return null;
        // Returns the first non-null path a source gives, in the order the sources were added.
        for (MediaSource source : mSourceMap.values()) {
            Path path = source.findPathByUri(uri, type);
            if (path != null) return path;
        }
        return null;
    }

    public Path getDefaultSetOf(Path item) {
        if (item == null) return null;
        MediaSource source = mSourceMap.get(item.getPrefix());
        return source == null ? null : source.getDefaultSetOf(item);
    }

    public Uri getContentUri(Path path) {
        return getMediaObject(path).getContentUri();
    }
}
