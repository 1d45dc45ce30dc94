/*
 * View model for the fiberscope side panel. It exposes observable lists and selected positions for
 * tip mode, analysis mode, analysis parameters and file prefix, plus connection flags and commands
 * bound to the layout. On construction it fills the lists and restores saved choices from
 * ScopeStorage. After that, scopeSettingsObserver writes each selection change back to storage and
 * forwards analysis settings to the static FiberAnalyser. Connecting goes through FiberUsbAttach
 * or WifiMonitor depending on IsUsbSelected, and broadcast subscriptions reconnect or disconnect
 * Wi-Fi on resume and pause, switch to USB on attach, and recheck the parameter list when it
 * changes.
 */
package com.selnovio.fiberizer.viewmodels.fiberscope;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.fiberscope.usb.FiberUsbAttach;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.gui.TooltipWindow;
import com.selnovio.utils.observer.Subscriptions;
import com.selnovio.utils.usb.USBMonitor;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;

public class FiberscopePanelViewModel implements UserInteractionBlocker {
    private Activity activity;
    private Handler handler;
    private TooltipWindow tipWindow;
    private ScopeStorage scopeStorage;
    /**
     * May be null; the blocker methods then fall back to the local InterfaceBlocked flag instead
     * of delegating.
     */
    private final UserInteractionBlocker userInteractionBlocker;

    public final ArrayListObservable<StringViewModel> TipMode =
            new ArrayListObservable<>(StringViewModel.class);
    /**
     * Selected positions are indexes into the matching list; the same index is saved in
     * ScopeStorage and passed to FiberAnalyser.
     */
    public final IntegerObservable TipModeSelectedPosition = new IntegerObservable();

    public final ArrayListObservable<StringViewModel> AnalysisMode =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable AnalysisModeSelectedPosition = new IntegerObservable();

    public final ArrayListObservable<StringViewModel> AnalyseParamsMode =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable AnalyseParamsModeSelectedPosition = new IntegerObservable();

    public final BooleanObservable AutoFreezeSelected = new BooleanObservable();

    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

    public final BooleanObservable IsConnected = new BooleanObservable(false);

    /**
     * Starts in USB mode; the two change commands below keep USB and IP from both being true.
     */
    public final BooleanObservable IsUsbSelected = new BooleanObservable(true);

    public final BooleanObservable IsIpSelected = new BooleanObservable(false);
    public final StringObservable WifiDongleVer = new StringObservable();
    public WifiMonitor fiberWifiMonitor;
    public FiberUsbAttach fiberUsbAttach;

    // ----- Panel Interface Blocker -----

    @Override
    public void blockInteraction() {
        // With an outer blocker the blocked state lives there; otherwise only this panel's
        // InterfaceBlocked flag changes.
        if (userInteractionBlocker != null) {
            userInteractionBlocker.blockInteraction();
        }
        else {
            InterfaceBlocked.set(true);
        }
    }

    @Override
    public void unblockInteraction() {
        if (userInteractionBlocker != null) {
            userInteractionBlocker.unblockInteraction();
        }
        else {
            InterfaceBlocked.set(false);
        }
    }

    @Override
    public boolean isBlockInteraction() {
        if (userInteractionBlocker != null) {
            return userInteractionBlocker.isBlockInteraction();
        }
        else {
            return InterfaceBlocked.get();
        }
    }

    // ----- ---- -----

    public static class StringViewModel {
        /**
         * Wraps one display string in an observable so list items can bind to it.
         */
        public final StringObservable Value = new StringObservable();

        public StringViewModel(String str) {
            Value.set(str);
        }
    }

    public final ArrayListObservable<StringViewModel> FilePrefix2 =
            new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable FilePrefix2SelectedPosition = new IntegerObservable();

    public final BooleanObservable ShowStartingNumber = new BooleanObservable(false);

    public final StringObservable getPrefix = new StringObservable();
    public final StringObservable getStartingN = new StringObservable();

    private Subscriptions subscriptions = new Subscriptions();

