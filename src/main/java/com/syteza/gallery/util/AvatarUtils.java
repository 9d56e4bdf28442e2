/*
 * Wraps the ExAnalyticsTracker singleton for usage analytics: init starts it with a fixed key,
 * build details and channel; trackEvent sends a category, action, label and value; stop shuts it
 * down. Events are named by the two nested enums, whose getName strings are what the tracker
 * receives, so renaming a constant does not change recorded data but editing a string does. init
 * and stop log failures instead of throwing, while trackEvent lets tracker exceptions propagate to
 * the caller.
 */
package com.syteza.gallery.util;

import android.content.Context;

import com.syteza.xlog.sdk.ExAnalyticsTracker;
import com.syteza.xlog.sdk.ParamMap;

import java.util.Map;

public final class AvatarUtils {
    /**
     * Log tag for the failures caught in init and stop.
     */
    private static final String TAG = "AvatarUtils";
    /**
     * Key and channel id reach the tracker only through the initialize call in init.
     */
    private static final String AVATAR_KEY = "YOUR_AVATAR_KEY";
    private static final String CHANNAL_ID = "Gallery2020";
    /**
     * Bounds the slot index used when copying extra parameters in the five-argument trackEvent.
     */
    private static final int MAX_PARARM_COUNT = 4;

    public static void init(Context context) {
        try {
            // Looks up this app's own package info and discards the result; if the lookup throws,
            // the catch below skips initialize entirely.
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Build version name and code are passed as fixed literals, not read from the package
            // info above.
            ExAnalyticsTracker.getInstance().initialize(context, AVATAR_KEY, "13.5.0.054.220415.83dc60d", 23500054, CHANNAL_ID);
        } catch (Exception e) {
            Log.e(TAG, "start avatar exception ", e);
        }
    }

    /**
     * A null label is sent as an empty string; category and action must be non-null because their
     * names are read directly.
     */
    public static void trackEvent(Catagory category, Action action, String label, int value) {
        ExAnalyticsTracker.getInstance().trackEvent(category.getName(), action.getName(), label == null ? "" : label, value);
    }

    public static void trackEvent(Catagory category, Action action, String label, int value, Map<String, String> param) {
        // A null or empty map falls back to the four-argument overload, so an empty ParamMap is
        // never sent.
        if (param != null && param.size() > 0) {
            ParamMap paramMap = new ParamMap();
            int index = 0;
            // Entries are numbered in the map's iteration order, so for an unordered map, which
            // keys survive the cap is not predictable.
            for (Map.Entry<String, String> entry : param.entrySet()){
                // Copying stops once index passes MAX_PARARM_COUNT; the remaining entries are
                // dropped without any log.
                if(index > MAX_PARARM_COUNT)
                    break;
                // Each entry is stored with its position as the slot number, alongside its key and
                // value.
                paramMap.put(index, entry.getKey(), entry.getValue());
                index++;
            }
            // Same null-label handling as the four-argument overload.
            ExAnalyticsTracker.getInstance().trackEvent(category.getName(), action.getName(), label == null ? "" : label, value, paramMap);
        }else {
            trackEvent(category, action, label, value);
        }
    }

    public static void stop(Context context) {
        try {
            // Exceptions from destroy are logged, so stop can be called during teardown without a
            // guard.
            ExAnalyticsTracker.getInstance().destroy(context);
        } catch (Exception e) {
            Log.e(TAG, "stop avatar exception ", e);
        }
    }

    /**
     * Screen or feature area of an event; each constant returns its tracker-facing name from
     * getName.
     */
    public enum Catagory {
        GALLERYACTIVITY() {
            @Override
            public String getName() {
                return "GalleryActivity";
            }
        },
        CLOUDSYNC() {
            @Override
            public String getName() {
                return "CloudSync";
            }
        },
        LOCALTIMEALBUMPAGE() {
            @Override
            public String getName() {
                return "LocalTimeAlbumPage";
            }
        },
        ALBUMSETPAGE() {
            @Override
            public String getName() {
                return "AlbumSetPage";
            }
        },
        SELECTMODE() {
            @Override
            public String getName() {
                return "SelectMode";
            }
        },
        PHOTODETAILPAGE() {
            @Override
            public String getName() {
                return "PhotoDetailPage";
            }
        },
        VIDEODETAILPAGE() {
            @Override
            public String getName() {
                return "VideoDetailPage";
            }
        },
        TRASHITEM() {
            @Override
            public String getName() {
                return "TrashItem";
            }
        },
        WIDGET() {
            @Override
            public String getName() {
                return "Widget";
            }
        };
        /**
         * Abstract, so every constant must override it; a new constant without a body will not
         * compile.
         */
        public abstract String getName();
    }

