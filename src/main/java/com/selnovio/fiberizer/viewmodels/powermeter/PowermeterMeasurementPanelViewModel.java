/*
 * Runs a power-meter panel through data-binding observables and commands. The user picks Bluetooth
 * or USB, and a worker thread opens the meter. On success the mode and wavelength lists are filled
 * and a polling thread reads power every half second. Each reading is shown either as absolute
 * dBm/nW or as loss against a stored reference level, and is broadcast through
 * BroadcastCommands.UpdateResultOpm on the handler's thread. Polling, the parameter observer,
 * onDisconnected and the download task all touch the device under mSync, and onDisconnected nulls
 * the device to end polling. File-name prefixes and the download date range are loaded from and
 * saved to PowerMeterStorage.
 */
package com.selnovio.fiberizer.viewmodels.powermeter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.DialogDateAsker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.PowerMeterStorage;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.BluetoothConnectionSettingsViewModel;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.powermeter.FXSeriesPowerMeter.FxBluetoothDevice;
import com.selnovio.powermeter.FXSeriesPowerMeter.FxUsbDevice;
import com.selnovio.powermeter.PowerMeterDeviceSettings;
import com.selnovio.powermeter.PowerMeterUsbAttach;
import com.selnovio.powermeter.PowermeterDevice;
import com.selnovio.powermeter.PowermeterReadException;
import com.selnovio.powermeter.UPMSeriesPowerMeter.UpmUsbDevice;
import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.NumberUtils;
import com.selnovio.utils.observer.Subscriptions;
import com.selnovio.utils.usb.USBMonitor;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PowermeterMeasurementPanelViewModel implements UserInteractionBlocker {

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Lock that serializes device calls from the polling thread, the parameter observer, the
     * download task and onDisconnected. A reading, a setting change and a download therefore never
     * interleave, and the device is nulled only between readings.
     */
    private Object mSync = new Object();
    /**
     * Current meter; null means disconnected. The polling loop keeps running only while this is
     * non-null.
     */
    private PowermeterDevice mPowermeterDevice;
    /**
     * Bound to the looper of the constructing thread. Worker threads post connection results,
     * disconnects and result broadcasts through it, so those run on that thread.
     */
    private final Handler handler = new Handler();
    public Subscriptions subscriptions = new Subscriptions();
    private PowerMeterStorage mPowerMeterStorage;

    /**
     * Wires the USB callbacks, subscribes one observer to the parameter observables, and fills the
     * date range, prefixes and starting number from storage.
     */
    public PowermeterMeasurementPanelViewModel(Context context, BluetoothManager bluetoothManager, UserInteractionBlocker interactionBlocker, DialogDateAsker dialogDateAsker) {
        mContext = context;
        mBluetoothManager = bluetoothManager;
        mInteractionBlocker = interactionBlocker;
        mDialogDateAsker = dialogDateAsker;
        mPowerMeterStorage = Application.current().getStorageProvider().providePowerMeterStorage();

        // A USB connect opens the meter via connectByUsb, and a USB disconnect clears the panel
        // without an error toast. Attach, cancel and detach events are ignored here.
        mPowerMeterUsbAttach = new PowerMeterUsbAttach(context.getApplicationContext(), new USBMonitor.OnDeviceConnectListener() {

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                onDisconnected(false);
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                connectByUsb(device);
            }

            @Override
            public void onAttach(UsbDevice device) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDettach(UsbDevice device) {
            }
        });

        // One shared observer serves all of these and tells them apart by comparing the observable
        // reference.
        WavelengthSelectedPosition.subscribe(parametersControlsObserver);
        ModeSelectedPosition.subscribe(parametersControlsObserver);

        ThresholdMin.subscribe(parametersControlsObserver);
        ThresholdMax.subscribe(parametersControlsObserver);

        // Dates are stored as epoch milliseconds and shown as yyyy-MM-dd by timeToText.
        DownloadResultsDateFromText.set(timeToText(mPowerMeterStorage.getDownloadFromDate()));
        DownloadResultsDateToText.set(timeToText(mPowerMeterStorage.getDownloadToDate()));

        FilePrefix1Text.set(mPowerMeterStorage.getPrefix1());
        // Position 0 means date mode and position 1 means text mode. getNameFile, the save handler
        // and the observer all rely on this order.
        FilePrefix2Item.setArray(new StringViewModel[]{
                new StringViewModel(context.getString(R.string.date)),
                new StringViewModel(context.getString(R.string.text))
        });
        // The position is set before the observer subscribes, so the starting-number field's
        // enabled state is set by hand just below instead of by the observer.
        FilePrefix2SelectedPosition.set(mPowerMeterStorage.isPrefix2DateEnable() ? 0 : 1);
        FilePrefix2SelectedPosition.subscribe(parametersControlsObserver);
        IsEnableFileStartingNumber.set(!mPowerMeterStorage.isPrefix2DateEnable());
        FileStartingNumber.set(String.valueOf(mPowerMeterStorage.getStartingNumber()));

        // An attached USB meter switches the selection to USB and asks the USB helper to open it.
        // A successful open comes back through onConnect and connectByUsb.
        subscriptions.add(BroadcastCommands.PowerMeterUsbAttach.weakSubscribe((sender, data, parameters) -> {
            IsBluetoothSelected.set(false);
            IsUsbSelected.set(true);
            mPowerMeterUsbAttach.onAttachOpmUsbScope(mContext);
        }));

        // Stores the first prefix and the date/text choice from the panel. Example in text mode:
        // with the field at "7", storage gets 8 and the field then reads "8", so the next created
        // file name ends in 8.
        subscriptions.add(BroadcastCommands.SaveFilePrefixPowerMeter.weakSubscribe((sender, data, parameters) -> {
            mPowerMeterStorage.savePrefix1(FilePrefix1Text.get());
            mPowerMeterStorage.savePrefix2DateEnable(FilePrefix2SelectedPosition.get() == 0);
            if (!mPowerMeterStorage.isPrefix2DateEnable()) {
                // Text that is not a whole number counts as 0. The number advances only in text
                // mode, and the field is refreshed from storage.
                mPowerMeterStorage.saveStartingNumber(NumberUtils.toInt(FileStartingNumber.get()) + 1);
                FileStartingNumber.set(String.valueOf(mPowerMeterStorage.getStartingNumber()));
            }

        }));
    }

    /**
     * Unregisters the USB monitor; MainActivity calls it when it is destroyed.
     */
    public void release() {
        mPowerMeterUsbAttach.unregister();
    }

    /**
     * Casts the view's context to MainActivity, so the command only works for views hosted in that
     * activity.
     */
    public final Command ShowMenu = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            ((MainActivity) arg0.getContext()).showDrawer(true);
        }
    };

    /**
     * Enabled once a Bluetooth device has been chosen, or as soon as USB is selected.
     */
    public final BooleanObservable IsConnectEnabled = new BooleanObservable(false);
    public final BooleanObservable IsBluetoothSelected = new BooleanObservable(true);
    public final BooleanObservable IsUsbSelected = new BooleanObservable(false);

    public final StringObservable NameBluetoothDevice = new StringObservable();

    /**
     * When Bluetooth is on, this turns USB off. Re-applying the remembered device makes the
     * connect button follow whether a device is chosen.
     */
    public final Command IsBluetoothSelectedChange = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            if (IsBluetoothSelected.get()) {
                IsUsbSelected.set(false);
            }
            setNameBluetoothDevice(mBluetoothDevice);
        }
    };
    public final Command BluetoothSettingCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            showBluetoothSettingsDialog();
        }
    };

    /**
     * Enables connect without a chosen device, since USB opening goes through the USB helper.
     */
    public final Command IsUsbSelectedChange = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            if (IsUsbSelected.get()) {
                IsBluetoothSelected.set(false);
            }
            IsConnectEnabled.set(true);
        }
    };

    public final BooleanObservable IsConnected = new BooleanObservable(false);
    public final StringObservable ConnectedDevice = new StringObservable();
    /**
     * Connecting requires the OTDR engine to be loaded. Otherwise a toast is shown and storage
     * permission is requested if missing; the cast requires mContext to be an Activity.
     */
    public final Command ConnectCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {

            if (OtdrMeasEngine.isLoaded()) {
                if (IsBluetoothSelected.get()) {
                    connectByBluetooth();
                } else {
                    mPowerMeterUsbAttach.onAttachOpmUsbScope(mContext);
                }
            } else {
                Toast.makeText(mContext, R.string.otdr_package_wasnt_loaded, Toast.LENGTH_SHORT).show();
                if (!AppPerms.hasStoragePermission(mContext)) {
                    AppPerms.requestStoragePermission((Activity) mContext);
                }
            }
        }
    };

    public final Command DisconnectCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            onDisconnected(false);
        }
    };

    public final BooleanObservable IsReadPower = new BooleanObservable(false);

    /**
     * Absolute mode sends the power. Relative mode sends the loss plus the reference level in the
     * third slot. Example: lastPower -20.456 and ref -3.0 give loss "-17.46" and ref "-3.00".
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    public final Command SaveResultCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            String wlength = WavelengthItem.get(WavelengthSelectedPosition.get()).Value.get();
            boolean isUnitChange = ChangeUnitSelected.get();

            String powerValue = null;
            String poverLossValue = null;
            String refLevelValue = null;

            if (!isUnitChange) {
                // Without a reading yet, powerValue stays null and is sent as null.
                if (lastPower != null) {
                    powerValue = String.format(Locale.US, "%.2f", lastPower);
                }
            } else {
                double refValue = PowerMeterDeviceSettings.getRefLevelForWave(mContext, ConnectedDevice.get(), wlength);
                refLevelValue = String.format(Locale.US, "%.2f", refValue);

                if (lastPower != null) {
                    double poverLoss = lastPower - refValue;
                    poverLossValue = String.format(Locale.US, "%.2f", poverLoss);
                }
            }

            // In relative mode the reference level is sent in place of the absolute power
            BroadcastCommands.SaveDataOpm.send(this, wlength, poverLossValue, isUnitChange ? refLevelValue : powerValue);
        }
    };

    public final ArrayListObservable<StringViewModel> WavelengthItem = new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable WavelengthSelectedPosition = new IntegerObservable(0);

    public final ArrayListObservable<StringViewModel> ModeItem = new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable ModeSelectedPosition = new IntegerObservable(0);

    /**
     * Stores the latest reading as the reference for this device name and wavelength. Relative
     * mode later subtracts it. Nothing is stored before the first reading.
     */
    public final Command SetRefLevelCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            String wlength = WavelengthItem.get(WavelengthSelectedPosition.get()).Value.get();
            if (lastPower != null) {
                PowerMeterDeviceSettings.saveRefLevelForWave(mContext, mPowermeterDevice.getName(), wlength, lastPower);
            }
        }
    };

    /**
     * False shows absolute dBm and nW with threshold colouring. True shows loss in dB against the
     * reference, always in white.
     */
    public BooleanObservable ChangeUnitSelected = new BooleanObservable(false);
    public final Command ChangeUnitCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            ChangeUnitSelected.set(!ChangeUnitSelected.get());
        }
    };

    public final BooleanObservable ThresholdChecked = new BooleanObservable(false);
    /**
     * The text defaults match the parsed doubles below, so the first colouring works before either
     * field is edited.
     */
    public final StringObservable ThresholdMin = new StringObservable("-55");
    public final StringObservable ThresholdMax = new StringObservable("10");

    /**
     * Parsed copies used by getColorThresholdColor. A null bound is skipped there and only the
     * other bound is checked.
     */
    private Double thresholdMinValue = -55d;
    private Double thresholdMaxValue = 10d;

    public final BooleanObservable IsDownloadResults = new BooleanObservable(false);
    public final BooleanObservable DateDownloadResultsChecked = new BooleanObservable(false);
    /**
     * Persists whether downloads are limited to the chosen date range.
     */
    public final Command DateDownloadResultsCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            mPowerMeterStorage.saveDownloadDateIsEnable(DateDownloadResultsChecked.get());
        }
    };

    public final StringObservable DownloadResultsDateFromText = new StringObservable();
    public final Command DateDownloadResultsFromCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            long from = mPowerMeterStorage.getDownloadFromDate();
            long to = mPowerMeterStorage.getDownloadToDate();
            // Offers the stored start date as the initial choice and passes the stored end date in
            // the maximum position, so the start cannot be picked after the end.
            mDialogDateAsker.askForDate(from, -1, to, (year, month, dayOfMonth) -> {
                Calendar mCalendar = Calendar.getInstance();
                // The start date is set to 00:00:00 so the whole chosen day falls inside the range.
                mCalendar.set(year, month, dayOfMonth, 0, 0, 0);

                mPowerMeterStorage.saveDownloadFromDate(mCalendar.getTimeInMillis());
                DownloadResultsDateFromText.set(timeToText(mCalendar.getTimeInMillis()));
            });

        }
    };

    public final StringObservable DownloadResultsDateToText = new StringObservable();
    public final Command DateDownloadResultsToCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            long from = mPowerMeterStorage.getDownloadFromDate();
            long to = mPowerMeterStorage.getDownloadToDate();
            // The end date is bounded below by the stored start and above by now. It is set to
            // 23:59:59 so the whole last day is included.
            mDialogDateAsker.askForDate(to, from, System.currentTimeMillis(), (year, month, dayOfMonth) -> {
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.set(year, month, dayOfMonth, 23, 59, 59);

                mPowerMeterStorage.saveDownloadToDate(mCalendar.getTimeInMillis());
                DownloadResultsDateToText.set(timeToText(mCalendar.getTimeInMillis()));
            });
        }
    };

    public final Command DownloadResultsCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            // A fresh AsyncTask runs per click, because an AsyncTask instance can execute only
            // once.
            new DownloadResultsFromDevice().execute();
        }
    };

    /**
     * Without storage permission, the first click only requests it; the file is requested on a
     * later click. With no device connected, the serial number is sent as an empty string.
     */
    public final Command CreateFileCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            if (!AppPerms.hasStoragePermission(mContext)) {
                AppPerms.requestStoragePermission((Activity) mContext);
            } else {
                String serialNumber = mPowermeterDevice != null ? mPowermeterDevice.getSerialNumber() : "";
                BroadcastCommands.CreateFilePowerMeter.send(this, getNameFile(), serialNumber);
            }
        }
    };

    public final Command OpenFileCommand = new Command() {
        @Override
        public void Invoke(View arg0, Object... arg1) {
            if (!AppPerms.hasStoragePermission(mContext)) {
                AppPerms.requestStoragePermission((Activity) mContext);
            } else {
                BroadcastCommands.OpenFilePowerMeter.send(this);
            }
        }
    };

    public final StringObservable FilePrefix1Text = new StringObservable();
    public final ArrayListObservable<StringViewModel> FilePrefix2Item = new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable FilePrefix2SelectedPosition = new IntegerObservable(0);
    public BooleanObservable IsEnableFileStartingNumber = new BooleanObservable(false);
    public final StringObservable FileStartingNumber = new StringObservable();
    private final UserInteractionBlocker mInteractionBlocker;
    private DialogDateAsker mDialogDateAsker;
    private final PowerMeterUsbAttach mPowerMeterUsbAttach;

    /**
     * Wavelength and mode changes are pushed to the device under mSync so they never overlap a
     * reading. A mode change rebuilds the wavelength list, which sets the wavelength position to 0
     * and can come back here to set that wavelength on the device.
     */
    private final Observer parametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> args) {

            if (observable == WavelengthSelectedPosition) {
                if (mPowermeterDevice != null) {
                    int selected = WavelengthSelectedPosition.get();
                    synchronized (mSync) {
                        mPowermeterDevice.setWavelength(selected);
                    }
                }
            }

            if (observable == ModeSelectedPosition) {
                if (mPowermeterDevice != null) {
                    synchronized (mSync) {
                        mPowermeterDevice.setMode(ModeSelectedPosition.get());
                    }
                    updateWavelengthList();
                }
            }

            if (observable == ThresholdMin) {
                thresholdMinValue = NumberUtils.toObjectDouble(ThresholdMin.get());
            }

            if (observable == ThresholdMax) {
                thresholdMaxValue = NumberUtils.toObjectDouble(ThresholdMax.get());
            }

            // Date mode (position 0) disables the starting number, and text mode enables it.
            if (observable == FilePrefix2SelectedPosition) {
                IsEnableFileStartingNumber.set(FilePrefix2SelectedPosition.get() != 0);
            }
        }
    };

    /**
     * Binds a BluetoothConnectionSettingsViewModel into a titleless dialog. Tapping a device
     * closes the dialog and records the device, which enables connect.
     */
    private void showBluetoothSettingsDialog() {
        final Dialog dialog = new Dialog(mContext);
        BluetoothConnectionSettingsViewModel mBluetoothModel = new BluetoothConnectionSettingsViewModel(mBluetoothManager) {
            @Override
            protected void onDeviceClick(BluetoothDevice mBluetoothDevice) {
                dialog.dismiss();
                setNameBluetoothDevice(mBluetoothDevice);
            }
        };
        mBluetoothModel.Cancel = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                dialog.cancel();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AndroidBindingUtils.inflateAndBind(dialog, mContext, R.layout.bluetooth_connection_settings_dialog, mBluetoothModel);
        dialog.show();
    }

    private void setNameBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
        // A device named "Meter" shows "(Meter)". Null clears the text and disables connect.
        NameBluetoothDevice.set(this.mBluetoothDevice != null ? String.format("(%1$s)", this.mBluetoothDevice.getName()) : "");
        IsConnectEnabled.set(this.mBluetoothDevice != null);
    }

    /**
     * Formats with the default locale and time zone, so the shown day follows the device settings.
     */
    private String timeToText(long time) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);

        String stringFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(stringFormat, Locale.getDefault());
        return sdf.format(mCalendar.getTimeInMillis());
    }

    /**
     * Date mode puts a second-resolution timestamp (yyyyMMddHHmmss) before prefix1. Text mode
     * appends the starting number to prefix1; for example, prefix "cable" with number "12" gives
     * "cable12".
     */
    private String getNameFile() {
        String prefix1 = FilePrefix1Text.get();
        boolean prefix2 = FilePrefix2SelectedPosition.get() == 0;
        String startingNumber = String.valueOf(FileStartingNumber.get());

        if (prefix2) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String dateStr = fmt.format(new Date());
            return dateStr + prefix1;

        } else {
            return prefix1 + startingNumber;
        }
    }

    /**
     * Interaction is blocked while a worker thread opens the meter, since connect blocks. The
     * result is handled on the handler thread, and unblocking follows in both outcomes. This
     * expects mBluetoothDevice to have been chosen in the settings dialog.
     */
    private void connectByBluetooth() {
        blockInteraction();
        new Thread(() -> {
            // The device is assigned before connect returns. On failure it stays set until
            // onDisconnected(true) disconnects it and nulls it.
            mPowermeterDevice = new FxBluetoothDevice(mContext, mBluetoothDevice.getAddress());
            boolean connected = mPowermeterDevice.connect();
            handler.post(() -> {
                if (connected) {
                    onConnected();
                } else {
                    onDisconnected(true);
                }
                unblockInteraction();
            });

        }).start();
    }

    /**
     * Same flow as Bluetooth, but the meter class is chosen from the USB vendor id.
     */
    private void connectByUsb(UsbDevice device) {
        blockInteraction();
        new Thread(() -> {
            // UPM series meters are recognized by their USB vendor id
            if (device.getVendorId() == 1240) {
                mPowermeterDevice = new UpmUsbDevice(mContext, device);
            } else {
                mPowermeterDevice = new FxUsbDevice(mContext, device);
            }
            boolean connected = mPowermeterDevice.connect();
            handler.post(() -> {
                if (connected) {
                    onConnected();
                } else {
                    onDisconnected(true);
                }
                unblockInteraction();
            });

        }).start();
    }

    /**
     * Runs on the handler thread after a successful connect. Only meters that can read power get
     * the lists, a settings entry and polling. Download availability is set independently.
     */
    private void onConnected() {
        ConnectedDevice.set(mPowermeterDevice.getName());
        IsConnected.set(true);

        IsReadPower.set(mPowermeterDevice.isAvailableReadPower());
        if (IsReadPower.get()) {
            // Modes are loaded before wavelengths because a mode change rebuilds the wavelength
            // list anyway; the explicit rebuild after it then fixes the final list.
            updateModeList();
            updateWavelengthList();
            // Creates the per-device settings entry keyed by device name; the reference-level
            // reads and writes use that same name.
            PowerMeterDeviceSettings.createSettingForOpmDevice(mContext, ConnectedDevice.get());
            startReadPower();
        }
        IsDownloadResults.set(mPowermeterDevice.isAvailableDownloadResult());
    }

    /**
     * Rebuilds the mode choices from the device and resets the selection to the first entry. It
     * does nothing when no device is connected.
     */
    private void updateModeList() {
        if (mPowermeterDevice != null) {
            String[] listMode = mPowermeterDevice.getListMode();
            StringViewModel[] modes = new StringViewModel[listMode.length];
            for (int i = 0; i < listMode.length; i++) {
                modes[i] = new StringViewModel(listMode[i]);
            }
            ModeItem.setArray(modes);
            ModeSelectedPosition.set(0);
        }
    }

    private void updateWavelengthList() {
        if (mPowermeterDevice != null) {
            String[] listWavelength = mPowermeterDevice.getListWavelength();
            StringViewModel[] waves = new StringViewModel[listWavelength.length];
            for (int i = 0; i < listWavelength.length; i++) {
                waves[i] = new StringViewModel(listWavelength[i]);
            }
            WavelengthItem.setArray(waves);
            WavelengthSelectedPosition.set(0);
        }
    }

    /**
     * Disconnects and nulls the device under mSync so the polling loop sees null after its current
     * reading. It then resets every panel value, and the empty broadcast with colour -1 clears the
     * result display. Calling it again after the device is already null only repeats the reset.
     */
    private void onDisconnected(boolean isShowError) {
        synchronized (mSync) {
            if (mPowermeterDevice != null) {
                mPowermeterDevice.disconnect();
                mPowermeterDevice = null;
            }
        }

        ConnectedDevice.set("");
        IsConnected.set(false);
        IsReadPower.set(false);

        WavelengthItem.clear();
        WavelengthSelectedPosition.set(0);

        ModeItem.clear();
        ModeSelectedPosition.set(0);

        lastPower = null;
        IsDownloadResults.set(false);
        if (isShowError) {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
        BroadcastCommands.UpdateResultOpm.send(this, "", -1, "", "");
    }

    /**
     * Polls every 500 ms on its own thread. updateViewReadPower runs inside the lock, so the
     * device cannot be nulled between reading and formatting. An interrupted sleep is only logged
     * and polling continues.
     */
    private void startReadPower() {
        new Thread(() -> {
            // The loop ends once onDisconnected sets the device to null under mSync, and the final
            // post then resets the panel again without an error toast; a failed reading ends it at
            // once with the error post.
            while (mPowermeterDevice != null) {
                try {
                    synchronized (mSync) {
                        if (mPowermeterDevice != null) {
                            lastPower = mPowermeterDevice.readPower().getCurrentPower();
                        }
                        updateViewReadPower();
                    }
                    Thread.sleep(500);
                } catch (PowermeterReadException ex) {
                    handler.post(() -> onDisconnected(true));
                    return;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            handler.post(() -> onDisconnected(false));
        }).start();
    }

    /**
     * Runs on the polling thread and builds all display strings there. Only the broadcast is
     * posted to the handler thread.
     */
    private void updateViewReadPower() {
        if (mPowermeterDevice == null)
            return;

        int textColor;
        String mainInfo;
        String extraInfo;
        String refLevelText;

        if (!ChangeUnitSelected.get()) {
            textColor = getColorThresholdColor();

            if (lastPower != null) {
                mainInfo = String.format(Locale.getDefault(), "%.2f", lastPower) + "dBm";

                // pow(10, dBm/10) gives milliwatts, and times 1e6 gives nanowatts. Example: -30
                // dBm gives 0.001 mW, shown as "1000.00nW".
                double pwr = Math.pow(10, lastPower / 10) * 1e6;
                extraInfo = String.format(Locale.getDefault(), "%.2f", pwr) + "nW";
            } else {
                mainInfo = "--.--dBm";
                extraInfo = "--.--nW";
            }
            refLevelText = "";

        } else {
            // Stays 0 when the wavelength list is empty, and the loss then equals the raw power.
            double refLevel = 0;
            try {
                String wlength = WavelengthItem.get(WavelengthSelectedPosition.get()).Value.get();
                refLevel = PowerMeterDeviceSettings.getRefLevelForWave(mContext, ConnectedDevice.get(), wlength);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (lastPower != null) {
                // Example: a reading of -20 with a reference of -5 shows "-15.00dB" as the main
                // value and "-20.00dB" as the extra value.
                double totalLoss = lastPower - refLevel;
                mainInfo = String.format(Locale.getDefault(), "%.2f", totalLoss) + "dB";
                extraInfo = String.format(Locale.getDefault(), "%.2f", lastPower) + "dB";
            } else {
                mainInfo = "--.--dB";
                extraInfo = "--.--dB";
            }
            refLevelText = String.format(Locale.getDefault(), "%.2f", refLevel) + "dB";
            textColor = Color.WHITE;

        }
        handler.post(() -> BroadcastCommands.UpdateResultOpm.send(this, mainInfo, textColor, extraInfo, refLevelText));
    }

    /**
     * White when thresholds are off. Otherwise the colour is red unless the reading lies strictly
     * between the bounds. With the defaults -55 and 10, a reading of -20 is green, exactly -55 is
     * red, and no reading is red.
     */
    private int getColorThresholdColor() {
        int textColor = Color.WHITE;
        if (ThresholdChecked.get()) {
            textColor = Color.RED;
            if (lastPower != null) {
                if (thresholdMinValue != null && thresholdMaxValue != null) {
                    if (lastPower > thresholdMinValue && lastPower < thresholdMaxValue) {
                        textColor = Color.GREEN;
                    }
                } else if (thresholdMinValue != null) {
                    if (lastPower > thresholdMinValue) {
                        textColor = Color.GREEN;
                    }
                } else if (thresholdMaxValue != null && lastPower < thresholdMaxValue) {
                    textColor = Color.GREEN;
                }
            }
        }
        return textColor;
    }

    /**
     * Delegates to the blocker passed to the constructor, so this view model and its owner share
     * one blocked state.
     */
    @Override
    public void blockInteraction() {
        mInteractionBlocker.blockInteraction();
    }

    @Override
    public void unblockInteraction() {
        mInteractionBlocker.unblockInteraction();
    }

    @Override
    public boolean isBlockInteraction() {
        return mInteractionBlocker.isBlockInteraction();
    }

    /**
     * Wraps one label in an observable so binding lists can show it. Wavelength labels are read
     * back from Value for reference-level lookups.
     */
    public class StringViewModel {
        public final StringObservable Value = new StringObservable();

        public StringViewModel(String value) {
            this.Value.set(value);
        }
    }

    /**
     * Written by the polling thread and read by commands on the UI thread. Null means no reading
     * since the last connect or disconnect.
     */
    private Double lastPower;

    /**
     * Blocks interaction first, then downloads under mSync so polling pauses meanwhile. Any
     * exception turns into an empty string. The result is broadcast and interaction unblocked on
     * the UI thread.
     */
    private class DownloadResultsFromDevice extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            blockInteraction();
        }

        @Override
        protected String doInBackground(String... data) {
            synchronized (mSync) {
                // Stored milliseconds are truncated to whole seconds and cast to int; for example,
                // 86,399,999 ms becomes 86,399.
                int from = (int) TimeUnit.MILLISECONDS.toSeconds(mPowerMeterStorage.getDownloadFromDate());
                int to = (int) TimeUnit.MILLISECONDS.toSeconds(mPowerMeterStorage.getDownloadToDate());
                try {
                    return mPowermeterDevice.resultsDownload(mPowerMeterStorage.isDownloadDateIsEnable(), from, to);
                } catch (Exception e) {
                    return "";
                }
            }
        }

        @Override
        protected void onPostExecute(String data) {
            BroadcastCommands.PowermeterDownloadResults.send(PowermeterMeasurementPanelViewModel.this, data);
            unblockInteraction();
        }
    }

    /**
     * Asks for a date with a selected value and limits, and answers through Callback. The panel
     * passes the received month straight to Calendar.set, which treats months as zero-based.
     */
    public interface DateAsker {
        void askForDate(long selectedDate, long minDate, long maxDate, Callback callback);

        interface Callback {
            void onDateReceived(int year, int month, int dayOfMonth);
        }
    }
}