    /**
     * The cast requires the bound view to live in a MainActivity; in any other activity Invoke
     * throws ClassCastException.
     */
    public final Command ShowMenu = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            ((MainActivity) v.getContext()).showDrawer(true);
        }
    };

    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener;

    private WifiMonitor.OnWifiDeviceConnectListener mOnWifiConnectListener;

    public final Command ConnectScope = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            // Without camera permission this only asks for it, and the command must be invoked
            // again after the grant to connect.
            if (!AppPerms.hasCameraPermission(activity)) {
                AppPerms.requestCameraPermission(activity);
            }
            else {
                if (IsUsbSelected.get()) {
                    fiberUsbAttach.onAttachUsbScope(activity, IsConnected);
                }
                else fiberWifiMonitor.connect(FiberscopePanelViewModel.this);
            }
        }
    };

    public final Command DisconnectScope = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            // Clears the connection flag first, then cancels through the listener of the active
            // transport; Wi-Fi also disconnects its monitor before cancelling.
            IsConnected.set(false);
            if (IsUsbSelected.get()) {
                mOnDeviceConnectListener.onCancel();
            }
            else {
                fiberWifiMonitor.disconnect(FiberscopePanelViewModel.this);
                mOnWifiConnectListener.onCancel();
            }
        }
    };

    public final Command IsUsbSelectedChange = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            // Only checking one transport clears the other; unchecking leaves the other flag as it
            // is.
            if (IsUsbSelected.get()) {
                IsIpSelected.set(false);
            }
        }
    };

    public final Command IsIpSelectedChange = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            if (IsIpSelected.get()){
                IsUsbSelected.set(false);
            }
        }
    };

    // ----- AnalysisSetup -----

    public final Command ShowInformationAboutPanel = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            // A tap while the tooltip is already visible does nothing.
            if (!tipWindow.isTooltipShown()) {
                String s;
                // The selected position indexes the long descriptions directly, so that array must
                // be at least as long as AnalyseParamsMode. Positions 0 to 3 get the iec string
                // prefixed; position 2, for example, shows that prefix plus the third description.
                s = FiberAnalyser.getAnalyseParamsLong()[AnalyseParamsModeSelectedPosition.get()];
                if (AnalyseParamsModeSelectedPosition.get() <= 3)
                    s = activity.getString(R.string.iec) + s;
                tipWindow.showToolTip(v, s);
            }
        }
    };

    // ----- Public -----

    public FiberscopePanelViewModel(Activity activity, UserInteractionBlocker userInteractionBlocker,
                                    USBMonitor.OnDeviceConnectListener onDeviceConnectListener,
                                    WifiMonitor.OnWifiDeviceConnectListener onWifiDeviceConnectListener) {
        this.activity = activity;
        // The no-argument Handler binds to the calling thread's looper, so construction needs a
        // thread that has one; setAnalysisSetup posts to it.
        handler = new Handler();
        tipWindow = new TooltipWindow(activity);
        this.userInteractionBlocker = userInteractionBlocker;
        mOnDeviceConnectListener = onDeviceConnectListener;
        mOnWifiConnectListener = onWifiDeviceConnectListener;
        scopeStorage = Application.current().getStorageProvider().provideScopeStorage();

        fiberUsbAttach = new FiberUsbAttach(activity, onDeviceConnectListener);

        fiberWifiMonitor = new WifiMonitor(activity, onWifiDeviceConnectListener);
        // Runs after storage and both transports exist, since setup reads storage and the
        // broadcast handlers below use the transports.
        BsFiberscopePanel_Setup();

        // On resume Wi-Fi mode reconnects, and on pause it disconnects only if the monitor reports
        // a connection, so the two pair up for the IP transport.
        subscriptions.add(BroadcastCommands.OnResume.weakSubscribe((s, o, bundle) -> {
            if (IsIpSelected.get()) {
                fiberWifiMonitor.connect(FiberscopePanelViewModel.this);
            }
        }));

        subscriptions.add(BroadcastCommands.OnPause.weakSubscribe((s, o, bundle) -> {
            if (IsIpSelected.get() && fiberWifiMonitor.isConnect) {
                fiberWifiMonitor.disconnect(FiberscopePanelViewModel.this);
            }
        }));

        // An attached USB scope forces USB mode, clears IP and starts the attach at once.
        subscriptions.add(BroadcastCommands.ScopeUsbAttach.weakSubscribe((s, o, bundle) -> {
            IsIpSelected.set(false);
            IsUsbSelected.set(true);
            fiberUsbAttach.onAttachUsbScope(activity, IsConnected);
        }));

        subscriptions.add(BroadcastCommands.UpdateFiberParams.weakSubscribe((s, o, bundle) -> {
            // Обновляем список параметров
            AnalyseParamsMode.setArray(getAnalyseParams());

            // если сохранённый параметр выходит за пределы списка, устанавливаем по умолчанию 0
            if (scopeStorage.getAnalysisParams() >= AnalyseParamsMode.size()
                    || AnalyseParamsModeSelectedPosition.get() != null
                    && AnalyseParamsModeSelectedPosition.get() >= AnalyseParamsMode.size()) {
                // && binds tighter than ||, so the reset happens when the stored index is out of
                // range, or when a non-null selected position is. The null check avoids unboxing a
                // position that is not set yet. For example, a list that shrinks to 3 items while
                // index 4 is stored resets storage, selection and FiberAnalyser to 0.
                scopeStorage.saveAnalysisParams(0);
                AnalyseParamsModeSelectedPosition.set(0);
                FiberAnalyser.setAnalysisParam(0);
            }
        }));

    }

    /**
     * Unregisters the USB monitor; MainActivity calls it when it is destroyed.
     */
    public void release() {
        fiberUsbAttach.unregister();
    }

    /**
     * Item order matches FiberAnalyser.getTipParams(), so a list position maps directly to the tip
     * index saved and passed to setTipParam.
     */
    private StringViewModel[] getTipParams() {
        String[] params = FiberAnalyser.getTipParams();
        StringViewModel[] models = new StringViewModel[params.length];
        for (int i = 0; i < params.length; i++) {
            models[i] = new StringViewModel(params[i]);
        }
        return models;
    }

    /**
     * Uses the short parameter names; ShowInformationAboutPanel reads the long names at the same
     * index.
     */
    private StringViewModel[] getAnalyseParams() {
        String[] params = FiberAnalyser.getAnalyseParamsShort();
        StringViewModel[] models = new StringViewModel[params.length];
        for (int i = 0; i < params.length; i++) {
            models[i] = new StringViewModel(params[i]);
        }
        return models;
    }

    // ----- Private -----

    private void BsFiberscopePanel_Setup() {

        // The lists are filled before setAnalysisSetup, so restored positions point at existing
        // items.
        TipMode.setArray(getTipParams());
        // Order matters: index 1 (rectangles) is read as rect mode by setRectMode(position == 1),
        // and index 0 (dots) as the other mode.
        AnalysisMode.setArray(new StringViewModel[]{
                new StringViewModel(activity.getString(R.string.dots)),
                new StringViewModel(activity.getString(R.string.rectangles)),
        });

        AnalyseParamsMode.setArray(getAnalyseParams());

        // Position 0 is the date entry; any non-zero position is saved as isFileNumber true and
        // shows the starting-number field.
        FilePrefix2.setArray(new StringViewModel[]{
                new StringViewModel(activity.getString(R.string.date)),
                new StringViewModel(activity.getString(R.string.text))
        });
        getPrefix.set(scopeStorage.getFilePrefix());
        getStartingN.set(String.valueOf(scopeStorage.getFileNumber()));

        setAnalysisSetup();
    }

    public void setAnalysisSetup() {

        // The restore is posted to the handler, so it runs after this method returns, when the
        // five subscriptions below are already in place. Restored values can then reach
        // scopeSettingsObserver, which saves them again and updates FiberAnalyser and
        // ShowStartingNumber.
        handler.post(() -> {
            TipModeSelectedPosition.set(scopeStorage.getTipMode());
            AnalysisModeSelectedPosition.set(scopeStorage.getAnalysisMode());
            AnalyseParamsModeSelectedPosition.set(scopeStorage.getAnalysisParams());
            AutoFreezeSelected.set(scopeStorage.isAutoFreeze());
            FilePrefix2SelectedPosition.set(scopeStorage.isFileNumber() ? 1 : 0);

            setFiberAnalyserParams();
        });

        TipModeSelectedPosition.subscribe(scopeSettingsObserver);
        AnalysisModeSelectedPosition.subscribe(scopeSettingsObserver);
        AnalyseParamsModeSelectedPosition.subscribe(scopeSettingsObserver);
        AutoFreezeSelected.subscribe(scopeSettingsObserver);
        FilePrefix2SelectedPosition.subscribe(scopeSettingsObserver);

    }

    private void setFiberAnalyserParams() {
        // Call only after the positions are restored, as in the posted block; a null position
        // would fail on unboxing here.
        FiberAnalyser.setRectMode(AnalysisModeSelectedPosition.get() == 1);
        FiberAnalyser.setAnalysisParam(AnalyseParamsModeSelectedPosition.get());
    }

    /**
     * Declared below its first use, but as an instance field initializer it is created before the
     * constructor body runs, so setAnalysisSetup always subscribes a non-null observer. It
     * dispatches by comparing the changed observable's identity with each field.
     */
    private final Observer scopeSettingsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
            if (prop == TipModeSelectedPosition) {
                scopeStorage.saveTipMode(TipModeSelectedPosition.get());
                FiberAnalyser.setTipParam(TipModeSelectedPosition.get());
            }
            else if (prop == AnalysisModeSelectedPosition) {
                scopeStorage.saveAnalysisMode(AnalysisModeSelectedPosition.get());
                FiberAnalyser.setRectMode(AnalysisModeSelectedPosition.get() == 1);
            }
            else if (prop == AnalyseParamsModeSelectedPosition) {
                scopeStorage.saveAnalysisParams(AnalyseParamsModeSelectedPosition.get());
                FiberAnalyser.setAnalysisParam(AnalyseParamsModeSelectedPosition.get());
            }
            else if (prop == AutoFreezeSelected) {
                scopeStorage.saveAutoFreeze(AutoFreezeSelected.get());
            }
            else if (prop == FilePrefix2SelectedPosition) {
                // A non-zero prefix position means numbered file names: it is saved as
                // isFileNumber and shows the starting-number input.
                int prefix = FilePrefix2SelectedPosition.get();
                scopeStorage.saveIsFileNumber(prefix != 0);
                ShowStartingNumber.set(prefix != 0);
            }
        }
    };
}
