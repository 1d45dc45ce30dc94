/*
 * Hands out the app's preference-backed storages, creating each one on its first request and
 * returning that same instance after that. The single Context given to the constructor is passed
 * to every storage it creates, and each storage opens its own named preferences file. Nine
 * storages are cached this way, one field per interface.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.AnalysisThresholdStorage;
import com.selnovio.fiberizer.storage.MeasurementStorage;
import com.selnovio.fiberizer.storage.PowerMeterStorage;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.fiberizer.storage.SpanStorage;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.storage.StorageProvider;
import com.selnovio.fiberizer.storage.ThresholdStorage;
import com.selnovio.fiberizer.storage.UnitStorage;
import com.selnovio.utils.common.ExceptionsUtils;

public class PrefStorageProvider implements StorageProvider {

    /**
     * Kept for the provider's lifetime and handed to each storage when that storage is first
     * created.
     */
    private Context context;
    private ScopeStorage mScopeStorage;
    private ThresholdStorage mThresholdStorage;
    private AnalysisThresholdStorage mAnalysisThresholdStorage;
    private SpanStorage mSpanStorage;
    private RServerStorage mRserverStorage;
    private UnitStorage mUnitStorage;
    private StartScreenStorage mStartScreenStorage;
    private MeasurementStorage mMeasurementStorage;
    private PowerMeterStorage mPowerMeterStorage;

    public PrefStorageProvider(Context context) {
        // The context is checked once here, and every storage created later receives this same
        // reference.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    @Override
    public ScopeStorage provideScopeStorage() {
        // The first call builds the storage and later calls reuse it, so all callers share one
        // instance and one preferences handle; every provide method below repeats this pattern.
        if (mScopeStorage == null) {
            mScopeStorage = new PrefScopeStorage(context);
        }

        return mScopeStorage;
    }

    @Override
    public RServerStorage provideRServerStorage() {
        if (mRserverStorage == null) {
            mRserverStorage = new PrefRServerStorage(context);
        }

        return mRserverStorage;
    }

    @Override
    public ThresholdStorage provideThresholdStorage() {
        if (mThresholdStorage == null) {
            mThresholdStorage = new PrefThresholdStorage(context);
        }

        return mThresholdStorage;
    }

    @Override
    public AnalysisThresholdStorage provideAnalysisThresholdStorage() {
        if (mAnalysisThresholdStorage == null) {
            mAnalysisThresholdStorage = new PrefAnalysisThresholdStorage(context);
        }

        return mAnalysisThresholdStorage;
    }

    @Override
    public SpanStorage provideSpanStorage() {
        if (mSpanStorage == null) {
            mSpanStorage = new PrefSpanStorage(context);
        }

        return mSpanStorage;
    }

    @Override
    public UnitStorage provideUnitStorage() {
        if (mUnitStorage == null) {
            mUnitStorage = new PrefUnitStorage(context);
        }

        return mUnitStorage;
    }

    @Override
    public StartScreenStorage provideStartScreenStorage() {
        if (mStartScreenStorage == null) {
            mStartScreenStorage = new PrefStartScreenStorage(context);
        }

        return mStartScreenStorage;
    }

    @Override
    public MeasurementStorage provideMeasurementStorage() {
        if (mMeasurementStorage == null) {
            mMeasurementStorage = new PrefMeasurementStorage(context);
        }

        return mMeasurementStorage;
    }

    @Override
    public PowerMeterStorage providePowerMeterStorage() {
        if (mPowerMeterStorage == null) {
            // The power-meter storage also keeps this Context itself, to look up its default file
            // prefix from resources.
            mPowerMeterStorage = new PrefPowerMeterStorage(context);
        }

        return mPowerMeterStorage;
    }

}
