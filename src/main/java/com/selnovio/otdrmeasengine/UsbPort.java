/*
 * Wraps one attached USB device, found by its key in UsbManager's device list, as a blocking byte
 * port over bulk transfers. The constructor only looks the device up; connect opens it, claims
 * interface 0, picks that interface's bulk OUT and IN endpoints and waits two seconds before
 * setting isConnected. write, read and readAll all use the one connection and the chosen
 * endpoints, and each ends in an IOException when connect has not succeeded or a transfer fails.
 * disconnect releases the interface and closes the connection.
 */
package com.selnovio.otdrmeasengine;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.selnovio.fiberizer.Application;

import java.io.IOException;

public class UsbPort {

    private final String TAG = UsbPort.class.getName();

    private UsbEndpoint mUsbEndpointOut, mUsbEndpointIn;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    /**
     * Becomes true only at the end of a connect that found both endpoints; write and read check
     * it, and readAll loops only while it holds.
     */
    private boolean isConnected = false;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;

    /**
     * Timeouts are passed to bulkTransfer in milliseconds; READ_TIMEOUT_MS also bounds how long
     * readAll keeps retrying failed transfers.
     */
    private static final int WRITE_TIMEOUT_MS = 10000;
    private static final int READ_SLEEP_TIME_MS = 10;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int CONNECTION_SETTLEMENT_TIME_MS = 2000;

    public UsbPort(String usbIdentifier) {
        mUsbManager = (UsbManager) Application.current().getSystemService(Context.USB_SERVICE);
        // The key is the device name used by getDeviceList, and no device is selected when nothing
        // attached has that key.
        mUsbDevice = mUsbManager.getDeviceList().get(usbIdentifier);

    }

    public void connect() {
        usbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
        usbInterface = findHidInterface(mUsbDevice);
        // findEndpoint reports true once the interface is claimed even if one direction was not
        // found, so the null checks are what keep the port disconnected in that case.
        if (!findEndpoint(usbInterface) || mUsbEndpointOut == null || mUsbEndpointIn == null) {
            isConnected = false;
            return;
        }

        // Give the connection some time to settle before communicating.
        sleepMillis(CONNECTION_SETTLEMENT_TIME_MS);
        isConnected = true;
    }

    public void disconnect() {
        // Needs a prior connect, since the connection field is only set there.
        usbDeviceConnection.releaseInterface(usbInterface);
        usbDeviceConnection.close();
        isConnected = false;
    }

    private UsbInterface findHidInterface(UsbDevice usbDevice) {
        if (usbDevice != null) {
            // Takes interface 0 whatever its class; no other interface of the device is
            // considered.
            return usbDevice.getInterface(0);
        }
        return null;
    }

    private boolean findEndpoint(UsbInterface usbInterface) {
        if (usbInterface != null) {
            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                UsbEndpoint usbEndpointOutLocal = null;
                UsbEndpoint usbEndpointInLocal = null;
                Log.w(TAG, "getEndpointCount=" + usbInterface.getEndpointCount());
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    Log.w(TAG, "usbEndpointType=" + ep.getType());
                    // Only bulk endpoints are kept; if an interface has several of one direction,
                    // the last one in index order wins.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            usbEndpointOutLocal = ep;
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            usbEndpointInLocal = ep;
                        }
                    }
                }

                // This only logs; true is still returned and connect does the null check.
                if(usbEndpointOutLocal == null || usbEndpointInLocal == null){
                    Log.w(TAG, "OpmConnector:No USB endpoints found.");
                }

                mUsbEndpointOut = usbEndpointOutLocal;
                mUsbEndpointIn = usbEndpointInLocal;
                return true;

            } else {
                // When the claim fails the connection opened by connect is closed here before
                // reporting false.
                usbDeviceConnection.close();
                Log.w(TAG, "OpmConnector:USB claim interface failed.");
            }
        } else {

            Log.w(TAG, "OpmConnector:USB  interface null.");
        }
        return false;
    }

    public void write(byte[] out) throws IOException {
        if (!isConnected) {
            throw new IOException("Port is not connected");
        }

        // bulkTransfer returns a negative value on failure, while any non-negative count is taken
        // as success.
        int writeLen = usbDeviceConnection.bulkTransfer(mUsbEndpointOut, out, out.length, WRITE_TIMEOUT_MS);
        if (writeLen <= -1) {
            throw new IOException("Port is not connected");
        }
    }

    /**
     * Returns the byte count of a single transfer, which may be less than in.length; each call
     * first pauses 10 ms.
     */
    public int read(byte[] in) throws IOException {
        if (!isConnected) {
            throw new IOException("Port is not connected");
        }

        sleepMillis(READ_SLEEP_TIME_MS);
        int readLen = usbDeviceConnection.bulkTransfer(mUsbEndpointIn, in, in.length, READ_TIMEOUT_MS);

        if (readLen <= -1) {
            throw new IOException("Port is not connected");
        }
        return readLen;
    }

    /**
     * Keeps issuing transfers into the unfilled tail of the buffer until it is full. Example with
     * a 64-byte buffer: a first read of 40 bytes makes the next call use offset 40 and length 24,
     * and 24 more bytes end the loop. Failed transfers are retried until more than 5000 ms have
     * passed since the method began, not since the last success.
     */
    public void readAll(byte[] in) throws IOException {
        long tStart = System.currentTimeMillis();
        int dataRead = 0;

        while (isConnected) {
            sleepMillis(READ_SLEEP_TIME_MS);
            int currRead = usbDeviceConnection.bulkTransfer(mUsbEndpointIn, in, dataRead, in.length - dataRead, READ_TIMEOUT_MS);
            long tEnd = System.currentTimeMillis();

            if (currRead < 0) {
                if (tEnd - tStart > READ_TIMEOUT_MS) {
                    throw new IOException("Port is not connected");
                }
            } else {
                dataRead += currRead;
            }

            if (dataRead >= in.length) {
                return;
            }
        }

        // Reached when isConnected is false, either from the start or after a disconnect during
        // the loop.
        throw new IOException("Port is not connected");
    }

    /**
     * A blocking sleep call. If exception occurs, tries to sleep for the remaining time again.
     */
    private void sleepMillis(long millis) {
        long tSleepStart = System.currentTimeMillis();

        // Sleep, check time, sleep more if needed
        while (true) {
            long tNow = System.currentTimeMillis();
            // Example: for 2000 ms, if the sleep is interrupted after 600 ms, the next pass sleeps
            // the remaining 1400 ms.
            if (tNow - tSleepStart >= millis) {
                return;
            }

            try {
                Thread.sleep(millis - (tNow - tSleepStart));
            } catch (InterruptedException ex) {
                // Keep sleeping for the remaining time.
            }
        }
    }
}
