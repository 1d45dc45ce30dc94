package com.selnovio.filesystem.async.impl;

import android.util.Pair;

import com.selnovio.filesystem.async.AsyncCallback;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Runs doWork off the UI thread and reports to the handler on the UI thread. doWork returns a pair
 * of result and error: a non-null error is reported through onError, otherwise the result goes to
 * onSuccess.
 */
public abstract class AsyncTask<Result, Error> extends android.os.AsyncTask<Void, Void, Pair<Result, Error>> {
    private final AsyncCallback<Result, Error> handler;

    public AsyncTask(AsyncCallback<Result, Error> handler) {
        ExceptionsUtils.throwIfArgumentIsNull(handler, "handler");
        this.handler = handler;
    }

    protected abstract Pair<Result, Error> doWork();

    @Override
    protected void onPreExecute() {
        handler.onStart();
    }

    @Override
    protected Pair<Result, Error> doInBackground(Void... params) {
        return doWork();
    }

    @Override
    protected void onPostExecute(Pair<Result, Error> result) {
        if (result.second != null) {
            handler.onError(result.second);
        } else {
            handler.onSuccess(result.first);
        }
        handler.onEnd();
    }

    @Override
    protected void onCancelled(Pair<Result, Error> result) {
        handler.onCanceled();
        handler.onEnd();
    }
}
