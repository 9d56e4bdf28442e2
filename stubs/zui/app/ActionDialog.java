// Stand-in for the ZUI vendor UI SDK's action dialog (not available here), built on the
// framework AlertDialog: an optional message title, a list of options, and buttons.
package zui.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActionDialog extends AlertDialog {
    protected ActionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context mContext;
        private final int mThemeResId;
        private CharSequence mTitle;
        private CharSequence mMessageTitle;
        private CharSequence[] mOptionItems;
        private DialogInterface.OnClickListener mOptionListener;
        private View mView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mThemeResId = themeResId;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessageTitle(int messageTitleId) {
            return setMessageTitle(mContext.getText(messageTitleId));
        }

        public Builder setMessageTitle(CharSequence messageTitle) {
            mMessageTitle = messageTitle;
            return this;
        }

        /** A tap on an option calls listener with its index, then closes the dialog. */
        public Builder setOptionItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mOptionItems = items;
            mOptionListener = listener;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public ActionDialog create() {
            final ActionDialog dialog = new ActionDialog(mContext, mThemeResId);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessageTitle != null) {
                dialog.setMessage(mMessageTitle);
            }
            if (mView != null) {
                dialog.setView(mView);
            } else if (mOptionItems != null) {
                ListView list = new ListView(dialog.getContext());
                list.setAdapter(new ArrayAdapter<>(dialog.getContext(),
                        android.R.layout.simple_list_item_1, mOptionItems));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (mOptionListener != null) {
                        mOptionListener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                });
                dialog.setView(list);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            return dialog;
        }

        public ActionDialog show() {
            ActionDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
