package com.selnovio.fiberizer.events;

import android.os.Bundle;

import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscription;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gueei.binding.labs.EventSubscriber;

/**
 * Application-wide event bus: named events go to the subscribers of that name. Delivery is
 * synchronous, on the thread that publishes, so a subscriber that touches views from an event
 * published off the UI thread must move to the UI thread itself.
 * <p>
 * Every registration is the Subscription returned to the subscriber. The bus refers to it weakly;
 * a strong subscription is also kept by the bus until unsubscribed, while a weak subscription
 * lapses once the caller no longer holds its Subscription.
 */
public final class EventAggregator {

    private static final EventAggregator INSTANCE = new EventAggregator();

    private final Map<String, List<WeakReference<Registration>>> registrations = new HashMap<>();
    private final Set<Registration> strongRegistrations = new HashSet<>();

    private EventAggregator() {
    }

    public static EventAggregator getInstance() {
        return INSTANCE;
    }

    /**
     * Calls each current subscriber of eventName, in subscription order. args may be null.
     */
    public void publish(String eventName, Object sender, Bundle args) {
        List<Registration> receivers = new ArrayList<>();
        synchronized (this) {
            List<WeakReference<Registration>> list = registrations.get(eventName);
            if (list == null) {
                return;
            }
            for (Iterator<WeakReference<Registration>> it = list.iterator(); it.hasNext(); ) {
                Registration registration = it.next().get();
                if (registration == null) {
                    it.remove();
                } else {
                    receivers.add(registration);
                }
            }
        }
        // Delivered outside the lock, so subscribers may subscribe, unsubscribe or publish.
        for (Registration registration : receivers) {
            registration.deliver(eventName, sender, args);
        }
    }

    /**
     * The subscriber stays subscribed until the returned Subscription is unsubscribed.
     */
    public synchronized Subscription subscribe(String eventName, EventSubscriber subscriber) {
        Registration registration = register(eventName, subscriber);
        strongRegistrations.add(registration);
        return registration;
    }

    /**
     * The subscriber stays subscribed while the returned Subscription is referenced and not
     * unsubscribed.
     */
    public synchronized Subscription weakSubscribe(String eventName, EventSubscriber subscriber) {
        return register(eventName, subscriber);
    }

    private Registration register(String eventName, EventSubscriber subscriber) {
        ExceptionsUtils.throwIfArgumentIsNull(subscriber, "subscriber");
        Registration registration = new Registration(eventName, subscriber);
        List<WeakReference<Registration>> list = registrations.get(eventName);
        if (list == null) {
            list = new ArrayList<>();
            registrations.put(eventName, list);
        }
        list.add(new WeakReference<>(registration));
        return registration;
    }

    private synchronized void unregister(Registration registration) {
        strongRegistrations.remove(registration);
        List<WeakReference<Registration>> list = registrations.get(registration.eventName);
        if (list != null) {
            for (Iterator<WeakReference<Registration>> it = list.iterator(); it.hasNext(); ) {
                Registration current = it.next().get();
                if (current == null || current == registration) {
                    it.remove();
                }
            }
        }
    }

    private final class Registration implements Subscription {
        private final String eventName;
        private volatile EventSubscriber subscriber;

        Registration(String eventName, EventSubscriber subscriber) {
            this.eventName = eventName;
            this.subscriber = subscriber;
        }

        void deliver(String name, Object sender, Bundle args) {
            // Skips a subscriber unsubscribed while this event was being delivered.
            EventSubscriber current = subscriber;
            if (current != null) {
                current.onEventTriggered(name, sender, args);
            }
        }

        @Override
        public void unsubscribe() {
            subscriber = null;
            unregister(this);
        }
    }

}
