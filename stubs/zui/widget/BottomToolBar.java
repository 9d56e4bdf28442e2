// Stand-in for the ZUI vendor UI SDK's bottom tool bar (not available here): a BottomTabBar
// whose items are actions.
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class BottomToolBar extends BottomTabBar {
    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
