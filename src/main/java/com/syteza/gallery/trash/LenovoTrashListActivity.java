/*
 * Hosts the trash list screen. On creation it sets the status and navigation bar flags from the
 * current night-mode setting, inflates the layout, and then places a LenovoTrashListFragment in
 * the main_panel container. A new intent delivered to the running activity repeats the fragment
 * placement, and navigating up finishes the activity.
 */
package com.syteza.gallery.trash;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

public class LenovoTrashListActivity extends Activity {
    private static final String TAG = "LenovoTrashListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the bar flags are on the decor view by the time the
        // layout first draws.
        uiModeColor();
        setContentView(R.layout.lenvo_trash_activity);
        setFragment(this.getIntent());
    }

    private void uiModeColor() {

        int nightVal = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (nightVal == Configuration.UI_MODE_NIGHT_YES) { // dark mode, use light status bar icons
            setAndroidNativeLightStatusBar(false);

        } else { // light mode, use dark status bar icons
            setAndroidNativeLightStatusBar(true);

        }
    }

    /**
     * True sets the light status bar and light navigation bar flags, which make the system draw
     * dark icons over the bars. False keeps only the stable and fullscreen layout flags. Either
     * way the call replaces every earlier visibility flag instead of adding to it.
     */
    private void setAndroidNativeLightStatusBar(boolean dark) {
        View decor = getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Unlike setAndroidNativeLightStatusBar, this reads the current flags and toggles only the
     * light navigation bar bit, so the status bar and layout flags already set stay as they are.
     */
    public void setDarkNavigationBarIcon(boolean setDark) {
        View decor = getWindow().getDecorView();
        if (decor != null) {
            int ui = decor.getSystemUiVisibility();
            if (setDark) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(ui);
        }
    }

    private void setFragment(Intent intent) {
        Log.d(TAG, "activity setFragment");
        // Reuses the fragment already in main_panel when it is a trash list fragment, so a
        // repeated call such as the one from onNewIntent replaces it with itself; otherwise a
        // fresh one is built.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_panel);
        if (fragment == null || !(fragment instanceof LenovoTrashListFragment)) {
            fragment = new LenovoTrashListFragment();
        }
        FragmentTransaction trasection = getFragmentManager().beginTransaction();
        trasection.replace(R.id.main_panel, fragment);
        // commit() is asynchronous, so the fragment is attached on a later pass of the main
        // thread, not when this method returns.
        trasection.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "activity onNewIntent");
        setFragment(intent);
    }

    @Override
    public boolean onNavigateUp() {
        // finish() is called unconditionally before the default handling, so navigating up closes
        // this screen.
        finish();
        return super.onNavigateUp();
    }
}
