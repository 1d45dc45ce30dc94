/*
 * Stand-in for the OTDR module (OPX-BOX) on the Robolectric host: the USB device the app sees (the ids of
 * res/xml/opxbox_device_filter, a vendor-specific interface with bulk IN and OUT endpoints), and the light that
 * reaches the module's port from the far end of the fibre. The module itself is simulated by the otdrmeasengine
 * stand-in library (stubs/c/otdrmeasengine), which opens its USB link through the app's UsbPort on this device.
 *
 *   UsbDevice otdr = OtdrUsbStandIn.plugIn(context);   // then the app's USB attach or Connect (USB) finds it
 *   OtdrUsbStandIn.setLight(-20);                      // a live fibre: the module reads -20 dBm at its port
 */
package stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public final class OtdrUsbStandIn {
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x8024;

    private OtdrUsbStandIn() {
    }

    /** Plugs the module into this host's USB; the app's permission is granted. */
    public static UsbDevice plugIn(Context context) {
        return StandInUsbDeviceConnection.plugIn(context, "/dev/bus/usb/001/013", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_ENDPOINT_XFER_BULK, "OPX-BOX", "10417", null);
    }

    /**
     * The optical power arriving at the module's port from the far end, in dBm; NaN for a dark fibre (as at
     * first). Needs the engine loaded (the library is the app's).
     */
    public static native void setLight(double dBm);
}
