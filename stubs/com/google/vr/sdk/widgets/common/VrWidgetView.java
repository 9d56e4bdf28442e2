// Stand-in for the VR widget library's base widget view (a GL renderer, not served here): a
// plain view that renders nothing. Full-screen mode shows fullScreenDialog, whose content view
// has the id "vrwidget_inner_view" and a back button that returns to the embedded mode.
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class VrWidgetView extends FrameLayout {
    public static class DisplayMode {
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_MONO = 2;
    }

    // Read by name through reflection by callers: keep these names.
    private final FullScreenDialog fullScreenDialog;
    private final ImageButton fullscreenBackButton;
    private int mDisplayMode = DisplayMode.EMBEDDED;

    public VrWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullScreenDialog = new FullScreenDialog(context);
        FrameLayout innerView = new FrameLayout(context);
        innerView.setId(context.getResources().getIdentifier("vrwidget_inner_view", "id",
                context.getPackageName()));
        innerView.setBackgroundColor(Color.BLACK);
        innerView.setOnClickListener(v -> onWidgetClick());
        fullscreenBackButton = new ImageButton(context);
        fullscreenBackButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        fullscreenBackButton.setOnClickListener(v -> setDisplayMode(DisplayMode.EMBEDDED));
        innerView.addView(fullscreenBackButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        fullScreenDialog.setContentView(innerView);
        fullScreenDialog.setOnDismissListener(dialog -> setDisplayMode(DisplayMode.EMBEDDED));
    }

    public void setDisplayMode(int displayMode) {
        if (displayMode == mDisplayMode) {
            return;
        }
        mDisplayMode = displayMode;
        if (displayMode == DisplayMode.EMBEDDED) {
            fullScreenDialog.dismiss();
        } else {
            fullScreenDialog.show();
        }
        onDisplayModeChanged(displayMode);
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
        // There is no stereo renderer, so no stereo button is offered.
    }

    public void setInfoButtonEnabled(boolean enabled) {
        // No info button is offered.
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
        // No full-screen button is offered; callers set the mode with setDisplayMode.
    }

    public void setTransitionViewEnabled(boolean enabled) {
        // No transition view is offered.
    }

    public void setTouchTrackingEnabled(boolean enabled) {
        // Nothing is rendered, so there is no view direction to drag.
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        fullScreenDialog.setOnDismissListener(null);
        fullScreenDialog.dismiss();
    }

    /** Called after the display mode changed. */
    protected void onDisplayModeChanged(int displayMode) {
    }

    /** Called when the widget's content is tapped. */
    protected void onWidgetClick() {
    }
}
