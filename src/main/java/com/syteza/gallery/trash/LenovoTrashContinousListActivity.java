package com.syteza.gallery.trash;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

/**
 * Hosts LenovoTrashContinousListFragment in main_panel, with arguments from the "trash_bundle"
 * extra.
 */
public class LenovoTrashContinousListActivity extends FullScreenBaseActivity {

    private static final String TAG = "LenovoTrashListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenvo_trash_activity);
        setFragment(getIntent());
    }
    private void setFragment(Intent intent) {
        Log.d(TAG, "activity setFragment");
        // A fragment that is already added would not load new arguments, so a fresh one is created
        // with the new intent's bundle, and onNewIntent points it at the new data.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_panel);
        if (fragment == null || !(fragment instanceof LenovoTrashContinousListFragment)
                || fragment.isAdded()) {
            fragment = new LenovoTrashContinousListFragment();
        }
        fragment.setArguments(intent.getBundleExtra("trash_bundle"));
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
