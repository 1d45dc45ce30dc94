/*
 * Android service that mirrors the OTDR engine's preparation and measurement state in one progress
 * notification and toasts. onCreate registers two listeners with the static OtdrMeasEngine;
 * measurement start clears the stored last measurement and the end saves the first SOR handle.
 * Binding works only after startService; activities report pause and resume through LocalBinder,
 * and pausing or unbinding schedules stopSelf in 300 seconds unless a resume cancels it. While an
 * activity is active, finished work only shows a toast; otherwise the final notification opens
 * EntryActivity. onDestroy unregisters the listeners and disconnects the OTDR.
 */
package com.selnovio.otdrmeasengine.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;
import android.widget.Toast;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.EntryActivity;
import com.selnovio.otdrmeasengine.LastMeasurementDataStore;
import com.selnovio.otdrmeasengine.MeasurementEnginePreparationHelper;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.otdrmeasengine.listeners.MeasurementListener;
import com.selnovio.otdrmeasengine.listeners.PreparationListener;
import com.selnovio.sor.SorHandle;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OtdrMeasEngineService extends Service {

    private static final String LAST_MEASUREMENT_FILENAME = "lastmeas.sor";
    private static final int SERVICE_AUTO_STOP_DELAY_SECONDS = 300;
    /**
     * Static, so one scheduler thread serves every instance of the service; the delayed stopSelf
     * runs on it.
     */
    private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending auto-stop task, or null when none is scheduled.
     */
    private ScheduledFuture autoCloser;

    private LastMeasurementDataStore lastMeasurementDataStore;
    private ProgressBarNotificationHelper progressBarNotificationHelper;
    private MeasurementEnginePreparationHelper measurementEnginePreparationHelper;

    private final PreparationListener preparationListener = new PreparationListener() {

        @Override
        public void onPreparationStarted() {
            progressBarNotificationHelper.startNotification(getText(R.string.otdrmeasengine_is_being_prepared));
        }

        @Override
        public void onPreparationFinished(final boolean success) {
            // With an activity in front the notification is dropped and only the toast shows;
            // otherwise the result stays in the notification and tapping it opens EntryActivity.
            if (applicationActive) {
                progressBarNotificationHelper.cancelNotification();
            } else {
                progressBarNotificationHelper.setIntent(createEntryActivityPendingIntent());
                progressBarNotificationHelper.endProgress(success ? getText(R.string.otdrmeasengine_prepared) : getText(R.string.otdrmeasengine_loading_error));
            }

            // Toasts go through the handler, which was made on the thread that built the service,
            // so the listener's calling thread does not matter.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OtdrMeasEngineService.this, success ? R.string.otdrmeasengine_prepared : R.string.otdrmeasengine_loading_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onPreparationProgress(float progress) {
            progressBarNotificationHelper.updateProgress(progress, false);
        }
    };

    private final MeasurementListener measurementListener = new MeasurementListener() {

        @Override
        public void onMeasurementStarted() {
            // The stored last measurement is cleared first, so a failed new measurement does not
            // leave the previous one in place.
            lastMeasurementDataStore.remove();
            progressBarNotificationHelper.startNotification(getText(R.string.otdr_measurement));
        }

        @Override
        public void onMeasurementFinished(List<SorHandle> sorHandleList, final Pair<Boolean, String> result) {
            // Only the first handle is saved; a null or empty list saves nothing.
            if (sorHandleList != null && sorHandleList.size() > 0) {
                lastMeasurementDataStore.trySave(sorHandleList.get(0));
            }

            if (applicationActive) {
                progressBarNotificationHelper.cancelNotification();
            } else {
                progressBarNotificationHelper.setIntent(createEntryActivityPendingIntent());
                // The message half of the pair becomes the notification title, so result must not
                // be null.
                progressBarNotificationHelper.endProgress(result.second);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OtdrMeasEngineService.this, result.second, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onMeasurementProgress(float progress) {
            progressBarNotificationHelper.updateProgress(progress, true);
        }
    };

    private final Handler handler = new Handler();
    /**
     * Set by onStartCommand; onBind refuses to bind while it is false.
     */
    private boolean started = false;
    private boolean applicationActive = false;

    public static void start(Context starter) {
        ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");
        starter.startService(new Intent(starter, OtdrMeasEngineService.class));
    }

    /**
     * The cast holds only for the binder this service's onBind returns.
     */
    public static LocalBinder getBinder(IBinder service) {
        return (LocalBinder) service;
    }


    @Override
    public void onCreate() {
        progressBarNotificationHelper = new ProgressBarNotificationHelper(this);
        measurementEnginePreparationHelper = new MeasurementEnginePreparationHelper(this);
        lastMeasurementDataStore = new LastMeasurementDataStore(this, LAST_MEASUREMENT_FILENAME);
        OtdrMeasEngine.addPreparationListener(preparationListener);
        OtdrMeasEngine.addMeasurementListener(measurementListener);
    }

    @Override
    public void onDestroy() {
        // Any exception in teardown is swallowed, and calls after the first failing one are
        // skipped.
        try {
            OtdrMeasEngine.load(this);
            OtdrMeasEngine.removePreparationListener(preparationListener);
            OtdrMeasEngine.removeMeasurementListener(measurementListener);
            OtdrMeasEngine.disconnectOtdr();
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!started) {
            throw new IllegalStateException("The service is not started, use startService() before binding to the service.");
        }
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding counts as the app going inactive; returning true makes the system call
        // onRebind, which does nothing, on later binds.
        onApplicationActive(false);
        progressBarNotificationHelper.cancelNotification();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    private void onApplicationActive(boolean applicationActive) {
        // Repeated reports of the same state are ignored, so several pauses schedule only one
        // stop.
        if (this.applicationActive == applicationActive) {
            return;
        }

        this.applicationActive = applicationActive;
        if (applicationActive) {
            progressBarNotificationHelper.cancelNotification();
            if (autoCloser != null) {
                // cancel(false) does not interrupt a stop that has already begun running.
                autoCloser.cancel(false);
                autoCloser = null;
            }
        } else {
            if (autoCloser == null) {
                // Example: a pause at time T stops the service at T plus 300 seconds unless
                // onActivityResumed cancels the task first.
                autoCloser = executorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, SERVICE_AUTO_STOP_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private PendingIntent createEntryActivityPendingIntent() {
        Intent intent = new Intent(this, EntryActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same-process binder giving bound activities direct access to the service's helpers and
     * state.
     */
    public class LocalBinder extends Binder {

        public void checkEngineReady(Context uiContext) {
            measurementEnginePreparationHelper.checkEngineReady(uiContext);
        }

        public void onActivityPaused() {
            onApplicationActive(false);
        }

        public void onActivityResumed() {
            onApplicationActive(true);
        }

        public LastMeasurementDataStore getLastMeasurementDataStore() {
            return lastMeasurementDataStore;
        }
    }

    /**
     * Ready-made connection for a UI context; subclasses can override
     * onOtdrMeasEngineServiceConnected to act once bound.
     */
    public static class DefaultConnection implements ServiceConnection {

        private final Context uiContext;
        private LocalBinder localBinder;

        public DefaultConnection(Context uiContext) {
            ExceptionsUtils.throwIfArgumentIsNull(uiContext, "uiContext");
            this.uiContext = uiContext;
        }

        public boolean isBound() {
            return localBinder != null;
        }

        public LocalBinder getLocalBinder() {
            return localBinder;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localBinder = getBinder(service);
            // Readiness is checked first, then the app is marked active, which cancels any
            // auto-stop and notification, and only then is the hook called.
            localBinder.checkEngineReady(uiContext);
            localBinder.onActivityResumed();
            onOtdrMeasEngineServiceConnected(localBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this isBound returns false and getLocalBinder returns null.
            localBinder = null;
        }

        public void onOtdrMeasEngineServiceConnected(LocalBinder localBinder) {

        }
    }
}
