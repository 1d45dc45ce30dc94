package com.selnovio.fiberizer.activities;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.selnovio.fiberizer.R;

/**
 * Closes only on a second back press made soon after the first, so one stray press does not
 * leave the application.
 */
public final class CloseOnBackDeferrer {

    private static final long SECOND_PRESS_TIMEOUT_MS = 2000;

    private long firstPressTime;
    private boolean firstPressDone;

    /**
     * The first press only shows a hint. A press within two seconds after it runs closer; a later
     * press counts as a first one again.
     */
    public void handleBackPressing(Context context, Runnable closer) {
        long now = SystemClock.elapsedRealtime();
        if (firstPressDone && now - firstPressTime < SECOND_PRESS_TIMEOUT_MS) {
            firstPressDone = false;
            closer.run();
        } else {
            firstPressDone = true;
            firstPressTime = now;
            Toast.makeText(context, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }

}
