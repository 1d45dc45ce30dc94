/*
 * Stand-in for an FX80 power meter plugged in by USB on the Robolectric host: the USB device the
 * app sees (product id 32803 = 0x8023, a vendor-specific interface with bulk IN and OUT
 * endpoints). The meter itself is simulated by the opmengine stand-in library (stubs/c/opmengine),
 * which opens its link through the app's UsbPort on this device.
 *
 *   UsbDevice fx = Fx80UsbStandIn.plugIn(context);
 */
package stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public final class Fx80UsbStandIn {
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x8023;

    private Fx80UsbStandIn() {
    }

    /** Plugs the meter into this host's USB; the app's permission is granted. */
    public static UsbDevice plugIn(Context context) {
        return StandInUsbDeviceConnection.plugIn(context, "/dev/bus/usb/001/012", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_ENDPOINT_XFER_BULK, "FX80", "FX80-0001", null);
    }

    public static void unplug(Context context, UsbDevice device) {
        StandInUsbDeviceConnection.unplug(context, device);
    }
}
