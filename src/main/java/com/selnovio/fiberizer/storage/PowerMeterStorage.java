package com.selnovio.fiberizer.storage;

/**
 * Power meter file naming and the date range of results to download. Dates are in milliseconds.
 */
public interface PowerMeterStorage {

    void savePrefix1(String prefix1);

    String getPrefix1();

    void savePrefix2DateEnable(boolean enable);

    boolean isPrefix2DateEnable();

    void saveStartingNumber(int startingNumber);

    int getStartingNumber();

    void saveDownloadDateIsEnable(boolean isEnabled);

    boolean isDownloadDateIsEnable();

    void saveDownloadFromDate(long time);

    long getDownloadFromDate();

    void saveDownloadToDate(long time);

    long getDownloadToDate();

}
