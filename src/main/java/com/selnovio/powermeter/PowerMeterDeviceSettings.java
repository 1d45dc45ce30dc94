/*
 * Keeps a per-device JSON object of reference levels keyed by wavelength, stored as one string per
 * serial number in the private power_meter_settings preferences. createSettingForOpmDevice must
 * run before saveRefLevelForWave, which cannot parse an empty stored value and then saves nothing.
 */
package com.selnovio.powermeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerMeterDeviceSettings {
    private static final String TAG = "PowerMeterSettings";

    /**
     * Seeds nine wavelengths with 0.0 only when the device has no stored settings, so existing
     * levels are never reset.
     */
    public static void createSettingForOpmDevice(Context context, String serialNumber) {
        final String[] lambdas = new String[]{"650", "850", "1300", "1310",
                "1490", "1550", "1610", "1625", "1650"};
        String restoreData = getSettings(context, serialNumber);
        if (restoreData.equals("")) {
            JSONObject settings = null;
            try {
                settings = new JSONObject();
                for (String lambda : lambdas) {
                    settings.put(lambda, 0.0);
                }
                saveSettings(context, serialNumber, settings.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Create setting error!");
            }
        }
    }

    /**
     * Returns 0.0 when nothing is stored or the wavelength key is absent, since both cases end in
     * a caught JSONException.
     */
    public static double getRefLevelForWave(Context context, String serialNumber, String wave) {
        String restoreData = getSettings(context, serialNumber);
        double wavelengthValue = 0.0;
        try {
            JSONObject object = new JSONObject(restoreData);
            wavelengthValue = object.getDouble(wave);
        } catch (JSONException e) {
            Log.e(TAG, "Get RefLevel error!");
        }
        return wavelengthValue;
    }

    /**
     * Reads the whole object, replaces one wavelength key and rewrites it, so levels for other
     * wavelengths are kept.
     */
    public static void saveRefLevelForWave(Context context, String serialNumber, String wave, double newValue) {
        String restoreData = getSettings(context, serialNumber);
        try {
            JSONObject object = new JSONObject(restoreData);
            object.put(wave, newValue);
            saveSettings(context, serialNumber, object.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Save RefLevel error!");
        }
    }

    private static void saveSettings(Context context, String key, String data){
        SharedPreferences sharedPref = context.getSharedPreferences("power_meter_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        // commit writes synchronously, so the value is stored when the method returns.
        editor.commit();
    }

    private static String getSettings(Context context, String key){
        SharedPreferences sharedPref = context.getSharedPreferences("power_meter_settings", Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }
}
