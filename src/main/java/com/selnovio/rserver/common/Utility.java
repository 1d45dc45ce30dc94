package com.selnovio.rserver.common;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Waits for a reply signalled by the receiving thread. A signal given while nobody waits is kept
 * for the next wait on the same condition, so a reply that arrives before the sender starts
 * waiting is not lost.
 */
public final class Utility {

    private static final Map<Condition, Boolean> pending = new WeakHashMap<>();

    private Utility() {
    }

    /**
     * Returns when the condition is signalled or after timeoutMs, whichever comes first.
     */
    public static void waitCondition(Lock lock, Condition condition, long timeoutMs) {
        lock.lock();
        try {
            long left = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (!consume(condition) && left > 0) {
                left = condition.awaitNanos(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    public static void notifyCondition(Lock lock, Condition condition) {
        lock.lock();
        try {
            synchronized (pending) {
                pending.put(condition, Boolean.TRUE);
            }
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private static boolean consume(Condition condition) {
        synchronized (pending) {
            return pending.remove(condition) != null;
        }
    }
}
