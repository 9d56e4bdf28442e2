package com.syteza.gallery.util;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Intents the gallery sends to other apps.
 */
public class IntentHelper {
    private IntentHelper() {
    }

    /** Opens a still-image camera. */
    public static Intent getCameraIntent(Context context) {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }
}
