/*
 * Runs a callback, registered beforehand through a static setter, to build this Activity's content
 * in the next onCreate, then discards it.
 */
package com.selnovio.fiberizer.test;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {

    private static ContentCreator contentCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentCreator != null) {
            contentCreator.onCreate(this, savedInstanceState);
            // Cleared so that a later onCreate finds nothing unless a new creator has been set.
            contentCreator = null;
        }
    }

    public interface ContentCreator {
        void onCreate(TestActivity activity, Bundle savedInstanceState);
    }

    public static void setOneTimeContentCreator(ContentCreator creator) {
        contentCreator = creator;
    }
}
