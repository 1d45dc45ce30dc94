/*
 * Stand-in for the UPM-100 optical power meter on the Robolectric host: a USB device with the
 * vendor id the app checks (1240 = 0x04D8) and one HID interface with an interrupt IN and an
 * interrupt OUT endpoint. Each 64-byte IN report carries the power at its port in dBm as text in
 * bytes 5..10 (e.g. "-23.45") and the selected wavelength index in byte 3; an OUT report with
 * byte 4 = 1 selects the wavelength of index byte 3 (0 = 850, 1 = 1310, 2 = 1490, 3 = 1550,
 * 4 = 1625 nm). The light at the port is what setLight last set (-20.00 dBm at first).
 *
 *   UpmStandIn meter = UpmStandIn.plugIn(context);   // then the app's USB attach or Connect finds it
 */
package stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class UpmStandIn implements StandInUsbDeviceConnection.Endpoints {
    public static final int VENDOR_ID = 0x04D8;
    public static final int PRODUCT_ID = 0x0100;
    private static final int REPORT = 64;
    private static final int[] WAVELENGTHS = {850, 1310, 1490, 1550, 1625};

    private final UsbDevice device;
    private volatile double lightDbm = -20.0;
    private volatile int wavelengthIndex;

    private UpmStandIn(Context context) {
        device = StandInUsbDeviceConnection.plugIn(context, "/dev/bus/usb/001/011", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT, "UPM-100", "UPM0001", this);
    }

    /** Plugs the meter into this host's USB; the app's permission is granted. */
    public static UpmStandIn plugIn(Context context) {
        return new UpmStandIn(context);
    }

    public void unplug(Context context) {
        StandInUsbDeviceConnection.unplug(context, device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** The optical power arriving at the port, in dBm (shown with two decimals, -99.99 to 99.99). */
    public void setLight(double dBm) {
        lightDbm = dBm;
    }

    /** The wavelength the app last selected, in nm. */
    public int getWavelength() {
        return WAVELENGTHS[wavelengthIndex];
    }

    @Override
    public int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] report = new byte[REPORT];
            report[0] = 1;
            report[3] = (byte) wavelengthIndex;
            double power = Math.max(-99.99, Math.min(99.99, lightDbm));
            byte[] text = String.format(Locale.US, "%6.2f", power).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, report, 5, text.length);
            int n = Math.min(length, REPORT);
            System.arraycopy(report, 0, buffer, offset, n);
            return n;
        }
        byte[] report = Arrays.copyOfRange(buffer, offset, offset + length);
        if (report.length > 4 && report[4] == 1 && report[3] >= 0 && report[3] < WAVELENGTHS.length) {
            wavelengthIndex = report[3];
        }
        return length;
    }
}
