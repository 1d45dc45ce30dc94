/*
 * Stores power-meter file-naming and download date-range settings in the "power_meter" preferences
 * file. Getters supply defaults when nothing is saved: a localized string resource for the first
 * prefix, the date prefix switched on, starting number 0, and a date range that runs from the
 * start of the day one month back to the end of today. The Context is kept so that the localized
 * default can be looked up on each read.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.PowerMeterStorage;

import java.util.Calendar;

public class PrefPowerMeterStorage implements PowerMeterStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;
    private Context context;

    PrefPowerMeterStorage(Context context) {
        this.context = context;
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "power_meter");
    }


    @Override
    public void savePrefix1(String prefix1) {
        sharedPreferencesStorage.putString("file_prefix", prefix1);
    }

    @Override
    public String getPrefix1() {
        return sharedPreferencesStorage.getString("file_prefix", context.getString(R.string.default_name));
    }

    @Override
    public void savePrefix2DateEnable(boolean enable) {
        sharedPreferencesStorage.putBoolean("file_prefix2_date_enabled", enable);
    }

    @Override
    public boolean isPrefix2DateEnable() {
        // Unlike the other switches here, this one defaults to true.
        return sharedPreferencesStorage.getBoolean("file_prefix2_date_enabled", true);
    }

    @Override
    public void saveStartingNumber(int startingNumber) {
        sharedPreferencesStorage.putInt("starting_number", startingNumber);
    }

    @Override
    public int getStartingNumber() {
        return sharedPreferencesStorage.getInt("starting_number", 0);
    }

    @Override
    public void saveDownloadDateIsEnable(boolean isEnabled) {
        sharedPreferencesStorage.putBoolean("download_date_is_enabled", isEnabled);
    }

    @Override
    public boolean isDownloadDateIsEnable() {
        return sharedPreferencesStorage.getBoolean("download_date_is_enabled", false);
    }

    @Override
    public void saveDownloadFromDate(long time) {
        sharedPreferencesStorage.putLong("download_date_from_long", time);
    }

    @Override
    public long getDownloadFromDate() {
        // The fallback is computed on every read while no value is saved, so it moves with the
        // clock instead of being fixed at first use.
        return sharedPreferencesStorage.getLong("download_date_from_long", getPreviousMonthDateTime());
    }

    private long getPreviousMonthDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Calendar.add clamps to the length of the target month, so a call at 15:42 on the 31st of
        // a month that follows a 30-day month returns the 30th of that earlier month at 00:00:00.
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    @Override
    public void saveDownloadToDate(long time) {
        sharedPreferencesStorage.putLong("download_date_to_long", time);
    }

    @Override
    public long getDownloadToDate() {
        return sharedPreferencesStorage.getLong("download_date_to_long", getCurrentDateTime());
    }

    private long getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        // The result is 23:59:59 today, so a range ending here covers the whole current day up to
        // its last full second.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }
}
