// Stand-in for the ZUI vendor UI SDK's message dialog (not available here), built on the
// framework AlertDialog. Type 2 is the dialog with a text editor under the message.
package zui.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.widget.EditText;

public class MessageDialog extends AlertDialog {
    private static final int TYPE_EDITOR = 2;

    private EditText mEditor;

    protected MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Null unless the dialog was built with type 2. */
    public EditText getEditor() {
        return mEditor;
    }

    public CharSequence getEditorText() {
        return mEditor == null ? null : mEditor.getText();
    }

    public void setEditorTextWatcher(TextWatcher watcher) {
        if (mEditor != null) {
            mEditor.addTextChangedListener(watcher);
        }
    }

    public void setEditorErrorMessage(CharSequence message) {
        if (mEditor != null) {
            mEditor.setError(message);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final int mThemeResId;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mType;
        private CharSequence mEditorHint;
        private CharSequence mEditorText;
        private boolean mCancelable = true;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context, int themeResId) {
            mContext = context;
            mThemeResId = themeResId;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessageDialogType(int type) {
            mType = type;
            return this;
        }

        public Builder setEditorHint(int hintId) {
            mEditorHint = mContext.getText(hintId);
            return this;
        }

        public Builder setEditorHint(CharSequence hint) {
            mEditorHint = hint;
            return this;
        }

        public Builder setEditorText(CharSequence text) {
            mEditorText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog(mContext, mThemeResId);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mType == TYPE_EDITOR) {
                EditText editor = new EditText(dialog.getContext());
                editor.setSingleLine(true);
                editor.setHint(mEditorHint);
                if (mEditorText != null) {
                    editor.setText(mEditorText);
                    editor.setSelection(editor.length());
                }
                dialog.mEditor = editor;
                dialog.setView(editor);
            }
            dialog.setCancelable(mCancelable);
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            return dialog;
        }

        public MessageDialog show() {
            MessageDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
