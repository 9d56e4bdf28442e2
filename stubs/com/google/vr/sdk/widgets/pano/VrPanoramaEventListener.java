// Stand-in for the VR widget library's panorama event listener (not served here).
package com.google.vr.sdk.widgets.pano;

public abstract class VrPanoramaEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }
}
