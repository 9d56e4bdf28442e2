package com.syteza.gallery.filtershow.colorpicker;

/**
 * Told of a picked colour as {hue, saturation, value, opacity}.
 */
public interface ColorListener {
    void setColor(float[] hsvo);
    public void addColorListener(ColorListener l);
}
