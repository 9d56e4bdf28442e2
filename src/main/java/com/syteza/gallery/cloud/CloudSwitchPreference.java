/*
 * Switch preference that replaces the row background before the parent class binds the view.
 */
package com.syteza.gallery.cloud;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import zui.preference.SwitchPreference;

public class CloudSwitchPreference extends SwitchPreference {
    public CloudSwitchPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Pressed and unpressed states share one GradientDrawable with no color set, so pressing
        // the row shows no highlight.
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable gradientDrawable = new GradientDrawable();
        stateListDrawable.addState(
                new int[] { android.R.attr.state_pressed }, gradientDrawable);
        stateListDrawable.addState(
                new int[] { -android.R.attr.state_pressed }, gradientDrawable);
        view.setBackground(stateListDrawable);
        super.onBindView(view);
    }
}
