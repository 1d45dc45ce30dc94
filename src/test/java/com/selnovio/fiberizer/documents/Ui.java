package com.selnovio.fiberizer.documents;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.host.StartApp;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the document tests do as a user does: start the app, tap rows and buttons, answer dialogs, read the screen. */
final class Ui {
    private Ui() {
    }

    /** Starts the app, in a new process, on the start command's tablet screen. */
    static Activity start(String file) throws Exception {
        newProcess();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        return StartApp.launch(file);
    }

    /** Closes the app as Android does. */
    static void stop(Activity activity) throws Exception {
        new Instrumentation().callActivityOnDestroy(activity);
        MainActivity.isExist = false;
        newProcess();
    }

    /**
     * Empties the app-wide event bus, as the end of a process does: the app's screens subscribe to it for the
     * life of the process, and each test is a new one.
     */
    private static void newProcess() throws Exception {
        StartApp.newProcess();
    }

    static void step(Activity activity, String... steps) throws Exception {
        for (String step : steps) {
            StartApp.run(activity, step);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        StartApp.until(condition, 20000);
    }

    /** The visible texts of the view and its children, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The row of a list on screen that shows this text. */
    static View row(View root, String text) {
        if (root instanceof AdapterView) {
            for (int i = 0; i < ((AdapterView<?>) root).getChildCount(); i++) {
                View row = ((AdapterView<?>) root).getChildAt(i);
                if (findText(row, text) != null) {
                    return row;
                }
            }
        } else if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = row(((ViewGroup) root).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row of a list on screen that shows this text. */
    static void tapRow(View root, String text) {
        View row = row(root, text);
        assertTrue("no row " + text, row != null);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        StartApp.idle();
    }

    static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** A finger put down at x0 and lifted at x1 (pixels of the view), at height y. */
    static void drag(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {x0, (x0 + x1) / 2, x1};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        StartApp.idle();
    }

    /** Two fingers put down around x with the spacing `from` and lifted at the spacing `to`, at height y. */
    static void pinch(View view, float x, float y, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float[] spacing = {from, from, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            int count = i == 0 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = x + (p == 0 ? -1 : 1) * spacing[i] / 2;
                coords[p].y = y;
            }
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        StartApp.idle();
    }

    /** Opens the rows one after the other, as a user walks down the files list. */
    static void openRows(Activity activity, String... rows) throws Exception {
        for (String row : rows) {
            tapRow(activity, row);
            step(activity, "wait:0.3");
        }
    }

    /** Info panel: picks the header row, taps Edit, types the value and confirms. */
    static void editHeader(Activity activity, String row, String value) throws Exception {
        ((View) findText(activity.getWindow().getDecorView(), row).getParent()).performClick();
        step(activity, "tap:text/Edit");
        find(dialogView(), EditText.class).setText(value);
        tapInDialog("OK");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static void tapInDialog(String text) {
        View view = findText(dialogView(), text);
        assertTrue("no " + text + " in the dialog", view != null);
        view.performClick();
        StartApp.idle();
    }

    /** A VeEX test folder J1/C1/F1/T1 holding these files (a name with 1310 gets that sample, else 1550). */
    static File veexTest(String... files) throws Exception {
        File test = new File(Application.current().getDataJobsFolderPath(), "J1/C1/F1/T1");
        assertTrue(test.mkdirs());
        for (String file : files) {
            Files.write(new File(test, file).toPath(), raw(file.contains("1310") ? R.raw.sample1310_lowdr : R.raw.sample1550_lowdr));
        }
        return test;
    }

    static byte[] raw(int id) throws Exception {
        try (InputStream in = Application.current().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    static File dataFolder() {
        return Application.current().getDataFolderPath();
    }

    static SorHandle sor(File file) throws Exception {
        return SorUtils.deserialize(Files.readAllBytes(file.toPath()));
    }
}
