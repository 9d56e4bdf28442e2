package com.syteza.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.syteza.gallery.filtershow.cache.ImageLoader;
import com.syteza.gallery.filtershow.caption.CaptionRepresentation;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The image being edited: its preview bitmap, the edits applied to it, and the views that show
 * it. One instance is shared by the editor's screens.
 */
public class MasterImage {
    private static final int PREVIEW_MAX_SIDE = 1280;
    private static MasterImage sMasterImage;

    /**
     * Brush size last chosen (preview pixels); -1 while unset.
     */
    public int radKey = -1;
    /**
     * Position of the brush colour on the hue bar; 60 is the default.
     */
    public int hsvoIndex = 60;
    /**
     * The brush colour picked (ARGB); -1 after the picker was reset.
     */
    public int hsvos = -1;

    private Uri mUri;
    private final Rect mOriginalBounds = new Rect();
    private Bitmap mOriginalBitmap;
    private Bitmap mHighresImage;
    private Bitmap mFilteredImage;
    private final List<FilterRepresentation> mRepresentations = new ArrayList<>();
    private FilterRepresentation mCurrentFilterRepresentation;
    private final List<View> mObservers = new ArrayList<>();

    private MasterImage() {
    }

    public static synchronized MasterImage getImage() {
        if (sMasterImage == null) {
            sMasterImage = new MasterImage();
        }
        return sMasterImage;
    }

    /**
     * Loads the preview of the image at uri and drops every edit. False when it can't be decoded.
     */
    public boolean loadBitmap(Context context, Uri uri) {
        int orientation = ImageLoader.getMetadataOrientation(context, uri);
        Bitmap bitmap = ImageLoader.loadOrientedConstrainedBitmap(uri, context, PREVIEW_MAX_SIDE,
                orientation, mOriginalBounds);
        mUri = uri;
        mRepresentations.clear();
        mCurrentFilterRepresentation = null;
        radKey = -1;
        hsvoIndex = 60;
        hsvos = -1;
        mOriginalBitmap = bitmap;
        mHighresImage = bitmap;
        mFilteredImage = bitmap;
        notifyObservers();
        return bitmap != null;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * The size of the full image, upright.
     */
    public Rect getOriginalBounds() {
        return new Rect(mOriginalBounds);
    }

    /**
     * The preview before any edit.
     */
    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    /**
     * The preview with every edit applied.
     */
    public Bitmap getFilteredImage() {
        return mFilteredImage;
    }

    /**
     * The preview with every edit but the captions: the image captions are placed on.
     */
    public Bitmap getHighresImage() {
        return mHighresImage;
    }

    /**
     * This editor has no tiny planet filter.
     */
    public boolean hasTinyPlanet() {
        return false;
    }

    public boolean hasModifications() {
        return !mRepresentations.isEmpty();
    }

    public List<FilterRepresentation> getRepresentations() {
        return new ArrayList<>(mRepresentations);
    }

    public FilterRepresentation getCurrentFilterRepresentation() {
        return mCurrentFilterRepresentation;
    }

    /**
     * Makes rep the edit being worked on and applies it: it replaces the edit of the same kind.
     */
    public void setCurrentFilterRepresentation(FilterRepresentation rep) {
        mCurrentFilterRepresentation = rep;
        refreshCurrentFilterRepresentation(rep);
    }

    /**
     * Applies rep again after it changed (adding it when it is not applied yet).
     */
    public void refreshCurrentFilterRepresentation(FilterRepresentation rep) {
        if (rep != null && !mRepresentations.contains(rep)) {
            String key = rep.getFilterKey();
            if (key != null) {
                for (int i = mRepresentations.size() - 1; i >= 0; i--) {
                    if (key.equals(mRepresentations.get(i).getFilterKey())) {
                        mRepresentations.remove(i);
                    }
                }
            }
            mRepresentations.add(rep);
        }
        updateImages(rep instanceof CaptionRepresentation);
    }

    public void deleteCurrentCaptionRepresentation(CaptionRepresentation rep) {
        mRepresentations.remove(rep);
        if (mCurrentFilterRepresentation == rep) {
            mCurrentFilterRepresentation = null;
        }
        updateImages(true);
    }

    /**
     * Leaving the caption panel: the captions stay in the image as they are shown.
     */
    public void savePreviewCaptionForSaveTask() {
        if (mCurrentFilterRepresentation instanceof CaptionRepresentation) {
            mCurrentFilterRepresentation = null;
        }
        updateImages(true);
    }

    public void addObserver(View view) {
        if (!mObservers.contains(view)) {
            mObservers.add(view);
        }
    }

    public void removeObserver(View view) {
        mObservers.remove(view);
    }

    public void notifyObservers() {
        for (View view : mObservers) {
            view.invalidate();
        }
    }

    /**
     * Applies every edit to source, an upright copy of the image scale times the preview size.
     */
    public Bitmap render(Bitmap source, float scale) {
        return applyCaptions(applyEdits(source, scale), scale);
    }

    private void updateImages(boolean captionsOnly) {
        if (mOriginalBitmap == null) {
            return;
        }
        if (!captionsOnly) {
            mHighresImage = applyEdits(mOriginalBitmap, 1f);
        }
        mFilteredImage = applyCaptions(mHighresImage, 1f);
        notifyObservers();
    }

    private List<FilterRepresentation> sorted() {
        List<FilterRepresentation> list = new ArrayList<>(mRepresentations);
        Collections.sort(list, new Comparator<FilterRepresentation>() {
            @Override
            public int compare(FilterRepresentation a, FilterRepresentation b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
        return list;
    }

    private Bitmap applyEdits(Bitmap bitmap, float scale) {
        for (FilterRepresentation rep : sorted()) {
            if (!(rep instanceof CaptionRepresentation)) {
                bitmap = rep.apply(bitmap, scale);
            }
        }
        return bitmap;
    }

    private Bitmap applyCaptions(Bitmap bitmap, float scale) {
        for (FilterRepresentation rep : sorted()) {
            if (rep instanceof CaptionRepresentation) {
                bitmap = rep.apply(bitmap, scale);
            }
        }
        return bitmap;
    }
}
