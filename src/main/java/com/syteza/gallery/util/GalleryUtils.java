/*
 * Static helpers shared across the gallery, most of which depend on initialize(Context) having run
 * first. That call caches display density and screen size, derives thumbnail sizes, probes the
 * package manager for five optional external editor activities, sets device flags from
 * Build.DEVICE and compiles the micro-video name pattern; later calls read these static fields
 * without locking. The remaining helpers cover several areas. They convert dp and meters to pixels
 * and compute geographic distances. They wrap the default SharedPreferences, with some values
 * cached against PackagesMonitor's package version. They launch camera, map and editor intents,
 * and tag LocalMediaItem objects with special media types. They also check free storage, insert
 * trash-database rows and round-trip a string map through JSON.
 */
package com.syteza.gallery.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.app.GalleryAppImpl;
import com.syteza.gallery.app.PackagesMonitor;
import com.syteza.gallery.app.PhotoPage;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalImage;
import com.syteza.gallery.data.LocalMediaItem;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MicroVideoInfo;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.filtershow.FocusActivity;
import com.syteza.gallery.mpo.MicrovideoParser;
import com.syteza.gallery.ui.TiledScreenNail;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zui.app.ActionDialog;
import zui.app.ProgressDialogX;

/**
 * Every member is static except saveFile, so state lives in class fields for the whole process and
 * is shared by all callers.
 */
public class GalleryUtils {
    private static final String TAG = "GalleryUtils";
    /**
     * Prefix lengths used by getBurstId; initialize copies one of them into MOTO_BURST_NAME_LENGHT
     * depending on the device string.
     */
    private static final int BURST_NAME_LONG = 28;
    private static final int BURST_NAME_SHORT = 25;
    public static final String BLUETOOTH_AUTHORITY = "com.android.bluetooth.opp.fileprovider";
    public static final String BLUETOOTH_AUTHORITY2 = "com.android.bluetooth.shareprovider";
    public static final String BLUETOOTH_FOLDER_NAME = "bluetooth";
    /**
     * Negative sentinels, so none of them can be confused with a real size, which is zero or more.
     */
    public static final long UNKNOWN_SIZE = -3;
    public static final long UNAVAILABLE = -1;
    public static final long PREPARING = -2;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; isEnoughSpace reports false at or below this amount.
     */
    public static final long LOW_STORAGE_THRESHOLD_BYTES = 100 * 1024 * 1024;

    public static final String MIME_TYPE_PANORAMA360 = "application/vnd.google.panorama360+jpg";

    public static final String MIME_TYPE_ALL = "*/*";
    public static final String MIME_TYPE_IMAGE = "image/*";
    public static final String MIME_TYPE_VIDEO = "video/*";
    private static final String DIR_TYPE_IMAGE = "vnd.android.cursor.dir/image";
    private static final String DIR_TYPE_VIDEO = "vnd.android.cursor.dir/video";
    public static final boolean IS_NEED_LENOVO_ONE_FEATURE = true;

    /**
     * One degree in radians (about 0.01745); fastDistanceMeters uses it as the cutoff beyond which
     * it switches to the exact formula.
     */
    private static final double RAD_PER_DEG = Math.PI / 180.0;
    /**
     * Radius used by both distance methods, so every distance they return scales linearly with it.
     */
    private static final double EARTH_RADIUS_METERS = 6367000.0;
    /**
     * Matched with find(), so the pattern may match inside a longer name. The dot before the
     * extension is unescaped and matches any single character; "IMG_1234_MP.jpg" matches with
     * "1234" as the middle part.
     */
    private static final String MICROVIDEO_NAME_FORMAT = "IMG_[a-zA-Z0-9_]+_MP+.(JPG|jpg|JPEG|jpeg)";

    /**
     * Stays 0 until initialize assigns 28 or 25; getBurstNameSize returns it as is.
     */
    private static int MOTO_BURST_NAME_LENGHT;

    private static final String KEY_HAS_CAMERA = "has-camera";
    private static final String KEY_CAMERA_UPDATE = "camera-update";
    private static final String PREFIX_HAS_PHOTO_EDITOR = "has-editor-";
    private static final String PREFIX_PHOTO_EDITOR_UPDATE = "editor-update-";

    /**
     * Stays at -1 until initialize or refresh runs, so dpToPixel called earlier returns negative
     * values, e.g. 10f gives -10f.
     */
    private static float sPixelDensity = -1f;
    /**
     * Indexed by a 4-bit value in bytesToHex, so it yields upper-case digits.
     */
    private static final char[] HEX_DIGITS_ARRAY = "0123456789ABCDEF".toCharArray();
    private static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    private static final String MAPS_CLASS_NAME = "com.google.android.maps.MapsActivity";

    private static final String CAMERA_LAUNCHER_NAME = "com.android.camera.CameraLauncher";

    /**
     * Upper bound on how many leading items getBestChoice picks its random index from.
     */
    private static final int MAX_PROCESS_SIZE = 14;
    /**
     * Memo flag for isCameraAvailable; nothing in this class resets it, so the first answer is
     * kept for the life of the process.
     */
    private static boolean sCameraAvailableInitialized;
    private static boolean sCameraAvailable;
    /**
     * Never reassigned in this class; it is the value that isFirstToTrash(Context) writes to
     * preferences.
     */
    private static boolean isFirstToTrash = true;

    /**
     * Pixel size of the default display, written by initialize and refresh through the setters
     * below.
     */
    private static int sScreenWidth;
    private static int sScreenHeight;

    public static final int DODELETEANIMATIONLIMIT = 15;
    public static final String DELETE_FOLDER_NAME = "deleteFolderName";
    public static final String CONTINUOUSE_FOLDER_PREFIX = "continuous_img_";
    public static final String IS_HDR_VIDEO = "is_hdr_video";
    private static final String REFRESH_RATE = "refresh_rate";
    private static final String STATUS_HEIGHT = "status_height";
    private static final String FIRST_TO_TRASH = "first_to_trash";
    private static final String DELETE_CLOUD_ALBUMS = "delete_cloud_albums";
    private static final String CUTOUT_VALUE = "cutout_value";


