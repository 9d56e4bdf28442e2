// Stand-in for the VR widget library's panorama view (a GL renderer, not served here): it
// accepts the image and reports the load; nothing is rendered.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.vr.sdk.widgets.common.VrWidgetView;

public class VrPanoramaView extends VrWidgetView {
    private VrPanoramaEventListener mEventListener;

    public static class Options {
        public int inputType;
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Reports the load right away and draws nothing, unlike the VR SDK's view, which renders the
     * panorama.
     */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        if (mEventListener == null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            mEventListener.onLoadError("Invalid bitmap");
        } else {
            mEventListener.onLoadSuccess();
        }
    }

    @Override
    protected void onDisplayModeChanged(int displayMode) {
        if (mEventListener != null) {
            mEventListener.onDisplayModeChanged(displayMode);
        }
    }

    @Override
    protected void onWidgetClick() {
        if (mEventListener != null) {
            mEventListener.onClick();
        }
    }
}
