/*
 * Inflates a five-stop slider whose stops map to fixed brush sizes, and records the chosen size in
 * a static field and in MasterImage.radKey. getSize and setSize are the only access to the stored
 * size, so a subclass that overrides them, as SizeChooserMosaic does, keeps its own value while
 * sharing the slider code. Static storage lets the size outlast the control, which inflates a new
 * slider on each setUp.
 */
package com.syteza.gallery.filtershow.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.editors.Editor;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * Brush size slider of the colour brush. The chosen size, in preview pixels, is kept in mIndex
 * and in MasterImage.radKey; setUp takes no parameter (null).
 */
public class SizeChooserDraw implements Control {
    /**
     * Holds a size in pixels, not a stop index; 10 matches the first stop.
     */
    public static int mIndex = 10;
    /**
     * The sizes offered by the slider's stops.
     */
    static final int[] SIZES = {10, 20, 30, 40, 50};

    private View mTopView;
    private DrawSeekBarImage mSeekBar;

    protected int getSize() {
        return mIndex;
    }

    protected void setSize(int size) {
        mIndex = size;
    }

    @Override
    public void setUp(ViewGroup container, Parameter parameter, Editor editor) {
        Context context = container.getContext();
        mTopView = LayoutInflater.from(context).inflate(R.layout.filtershow_control_size_chooser,
                container, false);
        container.addView(mTopView);
        mSeekBar = (DrawSeekBarImage) mTopView.findViewById(R.id.size_seekbar);
        int index = 0;
        // Picks the last stop not above the stored size, so a size between stops rounds down and
        // one below 10 falls to stop 0. Example: 35 selects index 2, size 30.
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] <= getSize()) {
                index = i;
            }
        }
        mSeekBar.initializeParams(SIZES.length, index,
                context.getResources().getDimensionPixelSize(R.dimen.size_chooser_width),
                new int[] {R.drawable.filtershow_seekbar_ball, R.drawable.filtershow_seekbar_ball_disabled},
                context.getResources().getColor(R.color.ex_seek_bar_slider_color_normal),
                new DrawSeekBarImage.SeekbarListener() {
                    @Override
                    public void onValueChanged(int index) {
                        // Goes through setSize rather than mIndex so the mosaic subclass stores
                        // its own size; radKey receives the same value.
                        setSize(SIZES[index]);
                        MasterImage.getImage().radKey = SIZES[index];
                    }

                    @Override
                    public void onTouchDown() {
                    }
                });
    }

    /**
     * The size is kept in mIndex, so there is no parameter to bind.
     */
    @Override
    public void setPrameter(Parameter parameter) {
    }

    @Override
    public void updateUI() {
    }

    @Override
    public View getTopView() {
        return mTopView;
    }

    @Override
    public void RestoreScreenChange() {
    }
}
