// Stand-in for the ZUI vendor UI SDK's bottom tab bar (not available here): a horizontal
// LinearLayout of BottomBarItem children; a tap on an item reports the item's id.
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomTabBar extends LinearLayout {
    private OnSelectionChangeListener mListener;

    public interface OnSelectionChangeListener {
        void onSelectionChanged(BottomTabBar bar, int itemId);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSelectoinChangeListener(OnSelectionChangeListener listener) {
        mListener = listener;
    }

    public BottomBarItem findItemById(int id) {
        View view = findViewById(id);
        return view instanceof BottomBarItem ? (BottomBarItem) view : null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BottomBarItem) {
            child.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onSelectionChanged(this, v.getId());
                }
            });
        }
    }
}
