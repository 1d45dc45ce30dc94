package com.selnovio.rserver;

/**
 * Told when the connection to the R-Server ends without the app asking for it.
 */
public interface ServerClosedEventListener {
    void onServerClosed();
}
