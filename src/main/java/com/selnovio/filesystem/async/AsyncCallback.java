package com.selnovio.filesystem.async;

/**
 * Receives the outcome of an asynchronous operation on the UI thread. onStart comes first, then
 * onSuccess or onError, or onCanceled when the operation was cancelled, and onEnd always last.
 */
public interface AsyncCallback<Result, Error> {
    void onStart();

    void onSuccess(Result result);

    void onError(Error error);

    void onCanceled();

    void onEnd();
}
