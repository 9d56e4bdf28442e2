/*
 * Checks two parts of the link SDK without launching the gallery: which file paths SettingsConfig
 * sends to the PC for each setting of the media and document switches, and how Remote takes a PC's
 * name and connection state from a service bundle. The same SettingsConfig sees every later
 * settings change, so it reads the switches on each call rather than once at construction.
 */
package com.syteza.gallery.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import com.syteza.sdk.service.file.SettingsConfig;
import com.syteza.sdk.service.file.model.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkSdkTest {

    @Test
    public void theSwitchesDecideWhichFilesOpenOnThePc() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SettingsConfig config = new SettingsConfig(resolver);
        // Both switches absent: everything opens here.
        assertFalse(config.isOpenRemotely("/sdcard/DCIM/a.jpg"));
        assertFalse(config.isOpenRemotely("/sdcard/Download/b.pdf"));

        // Media switch at 1: image and video paths go to the PC whatever the case of their
        // extension, while other types and paths with no extension stay here.
        Settings.System.putInt(resolver, "transfer_media_function", 1);
        assertTrue(config.isOpenRemotely("/sdcard/DCIM/a.jpg"));
        assertTrue(config.isOpenRemotely("/sdcard/DCIM/B.JPG"));
        assertTrue(config.isOpenRemotely("/sdcard/DCIM/my clip.mp4"));
        assertFalse(config.isOpenRemotely("/sdcard/Download/b.pdf"));
        assertFalse(config.isOpenRemotely("/sdcard/DCIM/noextension"));

        // Media switch at 2 counts as off, while the document switch at 1 sends documents in
        // either case.
        Settings.System.putInt(resolver, "transfer_media_function", 2);
        Settings.System.putInt(resolver, "transfer_documents_function", 1);
        assertFalse(config.isOpenRemotely("/sdcard/DCIM/a.jpg"));
        assertTrue(config.isOpenRemotely("/sdcard/Download/b.pdf"));
        assertTrue(config.isOpenRemotely("/sdcard/Download/Report.DOCX"));

        // An app package never opens on the PC.
        Settings.System.putInt(resolver, "transfer_media_function", 1);
        // Media is back on and documents still on, yet the package path stays local.
        assertFalse(config.isOpenRemotely("/sdcard/Download/app.apk"));
    }

    @Test
    public void theRemoteIsReadFromTheServiceBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "My PC");
        assertEquals("My PC", Remote.fromBundle(Remote.CONNECTION_CONNECT, bundle).getName());
        assertEquals(Remote.CONNECTION_CONNECT, Remote.fromBundle(Remote.CONNECTION_CONNECT, bundle).getConnection());
        // No bundle or no name: no name, the connection kept.
        assertEquals("", Remote.fromBundle(Remote.CONNECTION_CONNECT, null).getName());
        assertEquals(Remote.CONNECTION_CONNECT, Remote.fromBundle(Remote.CONNECTION_CONNECT, null).getConnection());
        assertEquals("", Remote.fromBundle(Remote.CONNECTION_CONNECT, new Bundle()).getName());
    }
}
