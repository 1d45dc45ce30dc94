package com.selnovio.fiberizer.measure;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.events.EventAggregator;
import com.selnovio.host.StartApp;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.sor.SorHandle;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What the measurement tests do on the screen, as a user does it. */
final class Ui {
    private Ui() {
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        StartApp.until(done, 40000);
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        return views(view, type, false);
    }

    /** The views of that type under view, in order; hidden ones too when asked. */
    static <T extends View> List<T> views(View view, Class<T> type, boolean hidden) {
        List<T> found = new ArrayList<>();
        collect(view, type, hidden, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, boolean hidden, List<T> found) {
        if (!hidden && view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, hidden, found);
    }

    static TextView text(View root, String text) {
        for (TextView v : views(root, TextView.class)) if (text.contentEquals(v.getText())) return v;
        return null;
    }

    static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView v : views(root, TextView.class)) b.append(v.getText()).append('|');
        return b.toString();
    }

    static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** The window the user acts in: the dialog on top, else the activity. */
    static View top(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Taps the text in the window on top, once it is there. */
    static void tap(Activity a, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (text(top(a), text) == null && System.currentTimeMillis() < end) {
            StartApp.idle();
            Thread.sleep(20);
        }
        TextView v = text(top(a), text);
        if (v == null) throw new AssertionError("no " + text + " on " + texts(top(a)));
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int i = list.getPositionForView(row);
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
        } else {
            v.performClick();
        }
        StartApp.idle();
    }

    /** In the spinner now showing {@code shown}, picks the entry {@code choice}. */
    static void pick(Activity a, String shown, String choice) {
        for (Spinner s : views(a.getWindow().getDecorView(), Spinner.class)) {
            if (s.getSelectedView() == null || text(s.getSelectedView(), shown) == null) continue;
            for (int i = 0; i < s.getCount(); i++) {
                if (text(s.getAdapter().getView(i, null, s), choice) != null) {
                    s.setSelection(i);
                    StartApp.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no spinner " + shown + " with " + choice);
    }

    /** Types into the top window's fields, in order. */
    static void type(Activity a, String... values) {
        List<EditText> edits = views(top(a), EditText.class);
        for (int i = 0; i < values.length; i++) edits.get(i).setText(values[i]);
    }

    static Activity start() throws Exception {
        forgetEarlierApps();
        return StartApp.launch("");
    }

    /**
     * Apps started by earlier tests in this JVM leave static state a new process would not have: screens subscribed
     * to the event bus, services and screens listening to the engine, the engine loaded with the first app's folders,
     * FileProvider's paths of the first app. All of it is dropped.
     */
    static void forgetEarlierApps() throws Exception {
        ReflectionHelpers.setStaticField(OtdrMeasEngine.class, "loaded", false);
        ReflectionHelpers.setStaticField(OtdrMeasEngine.class, "filesystem", null);
        for (String listeners : new String[]{"preparationListeners", "deviceConnectionListeners", "measurementListeners"})
            ReflectionHelpers.<List<?>>getStaticField(OtdrMeasEngine.class, listeners).clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.<Map<?, ?>>getField(EventAggregator.getInstance(), "registrations").clear();
        ReflectionHelpers.<Set<?>>getField(EventAggregator.getInstance(), "strongRegistrations").clear();
    }

    /** Disconnects the OTDR when connected and closes the app. */
    static void close(Activity a) throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        if (text(a.getWindow().getDecorView(), "Disconnect") != null) {
            tap(a, "Disconnect");
            until(() -> text(a.getWindow().getDecorView(), "Connect") != null);
        }
        new Instrumentation().callActivityOnDestroy(a);
        MainActivity.isExist = false;
    }

    /** Measurement screen, Wi-Fi to the module at this machine (IP dialog), connected. */
    static Activity connected() throws Exception {
        return connectedOn(start());
    }

    static Activity connectedOn(Activity a) throws Exception {
        StartApp.run(a, "drawer:1");
        pick(a, "Bluetooth", "Wi-Fi");
        tap(a, "Settings");
        type(a, "127.0.0.1", "1500");
        tap(a, "OK");
        until(OtdrMeasEngine::isLoaded);
        tap(a, "Connect");
        until(() -> shows(a, "Disconnect"));
        return a;
    }

    /** Opens the 1310 nm sample of the data folder from the Files screen; returns its file. */
    static File openSample(Activity a) throws Exception {
        StartApp.run(a, "drawer:0");
        tap(a, "Local files");
        tap(a, "sample1310_lowDR");
        until(() -> result() != null);
        return new File(Application.current().getDataFolderPath(), "sample1310_lowDR.sor");
    }

    static MeasResultsDocument result() {
        return (MeasResultsDocument) Application.current().getDocumentsList().getCurrentDocument();
    }

    static SorHandle trace(int i) {
        return result().getSorDocummentByIndex(i).getSorHandle();
    }

    /** Runs a measurement of the shortest time and waits until its traces are open. */
    static void measure(Activity a) throws Exception {
        pick(a, "00:05", "00:03");
        tap(a, "Start");
        until(() -> Application.current().getDocumentsList().getCurrentDocument() instanceof MeasResultsDocument
                && shows(a, "Real time") && !shows(a, "Stop"));
    }
}
