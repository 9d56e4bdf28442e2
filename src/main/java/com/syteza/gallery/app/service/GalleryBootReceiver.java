/*
 * Forwards selected broadcasts to GalleryPreLoadService by starting the service with its own
 * action strings. A stop broadcast becomes a stop request. A new-picture broadcast from either
 * camera action becomes an add-task request that carries the picture's Uri, but only for content
 * Uris. Null intents, null actions and any other action send nothing.
 */
package com.syteza.gallery.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syteza.gallery.util.Log;

public class GalleryBootReceiver extends BroadcastReceiver {
    private static final String TAG = "GalleryBootReceiver";
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_CAPTURE_PICTURE2 = "android.hardware.action.NEW_PICTURE";
    public static final String ACTION_CAPTURE_PICTURE = "com.android.camera.NEW_PICTURE";
    public static final String ACTION_NET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * GalleryPreLoadService.onStartCommand matches these three service actions while ignoring
     * case.
     */
    public static final String SERVICE_START_ACTION = "com.syteza.gallyer.service.start";
    public static final String SERVICE_STOP_ACTION = "com.syteza.gallyer.service.stop";
    public static final String SERVICE_ADD_NEW_TASK = "com.syteza.gallyer.service.task";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Any exception while building or starting a service intent is logged here, so a single
        // bad broadcast does not escape onReceive.
        try {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive intent action=" + action);
            if (action == null) {
                return;
            }
            // The stop request goes through startService, so the service's onStartCommand is the
            // one that halts its worker threads; startService also creates the service first if it
            // is not running.
            if (action.equals(SERVICE_STOP_ACTION)) {
                Intent stopServiceIntent = new Intent();
                stopServiceIntent.setClass(context, GalleryPreLoadService.class);
                stopServiceIntent.setAction(SERVICE_STOP_ACTION);
                context.startService(stopServiceIntent);
            } else if (action.equalsIgnoreCase(ACTION_CAPTURE_PICTURE)
                    || action.equals(ACTION_CAPTURE_PICTURE2)) {
                Log.i(TAG, "receive new media");
                Uri uri = intent.getData();
                // Only content-scheme Uris are forwarded, because the service resolves the Uri
                // with a ContentResolver query; a missing Uri or another scheme sends nothing.
                if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
                    Intent newTastIntent = new Intent();
                    newTastIntent.setClass(context, GalleryPreLoadService.class);
                    newTastIntent.setAction(SERVICE_ADD_NEW_TASK);
                    newTastIntent.setData(intent.getData());
                    context.startService(newTastIntent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive exception ", e);
        }
    }
}
