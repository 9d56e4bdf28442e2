// Stand-in for the ZUI vendor UI SDK's floating menu dialog (not available here): a
// full-screen transparent dialog whose mask covers the screen and whose item list floats at
// the given location. A tap on the mask closes it.
package zui.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class FloatDialog extends Dialog {
    private final boolean mShowAsMenuPopup;
    private final ListView mList;

    FloatDialog(Context context, boolean showAsMenuPopup, Drawable mask) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mShowAsMenuPopup = showAsMenuPopup;
        FrameLayout root = new FrameLayout(context);
        root.setBackground(mask);
        root.setOnClickListener(v -> dismiss());
        mList = new ListView(context);
        mList.setBackgroundColor(Color.WHITE);
        root.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows the menu with its top-left corner at the top-left of location (screen pixels) when
     * built as a menu popup; otherwise centred.
     */
    public void showAtLocation(Rect location) {
        if (mShowAsMenuPopup && location != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mList.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = location.left;
            lp.topMargin = location.top;
            mList.setLayoutParams(lp);
        }
        show();
    }

    public static class Builder {
        private final Context mContext;
        private boolean mShowAsMenuPopup;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mListener;
        private Drawable mMask;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setShowAsMenuPopup(boolean showAsMenuPopup) {
            mShowAsMenuPopup = showAsMenuPopup;
            return this;
        }

        /** A tap on an item calls listener with its index, then closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mListener = listener;
            return this;
        }

        public Builder setMaskWindowBackground(Drawable mask) {
            mMask = mask;
            return this;
        }

        public FloatDialog create() {
            final FloatDialog dialog = new FloatDialog(mContext, mShowAsMenuPopup, mMask);
            if (mItems != null) {
                dialog.mList.setAdapter(new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_1, mItems));
                dialog.mList.setOnItemClickListener((parent, view, position, id) -> {
                    if (mListener != null) {
                        mListener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                });
            }
            return dialog;
        }
    }
}
