/*
 * Process-wide settings reached through the static instance: the current project index, the
 * project list that CloudService fills after login, and the server URL.
 */
package com.selnovio.filesystem.cloudapi;

import com.selnovio.filesystem.cloudapi.entity.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds common application data
 *
 */
 public class CloudSettings
{
    // ******************** FIELDS ********************
    public static CloudSettings instance = new CloudSettings();
    /**
     * volatile, so an index set on one thread is visible to readers on other threads.
     */
    public volatile int currentProjects;

    public CloudSettings()
    {
    }

    public void setCurrentProject(int currentProjects) {
        this.currentProjects = currentProjects;
    }

    // Projects list
    public List<Project> projects = new CopyOnWriteArrayList<>();


    public static String getServerCloudUrl(){
        if (mReleaseServer)
            return RELEASE_SERVER;
        else
            return RELEASE_SERVER;
    }
    // Should we use release (true value) or debug server (false value)
    public static boolean mReleaseServer = true;

    public static final String RELEASE_SERVER_DEFAULT = "https://api.cloudservice.example/v1/";
    /**
     * Mutable and static; it starts as RELEASE_SERVER_DEFAULT and is what getServerCloudUrl
     * returns.
     */
    public static String RELEASE_SERVER = RELEASE_SERVER_DEFAULT;

}
