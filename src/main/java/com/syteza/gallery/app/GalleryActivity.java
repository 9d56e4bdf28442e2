/*
 * Picks the gallery's first page from the starting intent: content picking, viewing a given uri
 * (secure camera, slideshow, album or single item), a camera-roll shortcut, or the default
 * time-ordered album page. onCreate either defers setup to a permissions activity, with
 * onActivityResult repeating the setup on success, or runs it at once. It binds a cloud album
 * service and listens for sync status and login broadcasts. When login is seen, a message to the
 * handler built in initHandler fetches cloud albums and media and starts syncing. Much of the code
 * turns file, download, document, bluetooth and file-manager uris into media store content uris
 * before an item is opened.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syteza.gallery.R;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.app.service.GalleryBootReceiver;
import com.syteza.gallery.app.service.GalleryPreLoadService;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudUtils;
import com.syteza.gallery.common.Utils;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.data.LocalAlbumSetMore;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.LocalVideoScreenRecord;
import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.data.MediaObject;
import com.syteza.gallery.data.MediaSet;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.data.SecureAlbum;
import com.syteza.gallery.database.GalleryContract;
import com.syteza.gallery.ui.SynchronizedHandler;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.GroupUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.gallery.util.ToastUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the sync listener so the cloud manager can push status changes, which are forwarded
 * to the tip layout controller on the UI thread.
 */
public final class GalleryActivity extends AbstractGalleryActivity implements CloudManager.SyncStatListener {
    public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";
    /**
     * Extra keys read by startDefaultPage and startViewAction from the intent bundle. Unlike the
     * other keys they are non-final statics.
     */
    public static String CAMERA_SHOW_ALL_ACTION = "start_gallery_from_camera";
    public static String CAMERA_SHOW_SECURE_ACTION = "start_gallery_from_secure_camera";
    public static final String EXTRA_CROP = "crop";
    public static final String EXTRA_DREAM = "dream";
    public static final String EXTRA_SLIDESHOW = "slideshow";
    public static String FINISH_WHEN_CLICK_BACK = "finish_when_click_back";
    public static final String KEY_DISMISS_KEYGUARD = "dismiss-keyguard";
    public static final String KEY_GET_ALBUM = "get-album";
    public static final String KEY_GET_CONTENT = "get-content";
    /**
     * Read only when KEY_GET_CONTENT_MULIT is true; a value of 1 or less switches multi-pick back
     * off in startGetContent.
     */
    public static final String KEY_GET_CONTENT_MAX = "get-content-max";
    public static final String KEY_GET_CONTENT_MULIT = "get-content-mulit";
    public static final String KEY_GET_GROUP_ALBUM = "get-group-album";
    public static final String KEY_MEDIA_TYPES = "mediaTypes";
    public static final String KEY_TYPE_BITS = "type-bits";
    public static final String LOGIN_FROM_SETTING_ACTION = "com.syteza.gallery.action.LOGIN_FROM_SETTING_ACTION";
    /**
     * Message codes for mEventHandler: 0 starts the cloud fetch and sync chain, 2 shows the tip,
     * and 1 clears the tip content, as is done after a handled 0.
     */
    public static final int MSG_CLEAR_TIP_CONTENT = 1;
    public static final int MSG_INIT_PATH_AND_START_SYNC = 0;
    public static final int MSG_SHOW_TIP = 2;
    public static String NEED_SCREEN_BRIGHT = "screen-bright";
    /**
     * Request code that onActivityResult matches against the permissions activity result.
     */
    private static final int REQUEST_ASK_PERMISSIONS = 22;
    public static String SECURE_CAMERA_EXTRA = "security-camera";
    private static final String SECURE_ITEMS_KEY = "security_items";
    private static final String TAG = "GalleryActivity";
    /**
     * Guards used with compareAndSet so the screen-off receiver and the camera window flags are
     * applied at most once per activity instance.
     */
    private AtomicBoolean hasSetFlagForCameraCall;
    private AtomicBoolean hasSetScreenOffRecevier;
    /**
     * Stays null until initHandler runs, which only happens once permissions are granted, so the
     * login receiver and service connection check it before posting.
     */
    private Handler mEventHandler;
    private String LANUCHER_SET_WALLPATER_ACTION = "com.syteza.gallery.action.GET_CONTENT";
    private String TOP_PHOTO_ACTION = "com.syteza.gallery.action.top.photo";
    /**
     * Ends the activity when the screen turns off. startViewAction registers it for secure-camera
     * views, and onDestroy unregisters it only while mIsSecureCameraCall is still true.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GalleryActivity.this.finish();
        }
    };
    /**
     * Local broadcast receiver for LOGIN_FROM_SETTING_ACTION. It is registered in onCreate whether
     * or not permissions were granted, and posts the sync-start message when the handler exists.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(GalleryActivity.TAG, "receive login from setting");
            if (GalleryActivity.this.mEventHandler != null) {
                GalleryActivity.this.mEventHandler.sendMessage(GalleryActivity.this.mEventHandler.obtainMessage(MSG_INIT_PATH_AND_START_SYNC));
            }
        }
    };
    /**
     * Hands the bound binder to the cloud manager and registers this activity for sync callbacks.
     * After that, it triggers the sync chain only for a logged-in user.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(GalleryActivity.TAG, "cloudtest onServiceConnected");
            GalleryActivity.this.getCloudManager().setIBinder(service);
            GalleryActivity.this.getCloudManager().registerSyncListener(GalleryActivity.this);
            // The login check runs on a new thread rather than the binder callback's thread. Only
            // the handler message, not the sync work itself, is issued from here.
            new Thread() {
                @Override
                public void run() {
                    if (!GalleryActivity.this.getCloudManager().isLogin()) {
                        return;
                    }
                    if (GalleryActivity.this.mEventHandler != null) {
                        GalleryActivity.this.mEventHandler.sendMessage(GalleryActivity.this.mEventHandler.obtainMessage(MSG_INIT_PATH_AND_START_SYNC));
                    }
                }
            }.start();
        }

        // On disconnect the binder is cleared in the cloud manager, but the sync listener
        // registration is left in place.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(GalleryActivity.TAG, "cloudtest onServiceDisconnected finish");
            GalleryActivity.this.getCloudManager().setIBinder(null);
        }
    };
    private Handler mHandler = new Handler();

    /**
     * Runs setup inline only when every permission is already granted. Otherwise it launches
     * PermissionsActivity, and onActivityResult repeats the same steps except the group-updated
     * service bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyguard flag is added before setContentView, based on the KEY_DISMISS_KEYGUARD
        // boolean extra.
        if (getIntent().getBooleanExtra(KEY_DISMISS_KEYGUARD, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        Log.d(TAG, "onCreate  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        setContentView(R.layout.main);
        // The cutout is measured in a posted runnable because the decor view's window insets are
        // read after layout.
        saveCutoutValue(getWindow().getDecorView());
        this.hasSetScreenOffRecevier = new AtomicBoolean(false);
        this.hasSetFlagForCameraCall = new AtomicBoolean(false);
        if (!PermissionsManager.isAllGranted(this)) {
            startActivityForResult(new Intent(this, PermissionsActivity.class), REQUEST_ASK_PERMISSIONS);
        } else {
            initializeByIntent();
            buildTabManager();
            initHandler();
            getCloudTipLayoutController().setHandler(this.mEventHandler);
            // The preload service is started with the boot receiver's start action on both setup
            // paths.
            startService(new Intent(GalleryBootReceiver.SERVICE_START_ACTION, null, this, GalleryPreLoadService.class));
            // The cloud service is bound here only when GroupUtils reports a group update.
            // Otherwise binding waits for tryConnectCloudService.
            if (GroupUtils.isGroupUpdated(this)) {
                connectService();
            }
        }
        // For launches not marked as third-app calls, the tip is shown with false, whereas
        // MSG_SHOW_TIP shows it with true.
        if (!isThirdAppCall()) {
            getCloudTipLayoutController().showTip(false);
        }
        // Registered unconditionally so that a login from settings can start sync even before the
        // service connects. onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mLoginReceiver, new IntentFilter(LOGIN_FROM_SETTING_ACTION));
    }

    /**
     * Builds an explicit intent for the cloud album service and binds with BIND_AUTO_CREATE. If
     * neither package check passes, bindService is still called with a component-less intent, and
     * any thrown exception is only logged.
     */
    private void connectService() {
        Intent intent = new Intent();
        // The package checked first through isOldCloudServiceExist takes precedence over the one
        // checked by isCloudServiceExist. Both use the same service class name.
        if (CloudUtils.isOldCloudServiceExist(this)) {
            intent.setComponent(new ComponentName("com.syteza.cloudservice", "com.syteza.cloudservice.album.CloudAlbumService"));
        } else if (CloudUtils.isCloudServiceExist(this)) {
            intent.setComponent(new ComponentName("com.lenovo.leos.cloud.sync", "com.syteza.cloudservice.album.CloudAlbumService"));
        }
        try {
            bindService(intent, this.conn, Context.BIND_AUTO_CREATE);
            Log.e(TAG, "cloudtest connectService");
        } catch (Exception e) {
            Log.e(TAG, "cloudtest connectService failed: " + e);
        }
    }

