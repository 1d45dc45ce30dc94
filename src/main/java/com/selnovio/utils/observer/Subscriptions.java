package com.selnovio.utils.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns subscriptions, and through them their observers, until unsubscribeAll is called. Owners keep
 * one instance in a field so that weakly subscribed observers live as long as the owner does.
 */
public final class Subscriptions {
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();

    public void add(Subscription subscription) {
        // A null subscription is ignored, so callers can pass results that may be absent.
        if(subscription != null) {
            subscriptions.add(subscription);
        }
    }

    public void unsubscribeAll() {
        for(Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
    }
}
