// Stand-in for the Meishe video SDK's audio resolution value (not available here).
package com.meicam.sdk;

public class NvsAudioResolution {
    public int sampleRate;
    public int channelCount;
}
