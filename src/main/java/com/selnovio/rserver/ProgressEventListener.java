package com.selnovio.rserver;

/**
 * Told how many of the server's profiles have arrived, out of the total it announced.
 */
public interface ProgressEventListener {
    void onProgressChanged(int current, int total);
}
