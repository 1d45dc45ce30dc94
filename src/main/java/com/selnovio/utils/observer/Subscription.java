package com.selnovio.utils.observer;

/**
 * Handle returned by a weak subscription. Implementations keep the observer strongly reachable for
 * as long as the handle itself is referenced. Calling unsubscribe more than once has no further
 * effect.
 */
public interface Subscription {
    void unsubscribe();
}
