// Stand-in for the Meishe video SDK's live preview window (a GL view, not available here):
// a plain view that shows nothing.
package com.meicam.sdk;

import android.content.Context;
import android.view.View;

public class NvsLiveWindow extends View {
    public NvsLiveWindow(Context context) {
        super(context);
    }

    public void setFillMode(int fillMode) {
        // Nothing is drawn, so there is nothing to fit.
    }
}
