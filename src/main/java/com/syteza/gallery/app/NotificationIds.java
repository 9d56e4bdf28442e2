/*
 * Integer IDs for the ingest scanning and importing notifications.
 */
package com.syteza.gallery.app;

public class NotificationIds {
    public static final int INGEST_NOTIFICATION_SCANNING = 10;
    public static final int INGEST_NOTIFICATION_IMPORTING = 11;

}
