/*
 * Abstract base activity for a video trim and filter editor. onCreate loads the LocalVideo named
 * by the intent's path extra, then builds an NvsTimeline sized to that video. It wires the
 * OperationBar trim callbacks and the tab and action buttons, and restores trim, position and
 * filter state from RestoreInfo after recreation. Saving runs from the done button through
 * showSaveDialog and startTrim, then initCompileCallBack and compileVideo, then doSave and a media
 * scan, and ends in mRequestScanFileListener, which sets the result and finishes. Subclasses
 * supply playback (play, pause, isPlaying), initView, loadThumbnailFrame and doSave, and they
 * share the microsecond trim times, mCurrentPosition and mVideoFxPackageId with this class.
 */
package com.syteza.gallery.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;
import com.syteza.gallery.R;
import com.syteza.gallery.common.BitmapUtils;
import com.syteza.gallery.data.GroupBucketHelper;
import com.syteza.gallery.data.LocalVideo;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.data.SecureAlbum;
import com.syteza.gallery.filtershow.category.VideoFilterAdapter;
import com.syteza.gallery.filtershow.meishefilter.FilterItem;
import com.syteza.gallery.ui.videoedit.OperationBar;
import com.syteza.gallery.ui.videoedit.SpeedChooseBar;
import com.syteza.gallery.util.AvatarUtils;
import com.syteza.gallery.util.Future;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.MediaSetUtils;
import com.syteza.gallery.util.ThreadPool;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import zui.app.ActionDialog;
import zui.app.ProgressDialogX;

/**
 * The click listener covers the back, done, play, mVUEBtn and tab views. Of the OperationBar
 * callbacks, only onTrimingMove does work here, by storing the new range and refreshing the title
 * bar and done button.
 */
public abstract class VideoEditBaseActivity extends BaseActivity implements View.OnClickListener, OperationBar.seekBarListener, OperationBar.TrimingBarListener {
    public final String TAG = "VideoEditActivity";
    protected final Handler mHandler = new Handler();
    /**
     * startTrim names its output as this prefix plus the current time in VIDEO_NAME_FORMAT.
     * Screen-record videos (media_type 19) use the vid-sr- prefix and the dashed pattern below
     * instead.
     */
    private static final String VIDEO_NAME_PREFIX = "VID_";
    private static final String VIDEO_NAME_FORMAT = "yyyyMMdd_HHmmss";
    private static final String VIDEO_NAME_SCREEN_RECORD_PREFIX = "vid-sr-";
    private static final String VIDEO_NAME_FORMAT_FOR_SCREEN_RECORD = "yyyy-MM-dd-HH-mm-ss";
    private static final String KEY_VIDEOPOSITION = "VIDEOPOSITION";
    private static final String KEY_ISPLAYING = "ISPLAYING";

    protected ImageView mTrim_action;
    protected ImageView mFilte_action;
    protected OperationBar mController;
    protected VideoFilterAdapter mVideoFilterAdapter;
    protected long lastSeekPosition;
    /**
     * Bitmap shown in both preview images. It is replaced and recycled in showCoverWhenFirstLoad,
     * and recycled again in onDestroy if still live.
     */
    protected Bitmap currentCover;
    protected LocalVideo mediaItem;
    protected GalleryApp mApp;
    private ProgressDialogX mSaveVideoDialog;
    protected FrameLayout mVideoContainer;
    protected FrameLayout mPicPreviewContainer;
    protected ImageView mPicPreviewFront;
    protected ImageView mPicPreviewBack;
    private LinearLayout mActionBar;
    private LinearLayout mTitleBar;
    private LinearLayout mBackBtn;
    protected RecyclerView mVideoFilterRcl;
    private LinearLayout mDoneBtn;
    private LinearLayout mPlayIconBtn;
    private ImageView mPlayIconImage;

    /**
     * Snapshot read from the saved-instance Bundle. It is null on a first launch, so onCreate
     * skips the whole restore block in that case.
     */
    protected RestoreInfo info;
    protected SpeedChooseBar mSpeedBar;

    /**
     * Absolute path of the video being edited. onResume re-checks it and finishes if the file has
     * gone.
     */
    protected String mSrcVideoPath;
    /**
     * Folder for compiled output, always the source file's parent folder (see checkAndGetDescDir).
     */
    protected String mDstVideoDir;
    private TextView mTimeTextView;
    private Context mContext;

    //当前音量
    private int currentVolume;
    //最大音量
    private int MAX_VOLUME;

    protected static final int TIME_NONE = -1;

    //trim start time and end time,unit is microsecond(微妙)
    protected long mTrimStartTime = 0;
    /**
     * A value of 0 means no trim end has been chosen. updateTrimBar does nothing while it is 0,
     * and the restore clamp in onCreate only uses it when it is positive.
     */
    protected long mTrimEndTime = 0;

    /**
     * Playback position in microseconds. It is saved to and restored from
     * RestoreInfo.playPosition.
     */
    protected long mCurrentPosition = 0;

    /**
     * isTrimValid returns false while this is 0, so a trim can only count once a positive duration
     * has been set.
     */
    protected long mVideoDuration = 0;
    /**
     * Stays -1 until onCreate reads it. The screen-recorder bucket forces 19, 10 sets isSlowVideo
     * and 11 sets is4kVideo. The value also picks the output file name pattern and is passed to
     * GroupBucketHelper after scanning.
     */
    protected int media_type = -1;

    protected boolean isSlowVideo = false;
    protected boolean is4kVideo = false;

    /**
     * startTrim only compiles when this is true. No code in this class changes it.
     */
    private boolean useSystemTrim = true;

    protected volatile boolean isPlaying = false;

    private volatile boolean isThumbnailReady = false;

    private volatile boolean isFrameThumbnailReady = false;

    /**
     * onTrimBarUpdate only changes the done button once this is true, so early trim callbacks
     * leave it disabled.
     */
    protected volatile boolean isPlayerReady = false;

    private boolean needBright;

    private volatile boolean mHasPaused = false;

    /**
     * Carried across recreation through RestoreInfo.isFirst.
     */
    private volatile boolean first = false;

    /**
     * When true, the window shows over the lock screen and mScreenOffReceiver is registered.
     * onDestroy unregisters the receiver under the same condition, so the two must stay paired.
     */
    protected boolean mSecureCameraCall;

