/*
 * Plain holder for an app's package, class, display name and icon.
 */
package com.syteza.gallery.util;

import android.graphics.drawable.Drawable;

class AppInfo {

    public String packageName;

    public String className;

    public String appName;

    public Drawable appIcon;
}
