/*
 * Robolectric tests start GalleryPreLoadService with the intents that the boot receiver and the
 * gallery activity send. They then poll the app's image cache for each photo's big (type 1) and
 * small (type 2) thumbnail. photo() indexes JPEG files into a test MediaStore provider and records
 * each file under its URI, because cached() builds its cache key from the file's modification
 * time. The service runs its work off the main looper, so results are awaited with waitFor rather
 * than asserted at once. The controller is kept in a field so tearDown can destroy it.
 */
package com.syteza.gallery.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.data.BytesBufferPool.BytesBuffer;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.util.BucketNames;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The thumbnail pre-loader: what lands in the image cache when the gallery starts it, when a new
 * picture is announced, and the rules it runs by.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPreLoadServiceTest {
    /**
     * One minute in milliseconds (60000). It serves as the tolerance for "last_load_time" being
     * recent and as the unit for back-dating that value.
     */
    private static final long MINUTE = 60 * 1000;

    private Context app;
    private ContentResolver resolver;
    private File storage;
    private ServiceController<GalleryPreLoadService> service;
    /**
     * Only URIs made by photo() are in this map. cached() needs the file's lastModified, so it
     * must only be given those URIs.
     */
    private final Map<Uri, File> files = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        storage = Environment.getExternalStorageDirectory();
        // Puts the test MediaStore provider under the real authority, so the resolver calls in
        // photo() and the service's queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Stays null in tests that never build the service, such as the grant test.
        if (service != null) {
            // ends the worker threads, which otherwise wait 5 s for more work
            service.destroy();
        }
    }

    @Test
    public void galleryStartCachesEveryPhotosThumbnailsCameraFirstThenStopsWhenIdle()
            throws Exception {
        // Photos from 1, 3, 5 and 6 days back. Download and camera photos get the app's own bucket
        // ids, so the service sees them as those folders.
        Uri travel = photo("Pictures/Travel", "t.jpg", 1, 0);
        Uri download = photo(BucketNames.DOWNLOAD, "d.jpg", 3, MediaSetUtils.DOWNLOAD_BUCKET_ID);
        Uri camera = photo(BucketNames.CAMERA, "c.jpg", 5, MediaSetUtils.CAMERA_BUCKET_ID);
        Uri cameraOld = photo(BucketNames.CAMERA, "c0.jpg", 6, MediaSetUtils.CAMERA_BUCKET_ID);
        Uri[] all = {travel, download, camera, cameraOld};
        for (Uri uri : all) {
            // Nothing is cached beforehand, so every later hit comes from this run.
            assertFalse(cached(uri, 2));
        }
        // With permissions already granted, create() alone is expected to ask for the service;
        // startedService picks that request out of the recorded starts.
        GalleryScreen.grantPermissions();
        Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        Intent start = startedService(GalleryBootReceiver.SERVICE_START_ACTION);

        // WAIT_NET_TASK_TIME is a static int of idle seconds. Setting it to 1 lets the workers
        // give up and the service stop itself well inside waitFor's 10 s limit. It is restored in
        // finally because the static value outlives this test.
        Field idle = GalleryPreLoadService.class.getDeclaredField("WAIT_NET_TASK_TIME");
        idle.setAccessible(true);
        int idleSeconds = idle.getInt(null);
        idle.setInt(null, 1);
        try {
            // Robolectric only records startService, so the captured intent is replayed into a
            // real instance with startId 1.
            service = Robolectric.buildService(GalleryPreLoadService.class, start).create()
                    .startCommand(0, 1);
            for (Uri uri : all) {
                // Both thumbnail types must appear for every photo.
                waitFor(() -> cached(uri, 1) && cached(uri, 2));
            }
            // The service must end itself once its workers have stayed idle for the shortened
            // wait.
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            idle.setInt(null, idleSeconds);
        }
        // Camera, then Download, then the rest (newest folder first), each newest photo first.
        List<String> made = new ArrayList<>();
        // The service logs "2 consume data <path>" when it makes a small thumbnail, so the log
        // order gives the work order. For example, c.jpg (5 days) comes before c0.jpg (6 days).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GalleryPreLoadService")) {
            if (item.msg.startsWith("2 consume data ")) {
                made.add(new File(item.msg.substring("2 consume data ".length())).getName());
            }
        }
        assertEquals("[c.jpg, c0.jpg, d.jpg, t.jpg]", made.toString());
        // A completed folder scan stores its time in "last_load_time"; it must be within a minute
        // of now.
        long last = preferences().getLong("last_load_time", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - last) < MINUTE);
    }

    @Test
    public void theFirstRunsGrantStartsThePreloader() throws Exception {
        // setup() runs the activity up to resume. Without grants, it asks for them with
        // startActivityForResult and starts no service.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Keeps the permission request so it can be answered below with the same intent.
        Intent ask = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        GalleryScreen.grantPermissions();
        // The grant arrives only as the result of that request. startedService then fails with an
        // AssertionError unless a start intent was issued.
        shadowOf(gallery.get()).receiveResult(ask, Activity.RESULT_OK, null);
        startedService(GalleryBootReceiver.SERVICE_START_ACTION);
    }

    @Test
    public void newPictureBroadcastCachesThatPhotosThumbnails() throws Exception {
        // Bucket 0 keeps whatever bucket the scanner gave.
        Uri uri = photo(BucketNames.CAMERA, "IMG_1.jpg", 2, 0);
        assertFalse(cached(uri, 2));

        Intent announced = new Intent(GalleryBootReceiver.ACTION_CAPTURE_PICTURE2)
                .setDataAndType(uri, "image/jpeg");
        // Checks that the manifest maps this action to GalleryBootReceiver, since the sends below
        // name the class directly.
        assertEquals(GalleryBootReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(announced, 0).get(0).activityInfo.name);
        // Robolectric gives manifest receivers their actions only (no data types), so the
        // broadcasts are addressed to the receiver. A file URI is not for the pre-loader.
        app.sendBroadcast(new Intent(GalleryBootReceiver.ACTION_CAPTURE_PICTURE)
                .setDataAndType(Uri.fromFile(new File(storage, "x.jpg")), "image/jpeg")
                .setClass(app, GalleryBootReceiver.class));
        // Sent after the file-URI broadcast. The assertions below therefore expect one add-task
        // start, for this content URI only.
        app.sendBroadcast(new Intent(announced).setClass(app, GalleryBootReceiver.class));
        // Idling the main looper delivers both broadcasts to onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GalleryBootReceiver.SERVICE_ADD_NEW_TASK, task.getAction());
        assertEquals(uri, task.getData());
        // No second start means the file-URI broadcast produced none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The add-task intent is replayed into a real instance.
        service = Robolectric.buildService(GalleryPreLoadService.class, task).create()
                .startCommand(0, 1);
        waitFor(() -> cached(uri, 2) && cached(uri, 1));
        // only that photo: no folder scan
        assertEquals(0, preferences().getLong("last_load_time", 0));
    }

    @Test
    public void aPictureAnnouncedAfterTheWorkersWentIdleIsStillCached() throws Exception {
        Field idle = GalleryPreLoadService.class.getDeclaredField("WAIT_NET_TASK_TIME");
        idle.setAccessible(true);
        int idleSeconds = idle.getInt(null);
        idle.setInt(null, 1);
        try {
            // There are no photos, so the workers find nothing, wait the shortened second and the
            // service stops itself.
            service = Robolectric.buildService(GalleryPreLoadService.class, startIntent()).create()
                    .startCommand(0, 1);
            // the service stays (as while a client is bound) after its workers ended
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            idle.setInt(null, idleSeconds);
        }
        // Made after the stop, so only the add-task below can cache it.
        Uri uri = photo(BucketNames.CAMERA, "IMG_2.jpg", 0, 0);
        // withIntent on the same controller delivers startId 2 to the existing instance rather
        // than a new one.
        service.withIntent(new Intent(GalleryBootReceiver.SERVICE_ADD_NEW_TASK, uri, app,
                GalleryPreLoadService.class)).startCommand(0, 2);
        waitFor(() -> cached(uri, 2) && cached(uri, 1));
    }

    @Test
    public void folderScanRunsAtMostEvery30Minutes() throws Exception {
        Uri uri = photo(BucketNames.CAMERA, "a.jpg", 4, 0);
        // Ten minutes ago, inside the 30-minute window, so this start must skip the scan.
        long recent = System.currentTimeMillis() - 10 * MINUTE;
        preferences().edit().putLong("last_load_time", recent).commit();

        service = Robolectric.buildService(GalleryPreLoadService.class, startIntent()).create()
                .startCommand(0, 1);
        // A negative result cannot be polled, so a fixed 300 ms wait is the only window in which a
        // scan would show.
        Thread.sleep(300);
        assertFalse(cached(uri, 2));
        // The stored time is unchanged, so no scan ran.
        assertEquals(recent, preferences().getLong("last_load_time", 0));

        // 31 minutes back is past the window, so the next start must scan.
        preferences().edit().putLong("last_load_time", System.currentTimeMillis() - 31 * MINUTE)
                .commit();
        service.withIntent(startIntent()).startCommand(0, 2);
        waitFor(() -> cached(uri, 2));
        // The scan refreshes the stored time to within a minute of now.
        waitFor(() -> System.currentTimeMillis() - preferences().getLong("last_load_time", 0)
                < MINUTE);
    }

    @Test
    public void boundClientPausesAndResumesThePreloader() throws Exception {
        // Twenty photos give the run enough work for a pause to land before it finishes.
        List<Uri> photos = photos(20, 7);
        service = Robolectric.buildService(GalleryPreLoadService.class, startIntent()).create();
        // onBind returns a LocalBinder whose getService is the running instance, as a bound client
        // would get it.
        GalleryPreLoadService bound = ((GalleryPreLoadService.LocalBinder) service.get()
                .onBind(startIntent())).getService();

        service.startCommand(0, 1);
        // Paused straight after start; workers may already have cached a few photos.
        bound.pause();
        Thread.sleep(300);
        int made = count(photos);
        Thread.sleep(300);
        // The count is the same across 300 ms, so no thumbnails were made while paused.
        assertEquals(made, count(photos));
        // Fewer than all 20 shows the pause came mid-run.
        assertTrue(made < photos.size());

        // After resume the remaining photos must all be cached.
        bound.resume();
        waitFor(() -> count(photos) == photos.size());
    }

    @Test
    public void stopBroadcastStopsThePreloader() throws Exception {
        // Twenty photos, so the stop arrives before the run is done.
        List<Uri> photos = photos(20, 9);
        service = Robolectric.buildService(GalleryPreLoadService.class, startIntent()).create()
                .startCommand(0, 1);

        // The broadcast goes to the receiver, which is expected to start the service with the stop
        // action; startedService checks both.
        app.sendBroadcast(new Intent(GalleryBootReceiver.SERVICE_STOP_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = startedService(GalleryBootReceiver.SERVICE_STOP_ACTION);
        // Delivered as startId 2 to the running instance.
        service.withIntent(stop).startCommand(0, 2);
        // 200 ms lets the stop take hold before the baseline count.
        Thread.sleep(200);
        int made = count(photos);
        Thread.sleep(300);
        assertEquals(made, count(photos));
        // The count does not grow and stays under 20, so the run ended early.
        assertTrue(made < photos.size());
    }

    /**
     * A photo in the folder under the primary storage, indexed; a non-zero bucket is the one the
     * app's MediaSetUtils holds for that folder (fixed when the class loaded, maybe under another
     * test's storage).
     */
    private Uri photo(String folder, String name, int daysAgo, int bucket) throws Exception {
        // The days-ago argument ages the photo; the scan order in the first test depends on it.
        File file = MediaFiles.image(new File(storage, folder), name, 640, 480, 0xff0000, daysAgo);
        // Returns the content URI for the indexed file, which is the key for both the map and the
        // cache.
        Uri uri = MediaStoreProvider.scanFile(resolver, file);
        files.put(uri, file);
        // The folder path may differ from the one MediaSetUtils saw when it loaded, so the bucket
        // column is rewritten to the app's constant.
        if (bucket != 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.BUCKET_ID, bucket);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }

    private List<Uri> photos(int count, int daysAgo) throws Exception {
        List<Uri> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            photos.add(photo(BucketNames.CAMERA, "p" + i + ".jpg", daysAgo, 0));
        }
        return photos;
    }

    /**
     * An explicit start intent straight to the service, bypassing the receiver.
     */
    private Intent startIntent() {
        return new Intent(GalleryBootReceiver.SERVICE_START_ACTION, null, app,
                GalleryPreLoadService.class);
    }

    /**
     * Drains the recorded starts in order and discards the non-matching ones, so a later call
     * cannot see them again.
     */
    private Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            // The first start with the action must target GalleryPreLoadService, or the test
            // fails.
            if (action.equals(intent.getAction())) {
                assertEquals(GalleryPreLoadService.class.getName(),
                        intent.getComponent().getClassName());
                return intent;
            }
        }
        // Reached when the queue runs out without a match.
        throw new AssertionError("no service started with " + action);
    }

    private SharedPreferences preferences() {
        // The preferences file where the service keeps "last_load_time".
        return app.getSharedPreferences("preload_file", Context.MODE_PRIVATE);
    }

    /** Whether the image cache holds the photo's thumbnail of the type (1 big, 2 small). */
    private boolean cached(Uri uri, int type) {
        // The cache key is the local image item path for the media id, plus the file's
        // lastModified in seconds. A file rewritten after caching would therefore miss.
        Path path = LocalImage.getItemPath(0).getChild(ContentUris.parseId(uri));
        File file = files.get(uri);
        // The buffer is borrowed from the shared pool and returned in finally, even if the lookup
        // throws.
        BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
        try {
            return ((GalleryApp) app).getImageCacheService().getImageData(path,
                    file.lastModified() / 1000, type, buffer);
        } finally {
            MediaItem.getBytesBufferPool().recycle(buffer);
        }
    }

    private int count(List<Uri> photos) {
        int n = 0;
        for (Uri uri : photos) {
            // Only small thumbnails are counted.
            if (cached(uri, 2)) n++;
        }
        return n;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline, polled every 20 ms; the condition is checked once more before each
        // failure test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
