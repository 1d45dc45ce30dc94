package com.selnovio.fiberizer.activities;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the application again in a new process, so settings read only at start-up (layout type,
 * language) take effect.
 */
public final class RestartProcess {

    private RestartProcess() {
    }

    /**
     * Opens the launcher activity as a fresh task, then ends the current process. Does not
     * return.
     */
    public static void triggerRebirth(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent restartIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        context.startActivity(restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
