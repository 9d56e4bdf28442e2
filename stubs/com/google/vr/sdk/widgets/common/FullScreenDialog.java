// Stand-in for the VR widget library's full-screen dialog (not served here): a plain
// full-screen dialog that hosts the widget's full-screen content.
package com.google.vr.sdk.widgets.common;

import android.app.Dialog;
import android.content.Context;

public class FullScreenDialog extends Dialog {
    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
