/*
 * Chooses the media-read permissions to request from the SDK level and finds which of them the
 * context still lacks. PermissionsActivity requests the missing ones; isAllGranted is the public
 * check, the other two methods are package-private.
 */
package com.syteza.gallery.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the gallery needs to read the device's photos and videos.
 */
public class PermissionsManager {
    private PermissionsManager() {
    }

    static String[] getRequiredPermissions() {
        // From API 33 reading storage is split into separate image and video permissions; older
        // levels use the single external-storage read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    static String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : getRequiredPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Keeps the order of getRequiredPermissions; an empty array means nothing is missing.
        return missing.toArray(new String[missing.size()]);
    }

    public static boolean isAllGranted(Context context) {
        return getMissingPermissions(context).length == 0;
    }
}
