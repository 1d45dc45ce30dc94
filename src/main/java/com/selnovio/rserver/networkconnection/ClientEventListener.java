package com.selnovio.rserver.networkconnection;

/**
 * Called on the client's receiving thread.
 */
public interface ClientEventListener {
    void onReceive(Client sender, DataPackage dataPackage);

    /**
     * The server closed the connection or it broke. Not called after Client.disconnect().
     */
    void onServerClosed(Client sender);
}
