/*
 * Builds the draw tool's color picker panel. setUp inflates the layout into the given container,
 * finds the hue view, the color button and the label, and wires a touch listener on the color row
 * plus a ColorListener on the hue view. A hue picked on the hue view reaches changeSelectedColor,
 * which forces full saturation, value and opacity. It then writes the packed color to the shared
 * MasterImage and to the ParameterColorDraw, and asks the Editor to commit. setUp must run before
 * any other method, since the view, parameter and editor fields are all set there.
 */
package com.syteza.gallery.filtershow.controller;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.colorpicker.ColorHueViewDraw;
import com.syteza.gallery.filtershow.colorpicker.ColorListener;
import com.syteza.gallery.filtershow.editors.Editor;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.util.Log;

public class ColorChooserDraw implements Control {
	private final String LOGTAG="StyleChooser";
	private static final int OPACITY_OFFSET = 3;
	private View mTopView;
	protected ParameterColorDraw mParameter;
	protected int mLayoutID;
	protected LinearLayout mLinearLayout;
	ColorHueViewDraw mColorHueView;
	private LinearLayout colorLayout;
	private ImageView mColorBtn;
	private TextView mColorText;
	protected Editor mEditor;
	Context mContext;
	/**
	 * Set to true when a touch on the color row ends; nothing in this class sets it back to false.
	 */
	public boolean isBackToSize=false;
	public ColorChooserDraw() {
		mLayoutID = R.layout.filtershow_control_color_chooser_draw;
	}

	@Override
	public void setUp(ViewGroup container, Parameter parameter, Editor editor) {
		// Clears the container so the inflated layout replaces whatever control was shown there
		// before.
		container.removeAllViews();
		Resources res = container.getContext().getResources();
		mEditor = editor;
		mContext = container.getContext();
		int styleIconSize = res.getDimensionPixelSize(R.dimen.draw_style_icon_dim);
		mParameter = (ParameterColorDraw) parameter;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the layout to the container and returns the container, which the
		// lookups below then search.
		mTopView = inflater.inflate(mLayoutID, container, true);
		colorLayout = (LinearLayout) mTopView.findViewById(R.id.color_Layout);
		mColorHueView = (ColorHueViewDraw) mTopView.findViewById(R.id.ColorHueView);
		mColorBtn = (ImageView) mTopView.findViewById(R.id.color_btn);
		mColorText = (TextView) mTopView.findViewById(R.id.color_text);
		 mTopView.setVisibility(View.VISIBLE);
			colorLayout.setOnTouchListener(new colorTouchListener());
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(styleIconSize,
				styleIconSize);
		
		
		final int[] colorSet = mParameter.getColorPalette();
		// Registers the hue listener only after mColorHueView has been looked up above.
		showColorPicker();

	

	}

	public int[] getColorSet() {
		return mParameter.getColorPalette();
	}

	/**
	 * The view's tag must be a float array of hue, saturation, value and opacity, with opacity in
	 * 0..1; an opacity of 0.5 becomes alpha (int) 127.5 = 127.
	 */
	public void selectColor(View view, int position) {
		float[] hsv = (float[]) view.getTag();
		int color = Color.HSVToColor((int) (hsv[3] * 255), hsv);
		mParameter.setValue(color);
		mEditor.commitLocalRepresentation();

	}

	@Override
	public View getTopView() {
		return mTopView;
	}

	@Override
	public void setPrameter(Parameter parameter) {
		mParameter = (ParameterColorDraw) parameter;
		updateUI();

	}

	@Override
	public void updateUI() {
		if (mParameter == null) {
			return;
		}

	}

	@Override
	public void RestoreScreenChange() {

	}

	/**
	 * Overwrites the caller's array in place: saturation, value and opacity all become 1, so only
	 * the hue survives; hue 120 gives opaque pure green 0xFF00FF00.
	 */
	public void changeSelectedColor(float hsv[]) {
		hsv[1] = 1.0f;
		hsv[2] = 1.0f;
		hsv[3] = 1.0f;
		int color = Color.HSVToColor((int) (hsv[3] * 255), hsv);
		// The shared image gets the packed color before the parameter does, so both hold the same
		// value when the editor commits.
		MasterImage.getImage().hsvos=color;
		mParameter.setValue(color);
		mEditor.commitLocalRepresentation();

	}

	public void showColorPicker() {

		ColorListener colorListener = new ColorListener() {

			@Override
			public void setColor(float[] color) {
				Log.d("ovwrerrr", "setColor: "+color);
				Log.d("ovwrerrr", "onDraw: color " + ColorHueViewDraw.colorPos);
				// changeSelectedColor below replaces this value with the packed color; the index
				// taken from the hue view's static colorPos is kept.
				MasterImage.getImage().hsvos=100;
				MasterImage.getImage().hsvoIndex=ColorHueViewDraw.colorPos;
				changeSelectedColor(color);

			}

			@Override
			public void addColorListener(ColorListener colorListener) {

			}
		};
		mColorHueView.addColorListener(colorListener);
		
	}
	
	 /**
	  * Returning true claims the whole gesture, so the row keeps getting move and up events after
	  * the down.
	  */
	 private class colorTouchListener implements View.OnTouchListener {
	        @SuppressWarnings("unused")
	        private boolean mScaleStarted = false;

	        @Override
		    public boolean onTouch(View view, MotionEvent event) {
			// These shared resets run for every action, including moves, before the down and up
			// checks.
			FilterShowActivity.isDrawColor=false;
			MasterImage.getImage().hsvoIndex=60;
			MasterImage.getImage().hsvos=-1;
	        	if (event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
			       mColorBtn.setBackgroundResource(R.drawable.filtershow_color_back_selected);
				    mColorText.setTextColor(mContext.getResources().getColor(R.color.effect_seek_bar_slider_color_normal));
                   
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) 
                {
                	// Only the finger lift commits, so the editor renders once per tap rather than
                	// on every move.
                	isBackToSize = true;
                	 mEditor.commitLocalRepresentation();
                   mColorBtn.setBackgroundResource(R.drawable.filtershow_color_back_selected);
				    mColorText.setTextColor(mContext.getResources().getColor(R.color.effect_seek_bar_slider_color_normal));
                } 
	            return true;

	        }
	    }
}