    /**
     * What the user did. The inline comments group constants by the screen that sends them, and
     * getName supplies the string the tracker records; it is not derived from the constant name.
     */
    public enum Action {
        START_GALLERY() {
            @Override
            public String getName() {
                return "action_start_gallery";
            }
        },
        AUTO_OPEN() {
            @Override
            public String getName() {
                return "action_auto_open";
            }
        },
        AUTO_CLOSE() {
            @Override
            public String getName() {
                return "action_auto_close";
            }
        },
        COULD_IMMEDIATELY_OPEN() {
            @Override
            public String getName() {
                return "action_cloud_immediately_open";
            }
        },
        WIFI_AUTO_OPEN() {
            @Override
            public String getName() {
                return "action_wifi_auto_open";
            }
        },
        WIFI_AUTO_CLOSE() {
            @Override
            public String getName() {
                return "action_wifi_auto_close";
            }
        },
        //localtimealbumPage
        DAY_VIEW() {
            @Override
            public String getName() {
                return "action_day_view";
            }
        },
        MONTH_VIEW() {
            @Override
            public String getName() {
                return "action_month_view";
            }
        },
        //albumsetPAge
        ADD_ALBUM() {
            @Override
            public String getName() {
                return "action_add_album";
            }
        },
        CLICK_ALBUM() {
            @Override
            public String getName() {
                return "action_click_album";
            }
        },
        CLICK_SYSTEM_ALBUM() {
            @Override
            public String getName() {
                return "action_click_system_album";
            }
        },
        LONG_PRESS_ALBUM_DELETE() {
            @Override
            public String getName() {
                return "action_long_press_album_delete";
            }
        },
        LONG_PRESS_SELECT_MODE() {
            @Override
            public String getName() {
                return "action_long_press_select_mode";
            }
        },
        //selectmode
        CLICK_SELECT_MODE() {
            @Override
            public String getName() {
                return "action_click_select_mode";
            }
        },
        CHECK_ALL() {
            @Override
            public String getName() {
                return "action_check_all";
            }
        },
        SELECT_SHARE() {
            @Override
            public String getName() {
                return "action_select_share";
            }
        },
        ADD_TO_ALBUM() {
            @Override
            public String getName() {
                return "action_add_to_album";
            }
        },
        SELECT_DELETE() {
            @Override
            public String getName() {
                return "action_select_delete";
            }
        },
        //photodetail
        PHOTO_FILTER() {
            @Override
            public String getName() {
                return "action_photo_filter";
            }
        },
        PHOTO_CROP() {
            @Override
            public String getName() {
                return "action_photo_crop";
            }
        },
        PHOTO_ADJUST() {
            @Override
            public String getName() {
                return "action_photo_adjust";
            }
        },
        PHOTO_BRUSH() {
            @Override
            public String getName() {
                return "action_photo_brush";
            }
        },
        PHOTO_MOSAIC() {
            @Override
            public String getName() {
                return "action_photo_ mosaic";
            }
        },
        PHOTO_EDITOR_SAVE() {
            @Override
            public String getName() {
                return "action_photo_editor_save";
            }
        },
        PHOTO_SHARE() {
            @Override
            public String getName() {
                return "action_photo_share";
            }
        },
        PHOTO_COLLECT() {
            @Override
            public String getName() {
                return "action_photo_collect";
            }
        },
        PHOTO_DELETE() {
            @Override
            public String getName() {
                return "action_photo_delete";
            }
        },
        SET_PHOTO_TO() {
            @Override
            public String getName() {
                return "action_ set_photo_to";
            }
        },
        //cloudphoto
        CLOUD_PHOTO_DOWNLOAD() {
            @Override
            public String getName() {
                return "action_cloud_photo_download";
            }
        },
        DOCUMENT_CORRECTION_SAVE() {
            @Override
            public String getName() {
                return "action_photo_brush";
            }
        },
        DOCUMENT_CORRECTION() {
            @Override
            public String getName() {
                return "action_document_correction";
            }
        },
        //videodetail
        VIDEO_CLIP() {
            @Override
            public String getName() {
                return "action_video_clip";
            }
        },
        VIDEO_CLIP_SAVE() {
            @Override
            public String getName() {
                return "action_video_clip_save";
            }
        },
        VIDEO_SHARE() {
            @Override
            public String getName() {
                return "action_video_share";
            }
        },
        VIDEO_COLLECT() {
            @Override
            public String getName() {
                return "action_video_collect";
            }
        },
        VIDEO_DELETE() {
            @Override
            public String getName() {
                return "action_video_delete";
            }
        },
        //cloudvideo
        CLOUD_VIDEO_DOWNLOAD() {
            @Override
            public String getName() {
                return "action_cloud_video_download";
            }
        },
        TEXT_WATERMARK() {
            @Override
            public String getName() {
                return "action_text_watermark";
            }
        },
        VIDEO_FILTER() {
            @Override
            public String getName() {
                return "action_video_filter";
            }
        },
        PICTURE_RECOVERY() {
            @Override
            public String getName() {
                return "action_picture_recovery";
            }
        },
        VIDEO_RECOVERY() {
            @Override
            public String getName() {
                return "action_video_recovery";
            }
        },
        PICTURE_REPLACE() {
            @Override
            public String getName() {
                return "action_picture_replace";
            }
        },
        //widget
        ADD_WIDGET() {
            @Override
            public String getName() {
                return "action_add_widget";
            }
        },
        DELETE_WIDGET() {
            @Override
            public String getName() {
                return "action_delete_widget";
            }
        },
        /**
         * Ends the constant list after the trailing comma, so new constants can be appended above
         * without editing their neighbours.
         */
        ;
        public abstract String getName();
    }
}
