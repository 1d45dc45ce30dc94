/*
 * Detects an attached USB scope. The constructor creates a USBMonitor with the caller's listener
 * and registers it, and unregister releases it. onAttachUsbScope searches for a device that
 * matches the scope filter resource, updates the shared connected flag and asks the monitor for
 * permission. The helpers test vendor and product ids of specific models.
 */
package com.selnovio.fiberscope.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.usb.USBMonitor;
import com.selnovio.utils.usb.UsbUtils;

import gueei.binding.observables.BooleanObservable;

public class FiberUsbAttach {
    private USBMonitor mUSBMonitor;

    public FiberUsbAttach(Context ctx, USBMonitor.OnDeviceConnectListener listener)
    {
        mUSBMonitor = new USBMonitor(ctx, listener);
        mUSBMonitor.register();
    }

    public void unregister() {
        mUSBMonitor.unregister();
    }


    public boolean onAttachUsbScope(Context ctx, BooleanObservable isFiberConnected) {
        UsbDevice scope = null;
        // Returns early when already connected, so permission is not requested a second time.
        if(isFiberConnected.get())
            return true;

        scope = UsbUtils.getDeviceByFilter(ctx, R.xml.scope_device_filter);
        if(scope != null){
            // The flag is set before any permission result arrives.
            isFiberConnected.set(true);
            mUSBMonitor.requestPermission(scope);
            return true;
        }
        else {
            isFiberConnected.set(false);
            return false;
        }
    }

    private boolean checkViewerLicense(UsbDevice dev) {
        // Viewer access accepts product 0x1500 or 0x2500, while analysis access accepts only
        // 0x2500.
        return check1500Scope(dev) || check2500Scope(dev);
    }

    private boolean checkAnalysisLicense(UsbDevice dev) {
        return check2500Scope(dev);
    }

    private boolean check1500Scope(UsbDevice dev) {
        return dev.getVendorId() == 0x7eef && dev.getProductId() == 0x1500;
    }

    private static boolean check2500Scope(UsbDevice dev) {
        return dev.getVendorId() == 0x7eef && dev.getProductId() == 0x2500;
    }

    /**
     * Accepts vendor 0x2aad with product 0x6503 or 0x6504, the same ids as the DI2000 entries in
     * the InfoParser table.
     */
    public static boolean checkLightel(UsbDevice dev){
        return (dev.getVendorId() == 0x2aad && dev.getProductId() == 0x6503) ||
                (dev.getVendorId() == 0x2aad && dev.getProductId() == 0x6504);
    }
}
