package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.StartScreenStorage;

/**
 * The last main screen and settings category, stored as positions in the "start_screen_storage"
 * file. Both read 0 until saved, which are the first screen and the first settings category.
 */
public class PrefStartScreenStorage implements StartScreenStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefStartScreenStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "start_screen_storage");
    }

    @Override
    public int getStartScreen() {
        return sharedPreferencesStorage.getInt("start_screen", 0);
    }

    @Override
    public void saveStartScreen(int position) {
        sharedPreferencesStorage.putInt("start_screen", position);
    }

    @Override
    public int getStartSettingScreen() {
        return sharedPreferencesStorage.getInt("start_setting_screen", 0);
    }

    @Override
    public void saveStartSettingScreen(int position) {
        sharedPreferencesStorage.putInt("start_setting_screen", position);
    }

}
