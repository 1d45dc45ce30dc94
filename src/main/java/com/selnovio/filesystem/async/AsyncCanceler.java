package com.selnovio.filesystem.async;

import android.os.AsyncTask;

/**
 * Cancels a started task. A cancelled task reports onCanceled instead of its result, even when its
 * work has already finished.
 */
public final class AsyncCanceler {
    private final AsyncTask<?, ?, ?> task;

    public AsyncCanceler(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    public void cancel() {
        // The work is not interrupted; it can poll isCancelled to stop early.
        task.cancel(false);
    }
}
