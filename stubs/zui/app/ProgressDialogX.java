// Stand-in for the ZUI vendor UI SDK's progress dialog (not available here), built on the
// framework ProgressDialog.
package zui.app;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogX extends ProgressDialog {
    public ProgressDialogX(Context context) {
        super(context);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }
}
