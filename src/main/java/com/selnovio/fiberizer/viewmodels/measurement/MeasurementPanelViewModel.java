/*
 * Drives the OTDR measurement panel as a data-bound view model. It connects to the instrument over
 * Bluetooth, Wi-Fi, USB or Bluetooth PAN through OtdrDeviceConnectingHelper and OtdrMeasEngine,
 * and mirrors the engine's wavelength, range, pulse, time and resolution choices into observables.
 * It runs averaged (manual, auto, V-Scout), live and light-source (OLS) measurements on worker
 * threads, which hand results back through the main-thread Handler or runOnUiThread and stop when
 * MeasureStop clears the static resumeLive, resumeAver or resumeOls flags. Run checks input power
 * and connection quality, writes settings to the engine and broadcasts NewStartMeasurement; a
 * ResolutionStartMeasurement broadcast received here then dispatches to the routine for each mode.
 * The constructor registers engine listeners and a USB monitor, and release() must remove them.
 */
package com.selnovio.fiberizer.viewmodels.measurement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.DeserializationException;
import com.selnovio.fiberizer.DocumentsList;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.storage.MeasurementStorage;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.storage.models.AnalysisThreshold;
import com.selnovio.fiberizer.storage.models.Span;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.BluetoothConnectionSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.ScreenItem;
import com.selnovio.fiberizer.viewmodels.setting.SettingScreenItem;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.gui.ConnectionQualityDialog;
import com.selnovio.gui.InputPowerContinueDialog;
import com.selnovio.gui.InputPowerMeasurementDialog;
import com.selnovio.gui.SpanDialog;
import com.selnovio.gui.VeexAskBeforeMeasurementDialog;
import com.selnovio.gui.layout.ExpandableLayoutItem;
import com.selnovio.otdrmeasengine.OpxboxUsbAttach;
import com.selnovio.otdrmeasengine.OtdrDeviceConnectingHelper;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.otdrmeasengine.listeners.DeviceConnectionListener;
import com.selnovio.otdrmeasengine.listeners.MeasurementListener;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;
import com.selnovio.utils.usb.USBMonitor;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class MeasurementPanelViewModel implements UserInteractionBlocker {
    /**
     * Number of characters of the engine log written to the verbose log when an averaged
     * measurement fails.
     */
    private static final int REFLECT_LOG_LENGTH_TO_OUTPUT = 1500;

    /**
     * Start modes carried by the NewStartMeasurement and ResolutionStartMeasurement broadcasts;
     * resolutionStartMeasurement maps 0 to the averaged run, 1 to the light source and 2 to live
     * mode.
     */
    public static final int START_STANDART_MODE = 0;
    public static final int START_OLS_MODE = 1;
    public static final int START_LIVE_MODE = 2;

    /**
     * Measurement types in the same order as ModeItem (manual, auto, V-Scout), so
     * ModeSelectedPosition can be used as one directly; getObtainLink turns each into a count of
     * parameter sets.
     */
    private static final int MEASURE_STANDART = 0;
    private static final int MEASURE_AUTO = 1;
    private static final int MEASURE_VSCOUT = 2;

    /**
     * Fallback Wi-Fi target used until preferences or the IP dialog replace it; the port is also
     * used for Bluetooth PAN connections.
     */
    private static final int DEFAULT_IP_PORT = 1500;
    private static final String DEFAULT_IP_ADDRESS = "192.168.1.1";
    /**
     * OPX-BOXe also contains OPX-BOX, so getIpAddressAndPort tests the shorter prefix first and
     * the longer one only inside that branch.
     */
    private static final String DEFAULT_PREFIX_OPXBOX = "OPX-BOX";
    private static final String DEFAULT_PREFIX_NEW_OPXBOX = "OPX-BOXe";

    /**
     * Held by measureWavelength for the whole of each parameter-set measurement; other code that
     * locks this public object waits until that set finishes.
     */
    public static Object sync = new Object();

    /**
     * Serialises Run invocations, so two taps cannot both pass the blocked-interaction check
     * before either of them blocks.
     */
    private Object runLock = new Object();

    /**
     * When present, every block and unblock request goes to it; when null, the view model keeps
     * the state in the InterfaceBlocked observable.
     */
    private final UserInteractionBlocker userInteractionBlocker;

    /**
     * Static and written from several threads. isGoodInputPower sets it from the engine's report
     * and the continue dialog sets it from the user's answer; while it is false, runMeasure,
     * asyncMeasure and the polling loop skip input power checks.
     */
    private static boolean isSupportInputPower = false;
    /**
     * Loop flags for the live, averaged and light-source worker threads. Each loop runs while its
     * flag is true, and the MeasureStop broadcast clears them to end the run.
     */
    public volatile static boolean resumeLive = false;
    public volatile static boolean resumeAver = false;
    public volatile static boolean resumeOls = false;

    private Activity context;
    private List<WaveSetting> listWaveSetting;
    private List<OlsWaveSetting> listOlsWaveSetting;
    private String realtime;
    private MeasurementStorage mMeasurementStorage;

    /**
     * Created in the constructor, so it posts to the thread that built the view model; observable
     * updates from worker threads go through it or through runOnUiThread.
     */
    private final Handler handler;

    /**
     * Turned on when a fix is stored and GPS tagging is enabled in storage, and off when both
     * location providers are disabled.
     */
    public final BooleanObservable EnabledGPSChecked = new BooleanObservable(false);
    public final IntegerObservable BatteryImage = new IntegerObservable();
    public final BooleanObservable IsSystemLogToProvide = new BooleanObservable(false);
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);
    /**
     * Volatile because the battery polling thread reads it to decide when to stop.
     */
    public volatile BooleanObservable IsConnected = new BooleanObservable(false);
    public final StringObservable RunLiveText = new StringObservable("");
    public final StringObservable OtdrName = new StringObservable("");
    public final StringObservable OtdrError = new StringObservable("");
    public final ArrayListObservable<StringViewModel> ConnectionTypeItem =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable ConnectionTypePosition = new IntegerObservable();
    public final StringObservable NameDevice = new StringObservable();
    public final BooleanObservable EditConnectionTypeVisibility = new BooleanObservable(false);
    public final BooleanObservable IsMeasuring = new BooleanObservable(false);
    public final BooleanObservable IsOlsMeasuring = new BooleanObservable(false);
    /**
     * Shows the light-source section; set when the engine reports at least one laser and cleared
     * on a normal disconnect.
     */
    public final BooleanObservable IsShowOlsMode = new BooleanObservable(false);

    /* Measurement controls */
    public final StringObservable RefractiveIndexText = new StringObservable("");
    public final StringObservable DispersionIndexText = new StringObservable("");
    public final BooleanObservable IsAutoMode = new BooleanObservable();
    public final ArrayListObservable<StringViewModel> ModeItem =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable ModeSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> PonTypeItem =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable PonTypeSelectedPosition = new IntegerObservable();
    public final BooleanObservable ShowSplitter = new BooleanObservable(false);
    public final ArrayListObservable<StringViewModel> FirstSplitterItem =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable FirstSplitterSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> SecondSplitterItem =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable SecondSplitterSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> Wavelengths =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable WavelengthSelectedPosition = new IntegerObservable();
    public final ObjectObservable DistanceName = new ObjectObservable("");
    public final ArrayListObservable<StringViewModel> DistanceRanges =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable DistanceRangeSelectedPosition = new IntegerObservable();
    public final ObjectObservable PulseWidthName = new ObjectObservable("");
    public final ArrayListObservable<StringViewModel> PulseWidths =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable PulseWidthSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> MeasurementTimes =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable MeasurementTimeSelectedPosition = new IntegerObservable();
    public final ObjectObservable ResolutionName = new ObjectObservable("");
    public final ArrayListObservable<StringViewModel> Resolutions =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable ResolutionSelectedPosition = new IntegerObservable();
    public final BooleanObservable IsOptimizedDeadZoneChecked = new BooleanObservable();
    public final BooleanObservable IsConnectEnabled = new BooleanObservable();

    public final BooleanObservable IsOlsModulationOnSelected = new BooleanObservable(false);

    public final StringObservable DeviceSerialNumber = new StringObservable("");

    /**
     * When the engine library is loaded, starts a connection for the chosen type and resets the
     * PON settings; otherwise shows a toast and, if storage access is missing, asks for it.
     */
    public final Command Connect = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            if (OtdrMeasEngine.isLoaded()) {
                startAsyncConnection();
                updatePonParams();
            } else {
                Toast.makeText(context, R.string.otdr_package_wasnt_loaded, Toast.LENGTH_SHORT).show();
                if (!AppPerms.hasStoragePermission(context)) {
                    AppPerms.requestStoragePermission(context);
                }
            }
        }
    };

    public final StringObservable Battr = new StringObservable();

    /**
     * Ignored unless a device is connected and no averaged or live measurement is running.
     */
    public final Command StartOLS = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            if (IsConnected.get() && !IsMeasuring.get()) {
                BroadcastCommands.NewStartMeasurement.send(this, START_OLS_MODE);
            }
        }
    };

    public final Command Disconnect = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            otdrDisconnected();
        }
    };

    /**
     * Assumes the sender view sits in MainActivity; any other host makes the cast throw
     * ClassCastException.
     */
    public final Command ShowMenu = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            ((MainActivity) sender.getContext()).showDrawer(true);
        }
    };

    /**
     * Stores the settings screen and its measurement page as the start screen, then asks
     * MainActivity to redraw its current screen so that page opens.
     */
    public final Command GoToAnalysisThresholds = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            StartScreenStorage startScreenStorage = Application.current().getStorageProvider().provideStartScreenStorage();
            startScreenStorage.saveStartScreen(ScreenItem.SETTING.position());
            startScreenStorage.saveStartSettingScreen(SettingScreenItem.MEASUREMENT.position());

            MainActivity activity = (MainActivity) sender.getContext();
            activity.showCurrentScreen();
        }
    };

    /**
     * The lock plus the blocked check stop a second run while the first is being prepared;
     * interaction stays blocked until the run chain unblocks it. The button with id run starts an
     * averaged measurement, and any other sender starts live mode.
     */
    public final Command Run = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            synchronized (runLock) {
                if (IsConnected.get() && !isBlockInteraction()) {
                    blockInteraction();
                    runMeasure(sender.getId() == R.id.run ? START_STANDART_MODE : START_LIVE_MODE);
                }
            }
        }
    };

    /**
     * Bluetooth keeps the last chosen device and enables Connect only if a device name is known.
     * Wi-Fi and USB always enable Connect and clear the label, and USB hides the edit button
     * because it has no settings. PAN probes the bt-pan interface.
     */
    private final Observer connectionTypePosition = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> collection) {
            if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH.getPosition()) {
                EditConnectionTypeVisibility.set(true);
                setNameBluetoothDevice(null);
            } else if (ConnectionTypePosition.get() == ConnectionType.WIFI.getPosition()) {
                EditConnectionTypeVisibility.set(true);
                IsConnectEnabled.set(true);
                NameDevice.set("");
            } else if (ConnectionTypePosition.get() == ConnectionType.USB.getPosition()) {
                EditConnectionTypeVisibility.set(false);
                IsConnectEnabled.set(true);
                NameDevice.set("");
            } else if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH_PAN.getPosition()){
                EditConnectionTypeVisibility.set(true);
                NameDevice.set("");
                checkBluetoothPAN();
            }
        }
    };

    /**
     * Passes the checkbox value to the connecting helper, which uses it to decide whether a log is
     * kept when connecting fails.
     */
    private final Observer systemLogToProvider = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> collection) {
            otdrDeviceConnectingHelper.setLogOnFail(IsSystemLogToProvide.get());
        }
    };

    private String ipAddress;
    private int ipPort;
    private String bluetoothAddress;
    private String bluetoothDeviceName;

    private final Subscriptions subscriptions = new Subscriptions();

    /**
     * Pushes a user's control change to the engine. It returns early while values are being loaded
     * from the engine or when no device is connected, so loading cannot echo settings back or
     * loop.
     */
    private final Observer measurementParametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> collection) {
            if (settingUiFromOtdr) return;
            if (!IsConnected.get()) return;

            try {
                // Selecting a wavelength only refreshes the index text fields from that wave's
                // stored values; the engine's wavelength is chosen per wave when the measurement
                // is configured.
                if (observable == WavelengthSelectedPosition) {
                    setViewDataForWaveSettings(WavelengthSelectedPosition.get());
                } else if (observable == DistanceRangeSelectedPosition) {
                    OtdrMeasEngine.setOtdrSelectedDistanceRangeIndex(DistanceRangeSelectedPosition.get());
                } else if (observable == PulseWidthSelectedPosition) {
                    OtdrMeasEngine.setOtdrSelectedPulseWidthIndex(PulseWidthSelectedPosition.get());
                } else if (observable == MeasurementTimeSelectedPosition) {
                    OtdrMeasEngine.setOtdrSelectedMeasurementTimeIndex(MeasurementTimeSelectedPosition.get());
                } else if (observable == ResolutionSelectedPosition) {
                    OtdrMeasEngine.setOtdrSelectedResolutionIndex(ResolutionSelectedPosition.get());

                    // Resolution index 1 turns the optimized dead zone box on and any other index
                    // clears it; that set re-enters this observer and sends the high-resolution
                    // flag to the engine.
                    if (ResolutionSelectedPosition.get() == 1) {
                        IsOptimizedDeadZoneChecked.set(true);
                    } else {
                        IsOptimizedDeadZoneChecked.set(false);
                    }
                } else if (observable == IsOptimizedDeadZoneChecked) {
                    OtdrMeasEngine.setOtdrHighResolution(IsOptimizedDeadZoneChecked.get());
                } else if (observable == ModeSelectedPosition) {
                    // The mode is saved to storage at once; IsAutoMode is true only for position
                    // 0.
                    mMeasurementStorage.saveModePosition(ModeSelectedPosition.get());
                    IsAutoMode.set(ModeSelectedPosition.get() == 0);
                    invalidateExpandableLayoutItem();
                } else if (observable == RefractiveIndexText) {
                    // Edited index text is stored as raw text on the wave at the selected
                    // position; it is parsed only when the measurement is configured.
                    listWaveSetting.get(WavelengthSelectedPosition.get()).refractiveIndex = RefractiveIndexText.get();
                } else if (observable == DispersionIndexText) {
                    listWaveSetting.get(WavelengthSelectedPosition.get()).dispersionIndex = DispersionIndexText.get();
                } else {
                    Log.e("Fiberizer", "Unknown control's change handled");
                    return;
                }

                // After any handled change the whole control set is reloaded from the engine, so
                // the lists and positions show what the engine now holds.
                updateMeasurementParametersControls();
            } catch (Exception e) {
                Log.e("Fiberizer", "", e);
            }
        }
    };

    /**
     * Persists PON choices. A PON type change resets or restores the splitters and re-lays out the
     * expandable panel, because splitter rows appear only for manual PON.
     */
    private final Observer ponParametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> collection) {
            if (observable == PonTypeSelectedPosition) {
                mMeasurementStorage.savePonTypePosition(PonTypeSelectedPosition.get());
                setSplitterForNewPontype(PonTypeSelectedPosition.get());
                invalidateExpandableLayoutItem();
            } else if (observable == FirstSplitterSelectedPosition) {
                mMeasurementStorage.savePonFirstSplitterPosition(FirstSplitterSelectedPosition.get());
            } else if (observable == SecondSplitterSelectedPosition) {
                mMeasurementStorage.savePonSecondSplitterPosition(SecondSplitterSelectedPosition.get());
            }
        }
    };

    /**
     * When the modulation switch changes during a light-source run, the laser is programmed again
     * on a background task.
     */
    private final Observer olsMeasurementParametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> collection) {
            if (observable == IsOlsModulationOnSelected && IsOlsMeasuring.get()) {
                setOlsLaserAsync();
            }
        }
    };

    public final Command SetSpan = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            SpanDialog.newInstance().show(context.getFragmentManager(), "Set span");
        }
    };

    /**
     * Highest retry count in getBatteryStatus; with counts 0, 1 and 2 the engine is asked at most
     * three times.
     */
    private final int MAX_REQUEST_GET_BATTERY_STATUS = 2;

    /**
     * Bluetooth opens the device picker only while the adapter is enabled, Wi-Fi opens the address
     * dialog and PAN checks the interface again; USB has no branch.
     */
    public final Command EditConnectionTypeClick = new Command() {
        @Override
        public void Invoke(View sender, Object... params) {
            if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH.getPosition()) {
                if (bluetoothManager.isEnabled()) {
                    showBluetoothSettingsDialog();
                } else {
                    Toast.makeText(context, R.string.bluetooth_is_disabled, Toast.LENGTH_SHORT).show();
                }
            } else if (ConnectionTypePosition.get() == ConnectionType.WIFI.getPosition()) {
                showIpSettingsDialog();
            } else if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH_PAN.getPosition()) {
                checkBluetoothPAN();
            }
        }
    };

    /**
     * Engine callbacks may arrive off the main thread, so both hop to the handler. Connecting
     * blocks the UI; finishing unblocks it and hands the name, null on failure, to
     * onOtdrConnected.
     */
    private final DeviceConnectionListener connectionListener = new DeviceConnectionListener() {
        @Override
        public void onConnectingStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    blockInteraction();
                }
            });
        }

        @Override
        public void onConnectingFinished(String otdrName) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    unblockInteraction();
                    onOtdrConnected(otdrName);
                }
            });
        }
    };

    /**
     * Keeps IsMeasuring in step with measurements the engine reports; progress callbacks are not
     * used here.
     */
    private final MeasurementListener measurementListener = new MeasurementListener() {
        @Override
        public void onMeasurementStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IsMeasuring.set(true);
                }
            });
        }

        @Override
        public void onMeasurementProgress(float combinedProgressInRange01) {

        }

        @Override
        public void onMeasurementFinished(List<SorHandle> obtainedSorHandles,
                                          Pair<Boolean, String> statusDetailsPair) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IsMeasuring.set(false);
                }
            });
        }
    };

    /**
     * True while updateMeasurementParametersControls writes engine values into observables; the
     * parameter observer returns early while it is set.
     */
    private boolean settingUiFromOtdr = false;

    /**
     * Name of the preferences file, which holds only the Wi-Fi address and port.
     */
    private final String SHARED_PREFERENCES_NAME = MeasurementPanelViewModel.class.getName();

    private final OtdrDeviceConnectingHelper otdrDeviceConnectingHelper;
    private final BluetoothManager bluetoothManager;
    /**
     * Registered here in the constructor and unregistered in release().
     */
    public OpxboxUsbAttach opxboxUsbAttach;

    /**
     * Order matters: the connection type observer is subscribed before the initial Bluetooth
     * position is set, so the label and Connect state are initialised; PON values are loaded
     * before their observer is subscribed; the connecting helper exists before the log checkbox
     * observer that calls it is subscribed.
     */
    public MeasurementPanelViewModel(Activity context,
                                     UserInteractionBlocker userInteractionBlocker,
                                     BluetoothManager bluetoothManager) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.userInteractionBlocker = userInteractionBlocker;
        this.context = context;
        mMeasurementStorage = Application.current().getStorageProvider().provideMeasurementStorage();
        mMeasurementStorage = Application.current().getStorageProvider().provideMeasurementStorage();
        realtime = context.getString(R.string.realtime);
        RunLiveText.set(realtime);
        listWaveSetting = new ArrayList<>();
        listOlsWaveSetting = new ArrayList<>();
        handler = new Handler();
        this.bluetoothManager = bluetoothManager;

        // The list order must match ConnectionType positions; PAN is added last and only on
        // devices that support it.
        ConnectionTypeItem.setArray(toStringViewModelArray(getConnectionTypeNames()));
        ConnectionTypePosition.subscribe(connectionTypePosition);
        ConnectionTypePosition.set(ConnectionType.BLUETOOTH.getPosition());

        updateIpParams(DEFAULT_IP_ADDRESS, DEFAULT_IP_PORT);

        subscribeToBroadcastCommands();
        subscribeMeasurementControls();
        subscribePonControls();
        subscribeOlsMeasurementControls();

        otdrDeviceConnectingHelper = new OtdrDeviceConnectingHelper(context);

        IsSystemLogToProvide.subscribe(systemLogToProvider);

        OtdrMeasEngine.addConnectionListener(connectionListener);
        OtdrMeasEngine.addMeasurementListener(measurementListener);

        // Loads unit labels and the stored PON, mode and connection positions into the
        // observables.
        updateMeasurementControlParams();

        // Only onConnect acts: a USB device that reaches onConnect is connected on a new thread.
        opxboxUsbAttach = new OpxboxUsbAttach(context.getApplicationContext(),
                new USBMonitor.OnDeviceConnectListener() {
                    @Override
                    public void onAttach(UsbDevice usbDevice) {

                    }

                    @Override
                    public void onDettach(UsbDevice usbDevice) {

                    }

                    @Override
                    public void onConnect(final UsbDevice device, USBMonitor.UsbControlBlock c, boolean createNew) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A module plugged in at a cold start arrives before the service has loaded the engine.
                                try {
                                    // Polls every 100 ms for up to 300 tries, about 30 seconds,
                                    // then connects whether or not the engine has loaded; an
                                    // interrupt ends the wait early.
                                    for (int i = 0; i < 300 && !OtdrMeasEngine.isLoaded(); i++) Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                                otdrDeviceConnectingHelper.connectByUsb(device.getDeviceName());
                                // The helper's log-on-fail flag is copied back on the main thread,
                                // so the checkbox shows the helper's value after the attempt.
                                handler.post(() ->
                                        IsSystemLogToProvide.set(otdrDeviceConnectingHelper.getLogOnFail()));
                            }
                        }).start();
                    }

                    @Override
                    public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock controlBlock) {

                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * Removes the engine listeners and unregisters the USB monitor; MainActivity calls it when it
     * is destroyed.
     */
    public void release() {
        OtdrMeasEngine.removeConnectionListener(connectionListener);
        OtdrMeasEngine.removeMeasurementListener(measurementListener);
        opxboxUsbAttach.unregister();
    }

    private SharedPreferences getSharedPreferences(Activity activity) {
        return activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the Wi-Fi target through SharedPreferencesHelper.
     */
    public void savePreferences(Activity activity) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");

        new SharedPreferencesHelper().store(getSharedPreferences(activity));
    }

    /**
     * Reloads the saved Wi-Fi target, then matches the blocked state to whether the engine is
     * mid-connection, which keeps the UI locked if the activity is recreated during a connect.
     */
    public void restorePreferences(Activity activity) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");

        new SharedPreferencesHelper().load(getSharedPreferences(activity));

        if (!OtdrMeasEngine.isConnecting()) {
            unblockInteraction();
        } else {
            blockInteraction();
        }

    }

    /**
     * Does nothing while connected. Switching the type to USB runs the type observer before the
     * attach starts; stored PON selections are then reset.
     */
    public void connectViaUsb() {
        if (!IsConnected.get()) {
            ConnectionTypePosition.set(ConnectionType.USB.getPosition());
            startAsyncConnection();
            updatePonParams();
        }
    }

    /**
     * Writes 0 to all three stored PON positions and reads them back into the observables, so
     * after a new connection the type is "not a PON" with no splitters.
     */
    private void updatePonParams() {
        mMeasurementStorage.savePonTypePosition(0);
        mMeasurementStorage.savePonFirstSplitterPosition(0);
        mMeasurementStorage.savePonSecondSplitterPosition(0);

        PonTypeSelectedPosition.set(mMeasurementStorage.getPonTypePosition());
        FirstSplitterSelectedPosition.set(mMeasurementStorage.getPonFirstSplitterPosition());
        SecondSplitterSelectedPosition.set(mMeasurementStorage.getPonSecondSplitterPosition());
    }


    /**
     * IsConnected is cleared first so the battery loop and the parameter observer stop calling the
     * engine. The disconnect and library reinit run off the main thread, and any exception there
     * is printed and ignored, so the UI is still reset and unblocked.
     */
    private void otdrDisconnected() {
        IsConnected.set(false);
        blockInteraction();
        new Thread(() -> {
            try {
                OtdrMeasEngine.disconnectOtdr();
                OtdrMeasEngine.reinitIITLibrary();
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.post(() -> {
                onOtdrDisconnected(false);
                unblockInteraction();
            });

        }).start();
    }

    /**
     * Runs on a worker thread because input power and connection quality are read from the
     * instrument. With input power supported, a reading that is too high opens a confirmation
     * dialog; otherwise connection quality decides between starting directly and asking through
     * ConnectionQuality. If the engine is no longer loaded, the device is treated as disconnected.
     */
    private void runMeasure(final int startMode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (OtdrMeasEngine.isLoaded()) {
                    if (isSupportInputPower) {
                        Pair<Boolean, Double> inputPowerMsg = isGoodInputPower();
                        if (!inputPowerMsg.first) {
                            showMeasurementStartDialog(startMode, inputPowerMsg.second);
                        } else {
                            if (checkConnectionQuality()) {
                                startMeasurement(startMode);
                            } else {
                                context.runOnUiThread(() -> ConnectionQuality(startMode));
                            }
                        }
                    } else {
                        if (checkConnectionQuality()) {
                            startMeasurement(startMode);
                        } else {
                            context.runOnUiThread(() -> ConnectionQuality(startMode));
                        }
                    }
                } else {
                    context.runOnUiThread(() -> otdrDisconnected());
                }
            }
        }).start();
    }

    /**
     * On the main thread, writes the selected waves' settings to the engine and broadcasts the
     * start. Index text that does not parse, or no selected wave, shows a toast and releases the
     * UI lock taken by Run.
     */
    private void startMeasurement(int startMode) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isSelect;
                try {
                    isSelect = setParamsOtdrForSelectionWave(startMode);
                } catch (NumberFormatException e) {
                    Toast.makeText(context, R.string.invalid_measurement_data, Toast.LENGTH_LONG).show();
                    unblockInteraction();
                    return;
                }
                if (isSelect) {
                    BroadcastCommands.NewStartMeasurement.send(this, startMode);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_selection_wave), Toast.LENGTH_SHORT).show();
                    unblockInteraction();
                }
            }
        });
    }

    /**
     * Returns true when the check is disabled in storage or no wave is selected; otherwise it
     * tests only the first selected wave and returns the engine's verdict.
     */
    private boolean checkConnectionQuality() {
        if (!mMeasurementStorage.isCheckConnectionQuality()) return true;

        for (WaveSetting w : listWaveSetting) {
            if (w.selection) {
                return OtdrMeasEngine.checkConnectionQuality(w.positionInListWave).first;
            }
        }

        return true;
    }

    /**
     * CONTINUE broadcasts the start, RESTART repeats the whole runMeasure chain including the
     * input power check, and any other answer releases the UI lock.
     */
    private void ConnectionQuality(int startMode) {
        ConnectionQualityDialog.show(context, new ConnectionQualityDialog.Callback() {
            @Override
            public void onResult(ConnectionQualityDialog.QUALITY_TYPE quality_type) {
                switch (quality_type) {
                    case CONTINUE: {
                        BroadcastCommands.NewStartMeasurement.send(this, startMode);
                        break;
                    }
                    case RESTART: {
                        runMeasure(startMode);
                        break;
                    }
                    default: {
                        unblockInteraction();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns (ok, power). If the engine cannot read input power, the support flag is cleared and
     * (true, 0) is returned; an unavailable reading also gives (true, 0). Otherwise ok is power <=
     * -40.0: a reading of -45.0 gives (true, -45.0), and -30.0 gives (false, -30.0) and leads to
     * the warning dialog.
     */
    private Pair<Boolean, Double> isGoodInputPower() {
        Pair<Boolean, Pair<Boolean, Double>> inputPowerResult = OtdrMeasEngine.readInputPower();
        if (!inputPowerResult.first) {
            isSupportInputPower = false;
            return new Pair<>(true, 0d);
        } else {
            isSupportInputPower = true;
        }

        Pair<Boolean, Double> inputPower = inputPowerResult.second;
        if (!inputPower.first) {
            return new Pair<>(true, 0d);
        } else {
            double power = inputPower.second;
            return new Pair<>(power <= -40.0, power);
        }
    }

    /**
     * Shows the warning dialog on the main thread. Starting re-runs the quality check on a new
     * thread because it talks to the instrument; declining releases the UI lock.
     */
    private void showMeasurementStartDialog(final int startMode, final double inputPower) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new InputPowerMeasurementDialog(context, inputPower, true, new InputPowerMeasurementDialog.Callback() {
                    @Override
                    public void onStart(boolean start) {
                        if (start) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if(checkConnectionQuality()) {
                                        startMeasurement(startMode);
                                    } else {
                                        context.runOnUiThread(() -> ConnectionQuality(startMode));
                                    }
                                }
                            }).start();
                        } else {
                            unblockInteraction();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes settings for the waves in list order. In live mode it stops after the first selected
     * wave, so for waves A (unselected), B (selected) and C only A and B are written; otherwise
     * every wave is written. Returns whether any wave was selected.
     */
    private boolean setParamsOtdrForSelectionWave(int startMode) {
        boolean isSelect = false;

        for (WaveSetting waveSetting : listWaveSetting) {
            if (waveSetting.selection) {
                isSelect = true;
            }

            setParamsForOtdr(waveSetting);
            if (isSelect && startMode == START_LIVE_MODE) {
                break;
            }
        }

        return isSelect;
    }

    /**
     * Reads the current control positions and writes them, with the wave's indexes and the PON
     * splitter ratio, to the engine. NumberFormatException from the index text is rethrown so
     * startMeasurement can report it; other exceptions are printed and ignored.
     */
    private void setParamsForOtdr(WaveSetting w) {
        int indexOfDistanceRange = DistanceRangeSelectedPosition.get();
        int indexOfPulseWidth = PulseWidthSelectedPosition.get();
        int indexOfMeasurementTime = MeasurementTimeSelectedPosition.get();
        int indexOfResolution = ResolutionSelectedPosition.get();
        boolean isDeadZone = IsOptimizedDeadZoneChecked.get();

        try {
            setParamsOtdrMeasurement(w, indexOfDistanceRange, indexOfPulseWidth, indexOfMeasurementTime,
                    indexOfResolution, isDeadZone);
            Pair<Integer, Integer> fSplitter = getFirstSplitter();
            Pair<Integer, Integer> sSplitter = getSecondSplitter();
            OtdrMeasEngine.applyPonSplitterRatio(getPonTypeCode(), fSplitter.first, fSplitter.second,
                    sSplitter.first, sSplitter.second);
        } catch (NumberFormatException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order must match PonType, because getPonTypeCode indexes PonType.values() by the
     * selected position.
     */
    public String[] getPonTypeItems() {
        return new String[]{
                context.getString(R.string.pon_type_not_a_pon),
                context.getString(R.string.pon_type_manual_pon),
                context.getString(R.string.pon_type_auto_pon),
                context.getString(R.string.pon_type_auto_pon_to_ont),
        };
    }

    /**
     * Maps the spinner position to the engine code: position 3 gives AUTO_PON_TO_ONT, code 4.
     */
    private int getPonTypeCode() {
        PonType pon = PonType.values()[PonTypeSelectedPosition.get()];
        return pon.getCode();
    }

    /**
     * Entry 0 means no splitter; every other entry has the form "NxM" with a single-digit N, which
     * the splitter getters rely on when parsing.
     */
    private String[] getSplitterItems() {
        return new String[]{
                context.getString(R.string.splitter_not_presenter),
                "1x2",
                "1x4",
                "1x8",
                "1x16",
                "1x32",
                "1x64",
                "1x128",
                "2x2",
                "2x4",
                "2x8",
                "2x16",
                "2x32",
                "2x64",
                "2x128",
        };
    }

    /**
     * Returns the ratio as (N, M). Position 0 gives (1, 1); "1x16" splits into "1" and "16",
     * giving (1, 16); "2x128" gives (2, 128).
     */
    private Pair<Integer, Integer> getFirstSplitter() {
        int position = FirstSplitterSelectedPosition.get();

        if (position == 0) {
            return new Pair<>(1, 1);
        }

        String splitter = FirstSplitterItem.get(position).Value.get();
        int left = Integer.valueOf(splitter.substring(0, 1));
        int right = Integer.valueOf(splitter.substring(2));
        return new Pair<>(left, right);
    }

    /**
     * Same parsing as getFirstSplitter, applied to the second splitter.
     */
    private Pair<Integer, Integer> getSecondSplitter() {
        int position = SecondSplitterSelectedPosition.get();

        if (position == 0) {
            return new Pair<>(1, 1);
        }

        String splitter = SecondSplitterItem.get(position).Value.get();
        int left = Integer.valueOf(splitter.substring(0, 1));
        int right = Integer.valueOf(splitter.substring(2));
        return new Pair<>(left, right);
    }

    /**
     * Starts the averaged run for the chosen mode; a position other than the three known ones
     * starts nothing, but the progress toast is still shown.
     */
    public void setStartStandartMode() {
        switch (ModeSelectedPosition.get()) {
            case MEASURE_STANDART:
                asyncMeasure(MEASURE_STANDART);
                break;
            case MEASURE_AUTO:
                asyncMeasure(MEASURE_AUTO);
                break;
            case MEASURE_VSCOUT:
                asyncMeasure(MEASURE_VSCOUT);
                break;
        }
        Toast.makeText(context, R.string.measurement_in_progress, Toast.LENGTH_SHORT).show();
    }

    /**
     * The flag and observable are set before the worker starts, because the worker loops while
     * IsOlsMeasuring is true.
     */
    private void startOls() {
        resumeOls = true;
        IsOlsMeasuring.set(true);
        BroadcastCommands.ProgressMeasurementOls.send(this, true);
        asyncOls();
    }

    /**
     * Programs the checked laser, then checks the stop flag once a second. After MeasureStop
     * clears resumeOls, the lasers are turned off and stopOls is posted; stopOls clears
     * IsOlsMeasuring, which ends the loop on a later pass.
     */
    private void asyncOls() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setOlsLaser();
                while (IsOlsMeasuring.get()) {
                    if (!resumeOls) {
                        OtdrMeasEngine.disableLasers();
                        handler.post(() -> stopOls());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * This method must be called from background thread
     */
    private void setOlsLaser() {
        // Uses the first checked radio button only: its position and the modulation switch (1 on,
        // 0 off) go to the engine, and its name is broadcast on the main thread. Nothing is set
        // when no button is checked.
        for (final OlsWaveSetting w : listOlsWaveSetting) {
            if (w.radioButton.isChecked()) {
                OtdrMeasEngine.setLaser(w.position, IsOlsModulationOnSelected.get() ? 1L : 0L);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BroadcastCommands.SetWavelengthMeasurementOls.send(this, w.name);
                    }
                });
                break;
            }
        }
    }

    /**
     * Resets both flags, broadcasts the end of light-source progress and releases the UI lock.
     */
    private void stopOls() {
        resumeOls = false;
        IsOlsMeasuring.set(false);
        BroadcastCommands.ProgressMeasurementOls.send(this, false);
        unblockInteraction();
    }

    /**
     * The flags are set before the worker starts, so its loop takes at least one step.
     */
    public void startLive() {
        resumeLive = true;
        IsMeasuring.set(true);
        asyncLiveMeasure();
    }

    /**
     * Initialises the engine for live mode, then takes steps until resumeLive is cleared; the
     * final pass calls stopLive to fetch the closing trace. Any exception reports the engine's
     * last error through failCloseLive.
     */
    private void asyncLiveMeasure() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    OtdrMeasEngine.measureInit(true);
                    while (resumeLive) {
                        resumeLive();

                        if (!resumeLive) {
                            stopLive();
                        }
                    }
                } catch (Exception e) {
                    failCloseLive();
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Takes one engine step and forwards the trace, if any, to the trace view with index 0.
     * Unblocking on each step releases the lock taken by Run as soon as the first step arrives;
     * the progress broadcast names the first selected wave.
     */
    private void resumeLive() throws Exception {
        SorHandle sorHandle = OtdrMeasEngine.measureStep();

        context.runOnUiThread(() -> {
            if (resumeLive) {
                userInteractionBlocker.unblockInteraction();
            }

            if (sorHandle != null) {
                sendSorStepForTraceView(sorHandle, 0);
            }

            for (WaveSetting w : listWaveSetting) {
                if (w.selection) {
                    BroadcastCommands.ProgressMeasurementLive.send(this, false, w.nameWave);
                    break;
                }
            }
        });
    }

    /**
     * Clears the running state, ends live progress and shows the engine's last error in
     * parentheses.
     */
    private void failCloseLive() {
        context.runOnUiThread(() -> {
            IsMeasuring.set(false);
            BroadcastCommands.ProgressMeasurementLive.send(this, true, "");
            userInteractionBlocker.unblockInteraction();
            Toast.makeText(context, String.format("(%s)", OtdrMeasEngine.getLastOtdrError()), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Fetches the final live trace and saves it as the last result, then on the main thread
     * reports completion to the engine listeners and opens the trace as a document. The list
     * wrapper exists because measureFinishes takes a list.
     */
    private void stopLive() throws Exception {
        final List<SorHandle> liveSorHandle = new ArrayList<>();
        final SorHandle executeSorHandle = OtdrMeasEngine.measureStop(true);
        liveSorHandle.add(executeSorHandle);

        Application.current().saveLastMeasurementResultToTemp(
                SorUtils.serialize(executeSorHandle));

        context.runOnUiThread(() -> {
            IsMeasuring.set(false);
            OtdrMeasEngine.measureFinishes(liveSorHandle, new Pair<>(true, context.getString(R.string.measurement_done)));
            openLiveLastMeasurement(liveSorHandle.get(0));
            BroadcastCommands.ProgressMeasurementLive.send(this, true, "");
            userInteractionBlocker.unblockInteraction();
        });
    }

    /**
     * Opens a single live trace as one SOR document named with index 1 and passes position 0 to
     * the documents list. Unreadable data and other failures end in a toast.
     */
    private void openLiveLastMeasurement(SorHandle liveSorHandle) {
        try {
            DocumentsList documentsList = Application.current().getDocumentsList();
            List<Document> listDocument = new ArrayList<>();

            Locator locator = createLocatorForFile(liveSorHandle, 1);

            listDocument
                    .add(documentsList.makeDocument(
                            SorUtils.serialize(liveSorHandle),
                            locator, MimeTypes.SOR_FILE));
            documentsList.setMeasResultsDocumentAfterMeasure(listDocument, 0);
        } catch (DeserializationException e) {
            Toast.makeText(this.context, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Fiberizer", "Failed to load saved measurement data", e);
            Toast.makeText(this.context, R.string.invalid_measurement_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a link map document from all traces plus the macrobend threshold, then one SOR
     * document per trace, numbered from 1. The second argument to
     * setMeasResultsDocumentAfterMeasure is 0 when isNewFileFromMeasure is true, which
     * asyncMeasure passes for V-Scout mode, and 1 otherwise.
     */
    public void openLastMeasurement(List<SorHandle> sorHandle, boolean isNewFileFromMeasure) {
        try {
            DocumentsList documentsList = Application.current().getDocumentsList();
            List<Document> listDocument = new ArrayList<>();

            Locator locator = createLocatorForFile(null, 0);
            listDocument
                    .add(documentsList.makeDocument(
                            new LinkMapJsonSerializer().serialize(sorHandle, getMacrobend()).getBytes(),
                            locator, MimeTypes.LMAP_FILE));

            int index = 1;
            for (SorHandle item : sorHandle) {
                Locator locatorSor = createLocatorForFile(item, index++);
                listDocument
                        .add(documentsList.makeDocument(
                                SorUtils.serialize(item),
                                locatorSor, MimeTypes.SOR_FILE));
            }

            documentsList.setMeasResultsDocumentAfterMeasure(listDocument, isNewFileFromMeasure ? 0 : 1);
        } catch (DeserializationException e) {
            Toast.makeText(this.context, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Fiberizer", "Failed to load saved measurement data", e);
            Toast.makeText(this.context, R.string.invalid_measurement_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the custom naming style, a trace gets the custom SOR name plus "(i)" when indexing is
     * enabled, and the link map gets the custom non-SOR name. Otherwise a trace is named from its
     * pulse width, wavelength and direction, each cast to int: 100 ns at 1310 nm with direction
     * false gives "100ns_1310nm_AB". A null item gives the default link map locator.
     */
    private Locator createLocatorForFile(SorHandle item, int i) {
        if (FileNamingPrefUtils.getInstance().getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM)) {
            String name;
            if (item != null) {
                name = FileNamingPrefUtils.getInstance().getFullNameCustomStyleSorData(item);
                if (FileNamingPrefUtils.getInstance().isAddIndexInCustomStyle()) {
                    name += "(" + i + ")";
                }
            } else {
                name = FileNamingPrefUtils.getInstance().getFullNameCustomStyleNotSorData();
            }
            return Locator.Measurement.getLocatorForName(name);
        } else {
            if (item != null) {
                String wavelength = String.valueOf((int) SorInfo.getNominalWavelength(item));
                String pulseWidth = String.valueOf((int) SorInfo.getPulseWidth(item));
                String direction = SorInfo.getDirection(item) ? "BA" : "AB";
                return Locator.Measurement.getLocatorForName(pulseWidth + "ns_" + wavelength + "nm" + "_" + direction);
            } else {
                return Locator.Measurement.getLocatorForLinkMap();
            }
        }
    }

    private double getMacrobend() {
        return Application.current().getAnalysisThresholdsContainer().getAnalysisThreshold().getMacrobend();
    }

    /**
     * Copies the splice loss, reflectance and fiber end thresholds from the current analysis
     * settings into each trace.
     */
    private void setAnalysisThreasholds(List<SorHandle> sorHandles) {
        AnalysisThreshold at = Application.current().getAnalysisThresholdsContainer().getAnalysisThreshold();

        for (SorHandle sor : sorHandles) {
            SorInfo.setEventLossThreshold(sor, at.getSpliceLoss());
            SorInfo.setReflectanceThreshold(sor, at.getReflectance());
            SorInfo.setEndOfFiberThreshold(sor, at.getFiberEnd());
        }

    }

    /**
     * PAN needs API 21 or later and Bluetooth LE support; without them the spinner has three
     * entries and position 3 is not offered.
     */
    private String[] getConnectionTypeNames() {
        List<String> connectionTypeNames = new ArrayList<>();
        connectionTypeNames.add(ConnectionType.BLUETOOTH.getName());
        connectionTypeNames.add(ConnectionType.WIFI.getName());
        connectionTypeNames.add(ConnectionType.USB.getName());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            connectionTypeNames.add(ConnectionType.BLUETOOTH_PAN.getName());
        }

        return connectionTypeNames.toArray(new String[connectionTypeNames.size()]);
    }

    /**
     * Non-null only between startLocationForOtdrSetting and stopLocationForOtdrSetting; start does
     * nothing while they are set.
     */
    LocationManager locationManager;
    MyLocationListener networkLocationListener;
    MyLocationListener gpsLocationListener;

    /**
     * Requests network and GPS updates every 5000 ms with no minimum distance, then reads the last
     * known fixes at once. Runs only with location permission and when not already started.
     */
    public void startLocationForOtdrSetting() {
        if (AppPerms.hasLocationPermission(this.context)
                && locationManager == null
                && networkLocationListener == null
                && gpsLocationListener == null) {
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            networkLocationListener = new MyLocationListener();
            gpsLocationListener = new MyLocationListener();

            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            5000,
                            0,
                            networkLocationListener);

            locationManager
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            5000,
                            0,
                            gpsLocationListener);

            getLastLocation();
        }
    }

    /**
     * Removes both listeners and clears the fields so start can register again.
     */
    public void stopLocationForOtdrSetting() {
        if (locationManager != null && networkLocationListener != null && gpsLocationListener != null) {
            locationManager.removeUpdates(networkLocationListener);
            locationManager.removeUpdates(gpsLocationListener);
            locationManager = null;
            networkLocationListener = null;
            gpsLocationListener = null;
        }
    }

    /**
     * Saves the fix as floats; the GPS box is turned on only when GPS tagging is enabled in
     * storage. A null location changes nothing.
     */
    private void setLocation(Location location) {
        if (location != null) {
            mMeasurementStorage.saveGpsData((float) location.getLatitude(), (float) location.getLongitude());
            if (mMeasurementStorage.isGpsEnable()) {
                EnabledGPSChecked.set(true);
            }
        }
    }

    /**
     * Feeds updates from both providers into setLocation; enabling a provider reads its last known
     * fix at once.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            getLastLocation();
        }

        /**
         * When both providers are off, saves (-1, -1), which the GPS checks elsewhere treat as no
         * fix, and turns the box off.
         */
        @Override
        public void onProviderDisabled(String provider) {
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gps_enabled && !network_enabled) {
                EnabledGPSChecked.set(false);
                mMeasurementStorage.saveGpsData(-1, -1);
            }
        }
    }

    /**
     * Network fix first, then GPS, so when both exist the GPS fix is saved last and wins. Requires
     * the locationManager set by startLocationForOtdrSetting.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if (AppPerms.hasLocationPermission(this.context)) {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                setLocation(location);
            }
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                setLocation(location);
            }
        }
    }

    /**
     * Wraps each string, in order, for the data-bound spinners.
     */
    public static StringViewModel[] toStringViewModelArray(String[] entries) {
        StringViewModel[] stringViewModels = new StringViewModel[entries.length];
        for (int i = 0; i < stringViewModels.length; i++) {
            stringViewModels[i] = new StringViewModel(entries[i]);
        }
        return stringViewModels;
    }

    /**
     * Positions must equal the indexes in getConnectionTypeNames. Names are read from the
     * Application when the enum is first loaded, so Application.current() must be ready by then.
     */
    public enum ConnectionType {
        BLUETOOTH(0, Application.current().getString(R.string.bluetooth)),
        WIFI(1, Application.current().getString(R.string.wifi)),
        USB(2, Application.current().getString(R.string.usb)),
        BLUETOOTH_PAN(3, Application.current().getString(R.string.bluetooth_pan));

        private final int position;
        private final String name;

        ConnectionType(int position, String name) {
            this.position = position;
            this.name = name;
        }

        public int getPosition() {
            return position;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Declaration order matches getPonTypeItems; the engine codes skip 3.
     */
    public enum PonType {
        NOT_A_PON(0),
        MANUAL_PON(1),
        AUTO_PON(2),
        AUTO_PON_TO_ONT(4);

        private final int code;

        PonType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The dialog starts from the current target. Ok switches the type to Wi-Fi if needed, which
     * runs the type observer, then stores the new address and port; Cancel keeps the old ones.
     */
    private void showIpSettingsDialog() {
        final Dialog dialog = new Dialog(context);

        final IpConnectionSettingsViewModel viewModel = new IpConnectionSettingsViewModel(ipAddress, ipPort);

        viewModel.Cancel = new Command() {
            @Override
            public void Invoke(View sender, Object... params) {
                dialog.cancel();
            }
        };

        viewModel.Ok = new Command() {
            @Override
            public void Invoke(View sender, Object... params) {
                dialog.dismiss();

                if (ConnectionTypePosition.get() != ConnectionType.WIFI.getPosition()) {
                    ConnectionTypePosition.set(ConnectionType.WIFI.getPosition());
                }
                updateIpParams(viewModel.getIpOrHostname(), viewModel.getPort());
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AndroidBindingUtils.inflateAndBind(dialog, context, R.layout.ip_connection_settings_dialog, viewModel);
        dialog.show();
    }

    /**
     * Refreshes unit-dependent labels and reloads the stored PON and mode positions. It re-assigns
     * the current connection type; if the observable notifies on this set, the type observer
     * refreshes the device label and Connect state.
     */
    public void updateMeasurementControlParams() {
        UnitFormatter unitFormatter = Application.current().getUnitFormatter();
        DistanceName.set(context.getString(R.string.distance) + " (" + unitFormatter.getLengthUnitName() + ")");
        ResolutionName.set(context.getString(R.string.resolution) + " (" + unitFormatter.getResolutionUnitName() + ")");
        PonTypeSelectedPosition.set(mMeasurementStorage.getPonTypePosition());
        FirstSplitterSelectedPosition.set(mMeasurementStorage.getPonFirstSplitterPosition());
        SecondSplitterSelectedPosition.set(mMeasurementStorage.getPonSecondSplitterPosition());
        ModeSelectedPosition.set(mMeasurementStorage.getModePosition());
        ConnectionTypePosition.set(ConnectionTypePosition.get());
    }

    /**
     * true rebuilds the checkbox and radio views from the existing wave lists and reloads the
     * controls from the engine; false disconnects.
     */
    public void setLayoutIfConnect(boolean isConnect) {
        if (isConnect) {
            setViewInLayout(true);
            updateMeasurementParametersControls();
        } else {
            otdrDisconnected();
        }
    }

    /**
     * Both look views up in the activity window and give null when the panel layout is not
     * attached, so callers must handle null in that state.
     */
    public LinearLayout linearLayoutForWaveCheckBoxs() {
        return (LinearLayout) context.getWindow().getDecorView().findViewById(R.id.ll_measurement_panel_wave_length);
    }

    public RadioGroup radioGroupOlsWavelengthRadioButtons() {
        return (RadioGroup) context.getWindow().getDecorView().findViewById(R.id.rg_measurement_panel_ols_wave_length);
    }

    /**
     * Delegates to the external blocker when one was given; otherwise the InterfaceBlocked
     * observable carries the state.
     */
    @Override
    public void blockInteraction() {
        if(userInteractionBlocker != null) {
            userInteractionBlocker.blockInteraction();
        } else {
            InterfaceBlocked.set(true);
        }
    }

    @Override
    public void unblockInteraction() {
        if(userInteractionBlocker != null) {
            userInteractionBlocker.unblockInteraction();
        } else {
            InterfaceBlocked.set(false);
        }
    }

    @Override
    public boolean isBlockInteraction() {
        if(userInteractionBlocker != null) {
            return userInteractionBlocker.isBlockInteraction();
        } else {
            return InterfaceBlocked.get();
        }
    }

    /**
     * Registers weak subscriptions and keeps their handles in subscriptions.
     */
    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ResolutionStartMeasurement.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle args) {
                // Light-source runs start at once. Other modes first broadcast
                // ShowMeasurementSorDocument; with the VEEX naming style and increment-index
                // position 2, the start waits for the ask dialog's Ok, and there is no start
                // without it.
                final int typeStartMeasurement = args.getInt("typeStartMeasurement");
                if (typeStartMeasurement == START_OLS_MODE) {
                    resolutionStartMeasurement(typeStartMeasurement);
                } else {
                    boolean isNamingTypeVeex = FileNamingPrefUtils.getInstance().getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.VEEX);
                    boolean isIncrementAfter = FileNamingPrefUtils.getInstance()
                            .getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX,
                                    FileNamingPrefUtils.VEEX_STYLE_PARAM.INCREMENT_INDEX_POSITION.name()) == 2;

                    BroadcastCommands.ShowMeasurementSorDocument.send(this);
                    if (isNamingTypeVeex && isIncrementAfter) {
                        VeexAskBeforeMeasurementDialog.show(context, new VeexAskBeforeMeasurementDialog.Callback() {
                            @Override
                            public void onOk(boolean isApplyForAllMeasurement) {
                                resolutionStartMeasurement(typeStartMeasurement);
                            }
                        });
                    } else {
                        resolutionStartMeasurement(typeStartMeasurement);
                    }
                }
            }
        }));

        subscriptions.add(BroadcastCommands.MeasureStop.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle args) {
                // Blocks the UI and clears every run flag; each worker loop sees its flag,
                // finishes, and its finish path unblocks.
                blockInteraction();
                if (resumeLive) {
                    resumeLive = false;
                }

                if (resumeAver) {
                    resumeAver = false;
                }

                if (resumeOls) {
                    resumeOls = false;
                }
            }
        }));

        subscriptions.add(BroadcastCommands.MeasurementUpdateControl.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle args) {
                // Refreshes the GPS box, then, when connected and idle, confirms on a worker
                // thread that the engine is loaded before rebuilding the panel on the main thread
                // from the existing wave lists.
                boolean isGpsEnablePrefChecked = mMeasurementStorage.isGpsEnable();
                Pair<Float, Float> gpsData = mMeasurementStorage.getGpsData();
                EnabledGPSChecked.set(isGpsEnablePrefChecked && gpsData.first != -1f);

                if (IsConnected.get() && !IsMeasuring.get()) {
                    blockInteraction();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (OtdrMeasEngine.isLoaded()) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        unblockInteraction();
                                        setLayoutIfConnect(IsConnected.get());
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }));

        // A USB attach broadcast starts a USB connection unless a device is already connected.
        subscriptions.add(BroadcastCommands.OpxBoxUsbAttach.weakSubscribe((eventName, sender, args) -> connectViaUsb()));
    }

    /**
     * Dispatches on the start mode. The UI lock is released one second later for every mode, so
     * averaged and light-source runs are unblocked while the measurement continues.
     */
    private void resolutionStartMeasurement(int typeStartMeasurement) {
        switch (typeStartMeasurement) {
            case START_STANDART_MODE:
                setStartStandartMode();
                break;
            case START_OLS_MODE:
                startOls();
                break;
            case START_LIVE_MODE:
                startLive();
                break;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unblockInteraction();
            }
        }, 1000);
    }

    /**
     * USB hands off to the attach helper, and the connect itself runs in its onConnect callback.
     * Other types connect on a new thread, and the helper's log flag is copied back afterwards.
     */
    private void startAsyncConnection() {
        if (ConnectionTypePosition.get() == ConnectionType.USB.getPosition()) {
            opxboxUsbAttach.onAttachOpxBoxUsb();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ConnectionTypePosition.get() == ConnectionType.WIFI.getPosition()) {
                        Pair<String, Integer> addressAndPort = getIpAddressAndPort();
                        String connectionError = otdrDeviceConnectingHelper.connectByTcp(addressAndPort.first, addressAndPort.second,
                                OtdrMeasEngine.getIniDir() + File.separator);

                        // After a successful Wi-Fi connect, an SSID without the OPX-BOX prefix
                        // only produces a warning toast; the connection is kept.
                        if (connectionError == null) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            String ssid = wifiManager.getConnectionInfo().getSSID();
                            if (!ssid.contains(DEFAULT_PREFIX_OPXBOX)) {
                                handler.post(() -> {
                                    Toast.makeText(context, R.string.recheck_otdr_wifi_connection, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } else if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH.getPosition()) {
                        // Uses the address of the last device chosen in the picker.
                        otdrDeviceConnectingHelper.connectByBluetooth(bluetoothAddress);
                    } else if (ConnectionTypePosition.get() == ConnectionType.BLUETOOTH_PAN.getPosition()){
                        String localIp = getLocalIpAddress();
                        if(localIp != null) {
                            String otdrIp = localIp.substring(0, localIp.lastIndexOf(".") + 1) + "14";
                            otdrDeviceConnectingHelper.connectByTcp(otdrIp, DEFAULT_IP_PORT, OtdrMeasEngine.getIniDir() + File.separator);
                        }
                    }
                    handler.post(() -> { IsSystemLogToProvide.set(otdrDeviceConnectingHelper.getLogOnFail());});
                }
            }).start();
        }
    }

    /**
     * Scans only the interface named "bt-pan" and returns its first non-loopback address whose
     * text is shorter than 18 characters; returns null when there is none or the interface list
     * cannot be read.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                if(intf.getName().equals("bt-pan")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String addr = inetAddress.getHostAddress();
                        if (!inetAddress.isLoopbackAddress() && addr.length() < 18) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * An SSID containing OPX-BOXe gives DEFAULT_IP_ADDRESS and port 1500; one containing OPX-BOX
     * but not OPX-BOXe gives the same address and port 2000; any other network uses the address
     * and port from preferences or the dialog.
     */
    private Pair<String, Integer> getIpAddressAndPort() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        String address = null;
        int port = 0;

        if (ssid.contains(DEFAULT_PREFIX_OPXBOX)) {
            address = DEFAULT_IP_ADDRESS;
            port = DEFAULT_IP_PORT;
            if (!ssid.contains(DEFAULT_PREFIX_NEW_OPXBOX)) {
                port = 2000;
            }
        } else {
            address = ipAddress;
            port = ipPort;
        }

        return new Pair<>(address, port);
    }

    /**
     * Redraws the expandable measurement section, when it is on screen, after rows appear or
     * disappear.
     */
    private void invalidateExpandableLayoutItem() {
        ExpandableLayoutItem expandableLayoutItem = (ExpandableLayoutItem) this.context.findViewById(R.id.eli_measurement);
        if (expandableLayoutItem != null) {
            expandableLayoutItem.invalidate();
        }
    }

    /**
     * Every source goes to one observer, which tells them apart by identity.
     */
    private void subscribeMeasurementControls() {
        IsOptimizedDeadZoneChecked.subscribe(measurementParametersControlsObserver);
        ModeSelectedPosition.subscribe(measurementParametersControlsObserver);
        WavelengthSelectedPosition.subscribe(measurementParametersControlsObserver);
        DistanceRangeSelectedPosition.subscribe(measurementParametersControlsObserver);
        PulseWidthSelectedPosition.subscribe(measurementParametersControlsObserver);
        MeasurementTimeSelectedPosition.subscribe(measurementParametersControlsObserver);
        ResolutionSelectedPosition.subscribe(measurementParametersControlsObserver);
        RefractiveIndexText.subscribe(measurementParametersControlsObserver);
        DispersionIndexText.subscribe(measurementParametersControlsObserver);
    }

    /**
     * Values are loaded before subscribing, so the initial load does not save back to storage or
     * reset the splitters.
     */
    private void subscribePonControls() {
        PonTypeSelectedPosition.set(mMeasurementStorage.getPonTypePosition());
        FirstSplitterSelectedPosition.set(mMeasurementStorage.getPonFirstSplitterPosition());
        SecondSplitterSelectedPosition.set(mMeasurementStorage.getPonSecondSplitterPosition());
        PonTypeSelectedPosition.subscribe(ponParametersControlsObserver);
        FirstSplitterSelectedPosition.subscribe(ponParametersControlsObserver);
        SecondSplitterSelectedPosition.subscribe(ponParametersControlsObserver);
    }

    private void subscribeOlsMeasurementControls() {
        IsOlsModulationOnSelected.subscribe(olsMeasurementParametersControlsObserver);
    }

    private void updateIpParams(String anAddress, int aPort) {
        ipAddress = anAddress;
        ipPort = aPort;
    }

    /**
     * A null name means the connection failed and is shown as an error. On success, the stored
     * mode is reset to 0, measurement is limited by time, the controls, mode and PON spinners are
     * filled and the wave lists are rebuilt from the engine. The serial number falls back to the
     * optical module's when the device reports none. isGoodInputPower runs here only to set the
     * support flag before polling starts.
     */
    private void onOtdrConnected(String otdrName) {
        if (otdrName == null) {
            onOtdrDisconnected(true);
            return;
        }

        IsConnected.set(true);

        OtdrName.set(String.format("(%s)", otdrName));
        mMeasurementStorage.saveModePosition(0);

        setTimeMeasurement();
        updateMeasurementParametersControls();
        setSpinnerMode();
        setPonSpinner();
        setViewInLayout(false);

        String otdrSerialNumber = OtdrMeasEngine.getDeviceSerialNumber();
        final String serialNumberToSet = TextUtils.isEmpty(otdrSerialNumber) ? OtdrMeasEngine.getOpticalModuleSerialNumber() : otdrSerialNumber;
        DeviceSerialNumber.set(serialNumberToSet);

        isGoodInputPower();

        updateOpxboxStatusAsync();
    }

    /**
     * Every 5 seconds while connected and idle, reads the battery of devices whose name contains
     * "box" in any case, and treats a missing reading as a lost connection. When input power is
     * supported and too high, the loop waits for the user's answer before continuing. It ends when
     * IsConnected turns false.
     */
    private void updateOpxboxStatusAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (IsConnected.get()) {
                    try {
                        if (!IsMeasuring.get() && !IsOlsMeasuring.get()) {
                            if (OtdrName.get().toLowerCase().contains("box")) {
                                Double battr = getBatteryStatus(0);
                                if (battr != null) {
                                    setBattrStatus(battr);
                                } else if (IsConnected.get()) {
                                    handler.post(() -> otdrDisconnected());
                                }
                            }

                            if (isSupportInputPower) {
                                Pair<Boolean, Double> inputPowerMsg = isGoodInputPower();
                                if (!inputPowerMsg.first) {
                                    showInputPowerContinueDialog(inputPowerMsg.second);
                                }

                            }
                        }

                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * requestCount is passed to the engine and counts retries: a NullPointerException retries with
     * the next count until MAX_REQUEST_GET_BATTERY_STATUS, then gives null; any other exception,
     * or a lost connection, also gives null.
     */
    private Double getBatteryStatus(int requestCount) {
        if (!IsConnected.get()) {
            return null;
        }

        try {
            return OtdrMeasEngine.getBattr(requestCount);
        } catch (NullPointerException npe) {
            Log.i("Otdr::getBattr", "NullPointerException");
            if (requestCount == MAX_REQUEST_GET_BATTERY_STATUS) {
                return null;
            }
            return getBatteryStatus(++requestCount);
        } catch (Exception ioe) {
            return null;
        }
    }

    /**
     * Runs on the polling thread and blocks it until the dialog answers; the answer becomes the
     * new support flag, so declining stops later input power checks.
     */
    private void showInputPowerContinueDialog(final double inputPower)
            throws InterruptedException {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        handler.post(() -> new InputPowerContinueDialog(context, inputPower, isSupportInputPower -> {
            countDownLatch.countDown();
            MeasurementPanelViewModel.isSupportInputPower = isSupportInputPower;
        }));

        countDownLatch.await();
    }

    /**
     * The engine value is a fraction: 0.734 shows "73%" and picks image index 3, being above 60
     * but not above 80.
     */
    private void setBattrStatus(final double v) {
        handler.post(() -> {
            Battr.set(String.format(Locale.US, "%.0f", v * 100) + "%");
            setBatteryImage(v * 100);
        });
    }

    /**
     * Steps of 20 percent map to array indexes 0 to 4; a negative value leaves the image
     * unchanged.
     */
    private void setBatteryImage(double v) {
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.battery_images);
        if (v > 80) {
            BatteryImage.set(typedArray.getResourceId(4, -1));
        } else if (v > 60) {
            BatteryImage.set(typedArray.getResourceId(3, -1));
        } else if (v > 40) {
            BatteryImage.set(typedArray.getResourceId(2, -1));
        } else if (v > 20) {
            BatteryImage.set(typedArray.getResourceId(1, -1));
        } else if (v >= 0) {
            BatteryImage.set(typedArray.getResourceId(0, -1));
        }
    }

    /**
     * Blocks the UI before the laser is set on the background task and unblocks when it is done.
     */
    private void setOlsLaserAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                blockInteraction();
            }

            @Override
            protected Void doInBackground(Void... params) {
                setOlsLaser();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                unblockInteraction();
            }
        }.execute();
    }

    /**
     * Only manual PON (position 1) shows the splitters and restores their stored positions. Other
     * types set both to 0, and the PON observer saves those zeros, replacing the stored splitters.
     */
    private void setSplitterForNewPontype(int position) {
        ShowSplitter.set(position == 1);
        FirstSplitterSelectedPosition.set(position == 1 ? mMeasurementStorage.getPonFirstSplitterPosition() : 0);
        SecondSplitterSelectedPosition.set(position == 1 ? mMeasurementStorage.getPonSecondSplitterPosition() : 0);
    }

    /**
     * false, after a connect: rebuilds both wave lists from the engine, creates views, checks the
     * first wave group and selects wavelength 0. true, on resume: keeps the lists and their
     * selections, recreates the views and re-sets the current wavelength position.
     */
    private void setViewInLayout(boolean isFromOnResume) {
        if (!isFromOnResume) {
            setDataToListWaveSetting();
            setDataToListOlsWaveSetting();
        }
        setViewDataForWave();
        if (!isFromOnResume) {
            setCheckBoxChecked();
            WavelengthSelectedPosition.set(0);
        } else {
            WavelengthSelectedPosition.set(WavelengthSelectedPosition.get());
        }
    }

    /**
     * Selects each wavelength in the engine to read its indexes and cmd, so the engine's selected
     * wavelength ends at the last one. An exception leaves the list with the waves read so far.
     */
    private void setDataToListWaveSetting() {
        listWaveSetting.clear();
        try {
            String[] wavelengths = OtdrMeasEngine.getOtdrAvailableWavelengths();
            for (int i = 0; i < wavelengths.length; i++) {
                OtdrMeasEngine.setOtdrSelectedWavelengthIndex(i);

                WaveSetting w = new WaveSetting(false,
                        i,
                        wavelengths[i],
                        String.valueOf(OtdrMeasEngine.getOtdrRefractiveIndex()),
                        String.valueOf(OtdrMeasEngine.getOtdrDispersionIndex()),
                        OtdrMeasEngine.getOtdrCmd());
                listWaveSetting.add(w);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each laser pair gives a name from the single-mode label and its first value, and the engine
     * position from its second. The section is shown only when lasers exist, and
     * onOtdrDisconnected hides it again.
     */
    private void setDataToListOlsWaveSetting() {
        listOlsWaveSetting.clear();
        try {
            List<Pair<Integer, Integer>> listLaserParam = OtdrMeasEngine.getLaserParam();
            for (Pair<Integer, Integer> param : listLaserParam) {
                String name = context.getString(R.string.sm) + param.first;
                int position = param.second;
                OlsWaveSetting w = new OlsWaveSetting(name, position);
                listOlsWaveSetting.add(w);
            }

            if (listOlsWaveSetting.size() != 0) {
                IsShowOlsMode.set(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the wave checkboxes from the list, replacing each wave's checkbox reference; the
     * panel layout must be attached.
     */
    private void setViewDataForWave() {
        LinearLayout llWaveCheckbox = linearLayoutForWaveCheckBoxs();
        llWaveCheckbox.removeAllViews();
        for (WaveSetting w : listWaveSetting) {
            w.checkBox = createCheckBox(w);
            llWaveCheckbox.addView(w.checkBox);
        }

        if (listOlsWaveSetting.size() != 0) {
            RadioGroup radioGroupWavelengthOls = radioGroupOlsWavelengthRadioButtons();
            radioGroupWavelengthOls.removeAllViews();
            // Each old radio button's checked state is read before it is replaced. When the last
            // entry had no old button, as after a list rebuild, the first button is checked, so
            // one laser is chosen.
            boolean isToCheckRadioButton = false;
            for (OlsWaveSetting w : listOlsWaveSetting) {
                isToCheckRadioButton = (w.radioButton != null);
                boolean isChecked = isToCheckRadioButton && w.radioButton.isChecked();
                w.radioButton = createRadioButton(w.name);
                radioGroupWavelengthOls.addView(w.radioButton);
                if (isToCheckRadioButton && isChecked) {
                    w.radioButton.toggle();
                }
            }
            if (!isToCheckRadioButton) {
                final RadioButton radioButton = (RadioButton) radioGroupWavelengthOls.getChildAt(0);
                radioButton.toggle();
            }
            // Invalidates two levels up so the enclosing container measures the new children.
            setRadioGroupSelector(radioGroupWavelengthOls);
            ((View) radioGroupWavelengthOls.getParent().getParent()).invalidate();
        }
        ((View) llWaveCheckbox.getParent().getParent()).invalidate();
    }

    /**
     * Choosing another laser during a light-source run programs it at once; outside a run, the
     * choice is read when the run starts.
     */
    private void setRadioGroupSelector(RadioGroup radioGroup) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (IsOlsMeasuring.get())
                    setOlsLaserAsync();
            }
        });
    }

    /**
     * Checking a box unchecks every wave whose cmd differs, so only waves sharing a cmd stay
     * selected together; each of those unchecks runs that box's own listener and clears its
     * selection.
     */
    private CheckBox createCheckBox(final WaveSetting currentWaveSetting) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(currentWaveSetting.nameWave);
        checkBox.setChecked(currentWaveSetting.selection);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (isChecked) {
                    for (WaveSetting wave : listWaveSetting) {
                        if (!currentWaveSetting.cmd.equals(wave.cmd)) {
                            wave.checkBox.setChecked(false);
                        }
                    }
                }
                currentWaveSetting.selection = isChecked;
            }
        });

        return checkBox;
    }

    private RadioButton createRadioButton(String name) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(name);
        return radioButton;
    }

    /**
     * Requires a non-empty list whose checkboxes already exist. Checks the first wave and every
     * wave sharing its cmd.
     */
    private void setCheckBoxChecked() {
        WaveSetting waveSetting = listWaveSetting.get(0);
        waveSetting.checkBox.setChecked(true);
        for (WaveSetting wave : listWaveSetting) {
            if (waveSetting.cmd.equals(wave.cmd)) {
                wave.checkBox.setChecked(true);
            }
        }
    }

    /**
     * Copies the wave's stored index text into the edit fields; item must be a valid index into
     * listWaveSetting.
     */
    public void setViewDataForWaveSettings(final int item) {
        WaveSetting waveSetting = listWaveSetting.get(item);
        RefractiveIndexText.set(waveSetting.refractiveIndex);
        DispersionIndexText.set(waveSetting.dispersionIndex);
    }

    /**
     * Reloads every list and selection from the engine with the echo guard on. Distance ranges are
     * formatted from engine numbers in the current length unit; resolutions from index 1 on are
     * formatted, and index 0 keeps the engine text. Any failure marks the device as disconnected,
     * and the guard is cleared in every case.
     */
    private void updateMeasurementParametersControls() {
        try {
            settingUiFromOtdr = true;

            String[] wavelengths = OtdrMeasEngine.getOtdrAvailableWavelengths();
            Wavelengths.setArray(toStringViewModelArray(wavelengths));

            UnitFormatter unitFormatter = Application.current().getUnitFormatter();

            DistanceName.set(context.getString(R.string.distance) + " (" + unitFormatter.getLengthUnitName() + ")");
            ResolutionName.set(context.getString(R.string.resolution) + " (" + unitFormatter.getResolutionUnitName() + ")");

            String[] distanceRanges = OtdrMeasEngine.getOtdrAvailableDistanceRanges();
            for (int i = 0; i < distanceRanges.length; ++i) {
                distanceRanges[i] = unitFormatter.formatLength(Double.valueOf(distanceRanges[i]));
            }
            DistanceRanges.setArray(toStringViewModelArray(distanceRanges));
            DistanceRangeSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedDistanceRangeIndex());

            PulseWidthName.set(context.getString(R.string.pulse_width) + " (" + unitFormatter.getUnits().getNs() + ")");
            PulseWidths.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailablePulseWidths()));
            PulseWidthSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedPulseWidthIndex());

            MeasurementTimes.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailableMeasurementTimes()));
            MeasurementTimeSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedMeasurementTimeIndex());

            String[] resolutions = OtdrMeasEngine.getOtdrAvailableResolutions();
            for (int i = 1; i < resolutions.length; ++i) {
                resolutions[i] = unitFormatter.formatResolution(Double.valueOf(resolutions[i]));
            }
            Resolutions.setArray(toStringViewModelArray(resolutions));
            ResolutionSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedResolutionIndex());

            IsOptimizedDeadZoneChecked.set(OtdrMeasEngine.isOtdrHighResolutionSelected());
        } catch (Exception ignored) {
            IsConnected.set(false);
        } finally {
            settingUiFromOtdr = false;
        }
    }

    /**
     * The entry order matches the MEASURE_ constants; the stored mode is selected again.
     */
    private void setSpinnerMode() {
        ModeItem.setArray(toStringViewModelArray(new String[]{
                context.getString(R.string.manual),
                context.getString(R.string.auto),
                context.getString(R.string.V_Scout)
        }));

        ModeSelectedPosition.set(mMeasurementStorage.getModePosition());
    }

    /**
     * A new connection always starts with no PON and no splitters; setting these runs the PON
     * observer, which saves the zeros.
     */
    private void setPonSpinner() {
        PonTypeItem.setArray(toStringViewModelArray(getPonTypeItems()));
        PonTypeSelectedPosition.set(0);

        FirstSplitterItem.setArray(toStringViewModelArray(getSplitterItems()));
        FirstSplitterSelectedPosition.set(0);

        SecondSplitterItem.setArray(toStringViewModelArray(getSplitterItems()));
        SecondSplitterSelectedPosition.set(0);
    }

    /**
     * An engine failure here marks the device as disconnected.
     */
    private void setTimeMeasurement() {
        try {
            OtdrMeasEngine.setOtdrMeasurementLimitedByTime(true);
        } catch (Exception e) {
            IsConnected.set(false);
        }
    }

    /**
     * With an error, the wave views stay and the engine's last error is shown in parentheses; a
     * normal disconnect clears the wave and laser views and hides the light-source section.
     */
    private void onOtdrDisconnected(boolean isErrorOccurred) {
        unblockInteraction();
        IsConnected.set(false);
        Battr.set("");
        BatteryImage.set(null);

        if (!isErrorOccurred) {
            LinearLayout ll = linearLayoutForWaveCheckBoxs();
            if (ll != null) {
                ll.removeAllViews();
            }

            RadioGroup rg = radioGroupOlsWavelengthRadioButtons();
            if (rg != null) {
                rg.removeAllViews();
            }

            IsShowOlsMode.set(false);
            invalidateExpandableLayoutItem();
        }

        OtdrError.set(isErrorOccurred ? String.format("(%s)", OtdrMeasEngine.getLastOtdrError()) : "");
        DeviceSerialNumber.set("");
    }

    /**
     * Notifies the engine listeners, then measures each selected wave on a worker thread, applying
     * the maximum length of the first selected wave to all waves. Afterwards, failed or not, the
     * listeners get the result; any traces get thresholds, PON, span and device data and are
     * opened; and the UI is unblocked.
     */
    private void asyncMeasure(final int typeModeSelectItem) {
        OtdrMeasEngine.onMeasurementStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                resumeAver = true;

                final List<SorHandle> sorHandles = new ArrayList<>();
                Pair<Boolean, String> statusDetailPair = null;
                int lmax = getLMax(listWaveSetting);
                int obtainLinkParametersSets = getObtainLink(typeModeSelectItem);

                try {
                    // Input power is re-checked before every selected wavelength except the first one
                    boolean isFirstWave = true;
                    for (final WaveSetting w : listWaveSetting) {
                        if (w.selection) {
                            if (!isFirstWave && isSupportInputPower) {
                                Pair<Boolean, Double> inputPowerMsg = isGoodInputPower();
                                // If the reading is too high, the worker waits on a latch for the
                                // answer given on the main thread; declining skips this and all
                                // later waves but keeps traces already taken.
                                if (!inputPowerMsg.first) {
                                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                                    final boolean[] isContinue = new boolean[1];
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new InputPowerMeasurementDialog(context, inputPowerMsg.second, false, new InputPowerMeasurementDialog.Callback() {
                                                @Override
                                                public void onStart(boolean start) {
                                                    isContinue[0] = start;
                                                    countDownLatch.countDown();
                                                }
                                            });
                                        }
                                    });
                                    countDownLatch.await();
                                    if (!isContinue[0]) {
                                        break;
                                    }

                                    measureWavelength(w, typeModeSelectItem, obtainLinkParametersSets, lmax, sorHandles);
                                } else {
                                    measureWavelength(w, typeModeSelectItem, obtainLinkParametersSets, lmax, sorHandles);
                                }
                            } else {
                                measureWavelength(w, typeModeSelectItem, obtainLinkParametersSets, lmax, sorHandles);
                            }
                            isFirstWave = false;
                        }
                    }

                    // Cleared here when the run ends normally.
                    resumeAver = false;
                    statusDetailPair = new Pair<>(true, context.getString(R.string.measurement_done));
                } catch (Exception e) {
                    Log.e("Fiberizer", "Failed to measure OTDR", e);

                    Log.v("Fiberizer", OtdrMeasEngine.getLatestLog(REFLECT_LOG_LENGTH_TO_OUTPUT));

                    // On failure, the status carries the engine's last error in parentheses, and
                    // the timer is stopped with its own errors ignored.
                    statusDetailPair = new Pair<>(true, String.format("(%s)", OtdrMeasEngine.getLastOtdrError()));
                    try {
                        OtdrMeasEngine.measureStopTimer();
                    } catch (Exception ignore) {
                    }
                } finally {
                    OtdrMeasEngine.measureFinishes(sorHandles, statusDetailPair);

                    if (sorHandles.size() > 0) {
                        setAnalysisThreasholds(sorHandles);
                        setAutoAnalysis(sorHandles, typeModeSelectItem == MEASURE_AUTO);

                        openSorDocument(sorHandles, typeModeSelectItem == MEASURE_VSCOUT);
                    }

                    setMeasureFinally();
                }
            }
        }).start();
    }

    /**
     * Manual mode uses one set; auto and V-Scout ask the engine how many link scan sets to run,
     * passing true for auto and false for V-Scout. An unknown type gives 0, so no set is measured.
     */
    private int getObtainLink(final int typeModeSelectItem) {
        int result = 0;

        switch (typeModeSelectItem) {
            case MEASURE_STANDART:
                result = 1;
                break;
            case MEASURE_AUTO:
                result = OtdrMeasEngine.obtainLinkScanParametersSets(true);

                break;
            case MEASURE_VSCOUT:
                result = OtdrMeasEngine.obtainLinkScanParametersSets(false);
                break;
        }

        return result;
    }

    /**
     * Measures once per parameter set for the wave while resumeAver is true, so a stop request
     * skips the remaining sets. In auto and V-Scout modes, a set the engine rejects with 1 ends
     * the loop by moving the index past the end. Each trace obtained is saved as the last result
     * and appended.
     */
    private void measureWavelength(WaveSetting wave, int typeModeSelectItem, int obtainLinkParametersSet,
                                   int lmax, List<SorHandle> sorHandles) throws Exception {
        for (int linkScanParametersSetIndex = 0; linkScanParametersSetIndex < obtainLinkParametersSet; linkScanParametersSetIndex++) {
            if (resumeAver) {
                synchronized (sync) {
                    // Progress carries the count of traces taken so far and the wave name.
                    BroadcastCommands.ProgressMeasurement.send(this,
                            true, sorHandles.size(), wave.nameWave);

                    OtdrMeasEngine.measureStartTimer();
                    OtdrMeasEngine.setOtdrSelectedWavelengthIndex(wave.positionInListWave);

                    boolean canMeasure = true;
                    if (typeModeSelectItem != MEASURE_STANDART && OtdrMeasEngine.applyLinkScanParameterSet(linkScanParametersSetIndex) == 1) {
                        canMeasure = false;
                        linkScanParametersSetIndex = obtainLinkParametersSet;
                    }

                    if (canMeasure) {
                        OtdrMeasEngine.setLMaxWive(lmax);
                        OtdrMeasEngine.measureInit(false);

                        SorHandle currentSor = measure(sorHandles.size());
                        if (currentSor != null) {
                            Application.current().saveLastMeasurementResultToTemp(SorUtils.serialize(currentSor));
                            sorHandles.add(currentSor);
                        }
                    }

                    OtdrMeasEngine.measureStopTimer();
                }
            }
        }
    }

    /**
     * Takes steps until the engine returns null and keeps the latest step as the result. The first
     * step's averaging time sets the awaited duration. When a stop request arrives, the engine's
     * final trace replaces the last step. waves is the trace index passed to the trace view.
     */
    private SorHandle measure(int waves) throws Exception {
        SorHandle result = null;
        boolean isFirstSor = true;
        while (true) {
            SorHandle singleSor = OtdrMeasEngine.measureStep();

            if (singleSor == null) break;

            if (isFirstSor) {
                isFirstSor = false;
                OtdrMeasEngine.setAwaitedMeasurementSeconds((int) SorInfo.getAveragingTime(singleSor));
            }

            sendSorStepForTraceView(singleSor, waves);

            if (!resumeAver) {
                result = OtdrMeasEngine.measureStop(true);
                break;
            } else {
                result = singleSor;
            }
        }

        return result;
    }

    private void openSorDocument(final List<SorHandle> sorHandles, final boolean isNewFileFromMeasure) {
        handler.post(() -> openLastMeasurement(sorHandles, isNewFileFromMeasure));
    }

    /**
     * For each trace, writes the PON ratio and runs the engine's automatic data, then applies the
     * span, then the auto flag, direction, serial number, software revision as "<short
     * name>_<version>" and, when enabled and valid, the GPS coordinates.
     */
    private void setAutoAnalysis(List<SorHandle> sorHandles, boolean isAutoMeas) {
        Application application = Application.current();
        boolean direction = mMeasurementStorage.isDirectionEnable();

        for (int i = 0; i < sorHandles.size(); i++) {
            Pair<Integer, Integer> fSplitter = getFirstSplitter();
            Pair<Integer, Integer> sSplitter = getSecondSplitter();

            OtdrMeasEngine.writePonParameters(sorHandles.get(i), getPonTypeCode(),
                    fSplitter.first, fSplitter.second, sSplitter.first, sSplitter.second);
            OtdrMeasEngine.measureAutoData(sorHandles.get(i));
        }

        setSpanForSorHandle(sorHandles);

        for (int i = 0; i < sorHandles.size(); i++) {
            if (isAutoMeas) {
                SorInfo.setAutoMeasParam(sorHandles.get(i));
            }
            SorInfo.setDirection(sorHandles.get(i), direction);
            SorInfo.setOtdrMainframeSn(sorHandles.get(i), DeviceSerialNumber.get());
            SorInfo.setSoftwareRevision(sorHandles.get(i),
                    application.getAppShortName() + "_" + application.getVersionName());

            boolean isGpsEnablePrefChecked = mMeasurementStorage.isGpsEnable();
            Pair<Float, Float> gpsData = mMeasurementStorage.getGpsData();

            // -1 as latitude is the value saved when no provider is on.
            if (isGpsEnablePrefChecked && gpsData.first != -1f) {
                SorInfo.setGpsCoordinate(sorHandles.get(i), gpsData.first, gpsData.second);
            }
        }
    }

    /**
     * Ends progress, clears the running state and unblocks, on the main thread.
     */
    private void setMeasureFinally() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastCommands.ProgressMeasurement.send(MeasurementPanelViewModel.this, false, 0, "");

                if (IsMeasuring != null) {
                    IsMeasuring.set(false);
                }

                unblockInteraction();
            }
        });
    }

    /**
     * Each edge is set by distance or by index according to its unit; compensated loss is written
     * only for the begin edge, and only when enabled there.
     */
    private void setSpanForSorHandle(List<SorHandle> sorHandles) {
        Span spanSetting = Application.current().getStorageProvider().provideSpanStorage().getSpan();

        for (SorHandle handle : sorHandles) {
            Span.SpanEdge beginEdge = spanSetting.getBeginSpanEdge();
            if (beginEdge.getUnit() == Span.SpanEdge.Unit.DISTANCE) {
                SorInfo.setSpanBeginPosition(handle, beginEdge.getDistance());
            } else {
                SorInfo.setSpanBeginIndex(handle, beginEdge.getIndex());
            }

            SorInfo.setSpanBeginIncludeEventLoss(handle, beginEdge.isEventLossIncluded());

            if (beginEdge.isCompensatedLossEnabled()) {
                SorInfo.setSpanCompensatedLoss(handle, beginEdge.getCompensatedLoss());
            }

            Span.SpanEdge endEdge = spanSetting.getEndSpanEdge();
            if (endEdge.getUnit() == Span.SpanEdge.Unit.DISTANCE) {
                SorInfo.setSpanEndPosition(handle, endEdge.getDistance());
            } else {
                SorInfo.setSpanEndIndex(handle, endEdge.getIndex());
            }

            SorInfo.setSpanEndIncludeEventLoss(handle, endEdge.isEventLossIncluded());
        }
    }

    /**
     * Serialises on the main thread; a trace that raises EOFException during serialisation is
     * dropped and not shown.
     */
    private void sendSorStepForTraceView(final SorHandle sorHandle, final int sor_count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BroadcastCommands.ShowMeasureStep.send(MeasurementPanelViewModel.this,
                            SorUtils.serialize(sorHandle), sor_count);
                } catch (EOFException ignored) {
                }
            }
        });
    }

    /**
     * Returns the engine value for the first selected wave, or 0 when none is selected.
     */
    private int getLMax(List<WaveSetting> listWave) {
        int result = 0;

        for (WaveSetting wave : listWave) {
            if (wave.selection) {
                result = OtdrMeasEngine.getLMaxWive(wave.positionInListWave);
                break;
            }
        }

        return result;
    }


    /**
     * The wave is selected first, and the other indexes are then set while it is selected.
     */
    private void setParamsOtdrMeasurement(WaveSetting w, int indexOfDistanceRange, int indexOfPulseWidth,
                                          int indexOfMeasurementTime, int indexOfResolution,
                                          boolean isDeadZone) throws Exception {

        OtdrMeasEngine.setOtdrSelectedWavelengthIndex(w.positionInListWave);
        OtdrMeasEngine.setOtdrSelectedDistanceRangeIndex(indexOfDistanceRange);
        OtdrMeasEngine.setOtdrSelectedPulseWidthIndex(indexOfPulseWidth);
        OtdrMeasEngine.setOtdrSelectedMeasurementTimeIndex(indexOfMeasurementTime);
        OtdrMeasEngine.setOtdrSelectedResolutionIndex(indexOfResolution);
        OtdrMeasEngine.setOtdrHighResolution(isDeadZone);
        // Edited index text is parsed here. Text that does not parse throws, and the measurement
        // is not started.
        OtdrMeasEngine.setOtdrRefractiveIndex(Double.valueOf(w.refractiveIndex));
        OtdrMeasEngine.setOtdrDispersionIndex(Double.valueOf(w.dispersionIndex));
    }

    /**
     * Picking a device closes the dialog, switches to Bluetooth if needed and stores the device;
     * Cancel keeps the previous device.
     */
    private void showBluetoothSettingsDialog() {
        final Dialog dialog = new Dialog(context);

        final BluetoothConnectionSettingsViewModel viewModel = new BluetoothConnectionSettingsViewModel(bluetoothManager) {
            @Override
            protected void onDeviceClick(BluetoothDevice device) {
                dialog.dismiss();

                if (ConnectionTypePosition.get() != ConnectionType.BLUETOOTH.getPosition()) {
                    ConnectionTypePosition.set(ConnectionType.BLUETOOTH.getPosition());
                }
                setNameBluetoothDevice(device);
            }
        };

        viewModel.Cancel = new Command() {
            @Override
            public void Invoke(View sender, Object... params) {
                dialog.cancel();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AndroidBindingUtils.inflateAndBind(dialog, context, R.layout.bluetooth_connection_settings_dialog, viewModel);
        dialog.show();
    }

    /**
     * A null device keeps the previous address and name and only refreshes the label; Connect is
     * enabled only when a device name is known.
     */
    private void setNameBluetoothDevice(BluetoothDevice device) {
        if (device != null) {
            bluetoothAddress = device.getAddress();
            bluetoothDeviceName = device.getName();
        }
        NameDevice.set(bluetoothDeviceName != null ? String.format("(%1$s)", bluetoothDeviceName) : "");
        IsConnectEnabled.set(bluetoothDeviceName != null);
    }

    /**
     * Connect is enabled only when bt-pan has an address; otherwise the label is cleared.
     */
    private void checkBluetoothPAN() {
        String localAddress = getLocalIpAddress();
        if(localAddress != null) {
            NameDevice.set(context.getString(R.string.pan_establish));
            IsConnectEnabled.set(true);
        } else {
            NameDevice.set(null);
            IsConnectEnabled.set(null);
        }
    }

    /**
     * Row item for the data-bound spinners.
     */
    public static class StringViewModel {
        public final StringObservable Value = new StringObservable();

        public StringViewModel(String value) {
            Value.set(value);
        }
    }

    private class SharedPreferencesHelper {
        private static final String IS_IP_PARAMETERS_STORED_PARAM = "IS_IP_PARAMETERS_STORED_PARAM";
        private static final String IP_PARAMETERS_ADDRESS_PARAM = "IP_PARAMETERS_ADDRESS_PARAM";
        private static final String IP_PARAMETERS_PORT_PARAM = "IP_PARAMETERS_PORT_PARAM";

        public void store(SharedPreferences preferences) {
            ExceptionsUtils.throwIfArgumentIsNull(preferences, "preferences");

            SharedPreferences.Editor editor = preferences.edit();
            // The constructor sets ipAddress, so normally the flag and both values are written;
            // commit writes synchronously.
            if (ipAddress != null) {
                editor.putBoolean(IS_IP_PARAMETERS_STORED_PARAM, true);
                editor.putString(IP_PARAMETERS_ADDRESS_PARAM, ipAddress);
                editor.putInt(IP_PARAMETERS_PORT_PARAM, ipPort);
            }
            editor.commit();
        }

        public void load(SharedPreferences preferences) {
            ExceptionsUtils.throwIfArgumentIsNull(preferences, "preferences");

            // Without the flag the current target is kept; a missing key falls back to its
            // default.
            if (preferences.getBoolean(IS_IP_PARAMETERS_STORED_PARAM, false)) {
                updateIpParams(preferences.getString(IP_PARAMETERS_ADDRESS_PARAM, DEFAULT_IP_ADDRESS),
                                preferences.getInt(IP_PARAMETERS_PORT_PARAM, DEFAULT_IP_PORT));
            }
        }
    }

    /**
     * One OTDR wavelength. selection follows its checkbox; positionInListWave is the engine index;
     * the index fields hold editable text parsed at start; cmd groups waves that may be selected
     * together; checkBox is replaced when the views are rebuilt.
     */
    class WaveSetting {
        boolean selection;
        int positionInListWave;
        String nameWave;
        String refractiveIndex;
        String dispersionIndex;
        String cmd;
        CheckBox checkBox;

        public WaveSetting(boolean selection, int positionInListWave, String nameWave, String refractiveIndex, String dispersionIndex, String cmd) {
            this.selection = selection;
            this.positionInListWave = positionInListWave;
            this.nameWave = nameWave;
            this.refractiveIndex = refractiveIndex;
            this.dispersionIndex = dispersionIndex;
            this.cmd = cmd;
        }
    }

    /**
     * One light-source laser: position is passed to setLaser, and radioButton is replaced on each
     * rebuild.
     */
    class OlsWaveSetting {
        String name;
        int position;
        RadioButton radioButton;

        public OlsWaveSetting(String name, int position) {
            this.name = name;
            this.position = position;
        }
    }
}
