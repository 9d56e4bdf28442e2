/*
 * Common contract for a filter parameter: its linked control and filter view, copying from another
 * parameter, a display string, a name and a type tag.
 */
package com.syteza.gallery.filtershow.controller;

public interface Parameter {
    public void setController(Control mControl);
    public void setFilterView(FilterView mFilterView);
    public String getValueString();
    public void copyFrom(Parameter a);
	public String getParameterName();
	public String getParameterType();

}
