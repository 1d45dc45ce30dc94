/*
 * Static helpers that start activities from a given Activity: an explicit intent for a class, a
 * view intent for a URI, and the tablet main screen.
 */
package com.selnovio.fiberizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * ActivitiesManager should be used to hide details of starting activities.
 */
public class ActivitiesManager
{
    public static Intent createStartingIntent(Activity starter, Class<?> activityClass)
    {
        return new Intent(starter, activityClass);
    }

    public static void startBrowserActivity(Activity starter, Uri uri)
    {
        ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");

        // ACTION_VIEW lets the system pick an app for the URI. Only the starter is null-checked,
        // not the URI.
        starter.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static class Tablet
    {
        public static void startMainActivity(Activity starter)
        {
            ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");

            // Landscape is requested on the starter itself before the intent is sent.
            starter.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            starter.startActivity(createStartingIntent(starter, MainActivity.class));
        }
    }
}
