/*
 * Drives the cloud settings screen the way a user reaches it, from the gallery's gear button,
 * against a cloud service that CloudHost installs as signed in or signed out. openSettings
 * launches the gallery, follows the recorded activity intent into CloudSettingActivity and takes
 * its PreferenceFragment from the main frame. reload then runs the main looper while background
 * loading catches up. find and click work on the fragment's flattened root adapter: a switch is
 * located by its exact title and tapped through its ListView row. The tests then check both the
 * switch state and what the service recorded.
 */
package com.syteza.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syteza.cloudservice.lpcs.ILPCSManager;
import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.jobscheduler.SyncTrashService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void autoSyncOnIsStoredSchedulesTheTrashJobAndLetsAnAlbumSync() throws Exception {
        File root = tmp.getRoot();
        File beach = new File(root, "Beach");
        // A Beach folder with one image gives the settings screen a local album to list.
        MediaFiles.image(beach, "b.jpg", 40, 30, 0x00ff00, 0);
        MediaFiles.index(root);
        ILPCSManager service = CloudHost.install(true);

        PreferenceFragment settings = openSettings();
        SwitchPreference autoSync = find(settings, "Auto sync");
        assertFalse(autoSync.isChecked());
        // With auto sync off, the WLAN only switch is disabled.
        assertFalse(find(settings, "WLAN only").isEnabled());

        click(settings, autoSync);
        assertTrue(autoSync.isChecked());
        assertTrue(service.getToggleAutoSync());
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Turning auto sync on leaves a pending job under id 1000 whose service is
        // SyncTrashService.
        JobInfo job = jobs.getPendingJob(1000);
        assertNotNull(job);
        assertEquals(SyncTrashService.class.getName(), job.getService().getClassName());
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop drains every started
        // service in order until it gets null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        // The list doubles as the failure message, so a miss shows which services were started.
        assertTrue(started.toString(), started.contains(SyncTrashService.class.getName()));

        // Album switches are read after another reload so the screen reflects auto sync being on.
        reload(settings);
        SwitchPreference album = find(settings, "Beach");
        assertTrue(album.isEnabled());
        click(settings, album);
        // The album tap is recorded in the service under the album name.
        assertTrue(service.getToggleAlbumAutoSync("Beach"));
    }

    @Test
    public void signedOutSettingsShowSyncOffAndTheSwitchSignsIn() throws Exception {
        ILPCSManager service = CloudHost.install(false);

        PreferenceFragment settings = openSettings();
        SwitchPreference autoSync = find(settings, "Auto sync");
        assertFalse(autoSync.isChecked());

        // Signed out, the same tap logs in first and then turns auto sync on, which the switch
        // then shows.
        click(settings, autoSync);
        assertTrue(service.hasLogin());
        assertTrue(service.getToggleAutoSync());
        assertTrue(autoSync.isChecked());
    }

    /** Starts the gallery (which binds the cloud service) and taps the time line's gear. */
    private static PreferenceFragment openSettings() {
        GalleryScreen screen = GalleryScreen.launch();
        // The gear is looked up in the decor view and clicked; Robolectric only records the
        // started intent, which is read back next.
        screen.activity.getWindow().getDecorView().findViewById(R.id.right_setting_image).performClick();
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(CloudSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The settings activity is built from that recorded intent and taken through setup so its
        // fragment is attached.
        CloudSettingActivity activity = Robolectric.buildActivity(CloudSettingActivity.class, intent)
                .setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_frame);
        reload(fragment);
        return fragment;
    }

    /** Waits out the screen's delayed reload and its loader. */
    private static void reload(PreferenceFragment fragment) {
        // Ten rounds each move the main looper clock on by 600 ms and then sleep 50 ms of real
        // time, giving about 6 s of simulated time for delayed posts and some real time for the
        // loader.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the wait does not swallow it.
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever the last sleep let other threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SwitchPreference find(PreferenceFragment fragment, String title) {
        // The root adapter lists preferences of every category in display order, so switches
        // nested in categories are found too.
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SwitchPreference && title.equals(((Preference) item).getTitle())) {
                return (SwitchPreference) item;
            }
        }
        // A missing title fails the test at once rather than returning null.
        throw new AssertionError("no switch " + title);
    }

    /** A tap on the preference's row of the list. */
    private static void click(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // performItemClick counts header views in its position, so the adapter index is
                // shifted by their number; the idle then runs the click's main-thread work.
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getTitle());
    }
}
