package com.syteza.gallery.filtershow.controller;

/**
 * Special control: Allows two actions and displays a value
 */
public interface ParameterActionAndInt extends ParameterInteger {
    /**
     * Integer parameter that also offers a left and a right action, each with its own icon.
     */
    public static String sParameterType = "ParameterActionAndInt";
    public void fireLeftAction();
    public void fireRightAction();
    public int getLeftIcon();
    public int getRightIcon();
}
