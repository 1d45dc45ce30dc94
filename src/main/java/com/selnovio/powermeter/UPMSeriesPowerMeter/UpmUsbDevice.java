/*
 * Drives a UPM-100 meter directly through Android's USB host API as a HID device, without the
 * native engine. connect opens the device, claims its first HID interface and picks interrupt OUT
 * and IN endpoints. readPower then reads one 64-byte report from the IN endpoint, parses a power
 * value out of it and writes the same buffer back to the OUT endpoint with the selected wavelength
 * index inside. A wavelength chosen through setWavelength is therefore only sent during the next
 * readPower. The name, serial number, mode list and wavelength list are fixed values.
 */
package com.selnovio.powermeter.UPMSeriesPowerMeter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.selnovio.powermeter.PowerResult;
import com.selnovio.powermeter.PowermeterDevice;
import com.selnovio.powermeter.PowermeterReadException;

public class UpmUsbDevice implements PowermeterDevice {
    private static final String TAG = UpmUsbDevice.class.getName();
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointOut;
    private UsbEndpoint mUsbEndpointIn;
    private UsbManager mUsbManager;

    /**
     * This is a position in getListWavelength, so 3 means 1550. volatile makes a value set on one
     * thread visible to readPower on another.
     */
    private volatile int mWavelengthCurrentIndex = 0;

    private final int BYTE_ARRAY_LENGTH = 64;

    /**
     * One buffer serves every read and write, so each reply sent back is the last received report
     * with bytes 3 and 4 overwritten.
     */
    private byte[] mBytes = new byte[BYTE_ARRAY_LENGTH];

    public UpmUsbDevice(Context context, UsbDevice device) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mDevice = device;
    }

    private boolean initDevice() {
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection != null) {
            mUsbInterface = findHidInterface(mDevice);
            if (mUsbInterface != null) {
                // The true argument forces the kernel driver to detach so that the interface can
                // be claimed.
                if (mConnection.claimInterface(mUsbInterface, true)) {
                    UsbEndpoint epOut = null;
                    UsbEndpoint epIn = null;
                    for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                        UsbEndpoint ep = mUsbInterface.getEndpoint(i);
                        // Only interrupt endpoints are taken. If several share a direction, the
                        // last one found wins.
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = ep;
                            } else {
                                epIn = ep;
                            }
                        }
                    }
                    // A missing endpoint is logged, and connect reports failure.
                    if (epOut == null || epIn == null) {
                        Log.w(TAG, "No USB endpoints found.");
                        mConnection.releaseInterface(mUsbInterface);
                        mConnection.close();
                        return false;
                    }
                    mUsbEndpointOut = epOut;
                    mUsbEndpointIn = epIn;
                    return true;
                } else {
                    mConnection.close();
                    Log.w(TAG, "Claim interface failed.");
                }
            } else {
                mConnection.close();
                Log.w(TAG, "USB  interface null.");
            }
        } else {
            Log.w(TAG, "USB  connection null.");
        }
        return false;
    }

    private UsbInterface findHidInterface(UsbDevice device) {
        if (device != null) {
            int interfacesCount = device.getInterfaceCount();
            for (int i = 0; i < interfacesCount; i++) {
                UsbInterface ui = device.getInterface(i);
                // The first interface of HID class is used, and any later ones are ignored.
                if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    return ui;
                }
            }
            Log.w(TAG, "OpmConnector:findHidInterface interface not found.");
        }
        return null;
    }

    @Override
    public boolean connect() {
        return initDevice();
    }

    @Override
    public void disconnect() {
        if (mConnection != null) mConnection.close();
        mConnection = null;
        mUsbInterface = null;
        mUsbEndpointOut = null;
        mUsbEndpointIn = null;
    }

    @Override
    public String getName() {
        return "UPM-100";
    }

    @Override
    public String getSerialNumber() {
        return "UPM-100";
    }

    @Override
    public boolean isAvailableReadPower() {
        return true;
    }

    @Override
    public PowerResult readPower() throws PowermeterReadException {
        // Waits up to 1000 ms for a report. Any non-negative byte count counts as success, even
        // when fewer than 64 bytes arrived, while -1 raises PowermeterReadException.
        if (mConnection.bulkTransfer(mUsbEndpointIn, mBytes, mBytes.length, 1000) > -1) {
            Double power = getPowerFromBytes(mBytes);
            mBytes = setWiveLength(mBytes);
            mConnection.bulkTransfer(mUsbEndpointOut, mBytes, mBytes.length, 1000);
            // The result of the write is not checked. An unparseable report yields null rather
            // than an exception, and -1000 is passed as the reference value.
            return power != null ? new PowerResult(-1000, power) : null;
        } else {
            throw new PowermeterReadException("Bulk Transfer is failure!");
        }
    }

    private Double getPowerFromBytes(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The absolute value of each byte becomes one character, so byte 49 and byte -49 both
            // give '1'.
            String buf = String.valueOf(Character.toChars(Math.abs(bytes[i])));
            stringBuilder.append(buf);
        }
        try {
            // Power comes from the six characters at positions 5 to 10: text such as "-12.34"
            // there yields -12.34, while non-numeric text returns null.
            return Double.valueOf(stringBuilder.substring(5, 11));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private byte[] setWiveLength(byte[] bytes) {

        // The cast keeps only the low 8 bits of the index, and byte 4 is set to 1 on every write.
        bytes[3] = (byte) mWavelengthCurrentIndex;
        bytes[4] = 1;
        return bytes;
    }

    @Override
    public String[] getListMode() {
        return new String[]{"PM"};
    }

    @Override
    public void setMode(int indexMode) {
    }

    @Override
    public String[] getListWavelength() {
        // The positions in this array are the indexes that setWavelength stores and readPower
        // later writes into byte 3.
        return new String[]{"850", "1310", "1490", "1550", "1625"};
    }

    @Override
    public void setWavelength(int indexWaveLength) {
        mWavelengthCurrentIndex = indexWaveLength;
    }

    @Override
    public boolean isAvailableDownloadResult() {
        return false;
    }

    @Override
    public String resultsDownload(boolean isSingle, int from, int count) {
        return null;
    }


}
