package com.syteza.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syteza.gallery.cloud.CloudHost;
import com.syteza.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * The program's start: does the host's part the way a launcher or "am start" would, and no more.
 * System properties: start.component (activity class), start.action, start.data (URI), start.type (MIME type),
 * start.extras ("key=value,key=value"; true/false and whole numbers are typed), start.media (a folder whose files
 * the device's media store holds; the stand-in deletes a file when the app deletes its item). None means the
 * launcher's MAIN intent to GalleryActivity. start.grant=false leaves the runtime permissions ungranted;
 * start.cloud=signedin|signedout installs the vendor cloud service; start.link=PCNAME gives the device its link
 * feature with that PC connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.LinkFeature.class, MediaFiles.Scanner.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** With start.link set, the device has the link feature. */
    @Implements(Resources.class)
    public static class LinkFeature extends DeviceLink.Feature {
        @Override
        protected boolean on() {
            return !System.getProperty("start.link", "").isEmpty();
        }
    }

    @Test
    public void start() throws Exception {
        if (!"false".equals(System.getProperty("start.grant"))) {
            // The user granted the app's runtime permissions on an earlier run.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                            RuntimeEnvironment.getApplication().getPackageName(),
                            PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        // The device's storage is mounted, with space free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        String media = System.getProperty("start.media", "");
        if (!media.isEmpty()) {
            // The device's media store, holding the files of the given folder.
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            MediaStoreProvider.scanFolder(RuntimeEnvironment.getApplication().getContentResolver(), new File(media));
        }
        if (!System.getProperty("start.cloud", "").isEmpty()) {
            // The vendor cloud service, signed in with start.cloud=signedin.
            CloudHost.install("signedin".equals(System.getProperty("start.cloud")));
        }
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            // The device's link and pat-gesture services, with a PC of this name connected.
            DeviceLink.up(link);
        }
        String component = System.getProperty("start.component", "");
        String action = System.getProperty("start.action", "");
        Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : action);
        if (action.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (component.isEmpty() && action.isEmpty()) {
            component = "com.syteza.gallery.app.GalleryActivity";
        }
        String data = System.getProperty("start.data", "");
        String type = System.getProperty("start.type", "");
        if (!data.isEmpty() && !type.isEmpty()) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        } else if (!type.isEmpty()) {
            intent.setType(type);
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        Class<? extends Activity> klass;
        if (!component.isEmpty()) {
            klass = Class.forName(component).asSubclass(Activity.class);
        } else {
            // Resolve the action the way the system would, through the manifest's intent filters,
            // with the type of a content URI asked of its provider.
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                    new Intent(intent).setDataAndType(intent.getData(),
                            intent.resolveType(RuntimeEnvironment.getApplication())), 0).activityInfo.name;
            klass = Class.forName(name).asSubclass(Activity.class);
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), klass));

        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(klass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("page: " + currentPage(activity));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        writePng(root, new File("target/start.png"));
    }

    private static String currentPage(Activity activity) {
        try {
            Method getStateManager = activity.getClass().getMethod("getStateManager");
            Object stateManager = getStateManager.invoke(activity);
            Object top = stateManager.getClass().getMethod("getTopState").invoke(stateManager);
            return top == null ? "none" : top.getClass().getName();
        } catch (ReflectiveOperationException e) {
            return "none";
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getPath());
    }
}
