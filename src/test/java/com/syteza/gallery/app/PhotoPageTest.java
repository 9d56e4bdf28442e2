/*
 * Robolectric tests of the photo page and the other pages the gallery activity opens for taps,
 * swipes and view intents. Each test writes image or video files with MediaFiles and indexes them
 * into the media store. It then starts the activity through GalleryScreen, either by launch and a
 * tap on a time-line slot or by start with an intent. Finally it checks the top ActivityState: its
 * class, its data bundle and the index hint in its pending result. Files are indexed before the
 * activity starts, and the nested providers' static state is set before anything queries it.
 * Shared helpers turn a file into its media-store id or URI, drag across the screen and read back
 * the index hint.
 */
package com.syteza.gallery.app;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.syteza.gallery.GalleryScreen;
import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.cache.TiledTextureCacheService;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.FocusActivity;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.host.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoPageTest {
    /**
     * Intent action that the top-photo tests send to open the newest item of the camera folder.
     */
    private static final String TOP_PHOTO = "com.syteza.gallery.action.top.photo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The camera folder lies under external storage, not under the temporary folder, so its files
     * are indexed with indexStorage rather than with MediaFiles.index on tmp.
     */
    private static File camera() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /**
     * Indexes the storage folder; the camera folder's files go to the camera bucket id, which was
     * fixed when first read, under the storage folder of the run's first test.
     */
    private static void indexStorage() {
        MediaFiles.index(Environment.getExternalStorageDirectory());
        ContentValues values = new ContentValues();
        // Every row whose data path starts with the camera folder and a slash is moved to
        // CAMERA_BUCKET_ID. A path .../DCIM/Camera/a.jpg matches .../DCIM/Camera/%, but one under
        // a sibling folder such as DCIM/Camera2 does not.
        values.put(MediaStore.MediaColumns.BUCKET_ID, MediaSetUtils.CAMERA_BUCKET_ID);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MediaStore.Files.getContentUri("external"), values,
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[] {camera() + "/%"});
    }

    private static long id(File file) {
        // The trailing number of the URI the scan returns is the id. Tests compare it with ids of
        // rows indexed earlier, so a second scan of the same file must give the same id.
        return ContentUris.parseId(MediaStoreProvider.scanFile(
                RuntimeEnvironment.getApplication().getContentResolver(), file));
    }

    private static Uri bucket(int bucketId) {
        // The album is named by a bucketId query parameter on the images content URI, the form the
        // dir-typed view intents send.
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("bucketId", String.valueOf(bucketId)).build();
    }

    private static int returnedIndex(ActivityState page) {
        // The page keeps its current position in its pending result, so reading the hint tells
        // which item it shows; -1 means the hint is missing.
        return page.mResult.resultData.getIntExtra(PhotoPage.KEY_RETURN_INDEX_HINT, -1);
    }

    private static void swipe(GalleryScreen screen, boolean toNext) {
        // Drags along the middle row between one eighth and seven eighths of the width, right to
        // left to reach the next item: on a 480-pixel-wide screen, from 420 to 60.
        float y = screen.height() / 2f;
        float left = screen.width() / 8f;
        float right = screen.width() * 7 / 8f;
        if (toNext) {
            screen.drag(right, y, left, y);
        } else {
            screen.drag(left, y, right, y);
        }
    }

    private static boolean finishes(GalleryScreen screen) {
        // Idles the main looper for 100 ms first, so a finish queued on it has run before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen.activity.isFinishing();
    }

    @Test
    public void aTimeLineItemOpensSwipesToTheNextAndBackReturnsItsIndex() throws Exception {
        File folder = new File(tmp.getRoot(), "Pics");
        // The last argument orders the items: 0 is the newest and sits first, so b (1) is in slot
        // 1.
        MediaFiles.image(folder, "a.jpg", 40, 30, 0xff0000, 0);
        File b = MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.image(folder, "c.jpg", 40, 30, 0x0000ff, 2);
        MediaFiles.index(tmp.getRoot());

        GalleryScreen screen = GalleryScreen.launch();
        ActivityState timeLine = screen.top();
        // Slot 1's rectangle is taken from the page's slot view relative to its root pane, and the
        // tap goes to its centre.
        Rect slot = ((LocalTimeSlotView) field(timeLine, "mSlotView")).getSlotRect(1,
                (GLView) field(timeLine, "mRootPane"));
        screen.tap(slot.centerX(), slot.centerY());
        ActivityState page = screen.top();
        assertEquals(SinglePhotoPage.class, page.getClass());
        assertEquals(LocalImage.ITEM_PATH.getChild(id(b)).toString(),
                page.getData().getString(PhotoPage.KEY_MEDIA_ITEM_PATH));
        // The hint starts at the tapped slot's index.
        assertEquals(1, returnedIndex(page));

        swipe(screen, true);
        // One swipe to the next item moves the hint from b (1) to c (2).
        assertEquals(2, returnedIndex(page));
        screen.activity.onBackPressed();
        screen.settle();
        // Back pops the photo page, and the very same time-line state is on top again.
        assertEquals(timeLine, screen.top());
    }

    /** Opens the time line's item at index, as a tap on its slot does. */
    private static ActivityState openFromTimeLine(GalleryScreen screen, int index)
            throws Exception {
        ActivityState timeLine = screen.top();
        Rect slot = ((LocalTimeSlotView) field(timeLine, "mSlotView")).getSlotRect(index,
                (GLView) field(timeLine, "mRootPane"));
        screen.tap(slot.centerX(), slot.centerY());
        // The new top is the page the tap opened; if the tap opened nothing, it is still the time
        // line.
        return screen.top();
    }

    /** The item the photo page shows. */
    private static MediaItem shown(ActivityState page) throws Exception {
        // mEntries maps positions to entries. The entry at the hinted index is looked up and its
        // item field read, so this holds only while the hint matches the shown position.
        return field(((Map<?, ?>) field(page, "mEntries")).get(returnedIndex(page)), "item");
    }

    /** Taps Edit in the action bar; gives the editor's intent. */
    private static Intent tapEdit(GalleryScreen screen) {
        // The main looper is idled first so the action bar's menu items exist before the Edit view
        // is looked up in the decor view.
        shadowOf(Looper.getMainLooper()).idle();
        View edit = screen.activity.getWindow().getDecorView().findViewById(R.id.action_edit);
        assertTrue("Edit shows in the action bar", edit != null && edit.isShown());
        edit.performClick();
        // Null when the click starts no activity, as when a chooser dialog opens instead.
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    private static Uri imageUri(File file) {
        // Builds the images content URI from the file's media-store id, the form the editor
        // intents carry.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id(file));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editOpensThePhotoEditorOnTheShownPictureAndShowsTheCopyItSaves() throws Exception {
        File folder = new File(tmp.getRoot(), "Pics");
        MediaFiles.image(folder, "a.jpg", 40, 30, 0xff0000, 1);
        File b = MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 2);
        MediaFiles.index(tmp.getRoot());
        GalleryScreen screen = GalleryScreen.launch();
        ActivityState page = openFromTimeLine(screen, 1);

        // b sits in slot 1, so Edit must start FilterShowActivity with the action_nextgen_edit
        // action on b's URI.
        Intent edit = tapEdit(screen);
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("action_nextgen_edit", edit.getAction());
        assertEquals(imageUri(b), edit.getData());

        // The editor saves its work as a new (the newest) photo and returns it.
        File copy = MediaFiles.image(folder, "b_edit.jpg", 40, 30, 0x00ff00, 0);
        // Pausing, handing the editor's result to the activity and resuming plays out a return
        // from the editor; the result's data is the copy's URI.
        screen.controller.pause();
        shadowOf(screen.activity).receiveResult(edit, Activity.RESULT_OK,
                new Intent().setData(imageUri(copy)));
        screen.controller.resume();
        screen.settle();
        // The page jumps to the copy, which is newest at index 0, and shows its file.
        assertEquals(0, returnedIndex(page));
        assertEquals(copy.getPath(), shown(page).getFilePath());
    }

    /** The camera's special-type provider: the type of each photo id. */
    public static class SpecialTypes extends Downloads {
        /**
         * Maps a photo id to its type string. It is static, so a test fills it after registering
         * the provider and before the page queries it; ids absent from the map give a null type.
         */
        static final Map<Long, String> TYPES = new java.util.HashMap<>();

        /**
         * Only the query is replaced; onCreate, getType and the no-op writes come from Downloads.
         * The answer is one column and one row: the type registered for the id at the end of the
         * URI.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"type"});
            cursor.addRow(new Object[] {TYPES.get(ContentUris.parseId(uri))});
            return cursor;
        }
    }

    /** An app's activity that starts on its MAIN action. */
    private static void install(ComponentName activity) throws Exception {
        // Registers the component and gives it a MAIN intent filter in the shadow package manager,
        // so lookups for that activity find it.
        ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, new IntentFilter(Intent.ACTION_MAIN));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editOfADepthPictureOpensTheDepthEditorAndOfALayerOneTheChooser() throws Exception {
        // The device has the depth and layer editors, and its camera tells the photos' types.
        ComponentName layerEditor = new ComponentName("com.motorola.camera2",
                "com.motorola.camera.provider.photos.LayerActivity");
        install(new ComponentName("com.motorola.photoeditor",
                "com.android.gallery3d.filtershow.FilterShowActivity"));
        install(layerEditor);
        // initialize is called after both installs, when the package manager already lists the two
        // editors.
        GalleryUtils.initialize(RuntimeEnvironment.getApplication());
        File folder = new File(tmp.getRoot(), "Pics");
        File depth = MediaFiles.image(folder, "d.jpg", 40, 30, 0xff0000, 0);
        File layer = MediaFiles.image(folder, "l.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        // The provider is registered at the camera's special-type authority. The types are keyed
        // by the ids the indexing gave the two files.
        Robolectric.setupContentProvider(SpecialTypes.class,
                "com.motorola.camera2.provider.photos.specialtype");
        SpecialTypes.TYPES.put(id(depth), "com.motorola.camera.SpecialType.Depth");
        SpecialTypes.TYPES.put(id(layer), "com.motorola.camera.SpecialType.Layer");
        GalleryScreen screen = GalleryScreen.launch();

        openFromTimeLine(screen, 0);
        Intent edit = tapEdit(screen);
        // d.jpg is newest, in slot 0, and its depth type sends Edit straight to FocusActivity.
        assertEquals(FocusActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(imageUri(depth), edit.getData());

        swipe(screen, true);
        // On the layer photo, Edit starts nothing at once but opens a chooser dialog.
        assertNull(tapEdit(screen));
        // The chooser's first row starts the layer editor on the layer photo.
        ShadowDialog.getLatestDialog().findViewById(R.id.editLayout1).performClick();
        edit = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(layerEditor, edit.getComponent());
        assertEquals(imageUri(layer), edit.getData());
        assertChooserClosedOnReturn(screen);
        assertNull(tapEdit(screen));
        // The second row starts the gallery's own FilterShowActivity on the same photo.
        ShadowDialog.getLatestDialog().findViewById(R.id.editLayout2).performClick();
        edit = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(imageUri(layer), edit.getData());
        assertChooserClosedOnReturn(screen);
    }

    /** The editor a row started covers the page, then returns to it: the chooser is gone. */
    private static void assertChooserClosedOnReturn(GalleryScreen screen) {
        // The dialog is held before the pause, since the resume is what must close it.
        Dialog chooser = ShadowDialog.getLatestDialog();
        screen.controller.pause();
        screen.controller.resume();
        screen.settle();
        assertFalse(chooser.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMicroVideoPhotoPlaysItsClipWhileShown() throws Exception {
        File folder = new File(tmp.getRoot(), "Camera");
        // The name ends in _MP and the folder is Camera. MediaFiles.xmp then adds a description
        // with MicroVideo set and MicroVideoOffset equal to the clip's byte count, 16.
        File photo = MediaFiles.image(folder, "IMG_20240102_101010_MP.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 1);
        byte[] mp4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0};
        MediaFiles.xmp(photo, "<rdf:Description MicroVideo=\"1\" MicroVideoOffset=\""
                + mp4.length + "\"/>");
        // The clip is written in append mode, so it ends the file and starts MicroVideoOffset
        // bytes before its end.
        try (FileOutputStream out = new FileOutputStream(photo, true)) {
            out.write(mp4);
        }
        MediaFiles.index(tmp.getRoot());
        // The device's media framework reads and plays the clip where it starts in the file.
        long start = photo.length() - mp4.length;
        // Every data source opened from a file descriptor is named by its offset, so clip@start
        // names the clip only if the page opened the file where the clip begins: a file of N bytes
        // gives clip@(N-16).
        DataSource.setFileDescriptorTransform((fd, at) -> "clip@" + at);
        try {
            DataSource clip = DataSource.toDataSource("clip@" + start);
            // Width, height and a 1000 ms duration with no preparation delay are registered only
            // under that name.
            ShadowMediaMetadataRetriever.addMetadata(clip,
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
            ShadowMediaMetadataRetriever.addMetadata(clip,
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
            ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(1000, 0));

            GalleryScreen screen = GalleryScreen.launch();
            ActivityState page = openFromTimeLine(screen, 0);
            // While the micro-video photo is shown, the page holds a player that is playing the
            // clip.
            Object video = field(page, "mMicroVideo");
            assertNotNull(video);
            android.media.MediaPlayer player = field(video, "mediaPlayer");
            assertTrue(player.isPlaying());
            assertEquals(clip, shadowOf(player).getDataSource());

            // Swiping to b clears the field, and the player ends in the END state, the state after
            // release.
            swipe(screen, true);
            assertNull(field(page, "mMicroVideo"));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        } finally {
            // The transform is static, so it is reset even when an assertion fails, keeping it out
            // of later tests.
            DataSource.reset();
        }
    }

    @Test
    public void topPhotoOpensTheNewestCameraItemSwipesThroughTheRollAndReturnsTheIndex()
            throws Exception {
        // a.jpg, with 0, is the newest of the three camera items.
        MediaFiles.image(camera(), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera(), "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.image(camera(), "c.jpg", 40, 30, 0x0000ff, 2);
        indexStorage();

        GalleryScreen screen = GalleryScreen.start(new Intent(TOP_PHOTO));
        ActivityState page = screen.top();
        assertEquals(SinglePhotoPage.class, page.getClass());
        // The top photo is the newest, at index 0.
        assertEquals(0, returnedIndex(page));
        swipe(screen, true);
        swipe(screen, true);
        assertEquals(2, returnedIndex(page));
        // A swipe past the last item leaves the hint at 2.
        swipe(screen, true);
        assertEquals("no item after the last", 2, returnedIndex(page));
        swipe(screen, false);
        assertEquals(1, returnedIndex(page));

        screen.activity.onBackPressed();
        // Back finishes the activity itself and hands over the hint, 1 after the swipe back, in an
        // OK result.
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        assertEquals(1, shadowOf(screen.activity).getResultIntent()
                .getIntExtra(PhotoPage.KEY_RETURN_INDEX_HINT, -1));
    }

    @Test
    public void topPhotoWithoutCameraItemsToastsAndOpensTheTimeLineThenOpensShotsTakenLater()
            throws Exception {
        MediaFiles.image(new File(tmp.getRoot(), "Pics"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.index(tmp.getRoot());

        GalleryScreen screen = GalleryScreen.start(new Intent(TOP_PHOTO));
        // With no camera items, a toast says so and the time line opens instead.
        assertTrue(ShadowToast.showedToast(
                RuntimeEnvironment.getApplication().getString(R.string.shortcut_no_top_photo)));
        assertEquals(LocalTimeAlbumPage.class, screen.top().getClass());

        // Two shots later, in the same process: the newest opens.
        MediaFiles.image(camera(), "a.jpg", 40, 30, 0xff0000, 1);
        // b.jpg, with 0, is now the newest camera item.
        MediaFiles.image(camera(), "b.jpg", 40, 30, 0x00ff00, 0);
        indexStorage();
        // Idling runs the main-looper work queued by the new rows before the second start.
        shadowOf(Looper.getMainLooper()).idle();
        screen = GalleryScreen.start(new Intent(TOP_PHOTO));
        assertEquals(SinglePhotoPage.class, screen.top().getClass());
        assertEquals(0, returnedIndex(screen.top()));
    }

    @Test
    public void aVideoShowsItsPlayButtonAndATapStartsThePlayer() throws Exception {
        File video = MediaFiles.video(new File(tmp.getRoot(), "Movies"), "v.mp4", 64, 48, 1000, 0,
                0);
        MediaFiles.index(tmp.getRoot());
        // The view intent carries the video's content URI with an explicit video/mp4 type.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id(video));

        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "video/mp4"));
        assertEquals(SinglePhotoPage.class, screen.top().getClass());
        // A tap in the screen centre, where the play button shows, hands the video to a player
        // activity by an ACTION_VIEW intent with the same URI and type.
        screen.tap(screen.width() / 2f, screen.height() / 2f);
        Intent play = shadowOf(screen.activity).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(uri, play.getData());
    }

    @Test
    public void viewOfAFileOpensThatItemInItsFolder() throws Exception {
        File folder = new File(tmp.getRoot(), "Pics");
        MediaFiles.image(folder, "a.jpg", 40, 30, 0xff0000, 0);
        File b = MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.image(folder, "c.jpg", 40, 30, 0x0000ff, 2);
        MediaFiles.index(tmp.getRoot());

        // For a file URI, the page must open b's media-store item read-only and still name a media
        // set path for its folder.
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(b), "image/jpeg"));
        ActivityState page = screen.top();
        assertEquals(SinglePhotoPage.class, page.getClass());
        assertEquals(LocalImage.ITEM_PATH.getChild(id(b)).toString(),
                page.getData().getString(PhotoPage.KEY_MEDIA_ITEM_PATH));
        assertTrue(page.getData().getBoolean("read-only"));
        assertNotNull(page.getData().getString(PhotoPage.KEY_MEDIA_SET_PATH));
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void viewOfAMissingOrUntypedItemToastsAndFinishes() throws Exception {
        MediaFiles.index(tmp.getRoot());
        // Nothing is indexed, so the file URI names neither a row nor a file.
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(tmp.getRoot(), "gone.jpg")), "image/jpeg"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_not_exist),
                ShadowToast.getTextOfLatestToast());
        assertTrue(finishes(screen));

        // A content URI with a wildcard type, for an image id the empty store has no row for,
        // gives a different toast.
        screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/images/media/77"), "*/*"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_such_item),
                ShadowToast.getTextOfLatestToast());
        assertTrue(finishes(screen));
    }

    /** The downloads provider, holding one download: the file at sPath. */
    public static class Downloads extends ContentProvider {
        /**
         * The path put in the single row of every query; tests set it before starting a view of a
         * downloads URI.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Every URI gets one DATA row holding sPath, so any download id resolves to that file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String openedItem(Uri uri) {
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "image/jpeg"));
        // Null when the activity finished, as it does for an item it cannot find; otherwise the
        // item path the top page opened.
        return screen.activity.isFinishing() ? null
                : screen.top().getData().getString(PhotoPage.KEY_MEDIA_ITEM_PATH);
    }

    @Test
    public void viewResolvesMediaStoreAndDownloadsUrisToTheItemsOfTheirFiles() throws Exception {
        File folder = new File(tmp.getRoot(), "Pics");
        File a = MediaFiles.image(folder, "a.jpg", 40, 30, 0xff0000, 0);
        File b = MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        Uri aUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id(a));
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        Downloads.sPath = b.getPath();

        assertEquals(LocalImage.ITEM_PATH.getChild(id(a)).toString(), openedItem(aUri));
        // The download id 5 is not looked at; the provider's DATA path picks b.
        assertEquals(LocalImage.ITEM_PATH.getChild(id(b)).toString(),
                openedItem(Uri.parse("content://downloads/my_downloads/5")));

        // The file is deleted but its row stays, so the MediaStore URI still has an id; the toast
        // is about the missing file.
        assertTrue(a.delete());
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(aUri, "image/jpeg"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_not_exist),
                ShadowToast.getTextOfLatestToast());
        assertTrue(finishes(screen));
    }

    @Test
    public void viewOfAFolderTypeOpensTheAlbumOrTheAlbumSet() throws Exception {
        MediaFiles.image(new File(tmp.getRoot(), "Pics"), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.index(tmp.getRoot());
        // Bucket ids here are the hash code of the lowercased absolute folder path, and the album
        // page's media path ends with that number.
        int bucket = new File(tmp.getRoot(), "Pics").getAbsolutePath().toLowerCase().hashCode();

        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(bucket(bucket), "vnd.android.cursor.dir/image"));
        assertEquals(AlbumPage.class, screen.top().getClass());
        assertEquals("/local/all/" + bucket, screen.top().getData().getString("media-path"));

        // An image type with no data opens the album set page.
        screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW).setType("image/*"));
        assertEquals(AlbumSetPage.class, screen.top().getClass());
    }

    @Test
    public void theSlideshowExtraPlaysAShowThatATapEnds() throws Exception {
        File folder = new File(tmp.getRoot(), "Pics");
        MediaFiles.image(folder, "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(folder, "b.jpg", 40, 30, 0x00ff00, 1);
        MediaFiles.index(tmp.getRoot());
        int bucket = folder.getAbsolutePath().toLowerCase().hashCode();

        // The slideshow and dream extras on a dir-typed bucket view start a slideshow of that
        // album.
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(bucket(bucket), "vnd.android.cursor.dir/image")
                .putExtra(GalleryActivity.EXTRA_SLIDESHOW, true)
                .putExtra(GalleryActivity.EXTRA_DREAM, true));
        ActivityState page = screen.top();
        assertEquals(SlideshowPage.class, page.getClass());
        assertEquals("/local/all/" + bucket, page.getData().getString(SlideshowPage.KEY_SET_PATH));
        assertTrue(page.getData().getBoolean(SlideshowPage.KEY_RANDOM_ORDER));
        assertTrue(page.getData().getBoolean(SlideshowPage.KEY_REPEAT));
        // The show stays over the lock screen and keeps the screen on.
        assertTrue(shadowOf(screen.activity).getShowWhenLocked());
        assertTrue((screen.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Repeat: the show goes on past the last of the two images.
        for (int i = 0; i < 3; i++) {
            // Three rounds of 3 s each outlast the two images, and the activity has not finished,
            // so the show repeated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            screen.settle();
        }
        assertFalse(screen.activity.isFinishing());
        // A tap ends the show and finishes the activity.
        screen.tap(screen.width() / 2f, screen.height() / 2f);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void secureCameraReviewShowsOnlyTheGivenItemsOverTheLockScreenUntilScreenOff()
            throws Exception {
        File a = MediaFiles.image(camera(), "a.jpg", 40, 30, 0xff0000, 0);
        MediaFiles.image(camera(), "b.jpg", 40, 30, 0x00ff00, 1);
        File c = MediaFiles.image(camera(), "c.jpg", 40, 30, 0x0000ff, 2);
        indexStorage();

        // The extras ask for the secure review. security_items lists c and then a by media-store
        // id, leaving out b.
        GalleryScreen screen = GalleryScreen.start(new Intent(Intent.ACTION_VIEW)
                .putExtra(GalleryActivity.CAMERA_SHOW_ALL_ACTION, true)
                .putExtra(GalleryActivity.CAMERA_SHOW_SECURE_ACTION, true)
                .putExtra("security_items", "{items:[{id:" + id(c) + ",isVideo:false},{id:"
                        + id(a) + ",isVideo:false}]}"));
        ActivityState page = screen.top();
        assertEquals(SinglePhotoPage.class, page.getClass());
        assertTrue((screen.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        swipe(screen, true);
        swipe(screen, true);
        // After two swipes the hint stays at 1, the last of the two listed items, so b is not in
        // the roll.
        assertEquals("two items to swipe through", 1, returnedIndex(page));

        // A screen-off broadcast, delivered once the main looper idles, finishes the review.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void theTiledTextureCacheKeepsAQuarterOfTheHeapCountedInPixelBytes() throws Exception {
        // A 16 MB heap gives 4 MB to textures: four of 512x512 at 4 bytes a pixel.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(16);
        TiledTextureCacheService cache = ((GalleryApp) RuntimeEnvironment.getApplication())
                .getTiledTextureCacheService();
        // A 512 by 512 ARGB_8888 bitmap counts 512 × 512 × 4 = 1,048,576 bytes, one megabyte.
        TiledTexture texture = new TiledTexture(
                Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        texture.recycle(); // out of the upload queue; the cache reads only its size
        // Five puts of that size need 5 MB against the 4 MB budget, so one entry goes: the first
        // one put.
        for (int i = 0; i < 5; i++) {
            cache.putTiledTextureToTiledTextureCache(Path.fromString("/local/image/item/" + i), 0,
                    1, texture);
        }
        assertFalse("the oldest left",
                cache.isCached(Path.fromString("/local/image/item/0"), 0, 1));
        assertTrue(cache.isCached(Path.fromString("/local/image/item/1"), 0, 1));
    }
}
