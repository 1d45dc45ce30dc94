/*
 * Finds the OPX-BOX USB device and asks for permission to use it. The constructor creates a
 * USBMonitor with the caller's listener and registers it at once. onAttachOpxBoxUsb matches
 * attached devices against an XML device filter and asks the monitor for permission, with the
 * result reported through that listener. unregister releases the monitor.
 */
package com.selnovio.otdrmeasengine;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.usb.USBMonitor;
import com.selnovio.utils.usb.UsbUtils;

public class OpxboxUsbAttach
{
	private Context context;

	public OpxboxUsbAttach( Context c, USBMonitor.OnDeviceConnectListener givenOnDeviceConnectListener )
	{
		context = c;
		mUSBMonitor = new USBMonitor( context, givenOnDeviceConnectListener );
        mUSBMonitor.register();
	}

	private USBMonitor mUSBMonitor;

    private static final String DEFAULT_USBFS = "/dev/bus/usb";

    /**
     * Drops the last two path segments of the device name. For example, "/dev/bus/usb/001/002"
     * splits into six parts, and the loop keeps indices 1 to 3, giving "/dev/bus/usb". A null
     * device, or a name with at most two parts, falls back to the default.
     */
    public static String getUSBFSName(final UsbDevice device) {
        String result = null;
        final String name = device != null ? device.getDeviceName() : "";
        final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
        if ((v != null) && (v.length > 2)) {
            final StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++)
                sb.append("/").append(v[i]);
            result = sb.toString();
        }
        if (TextUtils.isEmpty(result)) {
            result = DEFAULT_USBFS;
        }
        return result;
    }

    /**
     * Attachment for OPX-BOX
     * @return true when a matching device was found and permission was requested
     */
    public boolean onAttachOpxBoxUsb() {
		final UsbDevice device = UsbUtils.getDeviceByFilter(context, R.xml.opxbox_device_filter);
		if (device != null) {
			// The grant or denial arrives later through the listener passed to the constructor.
			mUSBMonitor.requestPermission(device);
			return true;
		} else {
			return false;
		}
    }

	public void unregister() {
		mUSBMonitor.unregister();
	}
}
