/*
 * Sync service states addressed by ordinal, with value mapping an int back to a constant. Any int
 * with no match, such as -1 or 6, falls back to STATE_INIT, which also covers ordinal 0.
 */
package com.syteza.gallery.cloud;

public enum LPCSStat {
    STATE_INIT,
    STATE_LOGINED,
    STATE_AUTO_SYNC_CLOSE,
    STATE_SYNCING,
    STATE_NO_SPACE,
    STATE_NET_BROKEN;
    
    public static LPCSStat value(int vv) {
        if (vv == STATE_NET_BROKEN.ordinal()) {
            return STATE_NET_BROKEN;
        } else if (vv == STATE_LOGINED.ordinal()) {
            return STATE_LOGINED;
        } else if (vv == STATE_AUTO_SYNC_CLOSE.ordinal()) {
            return STATE_AUTO_SYNC_CLOSE;
        } else if (vv == STATE_SYNCING.ordinal()) {
            return STATE_SYNCING;
        } else if (vv == STATE_NO_SPACE.ordinal()) {
            return STATE_NO_SPACE;
        } else {
            return STATE_INIT;
        }
    }
}
