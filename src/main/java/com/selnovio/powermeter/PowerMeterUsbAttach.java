/*
 * Registers a USB monitor for the caller's listener on construction and, when asked, looks for a
 * device matching the opm_device_filter resource and requests permission for it; unregister
 * releases the monitor.
 */
package com.selnovio.powermeter;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.usb.USBMonitor;
import com.selnovio.utils.usb.UsbUtils;

public class PowerMeterUsbAttach {
    private USBMonitor mUSBMonitor;

    public PowerMeterUsbAttach(Context context, USBMonitor.OnDeviceConnectListener listener) {
        mUSBMonitor = new USBMonitor(context, listener);
        mUSBMonitor.register();
    }

    public void unregister() {
        mUSBMonitor.unregister();
    }

    /**
     * Returns false without requesting anything when no matching device is attached.
     */
    public boolean onAttachOpmUsbScope(Context context) {
        final UsbDevice opmDevice = UsbUtils.getDeviceByFilter(context, R.xml.opm_device_filter);

        if (opmDevice != null) {
            mUSBMonitor.requestPermission(opmDevice);
            return true;
        } else {
            return false;
        }
    }
}
