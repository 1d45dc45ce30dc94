/*
 * One provider method for each storage interface. Callers such as ChangeRServerDialog get the
 * store they need through a provider rather than creating it themselves.
 */
package com.selnovio.fiberizer.storage;

/**
 * Gives access to every settings store of the application.
 */
public interface StorageProvider {

    ScopeStorage provideScopeStorage();

    /**
     * Used by ChangeRServerDialog through PrefStorageProvider to read and save the IP, serial
     * number and type.
     */
    RServerStorage provideRServerStorage();

    ThresholdStorage provideThresholdStorage();

    AnalysisThresholdStorage provideAnalysisThresholdStorage();

    SpanStorage provideSpanStorage();

    UnitStorage provideUnitStorage();

    StartScreenStorage provideStartScreenStorage();

    MeasurementStorage provideMeasurementStorage();

    PowerMeterStorage providePowerMeterStorage();

}
