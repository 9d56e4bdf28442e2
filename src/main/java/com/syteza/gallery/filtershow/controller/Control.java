/*
 * Contract for a widget that builds its views into a container for a Parameter and an Editor,
 * exposes its root view and refreshes from the parameter.
 */
package com.syteza.gallery.filtershow.controller;

import android.view.View;
import android.view.ViewGroup;

import com.syteza.gallery.filtershow.editors.Editor;

public interface Control {
    public void setUp(ViewGroup container, Parameter parameter, Editor editor);
    public void setPrameter(Parameter parameter);
    public void updateUI();
    public View getTopView();
    public void RestoreScreenChange();
}
