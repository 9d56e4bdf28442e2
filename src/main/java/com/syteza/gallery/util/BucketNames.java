/*
 * Constants naming media folders, either as a path relative to the storage root or as a single
 * folder name. Several paths nest: PANORAMA and WEIXIN sit under CAMERA, and HIGHLIGHT and
 * CUSTOMIZATION sit under SCREENRECORDER_S. A prefix check against these can therefore match more
 * than one constant.
 */
package com.syteza.gallery.util;

public class BucketNames {
    public static final String DOWNLOAD = "Download";
    public static final String IMPORTED = "Imported";
    public static final String HIGHLIGHT = "Movies/Highlight";

    public static final String BLUETOOTH = "bluetooth";

    public static final String EDITED_ONLINE_PHOTOS = "EditedOnlinePhotos";
    public static final String TIMESET = "timeset";

    public static final String CAMERA = "DCIM/Camera";

    public static final String TAOBAO = "Pictures/taobao";

    public static final String SCREENSHOTS = "Pictures/Screenshots";

    public static final String PANORAMA = "DCIM/Camera/Panorama";

    public static final String WEIXIN = "DCIM/Camera/weixinvideo";

    public static final String SCREENRECORDER = "Pictures/screenrecorder";

    public static final String CUSTOMIZATION = "Movies/Customization";

    public static final String SCREENRECORDER_S = "Movies";
}
