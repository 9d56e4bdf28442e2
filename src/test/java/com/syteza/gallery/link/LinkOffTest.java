/*
 * Checks that a gallery on a device without the link feature leaves a connected PC alone: with two
 * indexed photos on screen, a long press on the first slot only opens selection, and a pat from
 * the device then starts no activity and queues no link task.
 */
package com.syteza.gallery.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syteza.gallery.DeviceLink;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A device without the link feature (the default here).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkOffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutTheFeatureTheTimeLineIgnoresTheLinkServices() throws Exception {
        // Even with the services there and a PC connected, nothing is bound.
        DeviceLink device = DeviceLink.up("My PC");
        File root = tmp.getRoot();
        MediaFiles.image(new File(root, "Camera"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(new File(root, "Camera"), "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(root);
        GalleryScreen screen = GalleryScreen.launch();

        // Reuses the link-on helper, so the press lands on the centre of slot 0; here it must do
        // nothing more than select one photo.
        LinkOnTest.longPressSlot(screen, 0);
        TextView title = screen.activity.findViewById(R.id.action_mode_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(screen.activity.getString(R.string.selected_photo, 1), title.getText().toString());

        device.pat.pat();
        // Idling the main looper runs whatever the pat posted, so the two empty results below are
        // final and not just work still waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
        assertEquals(0, device.link.getTasks().size());
    }
}
