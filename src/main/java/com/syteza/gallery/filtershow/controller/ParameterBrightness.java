/*
 * Integer parameter holding a hue, saturation, value and opacity array; reading it sets opacity to
 * value/maximum, e.g. 128/255 is about 0.502.
 */
package com.syteza.gallery.filtershow.controller;

public class ParameterBrightness extends BasicParameterInt {
	public static String sParameterType="ParameterBrightness";
	 float[] mHSVO=new float[4];
	public ParameterBrightness(int min , int max) {
		super(min, max, 0, 255);
	}
	
	public String getParameterType(){
		return sParameterType;
	}
	
	public void setColor(float[] hsvo){
		mHSVO=hsvo;
		
	}
	
	public float[] getColor(){
		 mHSVO[3]=(float) getValue()/getMaximum();
		 return mHSVO;
		
	}

}