    /**
     * Evaluated once when the class loads; when external storage is not mounted at that moment, a
     * fixed path is used instead.
     */
    private static final String SAVE_PIC_PATH = Environment.getExternalStorageState().equalsIgnoreCase(
            Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
    /**
     * Base directory for saveFile; subdirectory paths are appended to it by plain string
     * concatenation.
     */
    private static final String SAVE_REAL_PATH = SAVE_PIC_PATH + "/good/savePic";

    public static final String FILEMANAGER_AUTHORITY="com.syteza.filemanager";
    public static final String FILEMAAGER_PATH = "file";

    /**
     * Device flags set only by initialize, through substring tests on the lower-cased
     * Build.DEVICE; each stays false until then.
     */
    private static boolean MontanaDevice;
    private static boolean RobustaNoteDevice;
    private static boolean RobustaSDevice;

    private static boolean RobustaXDevice;
    private static boolean k5_play_device;
    private static boolean alaska_device;
    private static final String k5_play_DeviceInfo = "k5";
    private  static final String ALASKA_DEVICE_INFO_CMCC = "l18011";
    private  static final String ALASKA_DEVICE_INFO_CT = "l18021";
    private static final String MontanaDeviceInfo = "montana";
    private static final String RobustaNoteDeviceInfo = "chef";
    private static final String RobustaSDeviceInfo = "deen";
    private static final String RobustaXDeviceInof = "robusta";
    /**
     * Availability flags filled by queryMotoPhotoAndModEditorExist; both 360 editor probes set the
     * same MOD_360_EDITOR_EXIST flag.
     */
    private static boolean DEPTH_EDITOR_EXIST;
    private static boolean ENABLE_DEPTH_EDIT;
    private static boolean MOD_360_EDITOR_EXIST;
    public static final int MOTO_MEDIA_TYPE_DEPTH = 1;
    public static final int MOTO_MEDIA_TYPE_360VIDEO = 2;
    public static final int MOTO_MEDIA_TYPE_360IMAGE = 3;
    public static final int MOTO_MEDIA_TYPE_LAYER = 4;
    public static final int MOTO_MEDIA_TYPE_PORTRAIN = 5;
    /**
     * Maps each MOTO_MEDIA_TYPE_* value to the first activity found for it; null until initialize,
     * and read through getResolveInfo.
     */
    private static Map<Integer, ResolveInfo> motoEditorInfo;
    /**
     * Compiled at the end of initialize; isMicroVideoNameFormat returns false while it is still
     * null.
     */
    private static Pattern pattern;

    /**
     * Starts equal to COLOR_MODE_NATIVE; only updateCurrentColorMode changes it.
     */
    private static int current_color_mode = 1;
    private static final String MODEL_NAME_FOR_HW = "Z2132";
    private static boolean LAYER_EDIT_EXIST;
    private static boolean PORTRAIT_EDIT_EXIST;
    private static int COLOR_MODE_NATIVE = 1;
    private static int COLOR_NATURE = 2;
    private static int COLOR_STAND = 3;

    /**
     * Call once with a context that has a window manager, before any helper that reads density,
     * screen size, editor flags or burst length. The order of steps matters: the metrics are read
     * before thumbnail sizing, and the editor probe runs before the device checks because those
     * checks read DEPTH_EDITOR_EXIST.
     */
    public static void initialize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
        wm.getDefaultDisplay().getMetrics(metrics); 
        sPixelDensity = metrics.density;
        Resources r = context.getResources();
        TiledScreenNail.setPlaceholderColor(r.getColor(R.color.bitmap_screennail_placeholder));
        initializeThumbnailSizes(metrics, r);
        setScreenWidth(metrics.widthPixels);
        setScreenHeight(metrics.heightPixels);
        // Lower-cased once so that the substring tests below compare against the lower-case device
        // constants.
        String device_moto_android = android.os.Build.DEVICE.toLowerCase();

        Log.d(TAG, "device info " + device_moto_android);
        queryMotoPhotoAndModEditorExist(context);
        getSignaturesHash(context);
        // Long burst prefix by default; it is shortened below only for the listed devices.
        MOTO_BURST_NAME_LENGHT = BURST_NAME_LONG;
        if (device_moto_android.contains(k5_play_DeviceInfo)) {
            k5_play_device = true;
        }
        
        if(device_moto_android.contains(ALASKA_DEVICE_INFO_CMCC)||device_moto_android.contains(ALASKA_DEVICE_INFO_CT)) {
                alaska_device =true;
        }

        if (device_moto_android.contains(MontanaDeviceInfo)) {
            ENABLE_DEPTH_EDIT = false;
            MontanaDevice= true;
        } else if (device_moto_android.contains(RobustaNoteDeviceInfo)) {
            RobustaNoteDevice = true;
            if (DEPTH_EDITOR_EXIST) {
                ENABLE_DEPTH_EDIT = true;
            }
        } else if (device_moto_android.contains(RobustaSDeviceInfo)) {
            RobustaSDevice = true;
            if (DEPTH_EDITOR_EXIST) {
                ENABLE_DEPTH_EDIT = true;
            }
        }
        if (device_moto_android.contains(RobustaXDeviceInof)) {
            RobustaXDevice = true;
        } else {
            ENABLE_DEPTH_EDIT = false;
        }
        // equalsIgnoreCase is needed here because the device string was lower-cased above while
        // this constant is upper case.
        if(GalleryUtils.isRobustaSerialDevice() ||
                "TB223FC".equalsIgnoreCase(device_moto_android)) {
            MOTO_BURST_NAME_LENGHT = BURST_NAME_SHORT;
        }
        //micro video file name format
        pattern = Pattern.compile(MICROVIDEO_NAME_FORMAT);
    }

    /**
     * True when any of the three flags set in initialize is set; always false before initialize
     * has run.
     */
    public static boolean isRobustaSerialDevice() {
        return RobustaNoteDevice || (RobustaSDevice) | RobustaXDevice;
    }

