package com.syteza.gallery.filtershow.editors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.controller.HighEditSeekBarImage;
import com.syteza.gallery.filtershow.filters.FilterAdjustRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * The panel above the tool bar that holds the slider of the adjustment being edited (the
 * "curves" panel). Found by the tag "EditorPanel".
 */
public class EditorPanel extends Fragment {
    public static final String FRAGMENT_TAG = "EditorPanel";
    /**
     * Stops of the slider: -100 to 100 in steps of 10.
     */
    private static final int STEPS = 21;
    private static final int STEP_VALUE = 10;

    /**
     * Rotations and mirrors applied from the crop panel.
     */
    public static int mGeometryAppliedFiltersCount = 0;
    /**
     * Set when a rotation or mirror of the crop panel was cancelled; the crop panel then selects
     * the free ratio again.
     */
    public static boolean isMirrorRotationCancel = false;
    public static boolean isMirrorCancel = false;

    public View mImageCurvesPanel;
    private TextView mName;
    private HighEditSeekBarImage mSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageCurvesPanel = inflater.inflate(R.layout.filtershow_editor_panel, container, false);
        mName = (TextView) mImageCurvesPanel.findViewById(R.id.adjust_name);
        mSeekBar = (HighEditSeekBarImage) mImageCurvesPanel.findViewById(R.id.adjust_seekbar);
        mImageCurvesPanel.setVisibility(View.GONE);
        return mImageCurvesPanel;
    }

    /**
     * Shows the slider of rep; moving it applies the new value to the image.
     */
    public void showRepresentation(final FilterAdjustRepresentation rep) {
        if (mImageCurvesPanel == null) {
            return;
        }
        mName.setText(rep.getName());
        int index = (rep.getValue() - rep.getMinimum()) / STEP_VALUE;
        mSeekBar.initializeParams(STEPS, index,
                getResources().getDimensionPixelSize(R.dimen.adjust_seekbar_width),
                new int[] {R.drawable.filtershow_seekbar_ball, R.drawable.filtershow_seekbar_ball_disabled},
                getResources().getColor(R.color.ex_seek_bar_slider_color_normal),
                new HighEditSeekBarImage.SeekbarListener() {
                    @Override
                    public void onValueChanged(int index) {
                        rep.setValue(rep.getMinimum() + index * STEP_VALUE);
                        MasterImage.getImage().setCurrentFilterRepresentation(rep);
                    }

                    @Override
                    public void onTouchDown() {
                    }
                });
        mSeekBar.invalidate();
        mImageCurvesPanel.setVisibility(View.VISIBLE);
    }
}
