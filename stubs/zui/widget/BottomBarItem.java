// Stand-in for the ZUI vendor UI SDK's bottom bar item (not available here): a centred text
// view (icon via android:drawableTop) used as a child of BottomTabBar.
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BottomBarItem extends TextView {
    public BottomBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
