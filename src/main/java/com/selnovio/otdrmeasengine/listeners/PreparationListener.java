package com.selnovio.otdrmeasengine.listeners;

/**
 * Told when the measurement engine's preparation (the extraction of its files) starts, how far
 * it has come (0 to 1) and whether it succeeded.
 */
public interface PreparationListener {

    void onPreparationStarted();

    void onPreparationFinished(boolean isSuccess);

    void onPreparationProgress(float progress);
}
