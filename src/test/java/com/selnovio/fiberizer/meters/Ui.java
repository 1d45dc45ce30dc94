package com.selnovio.fiberizer.meters;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementPanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementResultViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.FiberscopeScreen;
import com.selnovio.fiberizer.viewmodels.tablet.Screen;
import com.selnovio.host.StartApp;
import com.selnovio.utils.observer.Subscriptions;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the meter tests do as a user does: read the screen, find a control, pick a row, wait for the device. */
final class Ui {
    private Ui() {
    }

    /**
     * Each test starts the app as Android starts a new process, but this JVM keeps the app's statics: the app-wide
     * event bus still reaches the panels of the apps that earlier tests started. Empties it, as a new process has it.
     */
    static void newProcess() throws Exception {
        StartApp.newProcess();
    }

    /**
     * Disconnects the meter and the scope and closes the app, so neither its threads nor its panels (subscribed
     * app-wide) reach the next test.
     */
    static void close(Activity app) throws Exception {
        Object viewModel = ReflectionHelpers.getField(((MainActivity) app).mainActivityViewModel, "powermeterMeasurementScreen");
        PowermeterMeasurementPanelViewModel meter = (PowermeterMeasurementPanelViewModel) ((Screen) viewModel).getLeftPanelVM();
        meter.DisconnectCommand.Invoke(null);
        meter.subscriptions.unsubscribeAll();
        ((PowermeterMeasurementResultViewModel) ((Screen) viewModel).getRightPanelVM()).subscriptions.unsubscribeAll();
        FiberscopePanelViewModel scope = ((FiberscopeScreen) ReflectionHelpers.getField(
                ((MainActivity) app).mainActivityViewModel, "fiberscopeScreen")).fiberscopePanelViewModel;
        if (scope.IsConnected.get()) {
            scope.DisconnectScope.Invoke(null);
        }
        ((Subscriptions) ReflectionHelpers.getField(scope, "subscriptions")).unsubscribeAll();
        Thread.sleep(600); // the poll loops end
        StartApp.idle();
        new Instrumentation().callActivityOnDestroy(app);
        MainActivity.isExist = false;
    }

    static Object left(Activity app) {
        return ((MainActivity) app).mainActivityViewModel.LeftPanel.get();
    }

    static Object right(Activity app) {
        return ((MainActivity) app).mainActivityViewModel.RightPanel.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        StartApp.until(condition, 15000);
    }

    /** The texts on screen, one a line. */
    static String screen(Activity app) {
        return texts(app.getWindow().getDecorView());
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(view instanceof TextView && ((TextView) view).length() > 0
                ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The n-th (from 0) visible view of that type (and text, unless null) in the view. */
    static <T extends View> T find(View root, Class<T> type, String text, int n) {
        return type.cast(find(root, type, text, new int[]{n}));
    }

    private static View find(View view, Class<?> type, String text, int[] skip) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText())) && skip[0]-- == 0) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text, skip);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of a list that shows this text. */
    static void tapRow(View root, String text) {
        View row = find(root, TextView.class, text, 0);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        StartApp.idle();
    }
}
