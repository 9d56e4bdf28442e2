// Stand-in for the ZUI vendor UI SDK's preference category (not available here), built on the
// framework PreferenceCategory, with optional left/right padding of its header row.
package zui.preference;

import android.content.Context;
import android.view.View;

public class PreferenceCategory extends android.preference.PreferenceCategory {
    private boolean mHasPadding;
    private int mPaddingLeft;
    private int mPaddingRight;

    public PreferenceCategory(Context context) {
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