    /**
     * Only registered in the secure-camera case. Any screen-off broadcast closes the editor so it
     * is not left above the lock screen.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private AudioManager mAudioManager;

    protected int mCurrentVideoFilterPosition = 0;

    /**
     * A value of -1 means no save is in progress; otherwise it holds the menu index chosen in
     * showSaveDialog, where index 0 makes startTrim pass true as newFile. It is reset to -1 on
     * compile failure and on dialog cancel. onConfigurationChanged reopens the progress dialog
     * while it is not -1.
     */
    protected int mSaveVideoWhich=-1;

    /**
     * Package id of the selected filter. The empty default makes isFilterValid false, so an
     * unfiltered, untrimmed video cannot be saved from the menu.
     */
    protected String  mVideoFxPackageId="";

    private android.app.AlertDialog mNoStorageDialog;

    /**
     * The save-option menu. showSaveDialog dismisses any previous instance before building a new
     * one.
     */
    private ActionDialog dialog;

    /**
     * State kept across rotation. The Parcel constructor must read fields in exactly the order
     * writeToParcel writes them: eight booleans as bytes, then the ints, longs and string in the
     * same sequence. Reordering one side misaligns every later field. Fields that
     * onSaveInstanceState does not set, such as the slow-bar and mult values, travel as 0 or
     * false.
     */
    public static class RestoreInfo implements Parcelable {
        boolean isFirst;
        boolean playing;
        boolean doneBtnEnable;
        boolean savePicBtnEnable;
        int videoWidth;
        int videoHeight;
        long playPosition;
        int slowStartTime;
        int slowEndTime;
        int mult;
        int initMult;
        boolean speedBarShow;
        boolean slowBarActivity;
        boolean slowBarMoved;
        int lastSeekPosition;
        long trimStarTime = 0;
        long trimEndTime = 0;
        boolean trimBarActivity;

        String videoFxPackageId;
        int currentVideoFilterPosition;
        int saveVideoWhich;
        public static final Creator<RestoreInfo> CREATOR = new Creator<RestoreInfo>() {
            @Override
            public RestoreInfo createFromParcel(Parcel in) {
                return new RestoreInfo(in);
            }

            @Override
            public RestoreInfo[] newArray(int size) {
                return new RestoreInfo[size];
            }
        };

        public RestoreInfo() {

        }

        /**
         * A byte of 1 maps to true and any other byte maps to false, which matches the 1/0 bytes
         * written below.
         */
        public RestoreInfo(Parcel in) {
            isFirst = in.readByte() == 1;
            playing = in.readByte() == 1;
            doneBtnEnable = in.readByte() == 1;
            savePicBtnEnable = in.readByte() == 1;
            speedBarShow = in.readByte() == 1;
            slowBarActivity = in.readByte() == 1;
            trimBarActivity = in.readByte() == 1;
            slowBarMoved = in.readByte() == 1;
            videoWidth = in.readInt();
            videoHeight = in.readInt();
            playPosition = in.readLong();
            mult = in.readInt();
            trimStarTime = in.readLong();//轻编辑bar
            trimEndTime = in.readLong();//轻编辑bar
            slowStartTime = in.readInt();
            slowEndTime = in.readInt();
            initMult = in.readInt();
            lastSeekPosition = in.readInt();
            videoFxPackageId = in.readString();
            currentVideoFilterPosition = in.readInt();
            saveVideoWhich = in.readInt();

        }

        /**
         * Keep this sequence identical to the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (isFirst ? 1 : 0));
            dest.writeByte((byte) (playing ? 1 : 0));
            dest.writeByte((byte) (doneBtnEnable ? 1 : 0));
            dest.writeByte((byte) (savePicBtnEnable ? 1 : 0));
            dest.writeByte((byte) (speedBarShow ? 1 : 0));
            dest.writeByte((byte) (slowBarActivity ? 1 : 0));
            dest.writeByte((byte) (trimBarActivity ? 1 : 0));
            dest.writeByte((byte) (slowBarMoved ? 1 : 0));
            dest.writeInt(videoWidth);
            dest.writeInt(videoHeight);
            dest.writeLong(playPosition);
            dest.writeInt(mult);
            dest.writeLong(trimStarTime);//轻编辑bar
            dest.writeLong(trimEndTime);//轻编辑bar
            dest.writeInt(slowStartTime);
            dest.writeInt(slowEndTime);
            dest.writeInt(initMult);
            dest.writeInt(lastSeekPosition);
            dest.writeString(videoFxPackageId);
            dest.writeInt(currentVideoFilterPosition);
            dest.writeInt(saveVideoWhich);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    protected int mVideoWidth;
    protected int mVideoHeight;

    protected int mScreenWidth;
    protected int mScreenHeight;

    protected int mPreviewWidth;
    protected int mPreviewHeight;
    /**
     * Read from the video_roatedegress intent extra, defaulting to 0.
     */
    protected int mVideoRoateDegree;

    /**
     * Raw width and height reported by the media item. initNvsStreamContext may swap them when
     * building the timeline.
     */
    protected int mWidth;
    protected int mHeight;
    /**
     * True when the reported width exceeds the height. Combined with mIsPort8K, it decides whether
     * the timeline and compile sizes use swapped dimensions.
     */
    private boolean mIsRatio;
    /**
     * True when the file's rotation metadata reads "90" or "270", meaning the stored frame is
     * turned sideways.
     */
    private boolean mIsPort8K;
    protected NvsStreamingContext mNvsStreamingContext;
    protected NvsTimeline mTimeline;
    private static final int REQUEST_CODE_VUE_EDIT = 1111;
    /**
     * Touch coordinates from the last ACTION_DOWN and ACTION_MOVE. playAndPause compares them when
     * the finger lifts.
     */
    private float mDownX;
    private float mDownY;
    private float mMoveX;
    private float mMoveY;
    /**
     * Set when compileVideo starts, so subclasses can tell that the streaming context has been
     * switched from preview to compiling.
     */
    protected boolean mIsCompiled;
    protected NvsVideoTrack mNvsVideoTrack;
    protected NvsVideoClip mNvsVideoClip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Split-screen is refused before any layout or engine setup. The early return keeps the
        // rest of onCreate from touching views that were never inflated.
        if (isInMultiWindowMode()) {
            Toast.makeText(this, R.string.split_screen_not_support, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.video_trim_layout);

        // The secure-camera extra decides between showing over the lock screen and keeping the
        // screen on, as handled just below.
        mSecureCameraCall = getIntent()
                .getBooleanExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);

        needBright = getIntent().getBooleanExtra(GalleryActivity.NEED_SCREEN_BRIGHT, false);
        setEnableBrightness(needBright);

