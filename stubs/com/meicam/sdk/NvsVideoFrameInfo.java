// Stand-in for the Meishe video SDK's frame description value (not available here).
package com.meicam.sdk;

public class NvsVideoFrameInfo {
    public int frameWidth;
    public int frameHeight;
    public int pixelFormat;
}
