package com.selnovio.filesystem.async;

/**
 * AsyncCallback that ignores every notification, so subclasses override only those they need.
 */
public abstract class BaseAsyncCallback<Result, Error> implements AsyncCallback<Result, Error> {
    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Result result) {
    }

    @Override
    public void onError(Error error) {
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onEnd() {
    }
}
