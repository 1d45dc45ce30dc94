/*
 * Drives the fiberscope image panel. It takes raw frames either from a USB UVC camera, through the
 * frame callback, or from a Wi-Fi scope, whose listener loops on a small executor. Each frame goes
 * through FiberAnalyser, becomes an ARGB bitmap, and is published through binding observables that
 * the UI thread reads. StateFreeze gates the flow: frames are processed only while it is true.
 * Setting it false, by hand, by the scope's button or by auto-freeze, holds the last image and
 * offers saving, which merges the analysed and raw bitmaps into one JPEG. setFiberscopePanel must
 * be called before any connect event, because every listener writes to that panel view model.
 */
package com.selnovio.fiberizer.viewmodels.fiberscope;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberanalyser.FiberTable;
import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.fiberscope.IFrameCallback;
import com.selnovio.fiberscope.helpers.InfoParser;
import com.selnovio.fiberscope.helpers.ScopeInfo;
import com.selnovio.fiberscope.usb.FiberUsbAttach;
import com.selnovio.fiberscope.usb.UVCCamera;
import com.selnovio.fiberscope.wifi.WifiMonitor;
import com.selnovio.filesystem.Node;
import com.selnovio.gui.FileSavedDialog;
import com.selnovio.utils.observer.Subscriptions;
import com.selnovio.utils.usb.USBMonitor;

import gueei.binding.Command;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * mFiberResult and mBitmapWithoutAnalize are written on camera or Wi-Fi worker threads without a
 * lock and read on the UI thread. mSync guards only the camera's lifecycle.
 */
public class FiberscopeImagePanelViewModel {
    private Activity activity;

    private ScopeStorage scopeStorage;
    private FiberscopePanelViewModel fiberscopePanelViewModel;
    private Handler handler;
    /**
     * Read on every pass of the USB poll loop. It becomes true only after a preview size was
     * accepted and the preview started, and it is cleared on disconnect, detach, cancel or the
     * next connect.
     */
    private volatile boolean isActiveUsb;
    private UVCCamera mUVCCamera;
    /**
     * Held for the whole camera setup on EXECUTER, and while the camera is destroyed or the active
     * flag is cleared. This keeps a new connect from interleaving with teardown.
     */
    private final Object mSync = new Object();
    /**
     * Last raw frame bitmap. Null means there is no valid image, which both save commands check.
     * clearUvcImageView resets it to null. Whenever it is non-null, mFiberResult is non-null too,
     * because setAnalizeIfNeed assigns both together.
     */
    private Bitmap mBitmapWithoutAnalize;

    /**
     * Latest analysis result. When the analyser returns null, it wraps the raw bitmap, so the
     * table, the EXIF step and the merge always have a result to read after a frame.
     */
    private FiberResult mFiberResult;

    /**
     * Start of the current run of PASS/FAIL frames for auto-freeze, in epoch milliseconds. Zero
     * means no run is being timed.
     */
    private volatile long startTime = 0;
    private volatile long lastTime = 0;

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;
    /**
     * Static, so all instances share it. With an unbounded LinkedBlockingQueue a
     * ThreadPoolExecutor never grows past its core size, so connect tasks run one after another on
     * a single thread.
     */
    private static final ThreadPoolExecutor EXECUTER = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Milliseconds that consecutive PASS or FAIL conclusions must span before auto-freeze holds
     * the image.
     */
    private static final int DURATION_AUTO_FREEZE = 1000;

    public final ObjectObservable FiberscopeImagePanel = new ObjectObservable();
    public final IntegerObservable GetImageEnabled = new IntegerObservable(View.GONE);
    /**
     * True means live: frames are analysed and shown. False holds the current image and enables
     * saving. It starts true.
     */
    public final BooleanObservable StateFreeze = new BooleanObservable(true);

    public volatile BooleanObservable StateAnalize = new BooleanObservable(false);
    public volatile BooleanObservable StateShake = new BooleanObservable(false);

    public final IntegerObservable SaveButtonVisibility = new IntegerObservable(View.GONE);

    public final IntegerObservable ShakeEnabled = new IntegerObservable(View.GONE);

    public final IntegerObservable AnalysisEnabled = new IntegerObservable(View.GONE);

    public final IntegerObservable TableToggleButtonVisible = new IntegerObservable(View.GONE);

    public final IntegerObservable FiberImageTitleVisible = new IntegerObservable(View.VISIBLE);

    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

    public USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener;
    public WifiMonitor.OnWifiDeviceConnectListener mOnWifiDeviceConnectListener;

