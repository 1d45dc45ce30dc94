package com.selnovio.utils.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.Set;

/**
 * Access to the default Bluetooth adapter: its state, the paired devices and discovery of new
 * ones. Discovery results arrive through a receiver registered with the BroadcastReceiversManager,
 * so they are delivered only while the owner activity is resumed.
 */
public class BluetoothManager {
    /**
     * Told about each device discovery finds and about the end of the discovery.
     */
    public interface DiscoveryListener {
        void onDeviceFound(BluetoothDevice device);

        void onDiscoveryFinished();
    }

    private final BroadcastReceiversManager receiversManager;
    private BroadcastReceiver discoveryReceiver;

    public BluetoothManager(BroadcastReceiversManager receiversManager) {
        ExceptionsUtils.throwIfArgumentIsNull(receiversManager, "receiversManager");
        this.receiversManager = receiversManager;
    }

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    private static BluetoothAdapter getAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            throw new IllegalStateException("bluetooth isn't supported");
        }
        return adapter;
    }

    public boolean isEnabled() {
        return getAdapter().isEnabled();
    }

    /**
     * Paired devices; empty while the adapter is off.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> result = getAdapter().getBondedDevices();
        return result == null ? Collections.<BluetoothDevice>emptySet() : result;
    }

    /**
     * Starts a new discovery, replacing any one in progress, and reports to listener. Returns false
     * when the adapter refused to start it.
     */
    public boolean startDiscovery(final DiscoveryListener listener) {
        ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");
        cancelDiscovery();

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(device != null) {
                        listener.onDeviceFound(device);
                    }
                } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())
                        && !getAdapter().isDiscovering()) {
                    stopListening();
                    listener.onDiscoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        receiversManager.registerReceiver(discoveryReceiver, filter);

        if(!getAdapter().startDiscovery()) {
            stopListening();
            return false;
        }
        return true;
    }

    /**
     * Stops a discovery in progress. Its listener is told nothing more.
     */
    public void cancelDiscovery() {
        stopListening();
        getAdapter().cancelDiscovery();
    }

    private void stopListening() {
        if(discoveryReceiver != null) {
            receiversManager.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }
}
