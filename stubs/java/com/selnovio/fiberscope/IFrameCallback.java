/*
 * Stand-in for the frame callback of the UVC camera driver library (native libuvc/libusb on a device),
 * which these machines lack. The stand-in UVCCamera calls it once per frame.
 */
package com.selnovio.fiberscope;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * One frame in the pixel format given to UVCCamera.setFrameCallback, from position 0 to the limit.
     */
    void onFrame(ByteBuffer frame);
}
