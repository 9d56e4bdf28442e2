/*
 * Publishes lock-screen and desktop wallpapers to another component in two stages: it writes image
 * and video files into fixed folders on external storage, then sends a broadcast whose "type"
 * extra names the wallpaper style. Most setters follow the same three steps: empty the target
 * folders, write the bitmaps and copy or stream the video, then broadcast with the caller's
 * package name. When no blur bitmap is given, they derive one from hd. Lock-screen setters use the
 * .keyguard folders and the set_keyguard_wallpaper action. The desktop setters use the .desktop
 * folders, create those folders through mkDirIfNeed first, and send their own action.
 */
package com.lenovo.artlock.gallery.load;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no wallpaper state apart from the Context; the current wallpaper is whatever files sit in
 * the folders below, and each call clears and rewrites them.
 */
public class LockScreenManager {
    private static final String TAG = "lockscreen_manager";
    private static final String TAG2 = "wp";

    /**
     * 设置桌面动态壁纸的广播action
     */
    private static final String INTENT_ACIONT_SET_DEKTOP_DYNAMIC_WALLPAGER = "com.lenovo.keyguard.set_desktop_wallpaper";
    /**
     * Values sent as the "type" extra: 1 for the plain image setters, 2 for poly, 3 for every
     * video setter (lock screen and desktop alike), 4 for watch.
     */
    public static final int WALLPAPER_STYLE_TYPE_NORMAL = 1;
    public static final int WALLPAPER_STYLE_TYPE_POLY = 2;
    public static final int WALLPAPER_STYLE_TYPE_VIDEO = 3;
    public static final int WALLPAPER_STYLE_TYPE_WATCH = 4;

    /**
     * Expected values for the "play_type" extra; the video setters forward the caller's int
     * unchanged and never compare it with these two constants.
     */
    public static final int VIDEO_PLAY_TYPE_AUTO = 0;
    public static final int VIDEO_PLAY_TYPE_PRESSED = 1;

    /**
     * Styles for setWatchWallpaper; its style argument goes straight into the "style" extra
     * without a range check, so a value outside 1 to 4 is sent as given.
     */
    public static final int WATCH_STYLE_1 = 1;
    public static final int WATCH_STYLE_2 = 2;
    public static final int WATCH_STYLE_3 = 3;
    public static final int WATCH_STYLE_4 = 4;

    /**
     * Computed once when the class loads, from the external storage root; each path ends in a
     * slash, so file names are appended by plain string concatenation.
     */
    private static final String PATH_CUSTOMIZED = Environment.getExternalStorageDirectory().getPath() + "/.keyguard/customized_lockscreen/";
    private static final String PATH_VIDEO = Environment.getExternalStorageDirectory().getPath() + "/.keyguard/video/";
    /**
     * Names inside a customized folder: default holds def, wallpaper holds hd and blur_wallpaper
     * holds the given or derived blur image.
     */
    private static final String WALLPAPER_DEFAULT = "default";
    private static final String WALLPAPER_WALLPAPER = "wallpaper";
    private static final String WALLPAPER_BLUR = "blur_wallpaper";
    /**
     * Prefixes that the stream-based video setters put before the caller's video name with no
     * separator; the File-based setters do not use them.
     */
    private static final String VIDEO_WALLPAPER = "wallpaper_port";
    private static final String VIDEO_WALLPAPER_LAND = "wallpaper_land";
    private static final String WALLPAPER_WALLPAPER_LAND = "wallpaper_land";

    /**
     * Poly file names; the piece name gets the style number appended as decimal text, so style 3
     * is written as poly_piece_style_3.
     */
    private static final String POLY_WALLPAPER_MAIN = "poly_main";
    private static final String POLY_WALLPAPER_BLUR = "poly_blur";
    private static final String POLY_WALLPAPER_PIECE = "poly_piece_style_";

