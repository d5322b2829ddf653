/*
 * Mutable JPEG quality and frame delay in milliseconds, defaulting to 80 and 200, plus a constant
 * that turns JPEG encoding on.
 */
package com.quanevik.remotesupport.model;

public class CaptureSettings {
    public static final boolean JPEG_ENCODE = true;
    public int jpegEncodeLevel = 80;
    public int fpsDelayMS = 200;

    public void setJPEGLevel(int jpegLevel) {
        this.jpegEncodeLevel = jpegLevel;
    }
    public void setFPSDelayMS(int fpsDelayMS) {
        this.fpsDelayMS = fpsDelayMS;
    }

}
