/*
 * Reads and writes app settings in the private fiber preferences group: the cloud address, whether
 * the default cloud is in use, and where and under what name the last file was saved. Each getter
 * supplies a fallback for a missing key, and each saver commits synchronously.
 */
package com.selnovio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.selnovio.fiberizer.R;

public class PreferenceUtils {

    private static final String FIBER = "fiber";
    private static final String FIBER_CURRENT_URL_CLOUD = "fiber_current_url_cloud";
    private static final String FIBER_CURRENT_CLOUD_IS_DEFAULT = "fiber_current_cloud_is_default";
    private static final String FIBER_PATH_LAST_SAVED_FILE = "fiber_path_last_saved_file";
    private static final String FIBER_PATH_LAST_SAVED_NAME = "fiber_path_last_saved_name";
    private static final String FIBER_PATH_LAST_SAVED_SCHEME = "fiber_path_last_saved_scheme";

    public static String getFiberCurrentUrlCloud(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FIBER, Context.MODE_PRIVATE);
        // Without a saved address, a built-in default endpoint is returned.
        return sharedPreferences.getString(FIBER_CURRENT_URL_CLOUD, "https://api.measurecloud.example/v1/");
    }

    public static void saveFiberCurrentUrlCloud(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIBER, Context.MODE_PRIVATE).edit();
        editor.putString(FIBER_CURRENT_URL_CLOUD, url);
        editor.commit();
    }

    public static boolean getFiberCurrentCloudisDefault(Context context) {
        // Reads true until something else is saved.
        return context.getSharedPreferences(FIBER, Context.MODE_PRIVATE)
                .getBoolean(FIBER_CURRENT_CLOUD_IS_DEFAULT, true);
    }

    public static void saveFiberCurrentCloudisDefault(Context context, boolean isDefault) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIBER, Context.MODE_PRIVATE).edit();
        editor.putBoolean(FIBER_CURRENT_CLOUD_IS_DEFAULT, isDefault);
        editor.commit();
    }

    /**
     * Returns (scheme, path) in that order; with nothing saved the scheme is a fixed local
     * filesystem scheme and the path is null, so callers must handle a null second.
     */
    public static Pair<String, String> getPathLastSavedFile(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(FIBER, Context.MODE_PRIVATE);
        String scheme = sharedPreference.getString(FIBER_PATH_LAST_SAVED_SCHEME, "com-selnovio-filesystem-local");
        String path = sharedPreference.getString(FIBER_PATH_LAST_SAVED_FILE, null );
        return new Pair<String, String>(scheme, path);
    }

    public static String getPathLastSavedName(Context context) {
        // Falls back to the default_name string resource, resolved through the given context.
        return context.getSharedPreferences(FIBER, Context.MODE_PRIVATE)
                .getString(FIBER_PATH_LAST_SAVED_NAME, context.getString(R.string.default_name));
    }

    /**
     * Scheme, path and name go through one editor, so a single commit stores all three together;
     * first must be the scheme and second the path, matching getPathLastSavedFile.
     */
    public static void savePathLastSavedFile(Context context, Pair<String, String> pathLastSavedFile, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIBER, Context.MODE_PRIVATE).edit();
        editor.putString(FIBER_PATH_LAST_SAVED_SCHEME, pathLastSavedFile.first);
        editor.putString(FIBER_PATH_LAST_SAVED_FILE, pathLastSavedFile.second);
        editor.putString(FIBER_PATH_LAST_SAVED_NAME, name);
        editor.commit();
    }
}
