/*
 * Drives a three-option playback speed picker. Three child rows of the given layout act as
 * radio-style buttons. A click becomes an index from 1 to 3, and then a speed of 1, 4 or 8 that is
 * passed to the listener. User clicks, initRate and updateVisable all go through
 * updateChooseIndex, which marks exactly one row selected and stores the choice in
 * currentSelectSpeedIndex. The constructor looks up and wires the rows, so it must succeed before
 * any other call touches them.
 */
package com.syteza.gallery.ui.videoedit;

import android.view.View;
import android.widget.LinearLayout;

import com.syteza.gallery.R;

public class SpeedChooseBar {

    private LinearLayout rootView;
    private OnSpeedChangeListener changeListener;
    /**
     * Upper bound for the indexes updateChooseIndex accepts; indexes start at 1, not 0.
     */
    private final int SPEED_COUNT = 3;
    /**
     * Starts at 2 (speed 4), but no row is marked selected until updateChooseIndex first runs, for
     * example through updateVisable.
     */
    private int currentSelectSpeedIndex = 2;

    private LinearLayout speed1;
    private LinearLayout speed2;
    private LinearLayout speed3;

    /**
     * Maps the clicked row's id to its 1-based index; clicks from any other view match no case and
     * change nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.speed1:
                    updateChooseIndex(1);
                    break;
                case R.id.speed2:
                    updateChooseIndex(2);
                    break;
                case R.id.speed3:
                    updateChooseIndex(3);
                    break;
            }
        }
    };

    public SpeedChooseBar(LinearLayout rootView, OnSpeedChangeListener changeListener) {
        this.rootView = rootView;
        speed1 = (LinearLayout) rootView.findViewById(R.id.speed1);
        speed1.setOnClickListener(onClickListener);
        speed2 = (LinearLayout) rootView.findViewById(R.id.speed2);
        speed2.setOnClickListener(onClickListener);
        speed3 = (LinearLayout) rootView.findViewById(R.id.speed3);
        speed3.setOnClickListener(onClickListener);
        this.changeListener = changeListener;
    }

    /**
     * Uses INVISIBLE, so the bar keeps its layout space. The current selection is re-applied on
     * every call, which also notifies the listener again, even when hiding.
     */
    public void updateVisable(boolean visable) {
        if (rootView != null) {
            rootView.setVisibility(visable ? View.VISIBLE : View.INVISIBLE);
        }
        updateChooseIndex(currentSelectSpeedIndex);
    }

    public boolean isVisible() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Only rates 1, 4 and 8 are accepted; any other rate returns early and leaves the selection
     * unchanged. Example: slowRate 8 gives index 3, which selects the third row and reports speed
     * 8 back to the listener.
     */
    public void initRate(int slowRate) {
        switch (slowRate) {
            case 1:
            case 4:
            case 8:
                break;
            default:
                return;
        }
        int index = 1;
        if (slowRate == 1) {
            index = 1;
        } else if (slowRate == 4) {
            index = 2;
        } else {
            index = 3;
        }
        updateChooseIndex(index);
    }

    public void updateChooseIndex(int index) {
        if (index < 1 || index > SPEED_COUNT) {
            return;
        }
        int speed = 1;
        // All rows are cleared first so that only the chosen one stays selected.
        speed1.setSelected(false);
        speed2.setSelected(false);
        speed3.setSelected(false);
        switch (index) {
            case 1:
                speed1.setSelected(true);
                speed = 1;
                break;
            case 2:
                speed2.setSelected(true);
                speed = 4;
                break;
            case 3:
                speed3.setSelected(true);
                speed = 8;
                break;
        }
        currentSelectSpeedIndex = index;
        if (changeListener != null) {
            changeListener.onSpeedChange(speed);
        }
    }

    public interface OnSpeedChangeListener {
        void onSpeedChange(float speed);
    }
}
