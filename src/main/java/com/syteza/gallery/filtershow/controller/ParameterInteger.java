package com.syteza.gallery.filtershow.controller;

/**
 * A parameter holding an integer up to a maximum.
 */
public interface ParameterInteger extends Parameter {
    public int getValue();
    public void setValue(int value);
    public int getMaximum();
}
