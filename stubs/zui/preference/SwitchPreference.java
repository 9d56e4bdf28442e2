// Stand-in for the ZUI vendor UI SDK's switch preference (not available here), built on the
// framework SwitchPreference, with optional left/right padding of its row.
package zui.preference;

import android.content.Context;
import android.view.View;

public class SwitchPreference extends android.preference.SwitchPreference {
    private boolean mHasPadding;
    private int mPaddingLeft;
    private int mPaddingRight;

    public SwitchPreference(Context context) {
        super(context);
    }

    public void setPreferencePadding(int left, int right) {
        mHasPadding = true;
        mPaddingLeft = left;
        mPaddingRight = right;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (mHasPadding) {
            view.setPadding(mPaddingLeft, view.getPaddingTop(), mPaddingRight, view.getPaddingBottom());
        }
    }
}
