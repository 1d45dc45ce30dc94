/*
 * Persists the result server's address, the instrument's serial number and type, the
 * advanced-saving switch and the labels attached to uploads (job, node, account, location,
 * comment, technician) through one SharedPreferencesStorage bound to the "rserver_storage" file.
 * Each getter reads its key with a default and the matching saver writes the same key, so a getter
 * and its saver must keep identical key strings or saved values are never read back. Nothing is
 * cached in this object; every read and write goes straight to the storage.
 */
package com.selnovio.fiberizer.storage.pref;

import android.content.Context;

import com.selnovio.fiberizer.storage.RServerStorage;

/**
 * Result server connection and upload details in the "rserver_storage" file. Text values read as
 * "" until saved, so callers can use them without a null check.
 */
public class PrefRServerStorage implements RServerStorage {

    /**
     * The single store shared by every getter and saver; it is created once in the constructor and
     * never replaced.
     */
    private SharedPreferencesStorage sharedPreferencesStorage;

    /**
     * Package-private, so only code in the storage.pref package can create an instance.
     */
    PrefRServerStorage(Context context) {
        sharedPreferencesStorage = new SharedPreferencesStorage(context, "rserver_storage");
    }

    @Override
    public String getIp() {
        // Empty until the server is chosen in the settings.
        return sharedPreferencesStorage.getString("ip", "");
    }

    @Override
    public void saveIp(String ip) {
        sharedPreferencesStorage.putString("ip", ip);
    }

    @Override
    public String getSerialNumber() {
        return sharedPreferencesStorage.getString("serial_number", "");
    }

    @Override
    public void saveSerialNumber(String serialNumber) {
        sharedPreferencesStorage.putString("serial_number", serialNumber);
    }

    /**
     * Reads 0 until saved. The cast keeps only the low 8 bits, so an int outside -128..127 under
     * this key would wrap; for example, 200 reads back as -56.
     */
    @Override
    public byte getType() {
        // Stored as an int, since preferences have no byte type.
        return (byte) sharedPreferencesStorage.getInt("type", 0);
    }

    /**
     * The byte widens to an int with its sign kept, so -56 is written as -56 and getType returns
     * it unchanged.
     */
    @Override
    public void saveType(byte type) {
        sharedPreferencesStorage.putInt("type", type);
    }

    /**
     * False until saved.
     */
    @Override
    public boolean isAdvancedSaving() {
        return sharedPreferencesStorage.getBoolean("advanced_saving", false);
    }

    @Override
    public void saveAdvancedSaving(boolean isAdvancedSaving) {
        sharedPreferencesStorage.putBoolean("advanced_saving", isAdvancedSaving);
    }

    /**
     * Like the other text values, these upload labels are stored as given and read back as ""
     * until saved.
     */
    @Override
    public String getJobNumber() {
        return sharedPreferencesStorage.getString("job_number", "");
    }

    @Override
    public void saveJobNumber(String jobNumber) {
        sharedPreferencesStorage.putString("job_number", jobNumber);
    }

    @Override
    public String getNodeId() {
        return sharedPreferencesStorage.getString("node_id", "");
    }

    @Override
    public void saveNodeId(String nodeId) {
        sharedPreferencesStorage.putString("node_id", nodeId);
    }

    @Override
    public String getAccount() {
        return sharedPreferencesStorage.getString("account", "");
    }

    @Override
    public void saveAccount(String account) {
        sharedPreferencesStorage.putString("account", account);
    }

    @Override
    public String getLocation() {
        return sharedPreferencesStorage.getString("location", "");
    }

    @Override
    public void saveLocation(String location) {
        sharedPreferencesStorage.putString("location", location);
    }

    @Override
    public String getComment() {
        return sharedPreferencesStorage.getString("comment", "");
    }

    @Override
    public void saveComment(String comment) {
        sharedPreferencesStorage.putString("comment", comment);
    }

    @Override
    public String getTechId() {
        return sharedPreferencesStorage.getString("tech_id", "");
    }

    @Override
    public void saveTechId(String techId) {
        sharedPreferencesStorage.putString("tech_id", techId);
    }

    @Override
    public String getTechName() {
        return sharedPreferencesStorage.getString("tech_name", "");
    }

    @Override
    public void saveTechName(String techName) {
        sharedPreferencesStorage.putString("tech_name", techName);
    }

}
