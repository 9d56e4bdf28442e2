/*
 * Shows the cloud-service settings screen by placing a CloudSettingFragment in R.id.main_frame.
 * Before the layout is built, it picks a landscape or portrait theme from the display rotation.
 */
package com.syteza.gallery.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syteza.gallery.R;

/**
 * Activity for cloudservice settings
 */
public class CloudSettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Rotation values 1 and 3 are the platform's 90° and 270° rotations. The theme must be set
        // before super.onCreate and setContentView to apply, and multi-window always gets the
        // portrait style.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if ((rotation == 1 || rotation == 3) && !isInMultiWindowMode()) {
            setTheme(R.style.CloudSettingActivityStyleLand);
        } else {
            setTheme(R.style.CloudSettingActivityStyle);
        }
        super.onCreate(savedInstanceState);
        setDarkNavigationBarIcon(true);
        setContentView(R.layout.activity_cloud_setting);
        setFragments(getIntent());
    }

    private void setFragments(Intent intent) {
        Fragment settingFragment;
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager may already hold the restored fragment, which is
        // reused rather than duplicated. The replace runs in both cases.
        settingFragment = fm.findFragmentById(R.id.main_frame);
        if (settingFragment == null) {
            settingFragment = new CloudSettingFragment();
        }
        FragmentTransaction transaction =
                getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_frame, settingFragment);
        transaction.commit();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return super.onNavigateUp();
    }

    /**
     * SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR makes navigation-bar icons dark. Other visibility flags
     * are kept by OR-ing in or masking out only this bit.
     */
    public void setDarkNavigationBarIcon(boolean isDark) {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            if (isDark) {
                vis = vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                vis = vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }
}