    /**
     * Each of the five probes queries one explicit component with MATCH_DISABLED_COMPONENTS, so an
     * installed but disabled activity still counts as present. Only the first ResolveInfo of each
     * match is kept, and it later supplies the icon and label in showImageEditorChooser.
     */
    private static void queryMotoPhotoAndModEditorExist(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.motorola.photoeditor", "com.android.gallery3d.filtershow.FilterShowActivity"));
        List<ResolveInfo> editChooserList = pm.queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
        // A new map is created on every call, so a second initialize drops entries for editors
        // that have since disappeared.
        motoEditorInfo = new HashMap<Integer, ResolveInfo>();

        if (editChooserList != null && editChooserList.size() > 0) {
            Log.d(TAG, "depth editor exist");
            DEPTH_EDITOR_EXIST = true;
            motoEditorInfo.put(MOTO_MEDIA_TYPE_DEPTH, editChooserList.get(0));
        } else {
            Log.w(TAG, "depth editor not exist");
        }

        Intent intentMod360 = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName("com.motorola.cameramod",
            "com.motorola.cameramod.edit360.video.Video360EditorActivity");
        intentMod360.setComponent(cn);
        List<ResolveInfo> editChooserList2 = pm.queryIntentActivities(intentMod360, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (editChooserList2 != null && editChooserList2.size() > 0) {
            Log.d(TAG, "mod 360 video editor exist");
            MOD_360_EDITOR_EXIST = true;
            motoEditorInfo.put(MOTO_MEDIA_TYPE_360VIDEO, editChooserList2.get(0));
        } else {
            Log.w(TAG, "mod 360 video editor not exist");
        }

        Intent intentMod360_2 = new Intent(Intent.ACTION_MAIN);
        ComponentName mv360 = new ComponentName("com.motorola.cameramod",
                "com.motorola.cameramod.edit360.image.Image360EditorActivity");
        intentMod360_2.setComponent(mv360);
        List<ResolveInfo> editChooserList3 = pm.queryIntentActivities(intentMod360_2, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (editChooserList3 != null && editChooserList3.size() > 0) {
            Log.d(TAG, "mod 360 image editor exist");
            MOD_360_EDITOR_EXIST = true;
            motoEditorInfo.put(MOTO_MEDIA_TYPE_360IMAGE, editChooserList3.get(0));
        } else {
            Log.w(TAG, "mod 360 image editor not exist");
        }

        Intent layerIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName layercn = new ComponentName("com.motorola.camera2",
                "com.motorola.camera.provider.photos.LayerActivity");
        layerIntent.setComponent(layercn);
        List<ResolveInfo> editChooserListLayer = pm.queryIntentActivities(layerIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
        if(editChooserListLayer != null && editChooserListLayer.size() > 0) {
            Log.d(TAG, "layer image editor exist");
            LAYER_EDIT_EXIST = true;
            motoEditorInfo.put(MOTO_MEDIA_TYPE_LAYER, editChooserListLayer.get(0));
        } else {
            Log.w(TAG, "layer image editor not exist");
        }

        Intent portrainIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName portraincn = new ComponentName("com.motorola.camera2",
                "com.motorola.camera.provider.photos.PortraitActivity");
        portrainIntent.setComponent(portraincn);
        List<ResolveInfo> editChooserListPortrait = pm.queryIntentActivities(portrainIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (editChooserListPortrait != null && editChooserListPortrait.size() > 0) {
            Log.d(TAG, "portrait image editor exist");
            PORTRAIT_EDIT_EXIST = true;
            motoEditorInfo.put(MOTO_MEDIA_TYPE_PORTRAIN, editChooserListPortrait.get(0));
        } else {
            Log.w(TAG, "portrait image editor not exist");
        }
    }

    /**
     * Refreshes density and screen size, e.g. after a configuration change. Thumbnail sizes,
     * editor flags and device flags keep the values set by initialize.
     */
    public static void refresh(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        sPixelDensity = metrics.density;
        setScreenHeight(metrics.heightPixels);
        setScreenWidth(metrics.widthPixels);
    }

    /**
     * Sizes come from the longer screen side with integer division. For example, 1080x2400 gives a
     * max of 2400, a screen nail of 1200 and a micro thumb of 480.
     */
    private static void initializeThumbnailSizes(DisplayMetrics metrics, Resources r) {
        int maxPixels = Math.max(metrics.heightPixels, metrics.widthPixels);

        int screenNailSize = maxPixels / 2;

        int microThumbSize = maxPixels / 5;

        MediaItem.setThumbnailSizes(screenNailSize, microThumbSize);
        TiledScreenNail.setMaxSide(screenNailSize);
    }

    /**
     * Each channel is scaled to the range 0..1 in ARGB order; 0x80FF0000 gives about {0.502, 1, 0,
     * 0}.
     */
    public static float[] intColorToFloatARGBArray(int from) {
        return new float[] {
                Color.alpha(from) / 255f,
                Color.red(from) / 255f,
                Color.green(from) / 255f,
                Color.blue(from) / 255f };
    }

    /**
     * Multiplies by the density cached at initialize; at density 2.75, 16 dp gives 44.0 pixels.
     */
    public static float dpToPixel(float dp) {
        return sPixelDensity * dp;
    }

    /**
     * Rounds to the nearest integer; at density 2.75, 3 dp gives 8.25, which rounds to 8.
     */
    public static int dpToPixel(int dp) {
        return Math.round(dpToPixel((float)dp));
    }

    /**
     * Converts meters to inches (39.37 per meter), then to dp at 160 dp per inch, then to pixels.
     * At density 2, 0.01 m gives 62.992 dp, then 125.984 pixels, which rounds to 126.
     */
    public static int meterToPixel(float meter) {
        final float INCH_PER_METER = 39.37f;
        return Math.round(dpToPixel(meter * INCH_PER_METER * DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Writes two bytes per char, low byte first, with no byte-order mark, so "A" gives {0x41,
     * 0x00}. A surrogate pair is written as its two separate chars.
     */
    public static byte[] getBytes(String in) {
        byte[] result = new byte[in.length() * 2];
        int output = 0;
        for (char ch : in.toCharArray()) {
            result[output++] = (byte) (ch & 0xFF);
            result[output++] = (byte) (ch >> 8);
        }
        return result;
    }

    /**
     * Volatile so that a render thread registered on one thread is seen by checks made on other
     * threads.
     */
    private static volatile Thread sCurrentThread;
    private static volatile boolean sWarned;

    /**
     * Call from the render thread itself; assertNotInRenderThread compares later callers against
     * this thread.
     */
    public static void setRenderThread() {
        sCurrentThread = Thread.currentThread();
    }

    /**
     * Warns at most once per process because sWarned is never reset. The Throwable is logged only
     * for its stack trace. If setRenderThread was never called, the stored thread is null and the
     * check never fires.
     */
    public static void assertNotInRenderThread() {
        if (!sWarned) {
            if (Thread.currentThread() == sCurrentThread) {
                sWarned = true;
                Log.w(TAG, new Throwable("Should not do this in render thread"));
            }
        }
    }

    /**
     * Inputs are in radians. When both deltas are within one degree, it uses a flat
     * equirectangular approximation. For two equator points 0.001 rad apart in longitude, dx is
     * 0.001 and the result is 6367 m. Otherwise it delegates to the exact formula.
     */
    public static double fastDistanceMeters(double latRad1, double lngRad1,
            double latRad2, double lngRad2) {
        if (Math.abs(latRad1 - latRad2) > RAD_PER_DEG
                || Math.abs(lngRad1 - lngRad2) > RAD_PER_DEG)
            return accurateDistanceMeters(latRad1, lngRad1, latRad2, lngRad2);

        double dy = latRad1 - latRad2;
        double dx = Math.cos((latRad1 + latRad2) / 2) * (lngRad1 - lngRad2);
        return EARTH_RADIUS_METERS * Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Haversine distance with inputs in radians. Math.max guards against rounding pushing x
     * slightly above 1, which would make sqrt return NaN. For antipodal points x is 1, atan2(1, 0)
     * is pi/2, and the result is pi times the radius, about 20,002 km.
     */
    public static double accurateDistanceMeters(double lat1, double lng1, double lat2,
            double lng2) {
        double dlat = Math.sin(0.5 * (lat2 - lat1));
        double dlng = Math.sin(0.5 * (lng2 - lng1));
        double x = dlat * dlat + dlng * dlng * Math.cos(lat1) * Math.cos(lat2);
        return 2 * Math.atan2(Math.sqrt(x), Math.sqrt(Math.max(0.0, 1.0 - x)))
                * EARTH_RADIUS_METERS;
    }

    /**
     * Blocks the calling job for up to waitMillis, or less if the job is cancelled, because the
     * cancel listener opens the condition variable. The listener is cleared afterwards so a later
     * cancel no longer touches this local variable.
     */
    public static void fakeBusy(ThreadPool.JobContext jc, int waitMillis) {
        final ConditionVariable cv = new ConditionVariable();
        jc.setCancelListener(new ThreadPool.CancelListener() {
            @Override
            public void onCancel() {
                cv.open();
            }
        });
        cv.block(waitMillis);
        jc.setCancelListener(null);
    }

    /**
     * Null or empty keys are ignored; apply() writes to disk asynchronously.
     */
    public static void removeSpKey(Context context, String key) {
        if(!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().remove(key).apply();
        }
    }

    /**
     * With an empty key the result is "" rather than the supplied default; otherwise it is the
     * stored string or the default.
     */
    public static String getSpValue(Context context, String key, String value){
        String result = "";
        if(!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            result = sp.getString(key, value);
        }
        return result;
    }

    /**
     * An empty value is never stored, so "" cannot be saved through this method; removeSpKey is
     * the way to clear a key.
     */
    public static void putSpValue(Context context, String key, String value){
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * An empty key is ignored; the write is asynchronous through apply().
     */
    public static void putSpBoolean(Context context, String key, boolean value) {
        if(!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Returns false both for an empty key and when nothing has been stored.
     */
    public static boolean getSpBoolean(Context context, String key){
        boolean result = false;
        if(!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            result = sp.getBoolean(key, false);
        }
        return result;
    }

    /**
     * Follows the same rules as getSpValue on the same default preferences: "" for an empty key,
     * otherwise the stored string or the given default.
     */
    public static String getFilePath(Context context, String key, String value) {
        String result = "";
        if(!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            result = sp.getString(key, value);
        }
        return result;
    }

    /**
     * Stores the display refresh rate truncated to an int as a string, so 90.0 becomes "90". The
     * remove and the put are two separate apply() calls.
     */
    public static void putCurrentRefreshRate(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().remove(REFRESH_RATE).apply();
        int refreshRate = (int) activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        sp.edit().putString(REFRESH_RATE, String.valueOf(refreshRate)).apply();
    }

    /**
     * Copies the stored rate into the system setting "peak_refresh_rate", writing "" when nothing
     * was stored. Writing system settings needs the WRITE_SETTINGS permission, and the platform
     * throws SecurityException without it.
     */
    public static void setRefreshRate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String refreshRate = sp.getString(REFRESH_RATE,"");
        Settings.System.putString(context.getContentResolver(), "peak_refresh_rate", refreshRate);
    }

    public static void removeFirstKey(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(FIRST_TO_TRASH).apply();
    }

    /**
     * Despite the name, this writes the static isFirstToTrash value into preferences and returns
     * nothing; getIsFirstToTrash reads it back.
     */
    public static void isFirstToTrash(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(FIRST_TO_TRASH,isFirstToTrash).apply();
    }

    /**
     * Returns false when removeFirstKey has cleared the key or it was never written.
     */
    public static boolean getIsFirstToTrash(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(FIRST_TO_TRASH,false);
    }

    // Returns if there is any Activity can handle the given mimeType
    public static boolean isEditorAvailable(Context context, String mimeType) {
        // The query result is cached per MIME type and keyed by the package version, so the
        // package manager is asked again only after that version changes. commit() is synchronous
        // so the read below sees the new value. If the version is 0 and nothing is stored, the two
        // values match, no query runs and the default true is returned.
        int version = PackagesMonitor.getPackagesVersion(context);
        String updateKey = PREFIX_PHOTO_EDITOR_UPDATE + mimeType;
        String hasKey = PREFIX_HAS_PHOTO_EDITOR + mimeType;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt(updateKey, 0) != version) {
            Intent intent = new Intent(Intent.ACTION_EDIT).setType(mimeType);
            List<ResolveInfo> list = context.getPackageManager()
                    .queryIntentActivities(intent, 0);
            boolean hasEditor = !list.isEmpty();
            pref.edit().putInt(updateKey, version).putBoolean(hasKey, hasEditor).commit();
        }
        return pref.getBoolean(hasKey, true);
    }

    /**
     * Same caching scheme as isEditorAvailable, using the still-image camera action and a single
     * pair of keys.
     */
    public static boolean isAnyCameraAvailable(Context context) {
        int version = PackagesMonitor.getPackagesVersion(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt(KEY_CAMERA_UPDATE, 0) != version) {
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            List<ResolveInfo> list = context.getPackageManager()
                    .queryIntentActivities(intent, 0);
            boolean hasCamera = !list.isEmpty();
            pref.edit().putInt(KEY_CAMERA_UPDATE, version)
                    .putBoolean(KEY_HAS_CAMERA, hasCamera).commit();
        }
        return pref.getBoolean(KEY_HAS_CAMERA, true);
    }

    /**
     * Unlike isAnyCameraAvailable, this computes its answer once per process and ignores package
     * changes. It uses the intent built by IntentHelper. Two threads calling it at the same time
     * may both query, but they store the same result.
     */
    public static boolean isCameraAvailable(Context context) {
        if (sCameraAvailableInitialized)
            return sCameraAvailable;
        Intent intent = IntentHelper.getCameraIntent(context);
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        sCameraAvailableInitialized = true;
        sCameraAvailable = !list.isEmpty();
        return sCameraAvailable;
    }

    /**
     * A missing camera activity is logged rather than thrown, so callers do not need a try block.
     */
    public static void startCameraActivity(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A camera was detected earlier, so a failure here is worth logging.
            Log.e(TAG, "Camera activity previously detected but cannot be found", e);
        }
    }

    /**
     * Clears activities above an existing gallery task; ActivityNotFoundException is not caught
     * here.
     */
    public static void startGalleryActivity(Context context) {
        Intent intent = new Intent(context, GalleryActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Locale.ENGLISH keeps '.' as the decimal separator in every locale. %f prints six decimals,
     * so "geo:%f,%f" with 1.5 and -2.25 gives "geo:1.500000,-2.250000".
     */
    public static String formatLatitudeLongitude(String format, double latitude, double longitude) {
        return String.format(Locale.ENGLISH, format, latitude, longitude);
    }

    /**
     * First tries an explicit maps activity with a web query URI. If that activity is missing, it
     * falls back to an implicit geo: URI that any map app may handle. A failure of the fallback is
     * not caught.
     */
    public static void showOnMap(Context context, double latitude, double longitude) {
        try {
            String uri = formatLatitudeLongitude(
                    "http://maps.google.com/maps?f=q&q=(%f,%f)", latitude, longitude);
            ComponentName compName =
                    new ComponentName(MAPS_PACKAGE_NAME, MAPS_CLASS_NAME);
            Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri)).setComponent(compName);
            context.startActivity(mapsIntent);
        } catch (ActivityNotFoundException e) {
            // Use a more general geo intent if the Maps activity is not found
            Log.e(TAG, "GMM activity not found!", e);
            String uri = formatLatitudeLongitude("geo:%f,%f", latitude, longitude);
            Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            context.startActivity(mapsIntent);
        }
    }

    /**
     * The array needs at least 16 elements. For an input point (px, py, pz, 1) the result is x' =
     * -z*px + x*pz, y' = -z*py + y*pz, z' = pz, w' = pz - z, because element 11 carries the input
     * z into w.
     */
    public static void setViewPointMatrix(float matrix[], float x, float y, float z) {
        // The matrix is stored in column-major order.
        matrix[ 0] = -z;
        matrix[ 1] =  0;
        matrix[ 2] =  0;
        matrix[ 3] =  0;

        matrix[ 4] =  0;
        matrix[ 5] = -z;
        matrix[ 6] =  0;
        matrix[ 7] =  0;

        matrix[ 8] =  x;
        matrix[ 9] =  y;
        matrix[10] =  1;
        matrix[11] =  1;

        matrix[12] =  0;
        matrix[13] =  0;
        matrix[14] =  0;
        matrix[15] = -z;
    }

    /**
     * Lower-casing first makes paths that differ only in letter case share one id. As a 32-bit
     * String hash, different paths can still collide.
     */
    public static int getBucketId(String path) {
        return path.toLowerCase().hashCode();
    }

    /**
     * Depth-first search that tests each directory before descending into it, and returns the
     * first match in listFiles order. Returns null when nothing matches or when a directory cannot
     * be listed, because listFiles then returns null.
     */
    public static String searchDirForPath(File dir, int targetBucketId) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    String path = file.getAbsolutePath();
                    if (getBucketId(path) == targetBucketId) return path;
                    String result = searchDirForPath(file, targetBucketId);
                    if (result != null) return result;
                }
            }
        }
        return null;
    }

    /**
     * The duration is in seconds. 3725 gives h=1, m=2, s=5 and uses the hours format; 125 gives
     * m=2, s=5 and uses the minutes-seconds format. The format strings come from resources.
     */
    public static String formatDuration(final Context context, int duration) {
        int h, m, s;
        h = duration / 3600;
        m = (duration - h * 3600) / 60;
        s = duration - (h * 3600 + m * 60);
        String durationValue;
        if (h == 0) {
            durationValue = String.format(context.getString(R.string.details_ms), m, s);
        } else {
            durationValue = String.format(context.getString(R.string.details_hms), h, m, s);
        }
        return durationValue;
    }

    public static int determineTypeBits(Context context, Intent intent) {
        String type = intent.resolveType(context);
        // Unknown types fall back to all media.
        int typeBits = 7;

        if (!MIME_TYPE_ALL.equals(type)) {
            if (MIME_TYPE_IMAGE.equals(type)) {
                typeBits = 1;
            } else if (DIR_TYPE_IMAGE.equals(type)) {
                typeBits = 8;
            } else if (MIME_TYPE_VIDEO.equals(type)) {
                typeBits = 2;
            } else if (DIR_TYPE_VIDEO.equals(type)) {
                typeBits = 9;
            }
        }
        return typeBits;
    }

    /**
     * Needs strictly more free bytes than size. The cast to long comes before the multiplication
     * so that a large block count times the block size does not overflow int. An unmounted card or
     * any StatFs failure gives false.
     */
    public static boolean hasSpaceForSize(long size) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        String path = Environment.getExternalStorageDirectory().getPath();
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBlocks() * (long) stat.getBlockSize() > size;
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
        }
        return false;
    }

    /**
     * Integer division means the truncated ratio must reach 2: 4000x2000 gives 2 and is a
     * panorama, 3999x2000 gives 1 and is not. A non-positive height is rejected before the
     * division.
     */
    public static boolean isPanorama(MediaItem item) {
        if (item == null)
            return false;

        int width = item.getWidth();
        int height = item.getHeight();

        if (height > 0 && width / height >= 2)
            return true;

        return false;
    }

    public static boolean isPanoImage(MediaItem item) {
        return false;
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static void setScreenWidth(int screenWidth) {
        sScreenWidth = screenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    public static void setScreenHeight(int screenHeight) {
        sScreenHeight = screenHeight;
    }

    /**
     * Returns silently when the source is missing, and overwrites any existing destination. Copy
     * errors are printed and not rethrown, so a partly written destination can remain. Each stream
     * is closed in its own try, so a failing close does not skip the other.
     */
    public static void copyFile(String oldPath, String newPath) {
        File bfile = new File(oldPath);
        if (!bfile.exists()) {
            return;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            int byteread = 0;
            byte[] buffer = new byte[1024];
            inputStream = new FileInputStream(oldPath);
            outputStream = new FileOutputStream(newPath);
            while ((byteread = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e1) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns null when the builder cannot be created, so callers must check for null before use.
     */
    public static ActionDialog.Builder getActionDialogBuilder(Activity activity) {
        ActionDialog.Builder b = null;
        try {
            b = new ActionDialog.Builder(activity, getCurrentActionDialogTheme(activity));
        } catch (Exception e) {
            Log.e(TAG, "Cannot get ActionDialog Builder, return AlertDialog Builder");
        }
        return b;
    }

    /**
     * If setMessageTitle throws, the builder already exists and is returned without a title.
     */
    public static ActionDialog.Builder getActionDialogBuilder(Activity activity, String titleMessage) {
        ActionDialog.Builder b = null;
        try {
            b = new ActionDialog.Builder(activity, getCurrentActionDialogTheme(activity));
            b.setMessageTitle(titleMessage);
        } catch (Exception e) {
            Log.e(TAG, "Cannot get ActionDialog Builder, return AlertDialog Builder");
        }
        return b;
    }

    /**
     * Any orientation other than landscape, including undefined, gets the vertical style.
     */
    public static int getCurrentActionDialogTheme(Context context) {
        int theme = 0;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            theme = R.style.Theme_Zui_ActionDialog_Horizontal;
        } else {
            theme = R.style.Theme_Zui_ActionDialog;
        }
        return theme;
    }

    public static int getCurrentMessageDialogTheme(Context context) {
        int theme = 0;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            theme = R.style.Theme_Zui_MessageDialog_Horizontal;
        } else {
            theme = R.style.Theme_Zui_MessageDialog;
        }
        return theme;
    }

    /**
     * Returns null instead of throwing when the dialog cannot be built.
     */
    public static Dialog getProgressDialogX(Activity activity, String msg) {
        Dialog dialog = null;
        try {
            dialog = new ProgressDialogX(activity);
            ((ProgressDialogX) dialog).setMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "Cannot get ProgressDialogX, return null");
            return null;
        }
        return dialog;
    }

    /**
     * Substring test, so any model name containing the constant counts.
     */
    public static boolean isSoftwareForHW() {
        return Build.MODEL.contains(MODEL_NAME_FOR_HW);
    }

    /**
     * The extension is taken from the path with MimeTypeMap URL parsing and compared
     * case-insensitively; a null item gives false.
     */
    public static boolean isDNGImage(MediaItem mItem) {
        boolean isDng = false;
        if (mItem == null) {
            return isDng;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(mItem.getFilePath());
        if (extension != null && extension.equalsIgnoreCase("dng")) {
            isDng = true;
        }
        return isDng;
    }

    /**
     * The MIME type is checked first, as an exact lower-case match; the file extension is only the
     * fallback.
     */
    public static boolean isGifImage(MediaItem mItem) {
        boolean isGif = false;
        if (mItem == null) {
            return isGif;
        }
        if (mItem.getMimeType().equals("image/gif")) {
            isGif = true;
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(mItem.getFilePath());
            if (extension != null && extension.equalsIgnoreCase("gif")) {
                isGif = true;
            }
        }
        return isGif;
    }

    /**
     * The item's path wins over the path argument. Only the last path segment is tested, with a
     * case-sensitive "360_" prefix, so "/x/DCIM/360_0001.jpg" is true. split drops trailing empty
     * strings, so a path ending in "/" tests the directory name.
     */
    public static boolean isCapturedBy360Mods(MediaItem item, String path) {
        boolean is360Media = false;
        String filePath = null;
        if (item != null) {
            filePath = item.getFilePath();
        } else if (path != null){
            filePath = path;
        }
        if (filePath != null) {
            String[] parts = filePath.split("/");
            String fileName = parts[parts.length - 1];
            if (fileName.startsWith("360_")) {
                is360Media = true;
            }
        }
        return is360Media;
    }

    /**
     * size must be positive, or nextInt throws IllegalArgumentException. The result is in [0,
     * size).
     */
    public static int getRandomIn(int size) {
        Random r = new Random();
        return r.nextInt(size);
    }

    /**
     * A missing package is logged and reported as false.
     */
    public static boolean isPackageExist(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean exist = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                exist = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", packageName + " package not found.");
        }
        return exist;
    }

  /**
   * Called by initialize only to log a SHA-1 of the app's signing certificate as hex. Zero or
   * several signatures produce a warning, and digest errors are ignored; nothing is returned or
   * stored.
   */
  private static void getSignaturesHash(Context context) {
        byte[] cert;
        PackageInfo pis = null;
        try {
            pis = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        if (pis.signatures == null || pis.signatures.length != 1) {
            Log.w(TAG,(pis.signatures == null ? 0 : pis.signatures.length) + " signatures found for package (" +
                context.getPackageName() + "); do not trust");
        } else {
            cert = pis.signatures[0].toByteArray();
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                digest.update(cert);

                Log.d(TAG, "signatures hash : " + bytesToHex(digest.digest()));
            } catch (Exception e) { /* ignore the value */}
        }
    }

    /**
     * Upper-case hex, two characters per byte, high nibble first. Masking with 0xF0 before the
     * unsigned shift keeps the sign bit out, so {0x0A, (byte) 0xF3} gives "0AF3". A null input
     * gives "".
     */
    static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte current = data[i];
            int hi = (current & 0xF0) >>> 4;
            int lo = current & 0x0F;
            int pos = i * 2;
            chars[pos] = HEX_DIGITS_ARRAY[hi];
            chars[pos + 1] = HEX_DIGITS_ARRAY[lo];
        }
        return new String(chars);
    }

    /**
     * Builds a two-row chooser dialog. The first row shows the icon and label of the activity
     * cached for mediaType by the startup probe, and launches the matching editor through the
     * start helpers; for MOTO_MEDIA_TYPE_DEPTH and MOTO_MEDIA_TYPE_360VIDEO it does nothing. The
     * second row calls photoEditCallback. Precondition: mediaType must have an entry in the probe
     * map, because info1 is dereferenced directly.
     */
    public static Dialog showImageEditorChooser(final Activity activity,final int mediaType, final Uri originUri, final PhotoPage.PhotoEditorCallback photoEditCallback) {
        Log.d("EditorChooser", "showImageEditorChooser");
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(activity)
            .inflate(R.layout.editor_chooser_layout, null);
        TextView editTextTitle = (TextView)layout.findViewById(R.id.editTextTitile);
        LinearLayout editLayout1 = (LinearLayout)layout.findViewById(R.id.editLayout1);
        TextView  editText1=(TextView)layout.findViewById(R.id.editText1);
        ImageView imageView1 =(ImageView)layout.findViewById(R.id.editIcon1);
        editLayout1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                switch (mediaType) {
                    case GalleryUtils.MOTO_MEDIA_TYPE_DEPTH:
                        break;
                    case GalleryUtils.MOTO_MEDIA_TYPE_360VIDEO:
                        break;
                    case GalleryUtils.MOTO_MEDIA_TYPE_360IMAGE:
                        GalleryUtils.start360ModeEditor(activity, originUri, true);
                        break;
                    case GalleryUtils.MOTO_MEDIA_TYPE_LAYER:
                        GalleryUtils.startLayerEditor(activity, originUri);
                        break;
                    case GalleryUtils.MOTO_MEDIA_TYPE_PORTRAIN:
                        GalleryUtils.startPortrainEditor(activity, originUri);
                        break;
                    default:
                        break;
                }
            }
        });
        LinearLayout editLayout2 = (LinearLayout)layout.findViewById(R.id.editLayout2);
        TextView  editText2 =(TextView)layout.findViewById(R.id.editText2);
        ImageView imageView2 =(ImageView)layout.findViewById(R.id.editIcon2);
        editLayout2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The callback is optional; a null callback makes the second row a no-op.
                if(photoEditCallback!=null){
                    photoEditCallback.callback();
                }
            }
        });
        ResolveInfo info1 = getResolveInfo(mediaType);
        imageView1.setImageDrawable(info1.activityInfo.loadIcon(activity.getPackageManager()));
        editText1.setText(info1.activityInfo.loadLabel(activity.getPackageManager()));

        imageView2.setImageResource(R.mipmap.ic_launcher_gallery);
       
        editText2.setText(R.string.title_activity_filter_show);
        
        ActionDialog.Builder b = new ActionDialog.Builder(activity);
        b.setView(layout);
        ActionDialog Dialog = b.create();
        // The dialog is shown and returned but not dismissed by either row's click handler, so the
        // caller owns dismissing it.
        Dialog.show();
        return Dialog;
    }
    
    /**
     * Null before initialize, or when the probe found no activity for this type.
     */
    private static ResolveInfo getResolveInfo(int mediaType) {
         ResolveInfo info = null;
         if(motoEditorInfo != null) {
                     info = motoEditorInfo.get(mediaType);
         }
         return info;
    }

    /**
     * isImg chooses between the image and video activities. setFlags replaces all flags with the
     * persistable grant, and addFlags then adds read access; the persistable grant only applies
     * together with a read or write grant.
     */
    public static void start360ModeEditor(Activity activity, Uri originUri, boolean isImg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName component;
        if (isImg) {
            component = new ComponentName("com.motorola.cameramod",
                "com.motorola.cameramod.edit360.image.Image360EditorActivity");
        } else {
            component = new ComponentName("com.motorola.cameramod",
                "com.motorola.cameramod.edit360.video.Video360EditorActivity");
        }
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(component);
        intent.setData(originUri);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Uses the same launch pattern as start360ModeEditor, aimed at the layer activity found by the
     * startup probe.
     */
    private static void startLayerEditor(Activity activity, Uri originUri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName component;

        component = new ComponentName("com.motorola.camera2",
                "com.motorola.camera.provider.photos.LayerActivity");
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(component);
        intent.setData(originUri);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Uses the same launch pattern, aimed at the portrait activity found by the startup probe.
     */
    private static void startPortrainEditor(Activity activity, Uri originUri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName component;

        component = new ComponentName("com.motorola.camera2",
                "com.motorola.camera.provider.photos.PortraitActivity");
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(component);
        intent.setData(originUri);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Routes to the in-app FocusActivity, not to the external depth editor found by the probe.
     */
    public static void startDepthEditor(Activity activity, Uri originUri) {
        startDephtEditorInternal(activity, originUri);
    }

    /**
     * Launches the external depth editor explicitly, with the same grant flags as the other
     * external editors.
     */
    private static void startDepthEditorExternal(Activity activity, Uri originUri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName component = new ComponentName("com.motorola.photoeditor",
                "com.android.gallery3d.filtershow.FilterShowActivity");
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(component);
        intent.setData(originUri);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Explicit intent to this app's FocusActivity; no grant flags are added.
     */
    private static void startDephtEditorInternal(Activity activity, Uri originUri) {
        Intent intent = new Intent(activity, FocusActivity.class);
        intent.setData(originUri);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * The key is the parent directory string, so "/sdcard/DCIM/a.jpg" stores under "/sdcard/DCIM".
     * The path must contain '/', or substring throws.
     */
    private static void saveCacheBestChoicePath(String path, int index, Context context) {
        String bucketPath = path.substring(0, path.lastIndexOf('/'));
        GroupBucketHelper.insertCsBestSelect(context.getContentResolver(), index, bucketPath);
    }

    /**
     * Returns -1 when nothing is stored for the directory; a stored value that is not numeric
     * makes parseInt throw NumberFormatException.
     */
    private static int getCacheBestChoicePath(String path, Context context) {
        String bucketPath = path.substring(0, path.lastIndexOf('/'));
        String bestIndex = GroupBucketHelper.queryCsBestSelectByBucketId(context.getContentResolver(), bucketPath);
        return bestIndex == null ? -1 : Integer.parseInt(bestIndex);
    }

    /**
     * Reuses the index stored for the first item's directory while it is in range. Otherwise it
     * picks a random index below min(size, 14) and stores it. For example, with 20 items and a
     * stored 25, a new index in 0..13 is picked. A null list gives 0; an empty list is not
     * allowed, since get(0) runs first.
     */
    public static int getBestChoice(ArrayList<MediaItem> dataList, Activity activity) {
        if (dataList == null) {
            return 0;
        }
        int dateSize = dataList.size();
        int index = getCacheBestChoicePath(dataList.get(0).getFilePath(), activity);
        if (index < 0 || index >dateSize - 1) {
            ArrayList<MediaItem> process = new ArrayList<MediaItem> ();
            int end = Math.min(dataList.size(), MAX_PROCESS_SIZE );
            for (int i = 0; i < end; i++) {
                process.add(dataList.get(i));
            }
            index = getRandomIn((dateSize >= MAX_PROCESS_SIZE) ? MAX_PROCESS_SIZE : dateSize);
            saveCacheBestChoicePath(process.get(0).getFilePath(), index, activity);
        }
        return index;
    }
    /**
     * Logs epoch milliseconds in the device's local time zone.
     */
    public static void printDataTakenTime(long dataTaken) {
        Date d1 = new Date();
        d1.setTime(dataTaken);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d(TAG, "time " + sdf.format(d1));
    }

    /**
     * Case-sensitive substring test on the path; null gives false.
     */
    public static boolean isPanoPath(String path) {
        if (path == null) {
            return false;
        }
        boolean isPano = false;
        if (path.contains("DCIM/Camera/Panorama")) {
            isPano = true;
            return isPano;
        }
        return isPano;
    }

    /**
     * Device flags from initialize; each is false before initialize runs.
     */
    public static boolean isK5Device() {
        return k5_play_device;
    }
    public static boolean isAlaskaDevice() {
        return alaska_device;
    }
    public static boolean isMontanaDevice() {
        return MontanaDevice;
    }

    /**
     * Linear scan over every installed package with an exact name match; a null list gives false.
     */
    public static boolean isClientAvailable(Context context, String packageName) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if(packageInfos != null) {
            for(int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                if(packName.equals(packageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns bytes. The GB figure is only logged, and because of integer division 1.9 GB is
     * logged as 1. StatFs failures propagate to the caller.
     */
    public static long getAvailableSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long availableSize = availableBlocks * blockSize;
        long result = availableSize/1024/1024/1024;
        Log.d(TAG, "available space " + availableSize + " bytes " + result + " GB");
        return availableSize;
    }

    /**
     * False at or below 100 MiB free. Exceptions from getAvailableSpace are not caught here.
     */
    public static boolean isEnoughSpace() {
        boolean result = true;
        long availableSize = getAvailableSpace();
        if(availableSize <= LOW_STORAGE_THRESHOLD_BYTES) {
            result = false;
        }
        return result;
    }

    /**
     * Items that are not LocalMediaItem, and items already marked as initialized, are skipped. A
     * LocalImage whose name matches the micro-video pattern is parsed first, and if the parser
     * confirms it, the item is marked and the method returns. Otherwise, when any external editor
     * exists, the special-type provider is queried by item id and the returned string sets one
     * flag. The init mark means each item is processed once.
     */
    public static void queryMotoralMediaType(MediaItem item, ContentResolver contentResolver) {
        if (item == null) {
            return;
        }
        if (item != null && item instanceof LocalMediaItem) {
            LocalMediaItem localItem = (LocalMediaItem)item;
            Cursor c = null;
            //return if motora media type has said to init
            if (localItem.isMotoralMediaTypeInit()) {
                return;
            }
            if(localItem instanceof LocalImage) {
                LocalImage  localImage = (LocalImage)localItem;
                if(localImage.getFilePath() == null) {
                    return;
                }
                String name = new File(localImage.getFilePath()).getName();
                if(isMicroVideoNameFormat(name)) {
                    boolean isMicroVideo = MicrovideoParser.parser(localItem.getFilePath(),false);
                    if(isMicroVideo) {
                        MicroVideoInfo microVideoInfo = MicrovideoParser.getMicroVideoInfo(localItem.getFilePath());
                        if(microVideoInfo != null) {
                            localImage.setIsMicroVideo(isMicroVideo);
                            localImage.setMicroVideoInfo(microVideoInfo);
                        }
                        // Marked even when no info could be read, so the parser is not run again
                        // for this item.
                        localItem.setMotoralMeidaTypeInit();
                        return;
                    }
                }
            }
            // query the special type when any Motorola editor exists
            if ((enableDepthEditor() || enableMod360Editor() || enableLayerEditer() || enablePortraitEditor())) {
                int id = localItem.id;
                try {
                    c = contentResolver.query(Uri.withAppendedPath(Uri.parse("content://com.motorola.camera2.provider.photos.specialtype"), "type/" + id),
                            null, null, null, null);
                    if (c != null) {
                        if (c.moveToNext()) {
                            String motoralType =  c.getString(0);
                            if (motoralType != null) {
                                Log.d(TAG, "motoralType " + motoralType);
                                // The depth type accepts two strings compared ignoring case; the
                                // layer type further down is compared case-sensitively with
                                // equals.
                                if (motoralType.equalsIgnoreCase("com.motorola.camera.SpecialType.Depth") || motoralType.equalsIgnoreCase("com.motorola.ts.camera.DEPTH_BOKEH_SPECIAL_TYPE")) {
                                    localItem.setDepthImage(true);
                                } else if (motoralType.equalsIgnoreCase("com.motorola.camera.SpecialType.Image360Type")) {
                                    localItem.setIs360ModImage(true);
                                } else if (motoralType.equalsIgnoreCase("com.motorola.camera.SpecialType.Video360Type")) {
                                    localItem.setIs360ModVideo(true);
                                } else if (motoralType.equalsIgnoreCase("com.motorola.camera.SpecialType.Portrait")) {
                                    localItem.setIsPortraitImage(true);
                                } else if (motoralType.equals("com.motorola.camera.SpecialType.Layer")) {
                                    localItem.setIsLayerImage(true);
                                }
                            }
                        }
                    }
                    //inner set the init flags
                    localItem.setMotoralMeidaTypeInit();
                } catch (Exception e) {
                    Log.e(TAG, "query motorla content provider exception ", e);
                } finally {
                    if (c != null) {
                        c.close();
                    } else {
                        // A null cursor means the provider gave no result or the query threw
                        // before returning; the filename check then decides, and detect360Mods
                        // sets the init mark.
                        detect360Mods(localItem);
                    }
                }
            } else if (enableMod360Editor()) {
                detect360Mods(localItem);
            }
        }
    }

    /**
     * Only names starting with "360_" are considered. Video media types get the 360 video flag,
     * and images get the 360 image flag only when isPanoImage accepts them.
     */
    private static void detect360Mods(LocalMediaItem localItem) {
        boolean is360ModsImage = GalleryUtils.isCapturedBy360Mods(localItem, null);
        if (is360ModsImage) {
            if (GalleryUtils.isVideoType(localItem.getMediaType())) {
                localItem.setIs360ModVideo(true);
            } else if (GalleryUtils.isPanoImage(localItem)) {
                localItem.setIs360ModImage(true);
            }
        }
        // always mark the type as initialized
        localItem.setMotoralMeidaTypeInit();
    }

    // media type codes of the video kinds
    public static boolean isVideoType(int type) {
        return (type == 4 ||
                type == 6 ||
                type == 8 ||
                type == 10 ||
                type == 11 ||
                type == 18 ||
                type == 19 ||
                type == 13);
    }

    /**
     * Null names, and any call made before initialize compiled the pattern, give false. find()
     * accepts a match anywhere in the name.
     */
    public static boolean isMicroVideoNameFormat(String name) {
        if(name != null && pattern != null) {
            Matcher matcher = pattern.matcher(name);
            return matcher.find();
        }
        return  false;
    }

    /**
     * Read-only view of the flag set by the startup probe; either of the two 360 probes sets it.
     */
    public static boolean enableMod360Editor() {
        return MOD_360_EDITOR_EXIST;
    }

    public static boolean enableDepthEditor() {
        return DEPTH_EDITOR_EXIST;
    }
    public static boolean enablePortraitEditor() {
        return PORTRAIT_EDIT_EXIST;
    }
    public static boolean enableLayerEditer() {
        return LAYER_EDIT_EXIST;
    }

    /**
     * Compares the current configuration orientation; landscape and undefined both give false.
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reads the hidden dimension id through reflection on the framework's internal R class, then
     * resolves it in pixels. Any failure is logged and gives 0.
     */
    public static int getStatusH(Context context) {
        int height = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            height = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            android.util.Log.e(TAG,
                    "get statusBarHeight exception ", e);
        }
        return height;
    }

    /**
     * commit() writes synchronously, so a read made right after returns the new height.
     */
    public static void setStatusHeight(Context context, int height) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(STATUS_HEIGHT, height).commit();
    }

    /**
     * Uses the public identifier lookup; if the resource is not found the id is 0, and
     * getDimensionPixelSize throws Resources.NotFoundException. The initial -1 is always
     * overwritten or the call throws.
     */
    public static int getStatusHeight(Context context){
        int statusHeight = -1;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        statusHeight = resources.getDimensionPixelSize(resourceId);
        Log.d(TAG,"height = "+statusHeight);
        return statusHeight;

    }

    /**
     * Stored synchronously with commit(); getCutout returns "" until this has been called.
     */
    public  static  void setCutout(Context context, String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(CUTOUT_VALUE, value).commit();
    }

    public static String getCutout(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CUTOUT_VALUE,"");
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws ClassCastException.
     * Values are dp, truncated by dp2px: at density 2.75, 5 dp gives 13.75 and becomes 13, whereas
     * dpToPixel(int) would round it to 14.
     */
    public static void setViewMargin(Context context, View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = dp2px(context,left);
            params.topMargin =  dp2px(context,top);
            params.rightMargin = dp2px(context, right);
            params.bottomMargin = dp2px(context,bottom);
            view.setLayoutParams(params);
    }

    public static void setViewPadding(Context context, View view, int left, int top, int right, int bottom) {
        view.setPadding(dp2px(context,left),dp2px(context,top),dp2px(context,right),dp2px(context,bottom));
    }

    /**
     * Uses the context's current display metrics rather than the cached sPixelDensity, and
     * truncates toward zero through the int cast.
     */
    public static int dp2px(Context context, int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    // media type codes of the editable video kinds
    public static boolean canVideoEditType(int type) {
        return (type == 6
            || type == 8
            || type == 10
            || type == 11
            || type == 19
            || type == 13);
    }

    /**
     * Takes the first N characters of the name, with N set by initialize (28 or 25). A shorter
     * name throws StringIndexOutOfBoundsException; before initialize N is 0 and the id is "".
     */
    public static String getBurstId(MediaItem mediaItem) {
        return mediaItem.getName().substring(0, getBurstNameSize());
    }
    public static int getBurstNameSize() {
        return MOTO_BURST_NAME_LENGHT;
    }

    /**
     * Bit 2 unset gives the image prompt; otherwise bit 1 unset gives the video prompt; both set
     * gives the generic prompt. So 7 gives item, 1 gives image, 2 gives video, and 9 (binary 1001)
     * gives image.
     */
    public static int getSelectionModePrompt(int typeBits) {
        if ((typeBits & 2) == 0) {
            return R.string.select_image;
        } else if ((typeBits & 1) == 0) {
            return R.string.select_video;
        } else {
            return R.string.select_item;
        }
    }
    /**
     * Inserts one trash row; the timestamp is stored as a string and the flag as 1 or 0. The
     * relative path is added only for files under external storage, keeping its leading slash, so
     * "/storage/emulated/0/DCIM/a.jpg" stores "/DCIM/a.jpg". Any failure, including a null
     * oldPath, is printed and not rethrown.
     */
    public static void insertTrashDb(Context context, String oldPath, String tempName, long deleteTimeStamp,
            boolean isContinuous, String continuousImageFolderNameTime, int mediaWidth, int mediaHeight, int mediaRotation) {
        try {
            ContentValues contentValues = new ContentValues();
                  contentValues.put("title", tempName);
                  contentValues.put("old_full_path", oldPath);
                  contentValues.put("delete_time_stamp", String.valueOf(deleteTimeStamp));
                  contentValues.put("continuous_image_folder_name", continuousImageFolderNameTime);
                  contentValues.put("media_file_width", mediaWidth);
                  contentValues.put("media_file_height", mediaHeight);
                  contentValues.put("media_file_rotation", mediaRotation);
                  contentValues.put("is_continuous_image", isContinuous ? 1 : 0);
                  String extStoragePath = "" + Environment.getExternalStorageDirectory();
                  if (oldPath.startsWith(extStoragePath)) {
                      contentValues.put("old_relative_path", oldPath.substring(extStoragePath.length()));
                  }
            context.getContentResolver().insert(GalleryContract.TrashFiles.CONTENT_URI, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saturation mode through the application context; when the setting is absent, the
     * default native mode is used. On failure the previous value is kept.
     */
    public static void updateCurrentColorMode() {
        try {
            current_color_mode = Settings.System.getInt(GalleryAppImpl.getContext().getContentResolver(), "screen_tone_saturate_mode", COLOR_MODE_NATIVE);
            Log.d(TAG, "current color mode " + current_color_mode);
        } catch (Exception e) {
            Log.e(TAG, "get current color mode exception", e);
        }
    }

    /**
     * Returns the value cached by the last updateCurrentColorMode call, not a fresh read of the
     * setting.
     */
    public static int getCurrentColorMode() {
        return current_color_mode;
    }

    public static boolean isColorModeNative() {
        return current_color_mode == COLOR_MODE_NATIVE;
    }

    public static boolean isColorModeNature() {
        return current_color_mode == COLOR_NATURE;
    }

    public static boolean isColorModeStand() {
        return current_color_mode == COLOR_STAND;
    }
    /**
     * The retriever is released in the inner finally even when setDataSource throws. Any failure
     * is logged, and latlng is then left unchanged. A null uri does nothing.
     */
    public static void getLocationFromMp4(Uri uri, float[] latlng) {
        if (uri != null) {
            try {
                Log.e(TAG, "getLocationFromMp4 uri =" + uri);
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                String locstr;
                try {
                    metadataRetriever.setDataSource(GalleryAppImpl.getContext(), uri);
                    locstr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                } finally {
                    metadataRetriever.release();
                }
                Log.e(TAG, "getLocationFromMp4 loccation = " + locstr);
                convertStringtoLocation(locstr, latlng);
            } catch (Exception e) {
                Log.e(TAG, "getLocationFromMp4 error " + e.toString());
            }

        }
    }
    /**
     * Splits at the first two sign characters and the last '/'. For "+37.5090-122.2706/" the
     * indices are 0, 8 and 17, giving "+37.5090" and "-122.2706". If the signs or the slash are
     * missing, or output does not hold exactly two values, output is left unchanged.
     */
    public static void convertStringtoLocation(String gpsString, float[] output) {
        int index1 = indexOfSign(gpsString, 0);
        int index2 = indexOfSign(gpsString, index1 + 1);
        int index3 = gpsString.lastIndexOf("/");
        Log.d(TAG, "convertStringtoLocation gpsString index1=" + index1 + " index2=" + index2 + " index3 = " + index3);
        if (index1 >= 0 && index2 > 0 && index3 > 0 && output.length == 2) {
            String latitude = gpsString.substring(index1, index2);
            String longitude = gpsString.substring(index2, index3);
            output[0] = Float.valueOf(latitude);
            output[1] = Float.valueOf(longitude);

        }
        Log.d(TAG, "convertStringtoLocation output[0] =" + output[0] + "  output[1] =" + output[1]);
    }

    /**
     * Returns the index of the first '+' or '-' at or after from, or -1 when there is none.
     */
    private static int indexOfSign(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '+' || ch == '-') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts every entry into one JSONObject inside a one-element array and replaces any earlier
     * stored value, so {"a":"1"} is stored as [{"a":"1"}]. An entry whose put throws JSONException
     * is skipped. commit() writes synchronously.
     */
    public static void saveDeleteCloudAlbums(Context context, HashMap<String, String> mCacheCloudAlbums){
        JSONArray json = new JSONArray();
        Iterator<Map.Entry<String, String>> iterator = mCacheCloudAlbums.entrySet().iterator();
        final JSONObject dialog = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            try {
                dialog.put(next.getKey(), next.getValue());
            } catch (JSONException e) {
            }
            Log.d("albumDelete", "entry is " + next.getValue());
        }
        json.put(dialog);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(DELETE_CLOUD_ALBUMS, json.toString());
        ed.commit();

    }

    /**
     * Merges the keys of every object in the stored array into one map. When nothing is stored,
     * new JSONArray("") throws JSONException and an empty map is returned; entries read before a
     * parse error are kept.
     */
    public static  HashMap<String, String> getDeleteCloudAlbums(Context context){
        HashMap<String, String> mCacheCloudAlbums = new HashMap<String, String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ids = prefs.getString(DELETE_CLOUD_ALBUMS, "");
        try {
             final JSONArray jsonArray = new JSONArray(ids);
             for (int j = 0; j < jsonArray.length(); j++) {
                 final JSONObject jsonObject = jsonArray.getJSONObject(j);
                 final JSONArray names = jsonObject.names();
                 if (names != null) {
                     for (int k=0;k < names.length();k++) {
                       final  String key = names.getString(k);
                       final String value = jsonObject.getString(key);
                         Log.d("albumDelete", "value is " + value);
                         mCacheCloudAlbums.put(key, value);
                     }
                 }
             }
        }catch (JSONException jsone) {
        }
        return mCacheCloudAlbums;
    }

    /**
     * Compares against the running device's SDK_INT, so it can guard calls to APIs added at
     * apiLevel.
     */
    public static boolean isAtLeastBuildVersion(int apiLevel) {
        return android.os.Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Below API level R the method Environment.isExternalStorageManager does not exist, so those
     * devices report false.
     */
    public static boolean isExStorageManager() {
        if (GalleryUtils.isAtLeastBuildVersion(Build.VERSION_CODES.R)) {
            return Environment.isExternalStorageManager();
        } else {
            return false;
        }
    }

    /**
     * Captures the full printed trace, causes included, as one string.
     */
    public static String printStackString(Throwable tr) {
        final StringWriter strWriter = new StringWriter();
        final PrintWriter wrt = new PrintWriter(strWriter);
        tr.printStackTrace(wrt);
        wrt.flush();

        return strWriter.toString();
    }

    /**
     * An instance method, unlike the rest of the class. subDirPath is appended directly, so it
     * needs a leading '/' ("/thumbs" gives ".../good/savePic/thumbs"). An existing file is
     * truncated and rewritten as JPEG at quality 80. The stream is closed in finally even if
     * compress throws.
     */
    public void saveFile(Bitmap bm, String subDirPath, String fileName) throws IOException {
        String dir = SAVE_REAL_PATH + subDirPath;
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(dir, fileName);
        if (!myCaptureFile.exists()) {
            myCaptureFile.createNewFile();
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        try {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
    }

    private static void HexConvert() {

    }

    /**
     * Only the exact pair (0, 0) is rejected; (0, 12.5) counts as valid.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // 0 is an invalid value only when both coordinates are 0.
        return latitude != 0.0 || longitude != 0.0;
    }

    /**
     * Divides by 1609 meters per mile, so 3218 m gives 2.0.
     */
    public static final double toMile(double meter) {
        return meter / 1609;
    }

}
