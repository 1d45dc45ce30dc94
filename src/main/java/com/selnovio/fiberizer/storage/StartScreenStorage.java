package com.selnovio.fiberizer.storage;

/**
 * The main screen and the settings category shown last, kept as positions so the application
 * opens where the user left it.
 */
public interface StartScreenStorage {

    int getStartScreen();

    void saveStartScreen(int position);

    int getStartSettingScreen();

    void saveStartSettingScreen(int position);

}
