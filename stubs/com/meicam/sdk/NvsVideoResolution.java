// Stand-in for the Meishe video SDK's video resolution value (not available here).
package com.meicam.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;
}
