/*
 * Stand-in for a USB fiberscope plugged into the Robolectric host: a UsbDevice with the scope's vendor and
 * product id, a video control interface whose interrupt endpoint carries the probe button (4-byte reports,
 * byte 3 = 1 for a press), and a video streaming interface. Its pictures come from the UVCCamera stand-in.
 */
package stubs.scope;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbScopeStandIn {
    private UsbScopeStandIn() {
    }

    /** Plugs the scope in, with the app's permission to use it already granted. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        control.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 10)});
        UsbInterface streaming = new UsbInterface(1, 0, "streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        streaming.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "scope", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{control, streaming});

        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId,
                UsbConstants.USB_CLASS_MISC, 2, 1, "Fiberscope", "USB fiberscope", "1.00",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Presses the probe button on the connection the app reads the interrupt endpoint through. */
    public static void pressButton(UsbDeviceConnection connection) {
        shadowOf(connection).writeIncomingData(new byte[]{0, 0, 0, 1});
    }
}
