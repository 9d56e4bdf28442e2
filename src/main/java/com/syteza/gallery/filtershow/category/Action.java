package com.syteza.gallery.filtershow.category;

import android.graphics.Bitmap;
import android.view.View;

import com.syteza.gallery.filtershow.caption.CaptionRepresentation;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * One entry of a tool list: a representation with its name, icon and the view showing it.
 */
public class Action {
    private final FilterRepresentation mRepresentation;
    private final String mName;
    private Bitmap mIcon;
    private View mView;

    public Action(String name, FilterRepresentation representation) {
        mName = name;
        mRepresentation = representation;
    }

    public FilterRepresentation getRepresentation() {
        return mRepresentation;
    }

    public String getName() {
        return mName;
    }

    /**
     * The view showing this entry, once laid out.
     */
    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * The image's preview, size pixels wide, with this entry applied (captions show the plain
     * preview). Null while no image is loaded.
     */
    public Bitmap getIcon(int size) {
        if (mIcon != null) {
            return mIcon;
        }
        Bitmap preview = MasterImage.getImage().getOriginalBitmap();
        if (preview == null) {
            return null;
        }
        float scale = (float) size / preview.getWidth();
        Bitmap icon = Bitmap.createScaledBitmap(preview, size,
                Math.max(1, Math.round(preview.getHeight() * scale)), true);
        if (!(mRepresentation instanceof CaptionRepresentation)) {
            icon = mRepresentation.apply(icon, scale);
        }
        // IconView draws its shade into mutable bitmaps; an immutable icon stays as it is.
        mIcon = icon.copy(Bitmap.Config.ARGB_8888, false);
        return mIcon;
    }
}
