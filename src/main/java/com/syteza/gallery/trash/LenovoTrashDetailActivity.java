/*
 * Hosts the trash detail fragment in the main panel, creating it from the intent's trash bundle on
 * first launch and placing it again for each new intent.
 */
package com.syteza.gallery.trash;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

public class LenovoTrashDetailActivity extends FullScreenBaseActivity {

    private static final String TAG = "LenovoTrashDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "activity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenvo_trash_activity);
        setFragment(getIntent());
    }

    private void setFragment(Intent intent) {
        Log.d(TAG, "activity setFragment");
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_panel);
        // An existing detail fragment is reused as is, so a new intent's bundle is not applied to
        // it. Arguments are set only on a newly created fragment.
        if (fragment == null || !(fragment instanceof LenovoTrashDetailFragment)) {
            fragment = new LenovoTrashDetailFragment();
            fragment.setArguments(intent.getBundleExtra("trash_bundle"));
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_panel, fragment);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "activity onNewIntent");
        setFragment(intent);
    }
}
