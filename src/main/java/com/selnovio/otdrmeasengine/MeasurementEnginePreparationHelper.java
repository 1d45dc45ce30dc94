package com.selnovio.otdrmeasengine;

import android.content.Context;
import android.util.Log;

import com.selnovio.fiberizer.storage.MeasurementStorage;
import com.selnovio.fiberizer.storage.pref.PrefStorageProvider;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the measurement engine usable: prepares it (extracts its files, with progress told to the
 * engine's preparation listeners) and loads it, off the calling thread. Once prepared, the fact is
 * stored, so later starts only load the engine.
 */
public class MeasurementEnginePreparationHelper {

    /**
     * One worker for every helper, so two preparations never run at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static int pendingPreparations;

    private final Context context;
    private final MeasurementStorage measurementStorage;

    public MeasurementEnginePreparationHelper(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context.getApplicationContext();
        measurementStorage = new PrefStorageProvider(this.context).provideMeasurementStorage();
    }

    public boolean isPreparing() {
        synchronized (MeasurementEnginePreparationHelper.class) {
            return pendingPreparations > 0;
        }
    }

    public boolean isEnginePrepared() {
        return measurementStorage.isMeasurementPrepared();
    }

    public void asyncPrepareEngine() {
        markPreparing();
        executor.execute(this::prepareAndLoad);
    }

    /**
     * Loads a prepared engine; an engine never prepared, or one that fails to load, is prepared
     * first.
     */
    public void checkEngineReady(Context uiContext) {
        if (!isEnginePrepared()) {
            asyncPrepareEngine();
            return;
        }
        executor.execute(() -> {
            try {
                OtdrMeasEngine.load(context);
            } catch (Throwable e) {
                Log.e("Fiberizer", "The prepared measurement engine failed to load; preparing it again", e);
                markPreparing();
                prepareAndLoad();
            }
        });
    }

    private void prepareAndLoad() {
        try {
            OtdrMeasEngine.prepare(context);
            OtdrMeasEngine.load(context);
            measurementStorage.saveMeasurementPrepared(true);
        } catch (Throwable e) {
            Log.e("Fiberizer", "The measurement engine could not be prepared", e);
            measurementStorage.saveMeasurementPrepared(false);
        } finally {
            synchronized (MeasurementEnginePreparationHelper.class) {
                pendingPreparations--;
            }
        }
    }

    private static void markPreparing() {
        synchronized (MeasurementEnginePreparationHelper.class) {
            pendingPreparations++;
        }
    }
}