    public final Command FreezeResumeCommand = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            // The view is cast straight to ToggleButton, so this command must only be bound to
            // one. The checked state passes through unchanged.
            ToggleButton toggleButton = (ToggleButton) view;
            boolean isChecked = toggleButton.isChecked();
            setFreeze(isChecked == true ? true : false);
        }
    };

    /**
     * True resumes live updates and hides the save and table controls. False holds the image,
     * shows those controls and resets the auto-freeze timer, so the next live session times from
     * scratch.
     */
    private void setFreeze(boolean isFreeze) {
        if (isFreeze == true) {
            StateFreeze.set(true);
            SaveButtonVisibility.set(View.GONE);
            TableToggleButtonVisible.set(View.GONE);
            hideTableSwith();
        } else {
            StateFreeze.set(false);
            SaveButtonVisibility.set(View.VISIBLE);
            showTableSwitch();
            clearTimeAutoFreeze();
        }
    }

    public final Command AnalysisCommand = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            ToggleButton toggleButton = (ToggleButton) view;
            boolean isChecked = toggleButton.isChecked();
            setImageInView(isChecked == true ? true : false);
        }
    };

    /**
     * While live, the next frame refreshes the panel through addImageViewWithAnalize. So the panel
     * is swapped here only when the image is held, where no new frame will arrive. Turning
     * analysis off also resets the auto-freeze timer.
     */
    private void setImageInView(boolean isChecked) {
        if (isChecked == true) {
            StateAnalize.set(true);
            SmallTableVisibility.set(true);
            if (StateFreeze.get() == false) {
                addImageViewWithAnalize(mFiberResult);
                FiberscopeImagePanel.set(mFiberResult.resultBitmap);
            }
        } else {
            StateAnalize.set(false);
            SmallTableVisibility.set(false);
            if (StateFreeze.get() == false) FiberscopeImagePanel.set(mBitmapWithoutAnalize);
            clearTimeAutoFreeze();
        }
    }

    public final Command ShakeCommand = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            ToggleButton toggleButton = (ToggleButton) view;
            boolean isChecked = toggleButton.isChecked();
            // The analyser keeps shake mode in static state, so the setting applies to every frame
            // source.
            FiberAnalyser.setShakeMode(isChecked == true ? true : false);
            StateShake.set(isChecked == true ? true : false);
        }
    };

    public final Command SaveCommand = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            // When permission is missing, the request is made and the save is abandoned. The user
            // has to press Save again once it is granted.
            if (!AppPerms.hasStoragePermission(activity)) {
                AppPerms.requestStoragePermission(activity);
                return;
            }
            if (mBitmapWithoutAnalize != null) {
                byte[] data = getDataFromImage();
                ((MainActivity) activity).documentOperationsHelper.
                        saveFileInWorkingDir(
                                getNameForFile(),
                                "jpg",
                                data,
                                new FileSavedDialog.Callback() {
                                    @Override
                                    public void onSave(Node node, String pathName) {
                                        Toast.makeText(activity, activity.getString(R.string.saved_file) + " " +
                                                pathName, Toast.LENGTH_SHORT).show();
                                        // The running file number advances only after a successful
                                        // plain save. Save-as leaves it unchanged.
                                        updateIndexFileName();
                                    }
                                });
            } else {
                Toast.makeText(activity, R.string.image_no_valid, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public final Command SaveAsCommand = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            if (!AppPerms.hasStoragePermission(activity)) {
                AppPerms.requestStoragePermission(activity);
                return;
            }
            if (mBitmapWithoutAnalize != null) {
                // Re-applies the current analysis toggle to the panel before encoding, so the held
                // view matches what is about to be saved.
                setImageInView(StateAnalize.get());
                byte[] data = getDataFromImage();
                ((MainActivity) activity).documentOperationsHelper.
                        saveAsDocument(
                                getNameForFile(),
                                "jpg",
                                data,
                                new FileSavedDialog.Callback() {
                                    @Override
                                    public void onSave(Node node, String pathName) {
                                        Toast.makeText(activity, activity.getString(R.string.saved_file) + " " +
                                                        pathName, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
            } else {
                Toast.makeText(activity, R.string.image_no_valid, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Only in numbered-name mode (any position but 0) are the prefix and the next number stored.
     * For example, a starting number of "7" stores 8 and shows "8". A non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void updateIndexFileName() {
        String prefixFile = fiberscopePanelViewModel.getPrefix.get();
        String indexFile = String.valueOf(fiberscopePanelViewModel.getStartingN.get());

        if (fiberscopePanelViewModel.FilePrefix2SelectedPosition.get() != 0) {
            scopeStorage.saveFilePrefix(prefixFile);
            scopeStorage.saveFileNumber(Integer.valueOf(indexFile) + 1);
            fiberscopePanelViewModel.getStartingN.set(String.valueOf(Integer.valueOf(indexFile) + 1));
        }
    }

    public final StringObservable ConnectionText = new StringObservable();

    private Subscriptions subscriptions = new Subscriptions();

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construct this on the UI
     * thread. Every handler.post below then runs there.
     */
    public FiberscopeImagePanelViewModel(Activity activity) {
        this.activity = activity;
        handler = new Handler();
        scopeStorage = Application.current().getStorageProvider().provideScopeStorage();
        // The endpoint, interface, connection and poll-thread fields live on this single listener
        // object, so they carry over from one USB connect to the next.
        mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
            UsbEndpoint usbEndpointOut = null;
            UsbInterface usbInterface = null;
            UsbDeviceConnection usbDeviceConnection;
            volatile Thread pollThread;

            @Override
            public void onAttach(UsbDevice device) {
            }

            @Override
            public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
                // The IDs become four-digit lowercase hex, e.g. 1234 becomes "04d2".
                // parseFibersInfo fills InfoParser.Info, whose scope type and frame size drive the
                // rest of the setup.
                int productId = UVCCamera.getProductId(ctrlBlock);
                int vendorId = UVCCamera.getVendorId(ctrlBlock);
                InfoParser.parseFibersInfo(String.format("%04x", vendorId), String.format("%04x", productId));

                // An unrecognised scope is ignored entirely: no UI state changes and no camera is
                // opened.
                if (InfoParser.Info.scope.equals(ScopeInfo.Scope.FST_UNKNOWN)) {
                    return;
                }
                InterfaceBlocked.set(false);
                fiberscopePanelViewModel.IsUsbSelected.set(true);
                fiberscopePanelViewModel.IsIpSelected.set(false);
                setOnResumeCamera();
                StateFreeze.set(true);

                // Tears down any earlier camera first. Clearing isActiveUsb makes an old poll loop
                // exit once its pending requestWait returns.
                synchronized (mSync) {
                    if (mUVCCamera != null) {
                        mUVCCamera.destroy();
                    }
                    isActiveUsb = false;
                }
                // Camera opening runs off the caller's thread, holding mSync for the whole setup.
                EXECUTER.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSync) {
                            mUVCCamera = new UVCCamera();
                            mUVCCamera.open(ctrlBlock);
                            // For devices that match checkLightel, the camera is started once in
                            // MJPEG for 100 ms, then closed, destroyed and reopened before the
                            // regular setup below.
                            if (FiberUsbAttach.checkLightel(device)) {
                                mUVCCamera.setPreviewSize(InfoParser.Info.size.first,
                                        InfoParser.Info.size.second, UVCCamera.FRAME_FORMAT_MJPEG);
                                mUVCCamera.setPreviewDisplay();
                                mUVCCamera.startPreview();
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mUVCCamera.close();
                                mUVCCamera.destroy();
                                mUVCCamera = null;
                                mUVCCamera = new UVCCamera();
                                mUVCCamera.open(ctrlBlock);
                            }

                            // MJPEG is tried first and YUYV second. If both throw, the camera
                            // is dropped, isActiveUsb stays false and no preview or polling
                            // starts.
                            try {
                                mUVCCamera.setPreviewSize(InfoParser.Info.size.first,
                                        InfoParser.Info.size.second, UVCCamera.FRAME_FORMAT_MJPEG);
                            } catch (final IllegalArgumentException e) {
                                try {
                                    mUVCCamera.setPreviewSize(InfoParser.Info.size.first,
                                            InfoParser.Info.size.second, UVCCamera.FRAME_FORMAT_YUYV);
                                } catch (final IllegalArgumentException e1) {
                                    mUVCCamera.destroy();
                                    mUVCCamera = null;
                                }
                            }
                            if ((mUVCCamera != null)) {
                                isActiveUsb = true;

                                mUVCCamera.setPreviewDisplay();
                                mUVCCamera.startPreview();
                                // Refreshes the analyser before the frame callback is registered,
                                // so the first frame is analysed with current settings.
                                FiberAnalyser.updateAnalyser();
                                // RGBX frames are copied straight into an ARGB_8888 bitmap
                                mUVCCamera.setFrameCallback(iFrameCallback, UVCCamera.PIXEL_FORMAT_RGBX);
                                // Starts the new session with no auto-freeze timing carried over
                                // from the previous one.
                                clearTimeAutoFreeze();

                                UsbInterface finalUsbInterface;
                                if (device != null) {

                                    // Scans every endpoint of every interface. If several are
                                    // interrupt endpoints, the last one found wins.
                                    int interfaceCount = device.getInterfaceCount();
                                    UsbInterface tempUsbInterface;
                                    for (int i = 0; i < interfaceCount; i++) {
                                        tempUsbInterface = device.getInterface(i);

                                        for (int j = 0; j < tempUsbInterface.getEndpointCount(); j++) {
                                            UsbEndpoint tmpEndpoint = tempUsbInterface.getEndpoint(j);

                                            if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                                usbInterface = tempUsbInterface;
                                                usbEndpointOut = tmpEndpoint;
                                            }
                                        }
                                    }
                                }

                                finalUsbInterface = usbInterface;
                                UsbEndpoint finalUsbEndpointOut = usbEndpointOut;

                                if (finalUsbInterface != null) {
                                    // polls the scope's interrupt endpoint; a button press toggles freeze
                                    Thread thread = new Thread(new Runnable() {
                                        public void run() {
                                            // Each completed transfer fills four bytes. The UI
                                            // thread toggles freeze when byte index 3 equals 1.
                                            ByteBuffer buffer = ByteBuffer.allocate(4);
                                            UsbManager usbmanager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                                            UsbDeviceConnection connection = usbmanager.openDevice(device);
                                            // Kept in the listener so onCancel can release the
                                            // interface and close this connection from another
                                            // thread.
                                            usbDeviceConnection = connection;
                                            // Passing true to claimInterface tells Android to
                                            // detach a kernel driver from the interface if one
                                            // holds it.
                                            connection.claimInterface(finalUsbInterface, true);

                                            UsbRequest request = new UsbRequest();
                                            request.initialize(connection, finalUsbEndpointOut);
                                            // The loop ends once disconnect, cancel or a new
                                            // connection clears isActiveUsb or replaces
                                            // pollThread. The condition is only checked again
                                            // after requestWait returns.
                                            while (isActiveUsb && pollThread == Thread.currentThread()) {
                                                request.queue(buffer, 4);
                                                // requestWait blocks until any queued request on the
                                                // connection completes. Comparing the result
                                                // confirms it was this request before reading the
                                                // buffer.
                                                if (connection.requestWait() == request) {
                                                    byte[] bytes = buffer.array();
                                                    // setFreeze changes observables bound to views, so
                                                    // it runs on the UI thread rather than the poll
                                                    // thread.
                                                    activity.runOnUiThread(() -> {
                                                        if (bytes[3] == 1)
                                                            setFreeze(!StateFreeze.get());
                                                    });
                                                }
                                            }
                                            // Runs once the loop exits: the request is closed
                                            // before the interface is released and the connection
                                            // is closed.
                                            request.close();
                                            connection.releaseInterface(finalUsbInterface);
                                            connection.close();
                                        }
                                    });
                                    // Assigned before start(), so the new thread's first identity
                                    // check passes. Any later connect replaces the field and stops
                                    // this loop.
                                    pollThread = thread;
                                    thread.start();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
                // Hides the camera controls and stops the poll loop. The camera object is
                // destroyed only by onCancel or the next onConnect.
                onPauseCamera();
                synchronized (mSync) {
                    if (mUVCCamera != null) {
                        isActiveUsb = false;
                    }
                }
                hideTableSwith();
                // clearUvcImageView posts its own 150 ms delay, so the panel resets about 300 ms
                // after the disconnect.
                handler.postDelayed(() -> {
                    clearUvcImageView();
                }, 150);
            }

            @Override
            public void onDettach(final UsbDevice device) {
                onPauseCamera();
                synchronized (mSync) {
                    if (mUVCCamera != null) {
                        isActiveUsb = false;
                    }
                }
                hideTableSwith();
                handler.postDelayed(() -> {
                    clearUvcImageView();
                }, 150);
            }

            @Override
            public void onCancel() {
                // Unlike disconnect and detach, cancel also releases the interface, closes the
                // poll connection and destroys the camera, all under mSync.
                onPauseCamera();
                synchronized (mSync) {
                    if (mUVCCamera != null) {
                        isActiveUsb = false;
                        if (usbDeviceConnection != null) {
                            usbDeviceConnection.releaseInterface(usbInterface);
                            usbDeviceConnection.close();
                            usbDeviceConnection = null;
                        }
                        mUVCCamera.destroy();
                    }
                }
                hideTableSwith();
                handler.postDelayed(() -> {
                    clearUvcImageView();
                }, 150);
            }
        };

        mOnWifiDeviceConnectListener = new WifiMonitor.OnWifiDeviceConnectListener() {
            @Override
            public void onConnect(WifiMonitor wifiMonitor) {
                // Panel flags are bound to views, so they are switched on the UI thread while
                // frame fetching starts on the executor below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fiberscopePanelViewModel.IsConnected.set(true);
                        fiberscopePanelViewModel.IsIpSelected.set(true);
                        fiberscopePanelViewModel.IsUsbSelected.set(false);
                        setOnResumeCamera();
                        StateFreeze.set(true);
                        fiberscopePanelViewModel.WifiDongleVer.set(activity.getString(R.string.wifi_dongle_ver) + InfoParser.Version);
                    }
                });
                // Each connect makes its own pool. The task re-submits itself after every pass, so
                // at most one pass is queued at a time. It shuts the pool down when the monitor
                // reports no connection.
                final ExecutorService EXECUTOR_WIFI = Executors.newFixedThreadPool(3);
                EXECUTOR_WIFI.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (wifiMonitor.isConnect) {
                            FiberAnalyser.updateAnalyser();
                            // Versions above 4 use the button-driven stream. Older scopes are
                            // polled for an image while live and checked once a second while held.
                            if (InfoParser.Version > 4) {
                                getImageWithButton(wifiMonitor);
                            } else {
                                if (StateFreeze.get()) {
                                    byte[] imageDataWifi;
                                    FiberResult.Conclusion statusConclusion = getStatusConclusion();
                                    // The current PASS/FAIL/NO_INFO state goes to the scope with
                                    // each request.
                                    Pair<Boolean, byte[]> imageByte = wifiMonitor.getImageByte(statusConclusion);
                                    imageDataWifi = imageByte.second;
                                    if (imageDataWifi != null) setAnalizeIfNeed(imageDataWifi);
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                            // Loops by re-queuing this same runnable instead of blocking a thread
                            // in a while loop.
                            EXECUTOR_WIFI.submit(this);
                        } else {
                            EXECUTOR_WIFI.shutdown();
                            // Runs on the UI thread because onDisconnect updates bound
                            // observables.
                            activity.runOnUiThread(() -> onDisconnect());
                        }
                    }
                });
            }

            // While live, it streams and analyses frames. An accepted reply with no image means
            // the scope asked to hold, so it posts setFreeze(false). While held, it stops the
            // stream and spins until the scope signals resume or the UI sets StateFreeze true,
            // then posts setFreeze(true).
            private void getImageWithButton(WifiMonitor wifiMonitor) {
                Pair<Boolean, byte[]> imageByte;
                if (StateFreeze.get()) {
                    wifiMonitor.startStream();
                    imageByte = wifiMonitor.getImageByte(getStatusConclusion());
                    if (imageByte.first) {
                        if (imageByte.second != null) {
                            setAnalizeIfNeed(imageByte.second);
                        } else handler.post(() -> setFreeze(false));
                    }
                } else {
                    wifiMonitor.stopStream();
                    boolean isResume = false;
                    while (!isResume) {
                        isResume = wifiMonitor.isResumeFromScope();
                        if (StateFreeze.get())
                            isResume = true;
                    }
                    handler.post(() -> setFreeze(true));
                }
            }

            private void shutdownAndAwaitTermination(ExecutorService EXECUTOR_WIFI) {
                EXECUTOR_WIFI.shutdown();
                try {
                    if (!EXECUTOR_WIFI.awaitTermination(500, TimeUnit.SECONDS)) {
                        EXECUTOR_WIFI.shutdownNow();
                        if (!EXECUTOR_WIFI.awaitTermination(500, TimeUnit.SECONDS))
                            System.err.println("Pool did not terminate");
                    }
                } catch (InterruptedException ie) {
                    EXECUTOR_WIFI.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onDisconnect() {
                // Marks the panel disconnected and resets the view under mSync, so this cannot
                // interleave with a USB camera setup.
                synchronized (mSync) {
                    fiberscopePanelViewModel.IsConnected.set(false);
                    hideTableSwith();
                    clearUvcImageView();
                }

            }

            @Override
            public void onCancel() {
                synchronized (mSync) {
                    fiberscopePanelViewModel.IsConnected.set(false);
                    hideTableSwith();
                    clearUvcImageView();
                }
            }
        };
    }

    /**
     * Reports NO_INFO when there is no result or conclusion, or when the scope version is below 3.
     * For example, version 2 with a PASS result still sends NO_INFO. Only PASS and FAIL pass
     * through.
     */
    private FiberResult.Conclusion getStatusConclusion() {
        if (mFiberResult == null || mFiberResult.conclusion == null || InfoParser.Version < 3) {
            return FiberResult.Conclusion.NO_INFO;
        }
        if (mFiberResult.conclusion.equals(FiberResult.Conclusion.PASS)) {
            return FiberResult.Conclusion.PASS;
        } else if (mFiberResult.conclusion.equals(FiberResult.Conclusion.FAIL)) {
            return FiberResult.Conclusion.FAIL;
        }
        return FiberResult.Conclusion.NO_INFO;
    }

    /**
     * Called on the camera callback or Wi-Fi worker thread. data must hold at least width × height
     * × 4 bytes for InfoParser.Info.size; at 640 × 480 that is 1,228,800 bytes.
     * copyPixelsFromBuffer throws when the buffer is smaller.
     */
    private void setAnalizeIfNeed(byte[] data) {
        Bitmap bitmap;
        FiberResult fiberResult;
        fiberResult = FiberAnalyser.analyse(data);
        if (fiberResult != null) {
            checkStateAutoFreeze(fiberResult);
            // A NO_INFO conclusion is reported to the user with a toast on the handler's thread,
            // since this method runs off the UI thread.
            if (fiberResult.conclusion == FiberResult.Conclusion.NO_INFO)
                handler.post(() -> Toast.makeText(activity, R.string.no_info, Toast.LENGTH_SHORT).show());
        }
        bitmap = Bitmap.createBitmap(InfoParser.Info.size.first,
                InfoParser.Info.size.second,
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        // When the analyser gives no result, the raw bitmap is wrapped as the result so display
        // and saving still work. Auto-freeze timing restarts.
        if (fiberResult == null) {
            fiberResult = new FiberResult();
            fiberResult.resultBitmap = bitmap;
            clearTimeAutoFreeze();
        }
        mFiberResult = fiberResult;
        mBitmapWithoutAnalize = bitmap;
        FiberResult finalFiberResult = fiberResult;
        // The panel update is posted to the handler's thread. The lambda captures the local result
        // rather than the field, which a later frame may overwrite.
        handler.post(() -> {
            if (finalFiberResult.resultBitmap != null) {
                addImageViewWithAnalize(finalFiberResult);
            }
        });
    }

    /**
     * Shows the analysed bitmap and refreshes the small table only when analysis is on and the
     * result names a scope. Otherwise it shows the raw frame.
     */
    private void addImageViewWithAnalize(FiberResult fiberResult) {
        if (StateAnalize.get() && fiberResult != null && fiberResult.scope != null) {
            final FiberTable table;
            table = FiberAnalyser.getDataForTableFromResult(fiberResult);
            drawTable(table);
            FiberscopeImagePanel.set(fiberResult.resultBitmap);
        } else FiberscopeImagePanel.set(mBitmapWithoutAnalize);
    }

    /**
     * The overall status counts as a pass only when the string is exactly "PASS". Each of the four
     * zone flags picks the ok or error icon independently.
     */
    private void drawTable(final FiberTable table) {
        Drawable scopeOk = ContextCompat.getDrawable(activity, R.drawable.scope_ok);
        Drawable scopeError = ContextCompat.getDrawable(activity, R.drawable.scope_error);
        final int colorGreen = ContextCompat.getColor(activity, R.color.green_scope_text_color);
        final int colorRed = ContextCompat.getColor(activity, R.color.red_scope_text_color);

        boolean pass = table.status.equals("PASS");

        TableTitleStatus.set(pass == true ? scopeOk : scopeError);
        TableTitleColor.set(pass == true ? colorGreen : colorRed);
        TableTitleText.set(table.status);
        TableTitle1.set(table.isACorePass == true ? scopeOk : scopeError);
        TableTitle2.set(table.isBCladdingPass == true ? scopeOk : scopeError);
        TableTitle3.set(table.isCAdhesivePass == true ? scopeOk : scopeError);
        TableTitle4.set(table.isDContactPass == true ? scopeOk : scopeError);

    }

    /**
     * IsConnected drops at once. The rest of the reset waits 150 ms, and the panel then receives
     * the background colour integer in place of a bitmap.
     */
    private void clearUvcImageView() {
        fiberscopePanelViewModel.IsConnected.set(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPauseCamera();
                ConnectionText.set("");
                SmallTableVisibility.set(false);
                FiberscopeImagePanel.set(activity.getResources().getColor(R.color.dark_background));
                fiberscopePanelViewModel.WifiDongleVer.set("");
                mBitmapWithoutAnalize = null;
            }
        }, 150);
    }

    /**
     * Example with auto-freeze on: a PASS frame at 0 ms starts the timer, one at 400 ms does
     * nothing, and one at 1200 ms exceeds 1000 ms. That last frame resets the timer and sets
     * StateFreeze false on the UI thread. A NO_INFO frame, or auto-freeze being off, resets the
     * timer.
     */
    private void checkStateAutoFreeze(FiberResult fiberResult) {
        if (scopeStorage.isAutoFreeze()) {
            if (fiberResult.conclusion == FiberResult.Conclusion.PASS
                    || fiberResult.conclusion == FiberResult.Conclusion.FAIL) {
                if (startTime == 0) startTime = System.currentTimeMillis();
                else {
                    lastTime = System.currentTimeMillis();
                    if ((lastTime - startTime) > DURATION_AUTO_FREEZE) {
                        clearTimeAutoFreeze();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StateFreeze.set(false);
                                SaveButtonVisibility.set(View.VISIBLE);
                                showTableSwitch();
                            }
                        });
                    }
                }
            } else {
                clearTimeAutoFreeze();
            }
        } else {
            clearTimeAutoFreeze();
        }
    }

    /**
     * Zero is the "not timing" sentinel that checkStateAutoFreeze tests for.
     */
    private void clearTimeAutoFreeze() {
        startTime = 0;
        lastTime = 0;
    }

    /**
     * Frames arriving while StateFreeze is false are dropped. Otherwise the remaining bytes are
     * copied into a fresh array, which advances the buffer's position, before analysis.
     */
    IFrameCallback iFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            if (frame != null) {
                if (StateFreeze.get()) {
                    final byte[] data = new byte[frame.remaining()];
                    frame.get(data);
                    setAnalizeIfNeed(data);
                }
            }
        }
    };

    /**
     * Fourteen digits from year down to seconds. Locale.ENGLISH keeps the digits ASCII whatever
     * the device locale.
     */
    private String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Position 0 of the prefix mode means timestamped names; any other position appends the
     * running number. For example, prefix "F_" with number 7 gives "F_7".
     */
    private String getNameForFile() {
        String prefixFile = fiberscopePanelViewModel.getPrefix.get();
        boolean isDate = fiberscopePanelViewModel.FilePrefix2SelectedPosition.get() == 0 ? true : false;
        String indexFile = String.valueOf(fiberscopePanelViewModel.getStartingN.get());
        return isDate == true
                ? prefixFile + getTime()
                : prefixFile + indexFile;
    }

    private byte[] setExifForScope(byte[] dataFromImage) {
        return FiberAnalyser.setExifForScopeJpeg(dataFromImage, mFiberResult);
    }

    /**
     * Merges both bitmaps, encodes them as JPEG at quality 100, and adds scope EXIF data only when
     * there is a conclusion. An IOException returns null.
     */
    private byte[] getDataFromImage() {
        Bitmap resultBitmap = mergeImage(mFiberResult, mBitmapWithoutAnalize);
        byte[] dataFromImage;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            dataFromImage = byteArrayOutputStream.toByteArray();
            if (mFiberResult.conclusion != null) {
                dataFromImage = setExifForScope(dataFromImage);
            }
            byteArrayOutputStream.close();
        } catch (IOException ex) {
            return null;
        }
        return dataFromImage;
    }

    /**
     * Draws the result overlay onto mFiberResult's bitmap in place, then places the analysed image
     * on the left and the raw one on the right. The width is analysed plus raw when analysed is
     * wider, otherwise twice the raw width. For example, 800 and 640 give 1440, while 640 and 640
     * give 1280.
     */
    private Bitmap mergeImage(FiberResult fiberResult, Bitmap bitmapWithoutAnalize) {
        Bitmap resultBitmapWithAnalize = fiberResult.resultBitmap;
        Bitmap outBitmap;
        Canvas canvas = new Canvas(mFiberResult.resultBitmap);
        FiberscopeHelper.drawDataInImage(activity, canvas, mFiberResult);
        if (resultBitmapWithAnalize.getWidth() > bitmapWithoutAnalize.getWidth()) {
            outBitmap = Bitmap.createBitmap(resultBitmapWithAnalize.getWidth() + bitmapWithoutAnalize.getWidth(),
                    resultBitmapWithAnalize.getHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            outBitmap = Bitmap.createBitmap(bitmapWithoutAnalize.getWidth() + bitmapWithoutAnalize.getWidth(),
                    resultBitmapWithAnalize.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas mergeCanvas = new Canvas(outBitmap);
        mergeCanvas.drawBitmap(resultBitmapWithAnalize, 0, 0, null);
        mergeCanvas.drawBitmap(bitmapWithoutAnalize, resultBitmapWithAnalize.getWidth(), 0, null);
        canvas = new Canvas(mFiberResult.resultBitmap);
        FiberscopeHelper.drawDataInImage(activity, canvas, mFiberResult);
        // Also refreshes the small table's icons and colour from the saved result.
        drawTable(FiberAnalyser.getDataForTableFromResult(fiberResult));
        return outBitmap;
    }

    /**
     * Each new connection shows the controls and switches analysis and shake mode on, whatever
     * they were before.
     */
    public void setOnResumeCamera() {
        GetImageEnabled.set(View.VISIBLE);
        AnalysisEnabled.set(View.VISIBLE);
        ShakeEnabled.set(View.VISIBLE);
        StateAnalize.set(true);
        FiberAnalyser.setShakeMode(true);
        StateShake.set(true);
        SmallTableVisibility.set(true);
    }

    /**
     * Hides the controls but leaves StateAnalize and shake mode as they were.
     */
    public void onPauseCamera() {
        GetImageEnabled.set(View.GONE);
        AnalysisEnabled.set(View.GONE);
        SaveButtonVisibility.set(View.GONE);
        ShakeEnabled.set(View.GONE);
        SmallTableVisibility.set(false);
    }

    /**
     * Field initializers run in textual order before the constructor body, so these are ready
     * before any listener or command can use them.
     */
    public final BooleanObservable SmallTableVisibility = new BooleanObservable();
    public final StringObservable TableTitleText = new StringObservable("");
    public final ObjectObservable TableTitleStatus = new ObjectObservable(null);
    public final ObjectObservable TableTitle1 = new ObjectObservable(null);
    public final ObjectObservable TableTitle2 = new ObjectObservable(null);
    public final ObjectObservable TableTitle3 = new ObjectObservable(null);
    public final ObjectObservable TableTitle4 = new ObjectObservable(null);
    public final IntegerObservable TableTitleColor = new IntegerObservable();
    public final BooleanObservable ViewTable = new BooleanObservable(false);
    public final IntegerObservable BigTableVisibility = new IntegerObservable(View.GONE);

    /**
     * Showing the table rebuilds its HTML from the latest result. Hiding it blanks the WebView and
     * resets both the toggle state and the visibility.
     */
    public final Command ViewTableCommand = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (ViewTable.get()) {
                WebView wvTableData = activity.findViewById(R.id.wvTableData);
                if (wvTableData != null) {
                    clearWebView(wvTableData);
                }
                ViewTable.set(false);
                BigTableVisibility.set(View.GONE);
            } else {
                setDataInTable(mFiberResult);
                ViewTable.set(true);
                BigTableVisibility.set(View.VISIBLE);
            }
        }
    };

    public void setFiberscopePanel(FiberscopePanelViewModel fiberscopePanelViewModel) {
        this.fiberscopePanelViewModel = fiberscopePanelViewModel;
    }

    /**
     * Also collapses the big table and brings back the image title.
     */
    public void hideTableSwith() {
        ViewTable.set(false);
        TableToggleButtonVisible.set(View.GONE);
        FiberImageTitleVisible.set(View.VISIBLE);
        BigTableVisibility.set(View.GONE);
    }

    /**
     * Resets the toggle to its unshown state and swaps the image title for the toggle button.
     */
    public void showTableSwitch() {
        ViewTable.set(false);
        TableToggleButtonVisible.set(View.VISIBLE);
        FiberImageTitleVisible.set(View.GONE);
    }

    private final String style = "<style>" +
            "table, th, td {" +
            "    border: 1px solid black;" +
            "}" +
            "</style>";

    /**
     * Wraps the status heading and the analyser's table markup in a page carrying the border
     * style.
     */
    private String createTablesHtml(FiberTable table) {
        String backgHeader;
        backgHeader = "<h2>" + table.status + "</h2>";

        return "<html><header>" + style + "<header/>" +
                "<body>" +
                backgHeader +
                table.htmlForTable +
                "</body>" +
                "</html>";
    }

    /**
     * Does nothing when the current layout has no table WebView. The page loads with no base URL.
     */
    private void setDataInTable(FiberResult fiberResult) {
        WebView wvTableData = activity.findViewById(R.id.wvTableData);
        if (wvTableData != null) {
            clearWebView(wvTableData);
            String data = createTablesHtml(FiberAnalyser.getDataForTableFromResult(fiberResult));
            wvTableData.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    /**
     * Refreshes the big table only when the latest result has a conclusion.
     */
    public void setData() {
        if (mFiberResult != null && mFiberResult.conclusion != null)
            setDataInTable(mFiberResult);
    }

    /**
     * Below API 18 the deprecated clearView is used. Newer versions blank the view by loading
     * about:blank.
     */
    private void clearWebView(WebView wvTableData) {
        if (Build.VERSION.SDK_INT < 18) {
            wvTableData.clearView();
        } else {
            wvTableData.loadUrl("about:blank");
        }
    }
}
