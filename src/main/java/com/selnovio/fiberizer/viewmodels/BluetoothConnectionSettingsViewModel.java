/*
 * Builds the list from which a user picks a Bluetooth device. The constructor adds the bonded
 * devices, then starts a discovery whose found devices join the same list through addDevice, which
 * skips any address already listed. IsSearching follows the discovery: it takes startDiscovery's
 * result and is cleared when the discovery finishes or a device is selected. Subclasses supply
 * onDeviceClick to act on the chosen device.
 */
package com.selnovio.fiberizer.viewmodels;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.ExceptionsUtils;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

/**
 * The Bluetooth device choice: the paired devices, then those a discovery finds. A tap on a device
 * ends the discovery and hands the device to onDeviceClick. Cancel is set by the dialog's owner.
 */
public abstract class BluetoothConnectionSettingsViewModel {
    public final ArrayListObservable<DeviceViewModel> Devices = new ArrayListObservable<>(DeviceViewModel.class);
    public final BooleanObservable IsSearching = new BooleanObservable(false);

    public Command Cancel;

    /**
     * args[0] is the tapped row's DeviceViewModel. Discovery is cancelled and IsSearching cleared
     * before the subclass callback runs, so the search is not left running while the device is
     * used.
     */
    public final Command SelectDevice = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            bluetoothManager.cancelDiscovery();
            IsSearching.set(false);
            onDeviceClick(((DeviceViewModel) args[0]).device);
        }
    };

    private final BluetoothManager bluetoothManager;

    public BluetoothConnectionSettingsViewModel(BluetoothManager bluetoothManager) {
        ExceptionsUtils.throwIfArgumentIsNull(bluetoothManager, "bluetoothManager");
        this.bluetoothManager = bluetoothManager;

        // Bonded devices are added first so they head the list; discovery hits with the same
        // address are then skipped.
        for (BluetoothDevice device : bluetoothManager.getBondedDevices()) {
            addDevice(device);
        }
        // IsSearching takes startDiscovery's return value, so when it returns false the view shows
        // only the bonded devices and no search under way.
        IsSearching.set(bluetoothManager.startDiscovery(new BluetoothManager.DiscoveryListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                addDevice(device);
            }

            @Override
            public void onDiscoveryFinished() {
                IsSearching.set(false);
            }
        }));
    }

    protected abstract void onDeviceClick(BluetoothDevice device);

    private void addDevice(BluetoothDevice device) {
        // Linear scan by address; a device reported twice keeps its first row.
        for (DeviceViewModel listed : Devices) {
            if (listed.device.getAddress().equals(device.getAddress())) return;
        }
        Devices.add(new DeviceViewModel(device));
    }

    /**
     * A row of the list: the device's name (its address when it has none) and address.
     */
    public static class DeviceViewModel {
        public final StringObservable Name = new StringObservable();
        public final StringObservable Address = new StringObservable();
        /**
         * Private, but the outer class reads it in SelectDevice and addDevice, where it supplies
         * the address and the device handed to onDeviceClick.
         */
        private final BluetoothDevice device;

        DeviceViewModel(BluetoothDevice device) {
            this.device = device;
            Name.set(device.getName() != null ? device.getName() : device.getAddress());
            Address.set(device.getAddress());
        }
    }
}
