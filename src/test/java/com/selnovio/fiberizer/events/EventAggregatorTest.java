/*
 * Checks the event channels on BroadcastCommands from the subscriber's side. A send is delivered
 * synchronously on the thread that sends it. Unsubscribing twice does no harm and stops delivery.
 * A weak subscription stops delivering once its Subscription object is garbage-collected, while a
 * strong one keeps working. Each test unsubscribes every subscription that is still live at its
 * end, so the process-wide channels carry no handlers into later tests.
 */
package com.selnovio.fiberizer.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.utils.observer.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EventAggregatorTest {

    @Test
    public void publishReachesThatEventsSubscribersOnThePublishingThread() throws InterruptedException {
        // A plain list is enough because it is read only after worker.join(), which makes the
        // worker's add visible to this thread.
        List<String> received = new ArrayList<>();
        Subscription modified = BroadcastCommands.FileModified.subscribe((name, sender, args) ->
                received.add(args.getString(BroadcastCommands.FileModified.URL_PARAMETER) + " on " + Thread.currentThread().getName()));
        Subscription accepted = BroadcastCommands.FileAccepted.weakSubscribe((name, sender, args) -> received.add("accepted"));

        // The thread is named so that the recorded "on worker" proves the handler ran on the
        // sending thread and was not posted elsewhere.
        Thread worker = new Thread(() -> BroadcastCommands.FileModified.send(this, "a.sor"), "worker");
        worker.start();
        worker.join();
        assertEquals(Collections.singletonList("a.sor on worker"), received);

        modified.unsubscribe();
        // The second call must be a no-op; the test fails if it throws.
        modified.unsubscribe();
        BroadcastCommands.FileModified.send(this, "b.sor");
        // Still one entry: "b.sor" reached no handler after unsubscribing.
        assertEquals(1, received.size());
        accepted.unsubscribe();
    }

    @Test
    public void weakSubscriptionLapsesWithItsSubscriptionButAStrongOneStays() throws InterruptedException {
        AtomicInteger weakCalls = new AtomicInteger();
        AtomicInteger strongCalls = new AtomicInteger();
        // Only a WeakReference holds this Subscription, so nothing in the test keeps it alive.
        WeakReference<Subscription> weak = new WeakReference<>(
                BroadcastCommands.FileModified.weakSubscribe((name, sender, args) -> weakCalls.incrementAndGet()));
        WeakReference<Subscription> strong = new WeakReference<>(
                BroadcastCommands.FileModified.subscribe((name, sender, args) -> strongCalls.incrementAndGet()));

        // System.gc() is only a request, so it is retried up to 100 times, 10 ms apart, until the
        // weak subscription is gone.
        for (int i = 0; i < 100 && weak.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(weak.get());
        BroadcastCommands.FileModified.send(this, "a.sor");
        assertEquals(0, weakCalls.get());
        assertEquals(1, strongCalls.get());

        assertNotNull(strong.get());
        strong.get().unsubscribe();
    }
}
