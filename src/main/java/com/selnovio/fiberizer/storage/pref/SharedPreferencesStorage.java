/*
 * Wraps one named, app-private SharedPreferences file with typed get and put helpers, and stores
 * objects and lists as JSON strings through a shared Gson instance. Every method checks its key
 * first. Each put opens a fresh editor and calls commit, which writes synchronously before it
 * returns. Object reads return the caller's default when the key is absent, and they turn any
 * parse failure into IllegalArgumentException.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnovio.utils.common.ExceptionsUtils;

import java.lang.reflect.Type;
import java.util.List;

class SharedPreferencesStorage {
    /**
     * Static, so a single Gson is shared by every storage created in the process.
     */
    private static Gson GSON = new Gson();
    private SharedPreferences preferences;

    SharedPreferencesStorage(Context context, String tag) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(tag, "tag");
        // The tag names the preferences file, so two instances built with the same tag read and
        // write the same data.
        preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        // Every put gets its own editor, so nothing is batched: two puts in a row mean two
        // commits.
        return preferences.edit();
    }

    void putBoolean(String key, boolean value) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        getEditor().putBoolean(key, value).commit();
    }

    boolean getBoolean(String key, boolean defVal) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");

        return preferences.getBoolean(key, defVal);
    }

    void putInt(String key, int value) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        getEditor().putInt(key, value).commit();
    }

    int getInt(String key, int defVal) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        return preferences.getInt(key, defVal);
    }

    void putFloat(String key, float value) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        getEditor().putFloat(key, value).commit();
    }

    float getFloat(String key, float defVal) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        return preferences.getFloat(key, defVal);
    }

    void putLong(String key, long value) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        getEditor().putLong(key, value).commit();
    }

    long getLong(String key, long defVal) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        return preferences.getLong(key, defVal);
    }

    void putString(String key, String value) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        ExceptionsUtils.throwIfArgumentIsNull(value, "value");

        getEditor().putString(key, value).commit();
    }

    String getString(String key, String defVal) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        // Here the default value goes through the null check, whereas getObject reads with a null
        // default straight from preferences so that it can detect a missing key.
        ExceptionsUtils.throwIfArgumentIsNull(defVal, "defaultValue");

        return preferences.getString(key, defVal);
    }

    <T> void putListObject(String key, List<T> objectList) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        ExceptionsUtils.throwIfArgumentIsNull(objectList, "objectList");

        Type type = new TypeToken<List<T>>() {
        }.getType();
        String json = GSON.toJson(objectList, type);

        getEditor().putString(key, json).commit();
    }

    <T> List<T> getListObject(String key, Class<T> clazz) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");


        // A missing key reads as "[]", so callers get an empty list instead of null.
        String json = preferences.getString(key, "[]");
        try {
            // The list type is built at runtime from clazz, so Gson creates elements of that class
            // rather than generic maps.
            Type type = TypeToken.getParameterized(List.class, clazz).getType();
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Object storaged with key " + key + " is instanceof other class");
        }
    }

    <T> void putObject(String key, T object) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        ExceptionsUtils.throwIfArgumentIsNull(object, "value");

        // The object is stored as a plain JSON string, so it can only be read back through
        // getObject with a compatible class.
        getEditor().putString(key, GSON.toJson(object)).commit();
    }

    <T> T getObject(String key, Class<T> clazz, T defObject) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(key, "key");
        // Reading with a null default tells absence apart from a stored value, so the caller's
        // default is returned only when the key was never written.
        String json = preferences.getString(key, null);

        if (json == null) {
            return defObject;
        }

        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            throw new IllegalArgumentException("Object storaged with key " + key + " is instanceof other class");
        }
    }

}
