/*
 * Callbacks marking the start and end of a device connection attempt, with a message at the end.
 */
package com.selnovio.otdrmeasengine.listeners;

public interface DeviceConnectionListener {

    void onConnectingStarted();

    void onConnectingFinished(String message);
}
