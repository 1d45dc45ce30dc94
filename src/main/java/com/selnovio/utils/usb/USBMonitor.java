/*
 * One broadcast receiver handles the permission answer and the attach and detach events. Each
 * granted device is opened once, and its UsbControlBlock is cached by device name. register has to
 * be called before any broadcast arrives, and unregister closes every cached connection. connect
 * starts a new thread per call, so onConnect arrives off the main thread, while the receiver's
 * callbacks run on the main thread. The controlBlocks map is shared by the receiver, the worker
 * threads and unregister, and it is guarded by its own lock.
 */
package com.selnovio.utils.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.selnovio.utils.common.ExceptionsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for permission to use USB devices and tells its listener about devices plugged in, opened
 * (on a worker thread, with an open control block), refused and unplugged.
 */
public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel();
    }

    /**
     * The package name is prefixed to the action so that it does not collide with the permission
     * broadcasts of other applications.
     */
    private final String actionUsbPermission;
    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    /**
     * An entry lives from the first connect of a device until that device is detached or the
     * monitor is unregistered.
     */
    private final Map<String, UsbControlBlock> controlBlocks = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            // A denied answer, or one without a device, reports onCancel; a granted answer opens
            // the device.
            if (actionUsbPermission.equals(action)) {
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel();
                }
            } else if (device == null) {
                // Attach and detach broadcasts that carry no device are ignored.
                return;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (controlBlocks) {
                    // The block is removed under the lock but closed outside it. onDisconnect is
                    // called before close so the listener can still use the connection, and
                    // onDettach follows on every detach, whether or not the device was opened.
                    block = controlBlocks.remove(device.getDeviceName());
                }
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // For example, package "com.example.app" gives the action
        // "com.example.app.USB_PERMISSION".
        actionUsbPermission = context.getPackageName() + ".USB_PERMISSION";
    }

    public synchronized void register() {
        // register and unregister are both synchronized and check this flag, so repeated calls do
        // nothing; a second unregisterReceiver would otherwise throw IllegalArgumentException.
        if (registered) return;
        IntentFilter filter = new IntentFilter(actionUsbPermission);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    /**
     * Stops receiving broadcasts and closes the opened devices; call when the owner is destroyed.
     */
    public synchronized void unregister() {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        registered = false;
        synchronized (controlBlocks) {
            for (UsbControlBlock block : controlBlocks.values()) {
                block.close();
            }
            controlBlocks.clear();
        }
    }

    /**
     * Opens the device at once when the permission is held; otherwise asks the user, and the answer
     * comes back through the receiver.
     */
    public void requestPermission(UsbDevice device) {
        ExceptionsUtils.throwIfArgumentIsNull(device, "device");
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            // setPackage makes the broadcast explicit, so only this application's receiver gets
            // the answer. From API level S the PendingIntent must state its mutability, and
            // FLAG_MUTABLE lets the system add the device and the grant extras.
            Intent intent = new Intent(actionUsbPermission).setPackage(context.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        }
    }

    private void connect(final UsbDevice device) {
        new Thread(() -> {
            UsbControlBlock block;
            boolean createNew;
            // The lookup and the insertion share one locked section, so two concurrent connects
            // for one device open it only once; the second sees createNew false and gets the same
            // block.
            synchronized (controlBlocks) {
                block = controlBlocks.get(device.getDeviceName());
                createNew = block == null;
                if (createNew) {
                    block = new UsbControlBlock(usbManager, device);
                    controlBlocks.put(device.getDeviceName(), block);
                }
            }
            // The listener runs on the worker thread, outside the lock.
            listener.onConnect(device, block, createNew);
        }).start();
    }

    /**
     * An opened device: its connection, held until the device is unplugged.
     */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbManager usbManager, UsbDevice device) {
            this.device = device;
            // openDevice returns null when the device can't be opened; getConnection then returns
            // null, and close does nothing.
            connection = usbManager.openDevice(device);
        }

        public UsbDevice getDevice() {
            return device;
        }

        public int getVendorId() {
            return device.getVendorId();
        }

        public int getProductId() {
            return device.getProductId();
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }

        /**
         * Package-private, so only the monitor closes blocks, on detach or on unregister.
         */
        void close() {
            if (connection != null) connection.close();
        }
    }
}
