/*
 * Stand-in for the USB host layer's request queue on the Robolectric host. Android's deprecated
 * UsbRequest.queue(buffer, length) ignores the buffer's position and limit and fills it from index 0 each time;
 * Robolectric's shadow puts at the buffer's position, so a 4-byte buffer queued twice (the fiberscope's probe
 * button reports) overflows. This shadow hands the request the whole buffer from index 0, as Android does. It is
 * installed for all tests by src/test/resources/robolectric.properties.
 */
package stubs.usb;

import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class StandInUsbRequest extends ShadowUsbRequest {

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length) {
        ByteBuffer fromStart = buffer.duplicate();
        fromStart.clear();
        return super.queue(fromStart, length);
    }
}
