package com.selnovio.utils.observer;

import com.selnovio.utils.common.ExceptionsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its observers through weak references. The Subscription returned by weakSubscribe holds
 * the observer strongly, so an observer is notified for as long as its subscription is referenced
 * and is dropped silently once both are collected.
 */
public class WeakObservable<T> {
    public interface ForEachCallback<T> {
        void onIteration(T observer);
    }

    private final List<WeakReference<T>> observers = new ArrayList<WeakReference<T>>();

    public Subscription weakSubscribe(final T observer) {
        ExceptionsUtils.throwIfArgumentIsNull(observer, "observer");

        final WeakReference<T> reference = new WeakReference<T>(observer);
        synchronized (observers) {
            observers.add(reference);
        }

        return new Subscription() {
            private T storedObserver = observer;

            @Override
            public void unsubscribe() {
                synchronized (observers) {
                    observers.remove(reference);
                }
                storedObserver = null;
            }
        };
    }

    /**
     * Visits a snapshot of the live observers in subscription order, so observers may subscribe or
     * unsubscribe from inside the callback. Collected entries are pruned on the way.
     */
    public void forEachObserver(ForEachCallback<T> callback) {
        List<T> snapshot = new ArrayList<T>();
        synchronized (observers) {
            Iterator<WeakReference<T>> iterator = observers.iterator();
            while(iterator.hasNext()) {
                T observer = iterator.next().get();
                if(observer == null) {
                    iterator.remove();
                } else {
                    snapshot.add(observer);
                }
            }
        }

        for(T observer : snapshot) {
            callback.onIteration(observer);
        }
    }
}