        Window window = getWindow();
        if (mSecureCameraCall) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            window.setAttributes(params);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOffReceiver, filter);
        } else {
            keepScreenOn();
        }

        // A translucent status bar lets the layout draw behind it; setDarkStatusIcon in onResume
        // then picks the icon colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mContext = this;

        // The key "VideoEditActivity" must match the one used in onSaveInstanceState.
        if (savedInstanceState != null) {
            info = savedInstanceState.getParcelable("VideoEditActivity");
        }
        mTrim_action = findViewById(R.id.trim_action);
        mFilte_action = findViewById(R.id.filte_action);
        // The trim tab starts selected, matching the controller being visible and the filter list
        // hidden. onClick keeps these two in step.
        mTrim_action.setSelected(true);
        mVideoFilterRcl = findViewById(R.id.videofilter_rcl);
        mTrim_action.setOnClickListener(this);
        mFilte_action.setOnClickListener(this);
        mBackBtn = (LinearLayout) findViewById(R.id.back_container);
        mBackBtn.setOnClickListener(this);
        mDoneBtn = (LinearLayout) findViewById(R.id.done_container);
        // Disabled until onTrimBarUpdate finds a valid trim or filter with the player ready. A
        // restore may re-enable it below.
        mDoneBtn.setEnabled(false);
        mDoneBtn.setOnClickListener(this);

        mTitleBar = (LinearLayout) findViewById(R.id.trimbar_title);
        mTimeTextView = (TextView) mTitleBar.findViewById(R.id.left_time_text);

        mVideoContainer = (FrameLayout) findViewById(R.id.video_container);
        mPicPreviewContainer = (FrameLayout) findViewById(R.id.pic_preview_container);
        mPicPreviewBack = (ImageView) findViewById(R.id.pic_preview_back);
        mPicPreviewFront = (ImageView) findViewById(R.id.pic_preview);

        mController = (OperationBar) findViewById(R.id.controller_view);
        mController.setSeekBarListerner(this);
        mController.setTrimListener(this);

        mVUEBtn = findViewById(R.id.vue_btn);
        // mVUEBtn is shown only when the external editor package is installed. LaunchVue still
        // falls back to a view intent if no activity answers.
        if (GalleryUtils.isPackageExist(this, "video.vue.android")) {
            mVUEBtn.setVisibility(View.VISIBLE);
        } else {
            mVUEBtn.setVisibility(View.GONE);
        }
        mVUEBtn.setOnClickListener(this);

        mPlayIconBtn = (LinearLayout) findViewById(R.id.play_icon_container);
        mPlayIconBtn.setOnClickListener(this);
        mPlayIconImage = (ImageView) mPlayIconBtn.findViewById(R.id.play_icon_image);

        // The progress dialog shown while saving. Its key listener cancels the save, and touching
        // outside does not dismiss it.
        mSaveVideoDialog = new ProgressDialogX(this);
        mSaveVideoDialog.setProgressStyle(0);
        mSaveVideoDialog.setMessage(getString(R.string.crop_video));
        mSaveVideoDialog.setOnKeyListener(onKeyListener);
        mSaveVideoDialog.setCanceledOnTouchOutside(false);
        mApp = (GalleryApp) getApplication();
        Intent intent = getIntent();
        String uriString = intent.getStringExtra("media-item-path");
        mVideoRoateDegree = intent.getIntExtra("video_roatedegress", 0);
        // A missing or empty path extra, an unknown media object and a file missing on disk all
        // end the same way: a toast, then finish.
        if (uriString == null || uriString.isEmpty()) {
            Toast.makeText(mContext, R.string.video_not_exit, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Path path = Path.fromString(uriString);
        mediaItem = (LocalVideo) mApp.getDataManager().getMediaObject(path);
        if (mediaItem == null) {
            Toast.makeText(mContext, R.string.video_not_exit, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mHeight = mediaItem.getHeight();
        mWidth = mediaItem.getWidth();
        mSrcVideoPath = mediaItem.getFilePath();
        Log.d(TAG, "video type : " + media_type + " video path : " + mSrcVideoPath);
        File f = new File(mSrcVideoPath);
        if (!f.exists()) {
            Toast.makeText(mContext, R.string.video_not_exit, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Output goes next to the source file, so the path must be known before the media type
        // checks below.
        mDstVideoDir = checkAndGetDescDir(mSrcVideoPath);
        media_type = mediaItem.getMediaType();
        // Videos in the screen-recorder bucket are treated as type 19 whatever the item reports.
        // This changes the output file name pattern in startTrim.
        if (mediaItem.getBucketId() == MediaSetUtils.SCREENRECORDER_VIDEO_ID) {
            media_type = 19;
        }
        isSlowVideo = (media_type == 10);
        is4kVideo = (media_type == 11);

        // The preview starts at full display size; in portrait the bars are subtracted next.
        Display display = getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        mScreenWidth = outPoint.x;
        mScreenHeight = outPoint.y;

        mPreviewWidth = mScreenWidth;
        mPreviewHeight = mScreenHeight;

        Configuration configuration = getResources().getConfiguration();
        // In portrait, the title bar and controller heights are taken from the preview height. For
        // example, a 2340-pixel screen with bars of 150 and 500 leaves 1690 for scaleFrameBitmap
        // to fit into.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int heightActionBar = getResources().getDimensionPixelSize(R.dimen.edit_title_bar_height);
            int heightController = getResources().getDimensionPixelSize(R.dimen.controller_space_height);
            mPreviewHeight -= (heightActionBar + heightController);
        }
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volume is tracked locally from here on. onKeyDown steps this copy rather than re-reading
        // the stream.
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MAX_VOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The timeline is created before initView, so mTimeline is already set when subclasses
        // build their views, unless creation failed and finish was requested.
        initNvsStreamContext();
        initView();

        //横竖屏切换恢复临时变量
        if (info != null) {
            mCurrentPosition = info.playPosition;
            mTrimStartTime = info.trimStarTime;
            mTrimEndTime = info.trimEndTime;
            mVideoFxPackageId = info.videoFxPackageId;
            mCurrentVideoFilterPosition = info.currentVideoFilterPosition;
            mSaveVideoWhich = info.saveVideoWhich;
            // The restored position is kept inside the trim range. With a start of 5,000,000 and a
            // position of 2,000,000, it moves to 5,000,000. With an end of 8,000,000 and a
            // position of 9,000,000, it jumps back to the start, not to the end.
            if (mCurrentPosition < mTrimStartTime && mTrimStartTime >= 0) {
                mCurrentPosition = mTrimStartTime;
            } else if (mCurrentPosition > mTrimEndTime && mTrimEndTime > 0) {
                mCurrentPosition = mTrimStartTime;
            }
            mController.initPlayBar(mCurrentPosition);
            mController.setTimes(mCurrentPosition, mVideoDuration, mTrimStartTime, mTrimEndTime, false);
            // The saved filter package is reapplied to the clip. Playback is then sought to the
            // trim start, or to 0 if the start is beyond the duration, and resumed, and the
            // adapter reselects the saved filter.
            if (mNvsVideoTrack != null){
                mNvsVideoClip.removeAllFx();
                mNvsVideoClip.appendPackagedFx(mVideoFxPackageId);
                if (mTrimStartTime <= mVideoDuration) {
                    mNvsStreamingContext.seekTimeline(mTimeline, mTrimStartTime, 1, 2);
                }else{
                    mNvsStreamingContext.seekTimeline(mTimeline,0, 1, 2);
                }
                play();
                mVideoFilterAdapter.setPo(mCurrentVideoFilterPosition);
            }
            // The trim bar and slow bar are restored from the snapshot. The speed bar exists only
            // in some subclasses, hence the null check.
            mController.initTrimBar(info.trimStarTime, info.trimEndTime, info.trimBarActivity);
            mController.initSlowBar(info.slowStartTime, info.slowEndTime, info.slowBarActivity);
            if (mSpeedBar != null) {
                mSpeedBar.updateChooseIndex(info.mult);
                mSpeedBar.updateVisable(info.speedBarShow);
            }

            isPlaying = info.playing;
            first = info.isFirst;
            boolean showBtn = info.doneBtnEnable;
            // The done button comes back enabled only if it was enabled before and playback is not
            // running.
            mDoneBtn.setEnabled(showBtn && !isPlaying);
            Log.d(TAG, "mcurrentPosition " + mCurrentPosition + " isPlaying " + isPlaying);
        }
        // Runs on every creation, including after rotation, so subclasses reload thumbnails each
        // time.
        loadThumbnailFrame();

    }

    private TextView mVUEBtn;

    /**
     * Reuses the streaming-context singleton and initialises it from the bundled asset only when
     * none exists. The timeline is built at 44.1 kHz stereo, square pixels and 30 fps. If the
     * rotation metadata is 90 or 270 and the reported width is larger, the sides are swapped. For
     * example, 3840x2160 becomes a timeline 2160 wide and 3840 high. A null timeline requests
     * finish.
     */
    private void initNvsStreamContext() {
        mNvsStreamingContext = NvsStreamingContext.getInstance();
        if (mNvsStreamingContext == null) {
            NvsStreamingContext.init(VideoEditBaseActivity.this, "assets:/meishe20.lic", 0);
            mNvsStreamingContext = NvsStreamingContext.getInstance();
        }

        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 44100;
        audioEditRes.channelCount = 2;

        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        videoEditRes.imagePAR = new NvsRational(1, 1);
        String videoRatoate = getMediaItemReal(mediaItem.getContentUri());
        mIsPort8K = ("90".equals(videoRatoate)) || ("270".equals(videoRatoate));
        mIsRatio = mWidth > mHeight;
        Log.e(TAG, "initNvsStreamContext: mWidth: " + mWidth + "  mHeight: " + mHeight);
        Log.e(TAG, "initNvsStreamContext: isPort8K: " + mIsPort8K + "  isRatio: " + mIsRatio);
        if (mIsPort8K && mIsRatio) {
            videoEditRes.imageHeight = mWidth;
            videoEditRes.imageWidth = mHeight;
        } else {
            videoEditRes.imageHeight = mHeight;
            videoEditRes.imageWidth = mWidth;
        }

        NvsRational videoFps = new NvsRational(30, 1);
        mTimeline = mNvsStreamingContext.createTimeline(videoEditRes, videoFps, audioEditRes);
        if (mTimeline == null) {
            Log.e(TAG, "Create mTimeline fail");
            finish();
        }
    }

    /**
     * Returns the rotation metadata string, such as "90", or whatever the retriever yields when
     * the key is absent. Duration, width and height are read only for the log. A failed
     * setDataSource is logged and the reads still run, and release is attempted either way.
     */
    protected String getMediaItemReal(Uri mContentUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(VideoEditBaseActivity.this, mContentUri);
        } catch (Exception ex) {
            Log.e(TAG, "getMediaItemReal error :" + ex.toString());
        }
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String videoRatoate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        Log.e(TAG, "initNvsStreamContext: contentUri:" + mContentUri + "  width:  " + width
                + "  height:  " + height + "  duration:  " + duration + "  rotation: " + videoRatoate);
        try {
            mmr.release();
        } catch (Exception ex) {
            Log.e(TAG, "getMediaItemReal release error :" + ex.toString());
        }
        return videoRatoate;
    }

    /**
     * With false, the light-status-bar flag is cleared and other visibility bits are kept, because
     * only that one bit is toggled.
     */
    private void setDarkStatusIcon(boolean bDark) { // 状态栏亮色且黑色字体
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            if (bDark) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    /**
     * Checks the file again on every resume, because it may have been deleted while the editor was
     * in the background. A no-storage dialog is closed once space is reported.
     */
    @Override
    protected void onResume() {
        super.onResume();
        File f = new File(mSrcVideoPath);
        if (!f.exists()) {
            Toast.makeText(mContext, R.string.video_not_exit, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (mNoStorageDialog != null && mNoStorageDialog.isShowing() && hasEnoughSpace()) {
            mNoStorageDialog.dismiss();
        }
        setDarkStatusIcon(false);
    }

    /**
     * Captures position, trim range, filter selection and save choice. onCreate reads them back
     * under the same Bundle key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        RestoreInfo info = new RestoreInfo();
        info.isFirst = first;
        info.playing = isPlaying;
        info.doneBtnEnable = mDoneBtn.isEnabled();
        info.trimBarActivity = mController.isTrimBarActivie();
        info.videoWidth = mVideoWidth;
        info.videoHeight = mVideoHeight;
        info.playPosition = mCurrentPosition;
        info.trimStarTime = mTrimStartTime;
        info.trimEndTime = mTrimEndTime;
        info.videoFxPackageId=mVideoFxPackageId;
        info.currentVideoFilterPosition = mCurrentVideoFilterPosition;
        // Writes the same field as the line above with the same value.
        info.currentVideoFilterPosition=mCurrentVideoFilterPosition;
        info.saveVideoWhich=mSaveVideoWhich;
        outState.putParcelable("VideoEditActivity", info);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Tears down in any order, since each step is guarded. The receiver is only unregistered in
     * the secure-camera case, where onCreate registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSecureCameraCall) {
            unregisterReceiver(mScreenOffReceiver);
        }

        if(mController != null) {
            mController.release();
        }

        if (currentCover != null && !currentCover.isRecycled()) {
            currentCover.recycle();
        }

        if (mTrimVideoTask != null) {
            mTrimVideoTask.cancel();
        }

        if (mNoStorageDialog != null && mNoStorageDialog.isShowing()) {
            mNoStorageDialog.dismiss();
        }

        if (mSaveVideoDialog != null) {
            mSaveVideoDialog.dismiss();
        }

        currentCover = null;
    }

    protected abstract void loadThumbnailFrame();

    @Override
    public void onTrimingStart() {
    }

    /**
     * Called as the trim handles move, with times in microseconds. The stored range feeds the
     * title-bar length and done-button state.
     */
    @Override
    public void onTrimingMove(long start, long end) {
        mTrimStartTime = start;
        mTrimEndTime = end;
        updateTrimBar();
    }

    /**
     * Records the down and move coordinates and toggles playback on lift. The event is still
     * passed on to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                mMoveY = event.getY();
                mMoveX = event.getX();
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mDownY = event.getY();
                mDownX = event.getX();
            }
            break;
            case MotionEvent.ACTION_UP: {
                playAndPause();
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Classifies the gesture by a 20-pixel threshold, vertical first and then horizontal. Every
     * branch is empty, so any lift, swipe or tap ends in playOrPause.
     */
    private void playAndPause() {
        if ((mMoveY - mDownY > 0) && Math.abs(mMoveY - mDownY) > 20) {
            // 下滑
        } else if ((mMoveY - mDownY < 0) && Math.abs(mMoveY - mDownY) > 20) {
            // 上滑
        } else if ((mMoveX - mDownX > 0) && Math.abs(mMoveX - mDownX) > 20) {
            // 右滑
        } else if ((mMoveX - mDownX < 0) && Math.abs(mMoveX - mDownX) > 20) {
            // 左滑
        }
        playOrPause();
    }

    /**
     * The two tab buttons switch between the trim controller and the filter list, keeping their
     * selected states opposite. Choosing filters also records an analytics event.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_container:
                pause();
                finish();
                break;
            case R.id.done_container:
                showSaveDialog();
                break;
            case R.id.vue_btn:
                LaunchVue();
                break;
            case R.id.play_icon_container:
                playOrPause();
                break;
            case R.id.trim_action:
                mTrim_action.setSelected(true);
                mFilte_action.setSelected(false);
                mController.setVisibility(View.VISIBLE);
                mVideoFilterRcl.setVisibility(View.GONE);
                break;
            case R.id.filte_action:
                mController.setVisibility(View.GONE);
                mVideoFilterRcl.setVisibility(View.VISIBLE);
                mTrim_action.setSelected(false);
                mFilte_action.setSelected(true);
                avatarVideoFilter();
                break;
        }
    }

    private void avatarVideoFilter() {
        AvatarUtils.trackEvent(AvatarUtils.Catagory.VIDEODETAILPAGE, AvatarUtils.Action.VIDEO_FILTER, "", 0);
    }

    protected void onMediaScannerComplete(String path) {

    }

    /**
     * Sends the source path as a one-element JSON array, such as [{"path":"/sdcard/a.mp4"}], in
     * the shots extra, with a PORTRAIT frame. If no activity handles the edit action, it opens a
     * view intent on a custom-scheme URI carrying the package name. Any exception is only logged.
     */
    private void LaunchVue() {
        String videoSrcPath = mSrcVideoPath; //源视频路径
        Log.d(TAG, "yykkmm  video path : " + videoSrcPath);

        JSONArray rootJsonArray = new JSONArray();
        try {
            JSONObject sonJsonObject = new JSONObject();
            sonJsonObject.put("path", videoSrcPath);
            rootJsonArray.put(sonJsonObject);
            String generatedJson = rootJsonArray.toString();
            Log.e(TAG, "yykkmm generated json:" + generatedJson);

            Intent intent = new Intent("video.vue.android.action.VIDEO_EDIT");
            intent.putExtra("shots", generatedJson);
            intent.putExtra("frame", "PORTRAIT");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activityList != null && activityList.size() > 0) {
                startActivityForResult(intent, REQUEST_CODE_VUE_EDIT);
            } else {
                Intent appInfoIntent = new Intent();
                appInfoIntent.setData(Uri.parse("leapp://ptn/appinfo.do?packagename="
                        + "video.vue.android"
                        + "&versioncode="
                        + "0"
                        + "&origin=" + "0"));
                appInfoIntent.setAction(Intent.ACTION_VIEW);
                appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appInfoIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "yykkmm Exception e:" + e);
        }

    }

    /**
     * Handles only the external edit request. A null intent or a non-OK result is logged and
     * ignored. On success, the returned URI path is handed to doSave as the result, with newFile
     * false and the original as source, then scanned so mRequestScanFileListener can finish the
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VUE_EDIT) {
            if (data == null) {
                Log.e(TAG, "yykkmm onActivityResult data null,  " + " resultCode:" + resultCode);
                return;
            }
            Uri srcVideoUri = data.getData();
            if (resultCode == RESULT_OK && srcVideoUri != null) {
                String outputVideoUri = srcVideoUri.getPath();
                Log.e(TAG, "yykkmm onActivityResult 渲染成功, outputVideoUri:" + outputVideoUri);
                String newVideoPath = mSrcVideoPath;
                try {
                    doSave(false, newVideoPath, outputVideoUri);
                    MediaScannerConnection.scanFile(mContext,  new String[]{outputVideoUri}, null, mRequestScanFileListener);
                    Log.d(TAG, "yykkmm trim finished ");
                } catch (Exception e) {
                    Log.e(TAG, "yykkmm trim video exception ", e);
                }
            } else {
                Log.e(TAG, "yykkmm onActivityResult 渲染失败, outputVideoUri:" + srcVideoUri + " ;  resultCode:" + resultCode);
            }

        }
    }

    /**
     * Split-screen entered after launch also closes the editor. If a save was chosen before the
     * change, the progress dialog is shown again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged ");
        if (isInMultiWindowMode()) {
            Toast.makeText(this, R.string.split_screen_not_support, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (mSaveVideoWhich!=-1){
            android.util.Log.e(TAG, "onCreate: "+mSaveVideoWhich );
            mSaveVideoDialog.show();
        }
    }

    /**
     * Fades out the cover preview first, then flips between pause and play based on the subclass's
     * isPlaying.
     */
    private void playOrPause() {
        playHidenBestFrameAnim();
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
        isPlaying();
    }

    /**
     * Shows the selected length only when it is shorter than the whole video. A start of 2,000,000
     * and an end of 65,000,000 show "01:03"; a range covering the full duration hides the title.
     */
    private void updateTrimBar() {
        if (mTitleBar != null && mTrimEndTime > 0 && mTrimStartTime >= 0) {
            long duration = mTrimEndTime - mTrimStartTime;
            if (duration < mVideoDuration) {
                mTimeTextView.setText(stringForTime(duration));
                mTitleBar.setVisibility(View.VISIBLE);
            } else {
                mTitleBar.setVisibility(View.INVISIBLE);
            }
            onTrimBarUpdate();
        }
    }

    /**
     * The menu only appears when there is a real trim or a filter. Otherwise a slow-motion video
     * is saved straight away with newFile false, and any other video does nothing.
     */
    private void showSaveDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (isTrimValid() || isFilterValid()) {
            String[] textItems = getResources().getStringArray(R.array.video_edit_save_menu);
            dialog = GalleryUtils.getActionDialogBuilder(this)
                    .setOptionItems(textItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSaveVideoWhich = which ;
                            startTrim(which == 0);
                            avatarVideoFilterValue();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }else if(isSlowVideo){
            startTrim(false);
        }

    }

    /**
     * Records the save event, then the chosen filter's name keyed by its list position. The
     * position indexes the adapter list, so it must stay within that list's size.
     */
    private void avatarVideoFilterValue() {
        AvatarUtils.trackEvent(AvatarUtils.Catagory.VIDEODETAILPAGE, AvatarUtils.Action.VIDEO_CLIP_SAVE, "", 0);
        if (mVideoFilterAdapter!=null){
            ArrayList<FilterItem> filters = mVideoFilterAdapter.getVideoFilterDataList();
            if (filters.size() > 0) {
                String choiceFilterName = filters.get(mCurrentVideoFilterPosition).getFilterName();
                if (!TextUtils.isEmpty(choiceFilterName)) {
                    Map<String, String> valueMap = new HashMap<>();
                    valueMap.put(String.valueOf(mCurrentVideoFilterPosition), choiceFilterName);
                    AvatarUtils.trackEvent(AvatarUtils.Catagory.VIDEODETAILPAGE, AvatarUtils.Action.VIDEO_FILTER, "", 0, valueMap);
                }
            }
        }
    }

    /**
     * Hook for subclasses. The base does nothing, and startTrim reaches it only when space checks
     * fail.
     */
    protected void showNoStorageDialog() {
    }

    /**
     * The base always reports enough space, so onResume never dismisses the no-storage dialog
     * unless a subclass overrides this.
     */
    protected boolean hasEnoughSpace() {
        return true;
    }

    /**
     * Converts microseconds to whole seconds, dropping the remainder. For example, 3,725,000,000
     * gives 3725 seconds, shown as "01:02:05", and 65,000,000 gives "01:05". Hours are shown only
     * when non-zero.
     */
    private String stringForTime(long timeUs) {
        long totalSeconds = timeUs / 1000000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return String.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Requires a known duration and a non-empty range inside it that is strictly shorter than the
     * whole. With a duration of 10,000,000, a range of 0 to 10,000,000 is false, and 1,000,000 to
     * 10,000,000 is true.
     */
    protected boolean isTrimValid() {
        if (mVideoDuration > 0 && mTrimStartTime >= 0 && mTrimEndTime <= mVideoDuration && mTrimStartTime < mTrimEndTime && (mTrimEndTime - mTrimStartTime) < mVideoDuration) {
            return true;
        }
        Log.e(TAG, "Trim invalid ");
        return false;
    }

    /**
     * True only when a filter package id is set and is not the literal "isFilterValid".
     */
    protected boolean isFilterValid() {
        return !mVideoFxPackageId.equals("isFilterValid") && !mVideoFxPackageId.equals("");
    }

    private Future<Boolean> mTrimVideoTask;

    /**
     * Always true here, so startTrim never takes the no-storage branch.
     */
    private boolean hasEnoughSpaceForVideo() {
        return true;
    }

    /**
     * Shows the progress dialog, builds a timestamped .mp4 path in mDstVideoDir, and creates the
     * folder if missing. The compile callback is registered before compileVideo starts, so
     * completion knows the output path and the newFile flag.
     */
    private void startTrim(boolean newFile) {
        Log.d(TAG, "current orientation " + getResources().getConfiguration().orientation);

        if ((isTrimValid() || isFilterValid()) && !hasEnoughSpaceForVideo()) {
            showNoStorageDialog();
            return;
        }
        mSaveVideoDialog.show();
        boolean deleteOrginFile = newFile;
        SimpleDateFormat formatter;
        if (media_type != 19) {
            formatter = new SimpleDateFormat(VIDEO_NAME_FORMAT);
        } else {
            formatter = new SimpleDateFormat(VIDEO_NAME_FORMAT_FOR_SCREEN_RECORD);
        }
        // java.sql.Date extends java.util.Date, so the formatter accepts it. Only the current
        // millisecond time is used.
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String prefix = media_type != 19 ? VIDEO_NAME_PREFIX:VIDEO_NAME_SCREEN_RECORD_PREFIX;
        String str = prefix + formatter.format(curDate);
        File newFileDir = new File(mDstVideoDir);
        if (!newFileDir.exists()) {
            newFileDir.mkdirs();
        }
        // The result is the destination folder, a separator, the prefix and stamp, then .mp4, such
        // as VID_ followed by the stamp.
        String trimResultPath = newFileDir.getAbsolutePath() + File.separator + str + ".mp4";
        Log.d(TAG, "newVideoPath = " + trimResultPath + " trimstartTime " + mTrimStartTime / 1000 + " trimEndTime: " + mTrimEndTime / 1000 + " delete orginFile " + deleteOrginFile);
        if (useSystemTrim) {
            initCompileCallBack(trimResultPath, deleteOrginFile);
            compileVideo(trimResultPath);
        }
    }

    /**
     * Stops preview playback, clears the compile configuration, and reads it back. If none is
     * returned or its bitrate is 0, the bitrate is set to 10,000,000. The compile height is taken
     * from the timeline's image height, or from its width when the sides were swapped. A valid
     * trim compiles only that range; otherwise it runs from the trim start to the full duration.
     */
    private void compileVideo(String trimResultPath) {
        mIsCompiled = true;
        mNvsStreamingContext.stop();
        Hashtable<String, Object> compileConfigurations = null;
        mNvsStreamingContext.setCompileConfigurations(compileConfigurations);
        compileConfigurations = mNvsStreamingContext.getCompileConfigurations();
        if (compileConfigurations == null) {
            compileConfigurations = new Hashtable<String, Object>();
            compileConfigurations.put("bitrate", 10 * 1000 * 1000);
            mNvsStreamingContext.setCompileConfigurations(compileConfigurations);
        } else if ((Double) compileConfigurations.get("bitrate") == 0) {
            compileConfigurations.put("bitrate", 10 * 1000 * 1000);
            mNvsStreamingContext.setCompileConfigurations(compileConfigurations);
        }
        if (mIsPort8K && mIsRatio){
            mNvsStreamingContext.setCustomCompileVideoHeight(mTimeline.getVideoRes().imageWidth);
        }else{
            mNvsStreamingContext.setCustomCompileVideoHeight(mTimeline.getVideoRes().imageHeight);
        }
        if (isTrimValid()){
            mNvsStreamingContext.compileTimeline(mTimeline, mTrimStartTime, mTrimEndTime, trimResultPath, 256, 2, 0);
        } else {
            mNvsStreamingContext.compileTimeline(mTimeline, mTrimStartTime, mVideoDuration, trimResultPath, 256, 2, 0);
        }
    }

    /**
     * Installs a one-shot-style handler holding this save's path and flag. When the completion
     * flag is false, the result is passed to doSave, the dialog is closed and the file is scanned.
     * When it is true, a failure toast is shown and mSaveVideoWhich is reset so a later rotation
     * will not reopen the dialog.
     */
    private void initCompileCallBack(final String trimResultPath, final boolean deleteOrginFile) {
        mNvsStreamingContext.setCompileCallback2(new NvsStreamingContext.CompileCallback2() {
            @Override
            public void onCompileCompleted(NvsTimeline nvsTimeline, boolean isFinish) {
                Log.e(TAG, "onCompileCompleted: " + isFinish);
                if (!isFinish) {
                    doSave(deleteOrginFile, mSrcVideoPath, trimResultPath);
                    mSaveVideoDialog.dismiss();
                    MediaScannerConnection.scanFile(mContext, new String[]{trimResultPath}, null, mRequestScanFileListener);
                } else {
                    Toast.makeText(VideoEditBaseActivity.this, "生成视频失败", Toast.LENGTH_SHORT).show();
                    mSaveVideoWhich = -1;
                    mSaveVideoDialog.dismiss();
                }
            }
        });
    }

    /**
     * Background job that cuts the video with a muxer instead of the streaming engine. It converts
     * microseconds to milliseconds, so 5,000,000 becomes 5000. Cancellation closes the dialog and
     * restores sensor rotation. An exception shows a failure toast and finishes. On success it
     * calls doSave and scans the output.
     */
    private class TrimVideoTask implements ThreadPool.Job<Boolean> {
        private boolean deleteOrginFile;
        private String trimResultPath;
        private AtomicBoolean successful;

        TrimVideoTask(boolean newFile, String destPath) {
            deleteOrginFile = newFile;
            trimResultPath = destPath;
            successful = new AtomicBoolean(true);
        }

        @Override
        public Boolean run(ThreadPool.JobContext jc) {
            String newVideoPath = mSrcVideoPath;
            try {
                if (isTrimValid() || isFilterValid()) {
                    BitmapUtils.genVideoUsingMuxer(mSrcVideoPath, trimResultPath, mTrimStartTime / 1000, mTrimEndTime / 1000, true, true, jc);
                }
                if (jc.isCancelled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mSaveVideoDialog != null) {
                                    mSaveVideoDialog.dismiss();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "dismiss save dialog exception ", e);
                            } finally {
                                //恢复屏幕自动旋转
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        }
                    });
                    return false;
                }
                String srcVideoPath = newVideoPath;
                // When the original is to be replaced, the new file is passed to doSave as the
                // source.
                if (deleteOrginFile) {
                    srcVideoPath = trimResultPath;
                }
                doSave(deleteOrginFile, srcVideoPath, trimResultPath);
                MediaScannerConnection.scanFile(mContext, new String[]{trimResultPath}, null,
                        mRequestScanFileListener);
                Log.d(TAG, "trim finished ");
            } catch (Exception e) {
                Log.e(TAG, "trim video exception ", e);
                successful.set(false);
            }
            if (!successful.get()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(VideoEditBaseActivity.this, R.string.save_video_failed, Toast.LENGTH_LONG).show();
                            if (mSaveVideoDialog != null) {
                                mSaveVideoDialog.dismiss();
                            }
                        } catch (Exception e) {
                        } finally {
                            finish();
                            //恢复屏幕自动旋转
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                });
            }
            return successful.get();
        }
    }

    /**
     * Runs once the media scanner has indexed the output. It looks up the file's path, and files
     * under the camera folder but outside its group subfolder are added to the video group and
     * passed to onMediaScannerComplete. Whatever the lookup found, it then reports success, closes
     * the dialog, sets RESULT_OK with the scanned URI and finishes.
     */
    private MediaScannerConnection.OnScanCompletedListener mRequestScanFileListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, final Uri uri) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        if (uri != null) {
                            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                                    null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String path = null;
                                path = cursor.getString(0);
                                if (path == null || !path.contains("/storage/emulated/0/DCIM/Camera/")
                                        || path.contains("/storage/emulated/0/DCIM/Camera/ZuiGalleryGroup/")) {
                                    Log.d(TAG, "query uri " + uri + " is null");
                                } else {
                                    GroupBucketHelper.addToVideoGroup(getContentResolver(), path, media_type);
                                    onMediaScannerComplete(path);
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    Toast.makeText(VideoEditBaseActivity.this, R.string.save_video_successful,
                            Toast.LENGTH_LONG).show();
                    if (mSaveVideoDialog != null) {
                        mSaveVideoDialog.dismiss();
                    }

                    if (mSecureCameraCall && uri != null) {
                        // The last URI segment is read as the numeric media id, for example "123"
                        // from a URI ending in /123. A non-numeric segment throws and is only
                        // logged.
                        String id = uri.getLastPathSegment();
                        try {
                            int item = Integer.parseInt(id);
                            String setPathString = mApp.getDataManager().getTopSetPath(11);
                            Path secureAlbumPath = Path.fromString(setPathString)
                                    .getChild(MediaSetUtils.CAMERA_BUCKET_ID);
                            SecureAlbum secureAlbum = (SecureAlbum) mApp.getDataManager()
                                    .getMediaSet(secureAlbumPath);
                            if (secureAlbum != null) {
                                secureAlbum.addMediaItem(true, item);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "add trim video to secureAlbum exception ", e);
                        }
                    }
                    Intent getResultIntent = new Intent().setData(uri);
                    setResult(RESULT_OK, getResultIntent);
                    finish();
                    //恢复屏幕自动旋转
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
            });

        }
    };

    /**
     * Fades the cover preview from opaque to clear over 500 ms, then hides it. It does nothing if
     * the preview is already hidden.
     */
    public void playHidenBestFrameAnim() {
        if (mPicPreviewContainer != null && mPicPreviewContainer.getVisibility() == View.VISIBLE) {
            AlphaAnimation operatingAnim = new AlphaAnimation(1, 0);
            operatingAnim.setDuration(500);
            operatingAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPicPreviewContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPicPreviewContainer.startAnimation(operatingAnim);
        }
    }

    protected abstract boolean isPlaying();

    protected abstract void play();

    protected abstract void initView();

    protected abstract void pause();

    /**
     * Receives the newFile flag, the path treated as source, and the freshly written output path.
     * It is called from the compile callback, the external-editor result and TrimVideoTask.
     */
    protected abstract void doSave(boolean newFile, String srcPath, String trimResultPath);

    /**
     * May be called from a worker thread; the view work is posted to the UI thread. Both preview
     * images are resized to the bitmap, and the container is shown only while paused. The previous
     * cover is recycled only after the new one is set, so neither view is left holding a recycled
     * bitmap.
     */
    public void showCoverWhenFirstLoad(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            final Bitmap cover = bitmap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams frontParams = mPicPreviewFront.getLayoutParams();
                    frontParams.height = cover.getHeight();
                    frontParams.width = cover.getWidth();

                    ViewGroup.LayoutParams backParams = mPicPreviewBack.getLayoutParams();
                    backParams.height = cover.getHeight();
                    backParams.width = cover.getWidth();

                    Bitmap replacedBitmap = currentCover;
                    currentCover = cover;

                    mPicPreviewFront.setImageBitmap(currentCover);
                    mPicPreviewBack.setImageBitmap(currentCover);
                    if (!isPlaying) {
                        mPicPreviewContainer.setVisibility(View.VISIBLE);
                    }

                    if (replacedBitmap != null && !replacedBitmap.isRecycled()) {
                        replacedBitmap.recycle();
                    }
                }
            });
        }
    }

    /**
     * Scales to fit inside the preview area while keeping the aspect ratio. A 1920x1080 frame
     * fitting 1080x1690 gets min(0.5625, 1.565) = 0.5625, giving 1080x607. A frame already
     * matching the preview exactly is returned unchanged.
     */
    private Bitmap scaleFrameBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }

        int widthActual = bitmap.getWidth();
        int heightActual = bitmap.getHeight();
        float scaleW = 0;
        float scaleH = 0;
        float scale = 0;

        if (mPreviewWidth != widthActual || mPreviewHeight != heightActual) {
            scaleW = (float) mPreviewWidth / widthActual;
            scaleH = (float) mPreviewHeight / heightActual;
            scale = Math.min(scaleW, scaleH);
            bitmap = BitmapUtils.resizeBitmapByScale(bitmap, scale, true);
        }
        return bitmap;
    }

    /**
     * Checks for cancellation before and after each expensive step. Any bitmap produced before a
     * cancel is recycled, so only a finished, scaled cover reaches the UI.
     */
    public void loadCover(ThreadPool.JobContext jc) {
        if (jc.isCancelled()) {
            return;
        }
        Bitmap bitmap0 = mediaItem.requestImage(1).run(jc);
        if (jc.isCancelled()) {
            if (bitmap0 != null) {
                bitmap0.recycle();
            }
            return;
        }

        Bitmap cover = scaleFrameBitmap(bitmap0);
        if (jc.isCancelled()) {
            if (cover != null) {
                cover.recycle();
            }
            return;
        }

        showCoverWhenFirstLoad(cover);
    }

    /**
     * Enables the done button for a valid trim or an active filter, but only once the player is
     * ready; before that the button is left as it is.
     */
    protected void onTrimBarUpdate() {
        boolean trimValid = isTrimValid();
        boolean filterValid = isFilterValid();
        if (isPlayerReady) {
            mDoneBtn.setEnabled(trimValid || filterValid);
        }
    }

    public void setBottomFrameThumbnail(Bitmap bitmap) {
        if (mController != null) {
            mController.setViewFrameBitmap(bitmap);
        }
    }

    /**
     * true hides the play icon (playing), and false shows the play drawable (paused).
     */
    public void updatePlayIcon(boolean show) {
        if (show) {
            mPlayIconImage.setVisibility(View.GONE);
        } else {
            mPlayIconImage.setBackgroundResource(R.drawable.ic_control_play);
            mPlayIconImage.setVisibility(View.VISIBLE);
        }
    }

    public void enableDoneBtn(boolean enable) {
        mDoneBtn.setEnabled(enable);
    }

    /**
     * Runs for any key event the progress dialog receives, not only back. It cancels the muxer
     * task, stops the streaming context, which ends a running compile, clears the save choice and
     * closes the dialog. Returning true consumes the event.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            Log.d(TAG, "cancel dialog");
            if (mTrimVideoTask != null) {
                mTrimVideoTask.cancel();
            }
            if (mNvsStreamingContext != null) {
                mNvsStreamingContext.stop();
            }
            mSaveVideoWhich = -1;
            dialog.dismiss();
            return true;
        }
    };

    /**
     * Used when not launched from the secure camera, so the display stays awake while editing.
     * Failures are only logged.
     */
    private void keepScreenOn() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.d(TAG, "keep screen on exception", e);
        }
    }

    private void cleanKeepScreenOn() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.d(TAG, "clean keep screen on exception", e);
        }
    }

    /**
     * Volume up and down step the music stream by one, clamped to 0 and MAX_VOLUME, and show the
     * system volume UI. For example, at a maximum of 15, pressing up at 15 stays at 15. Mute is
     * consumed with no change. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                currentVolume += 1;
                currentVolume = (currentVolume > MAX_VOLUME) ? MAX_VOLUME : currentVolume;
                Log.d(TAG, "KEYCODE_VOLUME_DOWN");
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentVolume -= 1;
                currentVolume = (currentVolume <= 0) ? 0 : currentVolume;
                Log.d(TAG, "KEYCODE_VOLUME_UP");
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // mute volume ,don't show ui
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Returns the absolute path of the source file's parent folder. startTrim creates that folder
     * if it no longer exists before writing into it.
     */
    private String checkAndGetDescDir(String orginVideo) {
        File originVideoFile = new File(orginVideo);
        File dir = originVideoFile.getParentFile();
        if (dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }


}
