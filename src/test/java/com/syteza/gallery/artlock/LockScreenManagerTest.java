/*
 * Robolectric tests call LockScreenManager as another app would, then check the picture files it
 * writes and the broadcast it sends. folder() reads the library's static folder paths by
 * reflection, so each test prepares and inspects the same directories the library uses. solid()
 * builds single-colour bitmaps. assertPicture decodes a written file, checks its size, and
 * compares its centre pixel within 16 per channel, allowing for encoding drift.
 */
package com.syteza.gallery.artlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.view.WindowManager;

import com.lenovo.artlock.gallery.load.LockScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/** The lock-screen wallpaper library as another app calls it: the files it writes, the broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenManagerTest {

    @Test
    public void setWallpaperReplacesTheFilesThenTellsTheKeyguard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder holds the default, wallpaper and blur_wallpaper files checked below.
        File dir = folder("PATH_CUSTOMIZED");
        dir.mkdirs();
        // A leftover poly_main must be gone after setWallpaper.
        File earlier = new File(dir, "poly_main");
        assertTrue(earlier.createNewFile());
        Bitmap hd = solid(1080, 1920, Color.BLUE);

        // A null second argument means no blur is given.
        new LockScreenManager(app).setWallpaper(solid(360, 640, Color.RED), null, hd, "Title",
                "Text", "https://example.org");

        assertFalse(earlier.exists());
        // "default" holds the first, small bitmap and "wallpaper" the full-size one.
        assertPicture(new File(dir, "default"), 360, 640, Color.RED);
        assertPicture(new File(dir, "wallpaper"), 1080, 1920, Color.BLUE);
        // No blur given: one is made from hd, a top-to-bottom gradient as large as the display
        // in the colours of its blurred halves (not checked: RenderScript blurs nothing on the JVM).
        Point display = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealSize(display);
        // Only the size is checked, matching the display's real size.
        assertSize(new File(dir, "blur_wallpaper"), display.x, display.y);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one sent by this call.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.lenovo.keyguard.set_keyguard_wallpaper", intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra("call_package"));
        assertEquals("Title", intent.getStringExtra("title"));
        assertEquals("Text", intent.getStringExtra("content"));
        assertEquals("https://example.org", intent.getStringExtra("url"));
        assertEquals(LockScreenManager.WALLPAPER_STYLE_TYPE_NORMAL, intent.getIntExtra("type", 0));

        // a blur given is written as it is
        new LockScreenManager(app).setWallpaper(solid(360, 640, Color.RED),
                solid(90, 160, Color.GREEN), hd, "Title", "Text", "https://example.org");
        // The given 90x160 green blur overwrites the generated one unchanged in size.
        assertPicture(new File(dir, "blur_wallpaper"), 90, 160, Color.GREEN);
    }

    @Test
    public void aVideoWallpaperWithoutItsFullPictureKeepsTheCurrentWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = folder("PATH_CUSTOMIZED");
        dir.mkdirs();
        File current = new File(dir, "wallpaper");
        // Reuses a wallpaper file left by another test, or creates an empty one.
        assertTrue(current.exists() || current.createNewFile());
        File video = File.createTempFile("clip", ".mp4");

        try {
            // Null blur and null full picture, with a video, must make the call throw.
            new LockScreenManager(app).setVideoWallpaper(solid(360, 640, Color.RED), null, null,
                    video, LockScreenManager.VIDEO_PLAY_TYPE_AUTO);
            fail();
        } catch (Exception expected) {
        }
        // The current wallpaper file is not removed by the failed call.
        assertTrue(current.exists());
    }

    @Test
    public void aVideoThatCannotBeCopiedFailsTheCallAndTellsTheKeyguardNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        folder("PATH_CUSTOMIZED").mkdirs();
        // the video folder is missing, so the copy cannot be written
        folder("PATH_VIDEO").delete();
        File video = File.createTempFile("clip", ".mp4");
        // A baseline, so only broadcasts from this call are compared.
        int sent = shadowOf(app).getBroadcastIntents().size();

        try {
            new LockScreenManager(app).setVideoWallpaper(solid(360, 640, Color.RED),
                    solid(90, 160, Color.GREEN), solid(1080, 1920, Color.BLUE), video,
                    LockScreenManager.VIDEO_PLAY_TYPE_AUTO);
            // The failure must be an IOException, not just any exception.
            fail();
        } catch (IOException expected) {
        }
        // An equal count means the keyguard was told nothing.
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    /** The library's folder of that field, fixed when its class loaded (maybe under another test's storage). */
    private static File folder(String field) throws Exception {
        // Each field is a static String path, read with a null receiver.
        Field path = LockScreenManager.class.getDeclaredField(field);
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static Bitmap assertSize(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Comparing "WxH" strings puts both sizes in the failure message, prefixed by the file
        // name.
        assertEquals(file.getName(), width + "x" + height,
                bitmap.getWidth() + "x" + bitmap.getHeight());
        return bitmap;
    }

    private static void assertPicture(File file, int width, int height, int color) {
        Bitmap bitmap = assertSize(file, width, height);
        // The centre pixel; a solid fill has the same colour everywhere.
        int pixel = bitmap.getPixel(width / 2, height / 2);
        assertTrue(file.getName() + " " + Integer.toHexString(pixel),
                Math.abs(Color.red(pixel) - Color.red(color)) < 16
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 16
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16);
    }
}