    /**
     * May be called off the UI thread by the cloud manager, so the refresh is posted with
     * runOnUiThread. The status string is only logged, while ret and extras drive the refresh.
     */
    @Override
    public void onSyncStatChanged(final String status, final int ret, final Bundle extras) {
        Log.e(TAG, "cloudtest aaaaaaaa:" + status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GalleryActivity.this.getCloudTipLayoutController().refresh(ret, extras);
            }
        });
    }

    /**
     * Binds only when the cloud manager reports no current binding, so repeated calls do not stack
     * bindings.
     */
    @Override
    public void tryConnectCloudService() {
        if (!getCloudManager().isBinded()) {
            connectService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Re-registers the sync listener when the activity returns from being stopped; onDestroy is
     * where it is unregistered.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getCloudManager().registerSyncListener(this);
    }

    /**
     * Finishes the deferred setup from onCreate when the permissions activity returns RESULT_OK. A
     * cancel closes the whole task with finishAffinity, and any other result code leaves the
     * activity with no page started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ASK_PERMISSIONS) {
            if (resultCode == RESULT_OK) {
                initializeByIntent();
                buildTabManager();
                initHandler();
                getCloudTipLayoutController().setHandler(this.mEventHandler);
                startService(new Intent(GalleryBootReceiver.SERVICE_START_ACTION, null, this, GalleryPreLoadService.class));
            } else if (resultCode == RESULT_CANCELED) {
                finishAffinity();
            }
        }
    }

    /**
     * Dispatches on the intent action with case-insensitive matches. A null action fails every
     * equalsIgnoreCase test and falls through to the default page. GET_CONTENT, the wallpaper
     * action and PICK all mark the launch as a third-app call and go to startGetContent.
     */
    private void initializeByIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.d(TAG, "action " + action);
        if ("android.intent.action.GET_CONTENT".equalsIgnoreCase(action)) {
            startGetContent(intent);
            this.isThirdAppCall = true;
        } else if (this.LANUCHER_SET_WALLPATER_ACTION.equalsIgnoreCase(action)) {
            this.isThirdAppCall = true;
            startGetContent(intent);
        } else if ("android.intent.action.PICK".equalsIgnoreCase(action)) {
            Log.w(TAG, "action PICK is not supported");
            String type = Utils.ensureNotNull(intent.getType());
            if (type.startsWith("vnd.android.cursor.dir/")) {
                if (type.endsWith("/image")) {
                    intent.setType("image/*");
                }
                if (type.endsWith("/video")) {
                    intent.setType("video/*");
                }
            }
            this.isThirdAppCall = true;
            startGetContent(intent);
        } else if ("android.intent.action.VIEW".equalsIgnoreCase(action) || "com.android.camera.action.REVIEW".equalsIgnoreCase(action)) {
            // VIEW and the camera REVIEW action share one path. startViewAction may later reset
            // the view-content flag for camera launches.
            setIsViewContent(true);
            startViewAction(intent);
        } else if (this.TOP_PHOTO_ACTION.equalsIgnoreCase(action)) {
            // The shortcut action opens the camera-roll photo view. startTopPhoto itself falls
            // back to the default page when the album is empty.
            this.isShortCutsCall = true;
            startTopPhoto();
        } else {
            // Any unmatched action, including none, lands on the time-ordered album page.
            startDefaultPage();
        }
    }

    /**
     * Reads camera-related extras when present, then always starts LocalTimeAlbumPage on top set
     * path 10. It is also the fallback target of startTopPhoto and of directory uris that resolve
     * to no set.
     */
    public void startDefaultPage() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // isCameraCall is only ever set to true here, never cleared, so an earlier true value
            // survives.
            if (data.getBoolean(CAMERA_SHOW_ALL_ACTION, false)) {
                this.isCameraCall = true;
            }
            this.mFinishWhenClickBack = data.getBoolean(FINISH_WHEN_CLICK_BACK, false);
            // The secure flag is read only for the log line and then cleared, so this path never
            // leaves mIsSecureCameraCall true.
            this.mIsSecureCameraCall = data.getBoolean(CAMERA_SHOW_SECURE_ACTION, false);
            Log.d(TAG, "start from camera " + this.isCameraCall + " mIsSecureCameraCall " + this.mIsSecureCameraCall + " mFinishWhenClickBack " + this.mFinishWhenClickBack);
            this.mIsSecureCameraCall = false;
        }
        Bundle pageData = new Bundle();
        pageData.putString("media-path", getDataManager().getTopSetPath(10));
        getStateManager().startState(LocalTimeAlbumPage.class, pageData);
    }

    /**
     * Copies the intent extras into a fresh bundle, adds the get-content marker and type bits, and
     * starts AlbumPage on the matching top set path. Writes to the copy therefore do not change
     * the intent's own extras.
     */
    private void startGetContent(Intent intent) {
        int typeBits;
        int mediaTpy;
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        if (data.containsKey(KEY_GET_CONTENT_MULIT)) {
            boolean getMulitConent = data.getBoolean(KEY_GET_CONTENT_MULIT);
            int maxContent = 1;
            // Multi-pick settings apply only when the multi extra is present and true. For
            // example, true with max 5 gives multi on and max 5, and true with max 1 sets max 1
            // but turns multi off. True with no max key enables multi without calling
            // setGetMaxContent.
            if (getMulitConent) {
                if (data.containsKey(KEY_GET_CONTENT_MAX)) {
                    maxContent = data.getInt(KEY_GET_CONTENT_MAX);
                    if (maxContent <= 1) {
                        getMulitConent = false;
                    }
                    setGetMaxContent(maxContent);
                }
                setGetMultContent(getMulitConent);
            }
            Log.d(TAG, "getContent getMulitConent " + getMulitConent + " maxContent " + maxContent);
        }
        // setWidget reads the extra through the intent, but only when the bundle contains the key.
        if (data.containsKey("isWidget")) {
            setWidget(intent.getBooleanExtra("isWidget", false));
        }
        data.putBoolean(KEY_GET_CONTENT, true);
        // determineTypeBits results of 8 and 9 are stored as 1 and 2; every other value passes
        // through unchanged.
        int intentTypeBits = GalleryUtils.determineTypeBits(this, intent);
        switch (intentTypeBits) {
            case 8:
                typeBits = 1;
                break;
            case 9:
                typeBits = 2;
                break;
            default:
                typeBits = intentTypeBits;
                break;
        }
        data.putInt(KEY_TYPE_BITS, typeBits);
        // Type bits of 7 select top set path 19, while the bundle still carries 7 under
        // KEY_TYPE_BITS. Any other value is used for both.
        if (typeBits == 7) {
            mediaTpy = 19;
        } else {
            mediaTpy = typeBits;
        }
        data.putString("media-path", getDataManager().getTopSetPath(mediaTpy));
        getStateManager().startState(AlbumPage.class, data);
    }

    /**
     * Returns the intent's explicit type, with the panorama MIME type mapped to "image/jpeg".
     * Without a type, it asks the content resolver for the data uri's type, and any throwable,
     * including a missing uri, yields null.
     */
    private String getContentType(Intent intent) {
        String type = intent.getType();
        if (type != null) {
            return "application/vnd.google.panorama360+jpg".equals(type) ? "image/jpeg" : type;
        }
        Uri uri = intent.getData();
        try {
            return getContentResolver().getType(uri);
        } catch (Throwable th) {
            Log.w(TAG, "get type fail", th);
            return null;
        }
    }

    /**
     * Handles VIEW and REVIEW launches through three main cases. Secure-camera launches fill a
     * SecureAlbum from a JSON item list and open it, and plain camera launches open the camera
     * roll. Other launches resolve to a slideshow, an album set, an album, or a single read-only
     * item. Every failure path shows a toast and finishes, either directly or through a 10 ms
     * posted runnable.
     */
    private void startViewAction(Intent intent) {
        String data = null;
        boolean isSlideshow = intent.getBooleanExtra(EXTRA_SLIDESHOW, false);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The secure flag is read only when the camera show-all extra is set.
            // FINISH_WHEN_CLICK_BACK is read for any non-null bundle.
            if (bundle.getBoolean(CAMERA_SHOW_ALL_ACTION, false)) {
                this.isCameraCall = true;
                this.mIsSecureCameraCall = bundle.getBoolean(CAMERA_SHOW_SECURE_ACTION, false);
                Log.d(TAG, "start from camera " + this.isCameraCall);
            }
            this.mFinishWhenClickBack = bundle.getBoolean(FINISH_WHEN_CLICK_BACK, false);
            Log.d(TAG, "mFinishWhenClickBack " + this.mFinishWhenClickBack);
        }
        // Camera launches are not treated as content views, even though initializeByIntent set the
        // flag just before.
        if (this.isCameraCall) {
            setIsViewContent(false);
        }
        boolean mIsThirdSecureCameraCall = false;
        if (bundle != null) {
            mIsThirdSecureCameraCall = bundle.getBoolean("isSecureCamera", false);
        }
        Log.d(TAG, "is third_secure_camera " + mIsThirdSecureCameraCall);
        // The "isSecureCamera" extra forces both camera flags on, so this kind of launch always
        // takes the secure branch below.
        if (mIsThirdSecureCameraCall) {
            this.mIsSecureCameraCall = true;
            this.isCameraCall = true;
            setIsViewContent(false);
        }
        if (this.mIsSecureCameraCall) {
            if (!mIsThirdSecureCameraCall) {
                // Camera-built launches pass the JSON directly in SECURE_ITEMS_KEY. Third-party
                // secure launches instead pass a list of "id+isVideo" strings that is turned into
                // the same JSON shape.
                data = bundle.getString(SECURE_ITEMS_KEY);
            } else if (intent.hasExtra("secureAlbum")) {
                List selected = intent.getParcelableArrayListExtra("secureAlbum");
                if (selected != null && selected.size() > 0) {
                    // Each entry is "id+isVideo"
                    StringBuilder builder = new StringBuilder();
                    builder.append("{items:[");
                    // Entries that do not split into exactly two parts on '+' are skipped. For
                    // example, "12+true" and "15+false" produce
                    // {items:[{'id':12,'isVideo':true},{'id':15,'isVideo':false}]}, which
                    // org.json's lenient parser accepts.
                    for (String itemString : (List<String>) selected) {
                        String[] splitItems = itemString.split("\\+");
                        if (splitItems != null && splitItems.length == 2) {
                            builder.append("{'id':" + splitItems[0] + ",'isVideo':" + splitItems[1] + "},");
                        }
                    }
                    // Drops the trailing comma left after the last appended entry.
                    builder.deleteCharAt(builder.length() - 1);
                    builder.append("]}");
                    data = builder.toString();
                }
            }
            Log.d(TAG, "secureCamera call view data json is " + data);
            // With no item data, the secure flag is cleared first so that onDestroy does not try
            // to unregister a screen-off receiver that was never registered.
            if (data == null || data.isEmpty()) {
                this.mIsSecureCameraCall = false;
                Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalleryActivity.this.finish();
                    }
                }, 10L);
                return;
            }
            try {
                // Shows the view above the lock screen and finishes on screen-off. The receiver is
                // registered directly, not through registerScreenOffReceiver, so its once-only
                // guard is not set here.
                Window win = getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                win.setAttributes(params);
                IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
                registerReceiver(this.mScreenOffReceiver, filter);
                // The secure album is the camera-bucket child of top set path 11. It is emptied
                // and reloaded before the ids from the JSON are added, so only this launch's items
                // appear.
                Path albumPath = Path.fromString(getDataManager().getTopSetPath(11)).getChild(MediaSetUtils.CAMERA_BUCKET_ID);
                SecureAlbum mediaSet = (SecureAlbum) getDataManager().getMediaSet(albumPath);
                mediaSet.clearItems();
                mediaSet.reload();
                // Malformed JSON, a missing "items" array, or an item lacking an int "id" or
                // boolean "isVideo" throws into the catch below. Any items added before the
                // failure stay in the album.
                JSONObject object = new JSONObject(data);
                JSONArray itemArray = object.getJSONArray("items");
                int length = itemArray.length();
                if (length <= 0) {
                    Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
                    this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GalleryActivity.this.finish();
                        }
                    }, 10L);
                    return;
                }
                for (int i = 0; i < length; i++) {
                    JSONObject item = itemArray.getJSONObject(i);
                    int id = item.getInt("id");
                    boolean isVideo = item.getBoolean("isVideo");
                    Log.d(TAG, "ID " + id + " isVideo " + isVideo);
                    mediaSet.addMediaItem(isVideo, id);
                }
                Bundle pageData = new Bundle();
                pageData.putInt("index-hint", 0);
                pageData.putString("media-set-path", albumPath.toString());
                pageData.putInt("albumpage-transition", 1);
                pageData.putBoolean("in_camera_roll", true);
                // Opens the first secure item with request code 2, the same code startTopPhoto
                // uses.
                getStateManager().startStateForResult(SinglePhotoPage.class, 2, pageData);
                return;
            } catch (Exception e) {
                Log.e(TAG, "parse json item exception ", e);
                Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalleryActivity.this.finish();
                    }
                }, 10L);
                return;
            }
        }
        // Non-secure camera launches open the camera roll instead of the given uri.
        if (this.isCameraCall) {
            startTopPhoto();
        } else if (isSlideshow) {
            // A slideshow needs a set, so a uri that is missing, unresolvable, or resolves to a
            // single MediaItem falls back to the all-images top set. Playback is random and
            // repeating, and the dream flag is passed only when EXTRA_DREAM is set.
            getActionBar().hide();
            DataManager manager = getDataManager();
            Path path = manager.findPathByUri(intent.getData(), intent.getType());
            if (path == null || (manager.getMediaObject(path) instanceof MediaItem)) {
                path = Path.fromString(manager.getTopSetPath(DataManager.INCLUDE_IMAGE));
            }
            Bundle pageData = new Bundle();
            pageData.putString("media-set-path", path.toString());
            pageData.putBoolean("random-order", true);
            pageData.putBoolean("repeat", true);
            if (intent.getBooleanExtra(EXTRA_DREAM, false)) {
                pageData.putBoolean("dream", true);
            }
            getStateManager().startState(SlideshowPage.class, pageData);
        } else {
            Bundle pageData = new Bundle();
            DataManager manager = getDataManager();
            Uri uri = intent.getData();
            String contentType = getContentType(intent);
            Log.d(TAG, "3rd view uri " + uri + " contentType: " + contentType);
            if (contentType == null || contentType.equals("*/*")) {
                Toast.makeText(this, R.string.no_such_item, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if (uri == null) {
                // Without a data uri, the album set is browsed using the raw determineTypeBits
                // value, without the 8/9 remapping that startGetContent applies.
                int typeBits = GalleryUtils.determineTypeBits(this, intent);
                pageData.putInt(KEY_TYPE_BITS, typeBits);
                pageData.putString("media-path", getDataManager().getTopSetPath(typeBits));
                getStateManager().startState(AlbumSetPage.class, pageData);
            } else if (contentType.startsWith("vnd.android.cursor.dir")) {
                // A non-zero mediaTypes extra is appended as a query parameter before path lookup.
                // For example, 3 on a directory uri adds "?mediaTypes=3".
                int mediaType = intent.getIntExtra(KEY_MEDIA_TYPES, 0);
                Uri.Builder builder = uri.buildUpon();
                if (mediaType != 0) {
                    builder.appendQueryParameter(KEY_MEDIA_TYPES, String.valueOf(mediaType));
                    uri = builder.build();
                }
                Path albumPath = manager.findPathByUri(uri, null);
                MediaSet set = albumPath != null ? (MediaSet) manager.getMediaObject(albumPath) : null;
                // An unresolved set falls back to the default page. Leaf albums open AlbumPage
                // with the all-media top set as parent, and other sets open AlbumSetPage.
                if (set == null) {
                    startDefaultPage();
                } else if (set.isLeafAlbum()) {
                    pageData.putString("media-path", albumPath.toString());
                    pageData.putString("parent-media-path", manager.getTopSetPath(DataManager.INCLUDE_ALL));
                    pageData.putBoolean("isSecurityLauncher", intent.getBooleanExtra("isSecurityLauncher", false));
                    getStateManager().startState(AlbumPage.class, pageData);
                } else {
                    pageData.putString("media-path", albumPath.toString());
                    getStateManager().startState(AlbumSetPage.class, pageData);
                }
            } else {
                // The converted uri is preferred. Only file-scheme uris fall back to themselves
                // when conversion returns null, for example a file uri whose file is missing. For
                // any other scheme, null conversion reaches the toast at the end.
                String uriScheme = uri.getScheme();
                Uri mediaUri = tryContentMediaUri(uri);
                // Fall back to the original file uri when it can't be resolved
                if (!(mediaUri != null || !"file".equals(uriScheme))) {
                    mediaUri = uri;
                }
                if (mediaUri != null) {
                    Path itemPath = manager.findPathByUri(mediaUri, contentType);
                    Path setPath = manager.getDefaultSetOf(itemPath);
                    if (itemPath == null) {
                        Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
                        this.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GalleryActivity.this.finish();
                            }
                        }, 10L);
                        return;
                    }
                    if (intent != null) {
                        setWidget(intent.getBooleanExtra("isWidget", false));
                    }
                    pageData.putString("media-item-path", itemPath.toString());
                    pageData.putBoolean("read-only", true);
                    pageData.putBoolean("key_thirdappcall", true);
                    // PornPicture is copied into the page data and also forces single-item mode.
                    boolean isPorn = intent.getBooleanExtra("PornPicture", false);
                    pageData.putBoolean("PornPicture", isPorn);
                    // The item is shown alone when no default set exists or either extra asks for
                    // it. Otherwise the set path lets the viewer page through siblings.
                    boolean isSingleItem = setPath == null || intent.getBooleanExtra("SingleItemOnly", false) || isPorn;
                    if (!isSingleItem) {
                        pageData.putString("media-set-path", setPath.toString());
                    }
                    getStateManager().startState(SinglePhotoPage.class, pageData);
                    return;
                }
                // Reached only when no media uri could be derived for a non-file scheme.
                Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalleryActivity.this.finish();
                    }
                }, 10L);
            }
        }
    }

    /**
     * Opens the camera-bucket child of top set path 18 at index 0, with the camera-call flags in
     * the page bundle. An empty album shows a toast and falls back to the default page instead.
     */
    private void startTopPhoto() {
        Path albumPath = Path.fromString(getDataManager().getTopSetPath(18)).getChild(MediaSetUtils.CAMERA_BUCKET_ID);
        // The album keeps its count until a reload sees the media store changed.
        getDataManager().getMediaSet(albumPath).reload();
        // The count is read after the reload, so a just-taken photo is counted.
        int count = getDataManager().getMediaSet(albumPath).getMediaItemCount();
        Bundle data = new Bundle();
        data.putInt("index-hint", 0);
        data.putString("media-set-path", albumPath.toString());
        data.putInt("albumpage-transition", 1);
        data.putBoolean("in_camera_roll", true);
        data.putBoolean("call_from_camera", true);
        if (count == 0) {
            ToastUtil.showToast(this, R.string.shortcut_no_top_photo);
            startDefaultPage();
            return;
        }
        // Request code 2 matches the secure-camera start, so the same result handling serves both
        // launches.
        getStateManager().startStateForResult(SinglePhotoPage.class, 2, data);
    }

    /**
     * Tries to turn an incoming uri into a media store content uri. It returns that uri when
     * found, the input uri when a lookup finds nothing, or null when the file is missing or the
     * type is unsupported. The file-scheme and document-uri branches fall through to the final
     * images-table lookup by path, while the other branches return directly.
     */
    private Uri tryContentMediaUri(Uri uri) {
        String path;
        String mimeType;
        if (uri == null) {
            return null;
        }
        // A file uri needs an existing file on disk, and its path is then used by the final
        // images-table lookup.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
            Log.d(TAG, "tryContextMediaUri:for " + path);
            if (!new File(path).exists()) {
                return null;
            }
        } else if (isDownloadsContent(uri)) {
            // Download provider uris are resolved through their data column by a dedicated helper.
            return getContentMediaUriByContentDownloadUri(uri);
        } else {
            // MTP document uris are returned unchanged, with no media store lookup.
            if (isOTGUri(uri)) {
                return uri;
            }
            if (!DocumentsContract.isDocumentUri(this, uri)) {
                // For media store uris, the row's data column must name an existing regular file.
                // A missing row, a null path or a missing file all return null.
                if (isMedisStoreContent(uri)) {
                    Cursor cursorFindFilePath = null;
                    try {
                        cursorFindFilePath = getContentResolver().query(uri, new String[]{"_data", "_id", "mime_type"}, null, null, null);
                        if (cursorFindFilePath == null || !cursorFindFilePath.moveToNext()) {
                            Log.e(TAG, "file not exist for uri: " + uri);
                            if (cursorFindFilePath != null) {
                                cursorFindFilePath.close();
                            }
                            return null;
                        }
                        String filePath = cursorFindFilePath.getString(0);
                        if (filePath != null) {
                            File file = new File(filePath);
                            if (!file.exists() || !file.isFile()) {
                                Log.e(TAG, "file not exist for uri: " + uri);
                                if (cursorFindFilePath != null) {
                                    cursorFindFilePath.close();
                                }
                                return null;
                            }
                            // Only uri strings containing "file" are re-queried by path in the
                            // images table. The match is then rebuilt as an image or video uri
                            // according to the row's MIME type, and a row id of 0 returns null.
                            if (uri.toString().contains("file")) {
                                Cursor cursorFindFilePath2 = null;
                                try {
                                    cursorFindFilePath2 = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "mime_type"}, "_data=?", new String[]{filePath}, null);
                                    if (cursorFindFilePath2 == null || !cursorFindFilePath2.moveToFirst()) {
                                        mimeType = null;
                                    } else {
                                        // A MIME type containing neither "image" nor "video"
                                        // leaves the uri unchanged.
                                        int mediastureID = cursorFindFilePath2.getInt(0);
                                        mimeType = cursorFindFilePath2.getString(1);
                                        if (mediastureID == 0) {
                                            Log.e(TAG, "mediaStore image table not exist for uri: " + uri);
                                            if (cursorFindFilePath2 != null) {
                                                cursorFindFilePath2.close();
                                            }
                                            if (cursorFindFilePath != null) {
                                                cursorFindFilePath.close();
                                            }
                                            return null;
                                        }
                                        if (mimeType.contains("image")) {
                                            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediastureID);
                                        } else if (mimeType.contains("video")) {
                                            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediastureID);
                                        }
                                    }
                                    if (cursorFindFilePath != null) {
                                        cursorFindFilePath.close();
                                    }
                                    return uri;
                                } catch (Exception e3) {
                                    if (cursorFindFilePath2 != null) {
                                        cursorFindFilePath2.close();
                                    }
                                    return uri;
                                } finally {
                                    if (cursorFindFilePath2 != null) {
                                        cursorFindFilePath2.close();
                                    }
                                }
                            }
                            // A media uri whose string lacks "file" is returned as it is, once its
                            // file is confirmed.
                            return uri;
                        } else {
                            Log.e(TAG, "file not exist for uri: " + uri);
                            if (cursorFindFilePath != null) {
                                cursorFindFilePath.close();
                            }
                            return null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "query mediaStore exception ", e);
                        if (cursorFindFilePath != null) {
                            cursorFindFilePath.close();
                            return null;
                        }
                        return null;
                    } finally {
                        if (cursorFindFilePath != null) {
                            cursorFindFilePath.close();
                        }
                    }
                } else {
                    // Bluetooth uris with a non-image type are returned unchanged. For image
                    // types, the file is looked up under the external storage "bluetooth" folder
                    // by the uri's last segment. For example, last segment "a.jpg" is matched as
                    // "<external>/bluetooth/a.jpg".
                    if (isBluetoothContent(uri)) {
                        String mimeType2 = getContentResolver().getType(uri);
                        if (mimeType2 == null || !mimeType2.contains("image")) {
                            return uri;
                        }
                        String fileName = uri.getLastPathSegment();
                        String bluetoothPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bluetooth" + File.separator + fileName;
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{bluetoothPath}, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int mediastureID2 = cursor.getInt(0);
                                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediastureID2);
                            }
                            if (cursor != null) {
                                cursor.close();
                                return uri;
                            }
                            return uri;
                        } catch (Exception e5) {
                            Log.e(TAG, "query mediaStore exception ", e5);
                            if (cursor != null) {
                                cursor.close();
                                return uri;
                            }
                            return uri;
                        } catch (Throwable th) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            throw th;
                        }
                    } else if (isFileManagerContent(uri)) {
                        // File-manager uris support only image types; anything else returns null.
                        String mimeType3 = getContentResolver().getType(uri);
                        if (mimeType3 == null || !mimeType3.contains("image")) {
                            Log.e(TAG, "open file from FM uri is not support ");
                            return null;
                        }
                        // Drops the first six characters of the uri path before joining it to
                        // external storage. For example, "/xxxxx/DCIM/a.jpg" becomes
                        // "<external>/DCIM/a.jpg". If no images row matches, the input uri is
                        // returned.
                        String relativePath = uri.getPath().substring(6);
                        String fileManagerPath = Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath;
                        Cursor cursor2 = null;
                        try {
                            cursor2 = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{fileManagerPath}, null);
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                int mediastureID3 = cursor2.getInt(0);
                                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediastureID3);
                            }
                            if (cursor2 != null) {
                                cursor2.close();
                                return uri;
                            }
                            return uri;
                        } catch (Exception e7) {
                            Log.e(TAG, "query mediaStore exception ", e7);
                            if (cursor2 != null) {
                                cursor2.close();
                                return uri;
                            }
                            return uri;
                        } catch (Throwable th2) {
                            if (cursor2 != null) {
                                cursor2.close();
                            }
                            throw th2;
                        }
                    } else {
                        // Any other content uri is treated as a path relative to external storage
                        // and matched in the images table. The input uri is kept when no row
                        // matches.
                        String uriPath = uri.getPath();
                        String absPath = Environment.getExternalStorageDirectory().getAbsolutePath() + uriPath;
                        Cursor cursor3 = null;
                        try {
                            cursor3 = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{absPath}, null);
                            if (cursor3.moveToFirst() && cursor3 != null) {
                                int mediastureID4 = cursor3.getInt(0);
                                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediastureID4);
                                android.util.Log.e(TAG, "tryContentMediaUri: --------------" + uri);
                            }
                            if (cursor3 != null) {
                                cursor3.close();
                                return uri;
                            }
                            return uri;
                        } catch (Exception e9) {
                            android.util.Log.e(TAG, "tryContentMediaUri: " + e9.getMessage());
                            if (cursor3 != null) {
                                cursor3.close();
                                return uri;
                            }
                            return uri;
                        } catch (Throwable th3) {
                            if (cursor3 != null) {
                                cursor3.close();
                            }
                            throw th3;
                        }
                    }
                }
            } else {
                // Document uris are resolved to an absolute path first. A missing file or unknown
                // MIME type finishes the activity here as well as returning null.
                String documentPath = null;
                File fileObj = null;
                try {
                    documentPath = getImageAbsolutePath(this, uri);
                    if (documentPath != null) {
                        fileObj = new File(documentPath);
                    }
                } catch (Exception e11) {
                    Log.i("zlq", "filePath Ex as " + e11.getMessage());
                }
                mimeType = getContentResolver().getType(uri);
                if (fileObj == null || !fileObj.exists() || mimeType == null) {
                    finish();
                    return null;
                }
                if (documentPath != null) {
                    Uri contentUri;
                    // Only image and video MIME types pick a media table; anything else finishes
                    // and returns null.
                    if (mimeType.contains("image")) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (mimeType.contains("video")) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = null;
                    }
                    if (contentUri == null) {
                        finish();
                        return null;
                    }
                    Cursor cursor5 = null;
                    try {
                        cursor5 = getContentResolver().query(contentUri, new String[]{"_data", "_id", "mime_type"}, "_data=?", new String[]{documentPath}, null);
                        // The uri is replaced only when the matched row's file exists and is a
                        // regular file. Otherwise the document uri continues unchanged to the
                        // final lookup.
                        if (cursor5 != null && cursor5.moveToNext()) {
                            String dataPath = cursor5.getString(0);
                            int mediaId = cursor5.getInt(1);
                            String itemMimeType = cursor5.getString(2);
                            if (dataPath != null) {
                                File dataFile = new File(dataPath);
                                if (dataFile.exists() && dataFile.isFile()) {
                                    if (itemMimeType.contains("image")) {
                                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                                    } else if (itemMimeType.contains("video")) {
                                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                                    }
                                }
                            }
                        }
                    } finally {
                        if (cursor5 != null) {
                            cursor5.close();
                        }
                    }
                }
            }
        }
        // Look up the image id in the media store by the uri's path
        Cursor cursor4 = null;
        // Matches the uri's path against the images table and rebuilds the uri from the row id.
        // For example, id 42 gives the external images content uri followed by "/42". With no
        // match, the uri is returned as it came in.
        try {
            cursor4 = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.getContentUri("external"), new String[]{"_id", "bucket_id"}, "_data=(?)", new String[]{uri.getPath()}, null);
            if (cursor4 == null || !cursor4.moveToNext()) {
                Log.w(TAG, "tryContextMediaUri:fail to convert " + uri);
            } else {
                long id = cursor4.getLong(0);
                uri = Uri.parse(MediaStore.Images.Media.getContentUri("external").toString() + "/" + id);
                Log.i(TAG, "tryContextMediaUri:got " + uri);
            }
            return uri;
        } finally {
            if (cursor4 != null) {
                cursor4.close();
            }
        }
    }

    /**
     * Reads the download's data column, returns null if that file is missing, then looks the path
     * up in the images table. It returns the images content uri for a match, and otherwise the
     * original uri, including when the first query finds no row or throws.
     */
    private Uri getContentMediaUriByContentDownloadUri(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                Log.i(TAG, "get downlaod image file path is " + path);
                // A null data column makes new File throw, which lands in the catch and returns
                // the original uri.
                if (!new File(path).exists()) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                    return null;
                }
                cursor.close();
                // The first cursor is closed before its variable is reused, so the finally block
                // only has the second cursor to close.
                cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.getContentUri("external"), new String[]{"_id", "bucket_id"}, "_data=(?)", new String[]{path}, null);
                if (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Uri mediaUri = Uri.parse(MediaStore.Images.Media.getContentUri("external").toString() + "/" + id);
                    Log.i(TAG, "tryContextMediaUri:got " + uri);
                    uri = mediaUri;
                } else {
                    Log.w(TAG, "tryContextMediaUri:fail to convert " + uri);
                }
            }
        } catch (Exception e2) {
            Log.e(TAG, "getContentMeidiaUirByContentDownloadUri exception ", e2);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
        }
        return uri;
    }

    /**
     * True only for the "content" scheme with authority "downloads", compared without case.
     */
    private boolean isDownloadsContent(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            // The ternary reads as: scheme is "content" and the authority equals "downloads"
            // ignoring case.
            return !"content".equals(uri.getScheme()) || !"downloads".equalsIgnoreCase(uri.getAuthority()) ? false : true;
        } catch (Exception e) {
            Log.e(TAG, "parse Download Content uri exception ", e);
            return false;
        }
    }

    private boolean isMedisStoreContent(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            return !"content".equals(uri.getScheme()) || !"media".equalsIgnoreCase(uri.getAuthority()) ? false : true;
        } catch (Exception e) {
            Log.e(TAG, "parse Download Content uri exception ", e);
            return false;
        }
    }

    /**
     * Matches two bluetooth provider authorities on the "content" scheme. The first comparison
     * ignores case and the second is exact.
     */
    private boolean isBluetoothContent(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if ("content".equals(uri.getScheme())) {
                String authority = uri.getAuthority();
                if ("com.android.bluetooth.opp.fileprovider".equalsIgnoreCase(authority) || "com.android.bluetooth.shareprovider".equals(authority)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "parse bluetooth Content uri exception ", e);
            return false;
        }
    }

    /**
     * True only for the "content" scheme with the file-manager authority, compared without case.
     */
    private boolean isFileManagerContent(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            return !"content".equals(uri.getScheme()) || !"com.syteza.filemanager".equalsIgnoreCase(uri.getAuthority()) ? false : true;
        } catch (Exception e) {
            Log.e(TAG, "parse bluetooth Content uri exception ", e);
            return false;
        }
    }

    /**
     * Maps a uri to a file-system path. Non-document uris use their data column, file path or last
     * segment. Document uris are decoded by provider: external storage, downloads, or media. It
     * returns null for other schemes or providers.
     */
    private String getImageAbsolutePath(Activity context, Uri imageUri) {
        if (context == null || imageUri == null) {
            return null;
        }
        // On SDK 19 and later, document uris skip this branch. For the authority checked by
        // isGooglePhotosUri, the last path segment is used as the path.
        if (Build.VERSION.SDK_INT < 19 || !DocumentsContract.isDocumentUri(context, imageUri)) {
            if ("content".equalsIgnoreCase(imageUri.getScheme())) {
                if (isGooglePhotosUri(imageUri)) {
                    return imageUri.getLastPathSegment();
                }
                return getDataColumn(context, imageUri, null, null);
            } else if ("file".equalsIgnoreCase(imageUri.getScheme())) {
                return imageUri.getPath();
            } else {
                Log.i("zlq", "imageUri  as " + imageUri);
                return null;
            }
        } else if (isExternalStorageDocument(imageUri)) {
            // The document id is "<volume>:<relative path>". For example, "primary:DCIM/a.jpg"
            // maps under external storage, while "1234-ABCD:DCIM/a.jpg" becomes
            // "/storage/1234-ABCD/DCIM/a.jpg".
            String[] arrayOfString = DocumentsContract.getDocumentId(imageUri).split(":");
            String type = arrayOfString[0];
            String realPath = android.os.Environment.getExternalStorageDirectory() + "/" + arrayOfString[1];
            if ("primary".equalsIgnoreCase(type)) {
                return realPath;
            }
            return "/storage" + File.separator + type + File.separator + arrayOfString[1];
        } else if (isDownloadsDocument(imageUri)) {
            String id = DocumentsContract.getDocumentId(imageUri);
            // Numeric ids are resolved through the all_downloads table. A non-numeric id that is
            // not "raw" fails parseLong, is logged, and returns null.
            if (!id.startsWith("raw")) {
                try {
                    String path = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), Long.parseLong(id)), null, null);
                    android.util.Log.e(TAG, "getImageAbsolutePath: -------" + path);
                    return path;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "getImageAbsolutePath: " + e.getMessage());
                }
            } else {
                // For "raw" ids, the text after the first colon is returned as the path.
                String[] id_orig = id.split(":");
                if (id_orig.length > 1) {
                    Log.d(TAG, "file path: " + id_orig[1]);
                    return id_orig[1];
                }
            }
            return null;
        } else if (isMediaDocument(imageUri)) {
            // The document id is "<type>:<row id>". For example, "image:57" queries the images
            // table for _id 57.
            String[] docId = DocumentsContract.getDocumentId(imageUri).split(":");
            String type = docId[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            return getDataColumn(context, contentUri, "_id=?", new String[]{docId[1]});
        } else {
            return null;
        }
    }

    /**
     * Returns the first row's _data column, or null when there is no cursor or no rows. An
     * IllegalArgumentException, such as an unknown column, is logged and returns null, while other
     * exceptions propagate to the caller.
     */
    public static String getDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            String[] projection = {"_data"};
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String string = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            if (cursor != null) {
                cursor.close();
            }
            return string;
        } catch (IllegalArgumentException ill) {
            Log.e(TAG, "getDataColumn exception uri:" + contentUri);
            Log.e(TAG, "getDataColumn exception ", ill);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Exact, case-sensitive authority match against the external storage documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Exact authority match for MTP documents; tryContentMediaUri returns such uris unchanged.
     */
    private boolean isOTGUri(Uri uri) {
        return "com.android.mtp.documents".equals(uri.getAuthority());
    }

    /**
     * For a path holding a LocalVideo, looks up its file path in the shadow video table. When
     * column 2 of the first row is 19, it swaps the path's object for a LocalVideoScreenRecord
     * with the same id. Query failures are only logged.
     */
    private void updateVideoObject(Path path) {
        int topsetType;
        if (path == null) {
            return;
        }
        MediaObject pathObject = path.getObject();
        if (pathObject != null && (pathObject instanceof LocalVideo)) {
            LocalVideo video = (LocalVideo) pathObject;
            int vid = video.id;
            String videoPath = video.filePath;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(GalleryContract.ShadowVideoShips.CONTENT_URI, GalleryContract.ShadowVideoShips.PROJECTIONS, "_data=? ", new String[]{videoPath}, null);
                if (cursor != null && cursor.moveToFirst() && (topsetType = cursor.getInt(2)) == 19) {
                    path.setObject(new LocalVideoScreenRecord(path, (GalleryApp) getApplication(), vid));
                    Log.d(TAG, "chanage LocalVideo to LocalVideoScreenRecord");
                }
            } catch (Exception e) {
                Log.e(TAG, "query shadowvideoships exception ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The cloud reload and album refresh run before super.onResume. For secure camera calls, the
     * window is then set to show over the lock screen and turn the screen on.
     */
    @Override
    protected void onResume() {
        if (GroupUtils.hasCloudTrashRecovery(this)) {
            forceReloadCloudImages();
        }
        forceUpdateAlbums();
        super.onResume();
        if (isSecureCameraCall()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again inside the runnable, so the window flags are
                    // applied only if the call is still secure when it runs.
                    if (GalleryActivity.this.isSecureCameraCall()) {
                        Window win = GalleryActivity.this.getWindow();
                        WindowManager.LayoutParams params = win.getAttributes();
                        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                        params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                        win.setAttributes(params);
                    }
                }
            });
        }
    }

    /**
     * Checks login on a background thread and, only when logged in, posts the sync-start message
     * and clears the recovery flag. A logged-out user keeps the flag set, so the next resume tries
     * again.
     */
    private void forceReloadCloudImages() {
        new Thread() {
            @Override
            public void run() {
                if (!GalleryActivity.this.getCloudManager().isLogin()) {
                    return;
                }
                GalleryActivity.this.mEventHandler.sendMessage(GalleryActivity.this.mEventHandler.obtainMessage(MSG_INIT_PATH_AND_START_SYNC));
                GroupUtils.setCloudTrashRecovery(GalleryActivity.this, false);
            }
        }.start();
    }

    /**
     * Refreshes the "/local/all/moredirs" set when it is a LocalAlbumSetMore, calling fakeChange
     * before reload.
     */
    private void forceUpdateAlbums() {
        LocalAlbumSetMore moreDirs;
        DataManager dataManager = DataManager.from(getAndroidContext());
        MediaObject mediaObject = dataManager.getMediaObject("/local/all/moredirs");
        if ((mediaObject instanceof LocalAlbumSetMore) && (moreDirs = (LocalAlbumSetMore) mediaObject) != null) {
            moreDirs.fakeChange();
            moreDirs.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The screen-off receiver is unregistered only when the secure flag is still set. Cloud
     * cleanup is wrapped in a try because unbindService throws IllegalArgumentException when no
     * binding exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mIsSecureCameraCall) {
            unregisterReceiver(this.mScreenOffReceiver);
        }
        try {
            getCloudManager().unregisterSyncListener(this);
            unbindService(this.conn);
        } catch (RuntimeException e) {
            Log.e(TAG, "GalleryActvity ondestory error occured");
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mLoginReceiver);
    }

    /**
     * Registers the screen-off receiver at most once, since compareAndSet flips the guard only on
     * the first call.
     */
    private void registerScreenOffReceiver() {
        if (this.hasSetScreenOffRecevier.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            registerReceiver(this.mScreenOffReceiver, filter);
        }
    }

    /**
     * The guard is consumed by the first call even when the call is secure and no flags are set,
     * so later calls do nothing.
     */
    private void setWinFlag() {
        if (this.hasSetFlagForCameraCall.compareAndSet(false, true) && !isSecureCameraCall()) {
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            win.setAttributes(params);
        }
    }

    /**
     * Removes the show-when-locked and turn-screen-on flags if present and reapplies the window
     * attributes.
     */
    private void cleanWinFlag() {
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        if ((params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        if ((params.flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        win.setAttributes(params);
    }

    // Stores the display cutout rects as "left|top|right|bottom" entries joined by '#'
    private void saveCutoutValue(final View decorView) {
        // Posting defers the read until the decor view is attached and has insets. For example,
        // two bounding rects (0,0,100,80) and (900,0,1080,80) are saved as
        // "0|0|100|80#900|0|1080|80", and no cutout is saved as "-1|-1|-1|-1".
        decorView.post(new Runnable() {
            @Override
            public void run() {
                if (decorView == null) {
                    return;
                }
                DisplayCutout cutout = decorView.getRootWindowInsets() != null ? decorView.getRootWindowInsets().getDisplayCutout() : null;
                List<Rect> rects = null;
                if (cutout != null) {
                    rects = cutout.getBoundingRects();
                }
                if (rects == null || rects.size() == 0) {
                    Log.d(GalleryActivity.TAG, "不是刘海屏");
                    GalleryUtils.setCutout(GalleryActivity.this, "-1|-1|-1|-1");
                    return;
                }
                Log.e(GalleryActivity.TAG, "刘海屏数量:" + rects.size());
                StringBuffer stringBuffer = new StringBuffer();
                for (Rect rect : rects) {
                    stringBuffer.append(rect.left + "|");
                    stringBuffer.append(rect.top + "|");
                    stringBuffer.append(rect.right + "|");
                    stringBuffer.append(rect.bottom + "");
                    // Stopping at the last rect keeps a '#' off the end; indexOf finds the
                    // position by equality.
                    if (rects.indexOf(rect) == rects.size() - 1) {
                        break;
                    }
                    stringBuffer.append("#");
                    Log.d(GalleryActivity.TAG, "刘海屏区域：" + rect);
                }
                GalleryUtils.setCutout(GalleryActivity.this, stringBuffer.toString());
            }
        });
    }

    /**
     * Builds the handler that drives cloud sync. It must run before any sync-start message is
     * posted, and the receivers check it for null before posting.
     */
    public void initHandler() {
        Log.e(TAG, "init handler");
        this.mEventHandler = new SynchronizedHandler(getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                // Code 0, once auto sync is allowed, starts both fetches and then falls through to
                // clearContent, as code 1 does. Code 2 shows the tip and returns, and any other
                // code returns.
                int i = message.what;
                if (i == MSG_INIT_PATH_AND_START_SYNC) {
                    if (!GalleryActivity.this.getCloudManager().isAutoSyncAllowed()) {
                        return;
                    }
                    // After the cloud albums are fetched, the auto-sync album path is initialised
                    // on the thread pool.
                    GalleryActivity.this.getCloudManager().fetchCloudAlbums(new Runnable() {
                        @Override
                        public void run() {
                            GalleryActivity.this.getThreadPool().submit(new ThreadPool.Job<Void>() {
                                @Override
                                public Void run(ThreadPool.JobContext jc) {
                                    CloudUtils.initAutoSyncCloudAlbumPath((GalleryApp) GalleryActivity.this.getApplication());
                                    return null;
                                }
                            });
                        }
                    });
                    // After media are fetched, the thumbnail backlog decides the next step. A
                    // positive count runs a full picture sync on a new thread before the forced
                    // sync. A zero count goes straight to the forced sync, and either way the
                    // forced sync needs download auto sync to be allowed.
                    GalleryActivity.this.getCloudManager().fetchCloudMedias(new Runnable() {
                        @Override
                        public void run() {
                            GalleryActivity.this.getThreadPool().submit(new ThreadPool.Job<Void>() {
                                @Override
                                public Void run(ThreadPool.JobContext jc) {
                                    int thumbnailCount = GalleryActivity.this.getCloudManager().getNeedDownloadThumbnailCount();
                                    Log.e(GalleryActivity.TAG, "cloudtest .getNeedDownloadThumbnailCount:" + thumbnailCount);
                                    if (GalleryActivity.this.getCloudManager().getNeedDownloadThumbnailCount() > 0) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                CloudUtils.runSyncAllPic((GalleryApp) GalleryActivity.this.getApplication(), thumbnailCount, GalleryActivity.this);
                                                if (GalleryActivity.this.getCloudManager().isDownloadAutoSyncAllowed()) {
                                                    GalleryActivity.this.getCloudManager().tryForceSync();
                                                }
                                            }
                                        }.start();
                                    } else {
                                        Log.e(GalleryActivity.TAG, "cloudtest onServiceConnected no need to download thumbnails");
                                        if (GalleryActivity.this.getCloudManager().isDownloadAutoSyncAllowed()) {
                                            GalleryActivity.this.getCloudManager().tryForceSync();
                                        }
                                    }
                                    // An empty update is issued against the album auto-sync
                                    // changed uri once the thumbnail decision is made. It does not
                                    // wait for the background picture sync to finish.
                                    GalleryActivity.this.getContentResolver().update(CloudUtils.ALBUM_AUTO_SYNC_CHANGED_URI, new ContentValues(), null, null);
                                    return null;
                                }
                            });
                        }
                    });
                } else if (i == MSG_SHOW_TIP) {
                    // MSG_SHOW_TIP returns here, so it never reaches the clearContent call below.
                    GalleryActivity.this.getCloudTipLayoutController().showTip(true);
                    return;
                } else if (i != MSG_CLEAR_TIP_CONTENT) {
                    return;
                }
                // Reached for MSG_CLEAR_TIP_CONTENT and after a handled sync-start message.
                GalleryActivity.this.getCloudTipLayoutController().clearContent();
            }
        };
    }
}
