package com.selnovio.utils.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receivers registered through the manager get broadcasts only while it is resumed. The owner
 * activity calls resumeReceivers in onResume and suspendReceivers in onPause; registrations made
 * while suspended take effect at the next resume. The manager starts suspended, so it can be built
 * before the context is ready.
 */
public class BroadcastReceiversManager {
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();
    private boolean resumed = false;

    public BroadcastReceiversManager(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ExceptionsUtils.throwIfArgumentIsNull(receiver, "receiver");
        ExceptionsUtils.throwIfArgumentIsNull(filter, "filter");

        // A receiver registered again gets the new filter.
        if(receivers.containsKey(receiver)) {
            unregisterReceiver(receiver);
        }

        receivers.put(receiver, filter);
        if(resumed) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if(receivers.remove(receiver) != null && resumed) {
            context.unregisterReceiver(receiver);
        }
    }

    public void suspendReceivers() {
        if(!resumed) {
            return;
        }

        resumed = false;
        for(BroadcastReceiver receiver : receivers.keySet()) {
            context.unregisterReceiver(receiver);
        }
    }

    public void resumeReceivers() {
        if(resumed) {
            return;
        }

        resumed = true;
        for(Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            context.registerReceiver(entry.getKey(), entry.getValue());
        }
    }
}
