package com.selnovio.fiberizer.storage;

/**
 * Connection settings of the remote result server and the job details sent with each upload.
 * Getters never return null: an unset value reads as "".
 */
public interface RServerStorage {

    String getIp();

    void saveIp(String ip);

    String getSerialNumber();

    void saveSerialNumber(String serialNumber);

    byte getType();

    void saveType(byte type);

    boolean isAdvancedSaving();

    void saveAdvancedSaving(boolean isAdvancedSaving);

    String getJobNumber();

    void saveJobNumber(String jobNumber);

    String getNodeId();

    void saveNodeId(String nodeId);

    String getAccount();

    void saveAccount(String account);

    String getLocation();

    void saveLocation(String location);

    String getComment();

    void saveComment(String comment);

    String getTechId();

    void saveTechId(String techId);

    String getTechName();

    void saveTechName(String techName);

}
