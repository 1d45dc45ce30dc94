/*
 * Persists the chosen distance position as an int in the "unit_storage" preferences file; it reads
 * 0 until a position is saved.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.UnitStorage;

public class PrefUnitStorage implements UnitStorage {

    private SharedPreferencesStorage sharedPreferencesStorage;

    PrefUnitStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "unit_storage");
    }

    @Override
    public int getDistancePosition() {
        return sharedPreferencesStorage.getInt("distance_position", 0);
    }

    @Override
    public void saveDistancePosition(int distancePosition) {
        sharedPreferencesStorage.putInt("distance_position", distancePosition);
    }

}