    /**
     * Desktop counterparts of the two lock-screen folders; only the desktop setters use them, and
     * those setters create them when they are missing.
     */
    private static final String PATH_CUSTOMIZED_DESKTOP =
            Environment.getExternalStorageDirectory().getPath() + "/.desktop/customized_lockscreen/";
    private static final String PATH_VIDEO_DESKTOP =
            Environment.getExternalStorageDirectory().getPath() + "/.desktop/video/";
    /**
     * Supplies the package name sent as "call_package", sends every broadcast, and is passed to
     * blurTo when a blur image must be derived.
     */
    private Context mContext;

    public LockScreenManager(Context context){
        mContext = context;
    }

    /**
     * 设置趣味锁屏
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param title
     * @param content
     * @param url
     */
    public void setWallpaper(Bitmap def, Bitmap blur, Bitmap hd, String title, String content, String url){

        // Removing every existing file first means a set from another style, such as poly_main or
        // a poly piece, does not remain beside the new files.
        Log.i(TAG, "step 1: clear customized dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            // Delete results are not checked, so the method carries on even when a file could not
            // be removed.
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir");
        // The null check guards only the log call; def itself is not validated in this method,
        // unlike in the video setters, which throw for a null def.
        if (null != def) {
            Log.i(TAG, "step 2: def height:" + def.getHeight());
        }
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        // When blur is null the blur file is produced from hd through blurTo instead; both
        // branches write to the same blur_wallpaper path.
        if(null != blur){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        // The broadcast is sent only after the save calls above have returned, so the files are
        // written before the receiver is notified.
        Log.i(TAG, "step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        // call_package carries this app's own package name; title, content and url are passed
        // exactly as received, including null.
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("url", url);
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_NORMAL);
        mContext.sendBroadcast(intent);
    }

    /**
     * 趣味锁屏 -> 魔方锁屏
     * @param main 必填
     * @param blur 必填
     * @param piece 必填
     * @param style
     * @param title
     * @param content
     * @param url
     */
    public void setPolyWallpaper(Bitmap main, Bitmap blur, Bitmap piece, int style, String title, String content, String url){

        // Uses the same clearing step as setWallpaper, so default, wallpaper and blur_wallpaper
        // files from an earlier plain or video call are deleted before the poly set is written.
        Log.i(TAG, "step 1: clear customized dir2");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir2");
        // No blur is derived here: all three bitmaps are saved as passed, and this method makes no
        // null checks of its own.
        BitmapTools.save(main, PATH_CUSTOMIZED+POLY_WALLPAPER_MAIN);
        BitmapTools.save(blur, PATH_CUSTOMIZED+POLY_WALLPAPER_BLUR);
        // Only one piece file is written per call; the style number picks its name, for example
        // style 2 gives poly_piece_style_2.
        BitmapTools.save(piece, PATH_CUSTOMIZED+POLY_WALLPAPER_PIECE+style);

        Log.i(TAG, "step 3: send broadcast2");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("url", url);
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_POLY);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置视频锁屏的接口[本地视频]
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param videoFile 必填
     * @throws Exception
     */
    public void setVideoWallpaper(Bitmap def, Bitmap blur, Bitmap hd, File videoFile, int playType) throws Exception{
        // The source is checked before anything is deleted, so a missing video leaves the current
        // wallpaper files untouched. The bitmaps are also checked before anything is deleted, so a
        // missing bitmap throws and leaves the current files in place.
        if(videoFile == null || !videoFile.exists()){
            // A null or missing video source returns quietly instead of throwing, so the caller
            // gets no signal that nothing was set.
            Log.i(TAG, "videoSource illegal");
            return;
        }
        if(def == null){
            throw new Exception("bitmap 'def' can not be null!");
        }
        if(hd == null){
            throw new Exception("bitmap 'hd' can not be null!");
        }
        Log.i(TAG, "step 1: clear customized dir & video dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }
        // The video folder is cleared as well, so a video from an earlier call does not stay next
        // to the newly copied one.
        File videoDir = new File(PATH_VIDEO);
        if(videoDir.exists() && videoDir.isDirectory()){
            for(File file : videoDir.listFiles()){
                Log.i(TAG, "clear video file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir & video dir");
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        if(blur != null){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        // A failed video copy is logged and rethrown, so the broadcast below is not sent.
        try {
            Log.i(TAG, "start copy video:" + videoFile.getName());
            // The copy keeps the source file's own name, for example a file named clip.mp4 is
            // written as clip.mp4 inside the video folder, with no prefix.
            BitmapTools.copyFile(videoFile, new File(PATH_VIDEO + videoFile.getName()));
        }catch(IOException e){
            Log.i(TAG, "copy video file error!!!" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        Log.i(TAG, "step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        // Video broadcasts send empty strings for title, content and url rather than leaving these
        // extras out.
        intent.putExtra("title", "");
        intent.putExtra("content", "");
        intent.putExtra("url", "");
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
        // play_type is forwarded unchanged; VIDEO_PLAY_TYPE_AUTO and VIDEO_PLAY_TYPE_PRESSED are
        // the defined values.
        intent.putExtra("play_type", playType);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置视频锁屏的接口[本地视频]
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param videoFile 必填
     * @param landVideoFile 选填
     * @throws Exception
     */
    public void setVideoWallpaper2(Bitmap def, Bitmap blur, Bitmap hd, File videoFile, File landVideoFile, int playType) throws Exception{
        // Same validation order as setVideoWallpaper: a null or missing portrait video returns
        // quietly and a null def or hd throws, both before any file is deleted.
        if(videoFile == null || !videoFile.exists()){
            Log.i(TAG, "videoSource illegal");
            return;
        }
        if(def == null){
            throw new Exception("bitmap 'def' can not be null!");
        }
        if(hd == null){
            throw new Exception("bitmap 'hd' can not be null!");
        }
        Log.i(TAG, "step 1: clear customized dir & video dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }
        File videoDir = new File(PATH_VIDEO);
        if(videoDir.exists() && videoDir.isDirectory()){
            for(File file : videoDir.listFiles()){
                Log.i(TAG, "clear video file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir & video dir");
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        if(blur != null){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        try {
            Log.i(TAG, "start copy video:" + videoFile.getName());
            BitmapTools.copyFile(videoFile, new File(PATH_VIDEO + videoFile.getName()));

            // The landscape video is optional: a null or missing landVideoFile is skipped without
            // error, and the broadcast is identical whether it was copied or not.
            if(landVideoFile != null && landVideoFile.exists()) {
                Log.i(TAG, "start copy video land:" + landVideoFile.getName());
                BitmapTools.copyFile(landVideoFile, new File(PATH_VIDEO + landVideoFile.getName()));
            }
        }catch(IOException e){
            Log.i(TAG, "copy video file error!!!" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        Log.i(TAG, "step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", "");
        intent.putExtra("content", "");
        intent.putExtra("url", "");
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
        intent.putExtra("play_type", playType);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置视频锁屏的接口[本地视频]
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param input 必填
     * @throws Exception
     */
    public void setVideoWallpaper(Bitmap def, Bitmap blur, Bitmap hd, InputStream input, String videoName, int playType) throws Exception{
        // A stream source counts as valid when both the stream and the target name are non-null;
        // the stream's content is not examined here.
        if(input == null || videoName == null){
            Log.i(TAG, "videoSource illegal");
            return;
        }
        if(def == null){
            throw new Exception("bitmap 'def' can not be null!");
        }
        if(hd == null){
            throw new Exception("bitmap 'hd' can not be null!");
        }
        Log.i(TAG, "step 1: clear customized dir & video dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }
        File videoDir = new File(PATH_VIDEO);
        if(videoDir.exists() && videoDir.isDirectory()){
            for(File file : videoDir.listFiles()){
                Log.i(TAG, "clear video file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir & video dir");
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        if(blur != null){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        try {
            // The stream is written under videoName exactly as given, so the name alone sets the
            // file name and extension on disk; this method does not close input itself.
            Log.i(TAG, "start copy video:" + videoName);
            // Catches every Exception, not only IOException, and rethrows it, so no failure while
            // streaming ends in the broadcast.
            BitmapTools.readInputStream(new File(PATH_VIDEO + videoName), input);
        }catch(Exception e){
            Log.i(TAG, "copy video file error!!!" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        Log.i(TAG, "step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", "");
        intent.putExtra("content", "");
        intent.putExtra("url", "");
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
        intent.putExtra("play_type", playType);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置视频锁屏的接口[本地视频]
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param input 必填
     * @param landInput 选填
     * @throws Exception
     */
    public void setVideoWallpaper2(Bitmap def, Bitmap blur, Bitmap hd, InputStream input, String videoName, InputStream landInput, String videoNameLand, int playType) throws Exception{
        if(input == null || videoName == null){
            Log.i(TAG, "videoSource illegal");
            return;
        }
        if(def == null){
            throw new Exception("bitmap 'def' can not be null!");
        }
        if(hd == null){
            throw new Exception("bitmap 'hd' can not be null!");
        }
        Log.i(TAG, "step 1: clear customized dir & video dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }
        File videoDir = new File(PATH_VIDEO);
        if(videoDir.exists() && videoDir.isDirectory()){
            for(File file : videoDir.listFiles()){
                Log.i(TAG, "clear video file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "step 2: copy to customized dir & video dir");
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        if(blur != null){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        try {
            Log.i(TAG, "start copy video port:" + videoName);
            // The portrait stream is saved as the wallpaper_port prefix followed by videoName, for
            // example videoName clip.mp4 gives wallpaper_portclip.mp4 in the video folder.
            BitmapTools.readInputStream(new File(PATH_VIDEO + VIDEO_WALLPAPER + videoName), input);
            // The landscape stream is written only when both landInput and videoNameLand are
            // non-null; its wallpaper_land prefix keeps it on a different path from the portrait
            // file even when both names match.
            if(landInput != null && videoNameLand != null) {
                Log.i(TAG, "start copy video land:" + videoNameLand);
                BitmapTools.readInputStream(new File(PATH_VIDEO + VIDEO_WALLPAPER_LAND + videoNameLand), landInput);
            }
        }catch(Exception e){
            Log.i(TAG, "copy video file error!!!" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        Log.i(TAG, "step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", "");
        intent.putExtra("content", "");
        intent.putExtra("url", "");
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
        intent.putExtra("play_type", playType);
        mContext.sendBroadcast(intent);
    }

    /**
     * 魔表锁屏 -> 设置
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param style 1-4
     */
    public void setWatchWallpaper(Bitmap def, Bitmap blur, Bitmap hd, int style){

        // Follows setWallpaper's clear-and-save steps, including the blurTo fallback for a null
        // blur; only the broadcast extras differ.
        Log.i(TAG, "watch step 1: clear customized dir");
        File customizedDir = new File(PATH_CUSTOMIZED);
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "watch step 2: copy to customized dir");
        if (null != def) {
            Log.i(TAG, "watch step 2: def height:" + def.getHeight());
        }
        BitmapTools.save(def, PATH_CUSTOMIZED+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED+WALLPAPER_WALLPAPER);
        if(null != blur){
            BitmapTools.save(blur, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED+WALLPAPER_BLUR);
        }

        Log.i(TAG, "watch step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction("com.lenovo.keyguard.set_keyguard_wallpaper");
        intent.putExtra("call_package", mContext.getPackageName());
        // The watch broadcast carries no title, content or url extras, only type 4 and the
        // caller's style value.
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_WATCH);
        intent.putExtra("style", style);
        mContext.sendBroadcast(intent);
    }

    /**
     * 此方法可以设置桌面为动态壁纸
     * <p>type：3</p>
     * @param def 必填
     * @param blur 选填，若为NULL在内部自动生成
     * @param hd 必填
     * @param input 必填
     * @param landInput 选填
     * @throws Exception
     */
    public void setVideoWallpaper_desktop(Bitmap def, Bitmap blur, Bitmap hd,
                                             InputStream input, String videoName,
                                             InputStream landInput, String videoNameLand, int playType) throws Exception{
        if(input == null || videoName == null){
            Log.i(TAG, "desktop videoSource illegal");
            return;
        }
        if(def == null){
            throw new Exception("desktop bitmap 'def' can not be null!");
        }
        if(hd == null){
            throw new Exception("desktop bitmap 'hd' can not be null!");
        }
        Log.i(TAG, "desktop step 1: clear customized dir & video dir");
        File customizedDir = new File(PATH_CUSTOMIZED_DESKTOP);
        // Unlike the lock-screen setters, the folder is created when it is missing; if creation
        // fails the method returns without throwing or broadcasting, and the video folder is left
        // untouched.
        if(!mkDirIfNeed(customizedDir)) return;
        // Once mkDirIfNeed has returned true the path exists, so this test fails only when the
        // path is a plain file rather than a directory.
        if(customizedDir.exists() && customizedDir.isDirectory()){
            for(File file : customizedDir.listFiles()){
                Log.i(TAG, "desktop clear file:"+file.getAbsolutePath());
                file.delete();
            }
        }
        File videoDir = new File(PATH_VIDEO_DESKTOP);
        // A failure here returns after the desktop customized folder has already been emptied, and
        // no bitmaps are written.
        if(!mkDirIfNeed(videoDir)) return;
        if(videoDir.exists() && videoDir.isDirectory()){
            for(File file : videoDir.listFiles()){
                Log.i(TAG, "desktop clear video file:"+file.getAbsolutePath());
                file.delete();
            }
        }

        Log.i(TAG, "desktop step 2: copy to customized dir & video dir");
        // Uses the same default, wallpaper and blur_wallpaper names as the lock screen, placed
        // under the desktop folder.
        BitmapTools.save(def, PATH_CUSTOMIZED_DESKTOP+WALLPAPER_DEFAULT);
        BitmapTools.save(hd, PATH_CUSTOMIZED_DESKTOP+WALLPAPER_WALLPAPER);
        if(blur != null){
            BitmapTools.save(blur, PATH_CUSTOMIZED_DESKTOP+WALLPAPER_BLUR);
        }else{
            BitmapTools.blurTo(mContext, hd, PATH_CUSTOMIZED_DESKTOP+WALLPAPER_BLUR);
        }

        try {
            Log.i(TAG, "desktop start copy video port:" + videoName);
            // Uses the same prefix scheme as setVideoWallpaper2, for example clip.mp4 is written
            // as wallpaper_portclip.mp4 in the desktop video folder.
            BitmapTools.readInputStream(new File(PATH_VIDEO_DESKTOP + VIDEO_WALLPAPER + videoName), input);
            if(landInput != null && videoNameLand != null) {
                Log.i(TAG, "desktop start copy video land:" + videoNameLand);
                BitmapTools.readInputStream(new File(PATH_VIDEO_DESKTOP + VIDEO_WALLPAPER_LAND + videoNameLand), landInput);
            }
        }catch(Exception e){
            Log.i(TAG, "desktop copy video file error!!!" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        Log.i(TAG, "desktop step 3: send broadcast");
        Intent intent = new Intent();
        intent.setAction(INTENT_ACIONT_SET_DEKTOP_DYNAMIC_WALLPAGER);   //与锁屏区别action
        intent.putExtra("call_package", mContext.getPackageName());
        intent.putExtra("title", "");
        intent.putExtra("content", "");
        intent.putExtra("url", "");
        intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
        intent.putExtra("play_type", playType);
        mContext.sendBroadcast(intent);
    }

    /**
     * 此方法可以设置桌面为动态壁纸
     * <p>type：3</p>
     * @param videoPath 视频文件路径，可选，可为null（但videoPath、videoUri、videoFile必须有一个非null）
     * @param resolver 用于打开videoUri的ContentResolver，可为null
     * @param videoUri 视频的Uri路径，可选，可为null（但videoPath、videoUri、videoFile必须有一个非null）
     * @param videoFile 视频文件，可选，可为null（但videoPath、videoUri、videoFile必须有一个非null）
     * @throws Exception
     */
    public void setVideoWallpaper_desktop(String videoPath, String videoUri, ContentResolver resolver, File videoFile) throws Exception{
        // Proceeds only when at least one source is given; TextUtils.isEmpty treats null and ""
        // alike, so an empty path or Uri string counts as absent.
        if( !TextUtils.isEmpty(videoPath) || !TextUtils.isEmpty(videoUri) ||  videoFile != null) {
            Log.i(TAG, "desktop step 1: clear customized dir & video dir");
            File customizedDir = new File(PATH_CUSTOMIZED_DESKTOP);
            // The folders are created and cleared exactly as in the stream variant, but this
            // variant writes no bitmaps afterwards, so the customized folder is left empty.
            if(!mkDirIfNeed(customizedDir)) return;
            if(customizedDir.exists() && customizedDir.isDirectory()){
                for(File file : customizedDir.listFiles()){
                    Log.i(TAG, "desktop clear file:"+file.getAbsolutePath());
                    file.delete();
                }
            }
            File videoDir = new File(PATH_VIDEO_DESKTOP);
            if(!mkDirIfNeed(videoDir)) return;
            if(videoDir.exists() && videoDir.isDirectory()){
                for(File file : videoDir.listFiles()){
                    Log.i(TAG, "desktop clear video file:"+file.getAbsolutePath());
                    file.delete();
                }
            }
            InputStream input = null;
            try {
                // Sources are tried in a fixed order: videoPath first, then videoUri only when a
                // resolver is given, then videoFile. For example, with videoPath empty, videoUri
                // set and resolver null, videoFile is used, and if it is also null then input
                // stays null.
                if(!TextUtils.isEmpty(videoPath)) {
                    input = new FileInputStream(videoPath);
                }else if(!TextUtils.isEmpty(videoUri) && resolver != null){
                    input = resolver.openInputStream(Uri.parse(videoUri));
                }else if(videoFile != null){
                    input = new FileInputStream(videoFile);
                }
            }catch (FileNotFoundException | SecurityException e){
                e.printStackTrace();
                Log.e(TAG, "inputstream error");
                throw e;
            }
            // Reached, for example, when only videoUri was given and resolver is null: the folders
            // are already cleared, and the method returns without writing or broadcasting.
            if(input == null){
                Log.e(TAG, "inputstream is null");
                return;
            }
            try {
                Log.i(TAG, "desktop step 3: copy sourceData to video dir" );
                // The video is saved under the bare name wallpaper_port with no caller name or
                // extension, because this variant receives no video name.
                BitmapTools.readInputStream(new File(PATH_VIDEO_DESKTOP + VIDEO_WALLPAPER), input);
            }catch(Exception e){
                Log.i(TAG, "desktop copy video file error!!!" + e.getMessage());
                e.printStackTrace();
                throw e;
            }
            Log.i(TAG, "desktop step 3: send broadcast");
            Intent intent = new Intent();
            intent.setAction(INTENT_ACIONT_SET_DEKTOP_DYNAMIC_WALLPAGER);   //与锁屏区别action
            intent.putExtra("call_package", mContext.getPackageName());
            // This broadcast carries only call_package and type 3, with no title, content, url or
            // play_type extras, unlike the other desktop setter.
            intent.putExtra("type", WALLPAPER_STYLE_TYPE_VIDEO);
            mContext.sendBroadcast(intent);
        }else{
            Log.i(TAG, "desktop videoSource illegal");
            return;
        }
    }

    /**
     * Returns true when the path already exists or mkdirs creates it along with any missing
     * parents, and false when mkdirs fails or throws SecurityException. An existing path is not
     * checked to be a directory, so a plain file at that path also returns true.
     */
    private boolean mkDirIfNeed(File directory){
        try {
            if (!directory.exists()) {
                if(!directory.mkdirs()){
                    Log.e(TAG, "desktop mkdir fail : " + directory.getAbsolutePath());
                    return false;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.e(TAG, "desktop mkdir security error : " + directory.getAbsolutePath());
            return false;
        }
        return true;
    }
}
