/*
 * Stand-in for the USB host layer under the app's USB meters on the Robolectric host. Robolectric's
 * own UsbDeviceConnection shadow treats every bulk transfer as OUT and never fills an IN buffer;
 * this shadow hands each bulk or interrupt transfer on an endpoint of a stand-in device to that
 * device, and leaves every other endpoint to Robolectric's shadow. It is installed for all tests
 * by src/test/resources/robolectric.properties (shadows=stubs.usb.StandInUsbDeviceConnection).
 */
package stubs.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {

    /** The device end of a transfer: fills an IN buffer or takes an OUT one, returning the byte count or -1. */
    public interface Endpoints {
        int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length);
    }

    private static final Map<UsbEndpoint, Endpoints> devices = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Endpoints device = endpoint == null ? null : devices.get(endpoint);
        return device != null ? device.transfer(endpoint, buffer, offset, length)
                : super.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Resetter
    public static void reset() {
        devices.clear();
    }

    /**
     * Builds a device with one interface of the given class holding an IN (0x81) and an OUT (0x01) endpoint of
     * the given transfer type, plugs it in with the app's permission granted, and routes its endpoints to
     * {@code answer} (null leaves them to Robolectric).
     */
    static UsbDevice plugIn(Context context, String name, int vendorId, int productId, int interfaceClass,
                            int endpointType, String product, String serial, Endpoints answer) {
        UsbEndpoint in = new UsbEndpoint(0x81, endpointType, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, endpointType, 64, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, product, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        if (answer != null) {
            devices.put(in, answer);
            devices.put(out, answer);
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Unplugs the device: it leaves the device list and each transfer on its endpoints fails (-1). */
    static void unplug(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            for (int e = 0; e < device.getInterface(i).getEndpointCount(); e++) {
                devices.put(device.getInterface(i).getEndpoint(e), (endpoint, buffer, offset, length) -> -1);
            }
        }
    }
}
