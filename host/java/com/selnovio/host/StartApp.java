package com.selnovio.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.scope.UsbScopeStandIn;
import stubs.usb.Fx80UsbStandIn;
import stubs.usb.OtdrUsbStandIn;
import stubs.usb.UpmStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start command: runs the app under Robolectric the way Android starts it. The launcher intent (or a
 * VIEW intent for -Dstart.file) goes to EntryActivity, which hands over to MainActivity; then the steps of
 * -Dstart.steps run, separated by ';':
 * tap:id/NAME, tap:text/TEXT, longtap:id/NAME, type:id/NAME=TEXT, field:N=TEXT (type into the N-th text field),
 * row:id/LIST=N (pick a list or spinner row), drawer:N
 * (pick a drawer item), back, wait:SECONDS; steps act on the dialog on show, if any. After the steps the texts on
 * screen are printed and a PNG of the
 * screen is written to -Dstart.png (default target/screen.png). The screen is a 1280x800 tablet unless
 * -Dstart.qualifiers gives Robolectric other device qualifiers (e.g. w360dp-h640dp-port-xhdpi, a phone). Storage, location and camera permissions are
 * granted first, as a user does when the app asks. -Dstart.usb=upm|fx80|scope|otdr plugs that stand-in in (the UPM-100 or
 * FX80 power meter, a 320x240 USB fiberscope, the OTDR module) and starts the app as Android does for an attached device instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String PACKAGE = "com.selnovio.fiberizer";

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w1280dp-h800dp-land-mdpi"));
        String usb = System.getProperty("start.usb", "");
        Activity activity = usb.isEmpty() ? launch(System.getProperty("start.file", "")) : launch(plugIn(usb));
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== step " + step.trim());
                run(activity, step.trim());
            }
        }
        System.out.println("== screen of " + activity.getClass().getSimpleName());
        printTexts(root(activity));
        screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("start.png", "target/screen.png")));
    }

    /**
     * Starts the app as Android does (permissions granted as a user grants them when asked) with the launcher
     * intent, or a VIEW intent for the file when one is given, and returns the activity on screen.
     */
    public static Activity launch(String file) throws Exception {
        grantAndBind();
        Activity entry = Robolectric.buildActivity(activityClass("activities.EntryActivity"), launchIntent(file))
                .setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        Activity activity = next == null ? entry
                : Robolectric.buildActivity(activityClass("activities.tablet.MainActivity"), next).setup().get();
        idle();
        return activity;
    }

    /** Starts the app as Android does for a USB device plugged in: MainActivity gets USB_DEVICE_ATTACHED for it. */
    public static Activity launch(UsbDevice device) throws Exception {
        grantAndBind();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        Activity activity = Robolectric.buildActivity(activityClass("activities.tablet.MainActivity"), attached)
                .setup().get();
        idle();
        return activity;
    }

    private static UsbDevice plugIn(String device) {
        Application application = RuntimeEnvironment.getApplication();
        switch (device) {
            case "upm":
                return UpmStandIn.plugIn(application).getDevice();
            case "fx80":
                return Fx80UsbStandIn.plugIn(application);
            case "scope":
                return UsbScopeStandIn.plugIn(application, 0x0ac8, 0x3420);
            case "otdr":
                return OtdrUsbStandIn.plugIn(application);
            default:
                throw new IllegalArgumentException("unknown USB device " + device);
        }
    }

    private static void grantAndBind() throws Exception {
        newProcess();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        bindServices(application);
    }

    /**
     * Each start is a new process: the app-wide event bus (static, so it outlives a test in the same JVM) is
     * emptied of the subscriptions that the screens of earlier starts made.
     */
    public static void newProcess() throws Exception {
        Class<?> bus = Class.forName(PACKAGE + ".events.EventAggregator");
        Object instance = bus.getMethod("getInstance").invoke(null);
        for (String field : new String[]{"registrations", "strongRegistrations"}) {
            Object registrations = ReflectionHelpers.getField(instance, field);
            if (registrations instanceof Map) {
                ((Map<?, ?>) registrations).clear();
            } else {
                ((Collection<?>) registrations).clear();
            }
        }
    }

    /** As Android does, the app's started service answers its bindService with the binder its onBind returns. */
    public static void bindServices(Application application) throws ClassNotFoundException {
        Class<? extends Service> service = Class.forName("com.selnovio.otdrmeasengine.service.OtdrMeasEngineService")
                .asSubclass(Service.class);
        Intent intent = new Intent(application, service);
        IBinder binder = Robolectric.buildService(service, intent).create().startCommand(0, 1).get().onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, service), binder);
    }

    private static Intent launchIntent(String file) {
        if (file.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(PACKAGE + "." + name);
    }

    /** Runs one step (see the class comment) on the activity, then lets the main looper run what it posted. */
    public static void run(Activity activity, String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                find(activity, arg).performClick();
                break;
            case "longtap":
                find(activity, arg).performLongClick();
                break;
            case "type":
                EditText edit = (EditText) find(activity, arg.substring(0, arg.indexOf('=')));
                edit.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(activity, arg.substring(0, arg.indexOf('=')));
                clickRow(list, Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            }
            case "field": {
                List<EditText> edits = new ArrayList<>();
                collect(root(activity), edits);
                edits.get(Integer.parseInt(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "drawer":
                clickRow((AdapterView<?>) find(activity, "id/left_drawer"), Integer.parseInt(arg));
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < end) {
                    idle();
                    Thread.sleep(50);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("== started " + started);
        }
        idle();
    }

    private static void clickRow(AdapterView<?> list, int position) {
        if (list instanceof AbsSpinner) { // a spinner's row is picked, not clicked
            list.setSelection(position);
            return;
        }
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static void collect(View view, List<EditText> edits) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            edits.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), edits);
    }

    /** The top window: the dialog on show, else the activity's. */
    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The view on screen with that id (id/NAME) or text (text/TEXT): in the dialog on show first, then the activity. */
    public static View find(Activity activity, String what) {
        View view = find(activity, root(activity), what);
        if (view == null) {
            view = find(activity, activity.getWindow().getDecorView(), what);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + what + " on screen");
        }
        return view;
    }

    private static View find(Activity activity, View root, String what) {
        if (what.startsWith("id/")) {
            return root.findViewById(activity.getResources().getIdentifier(what.substring(3), "id", PACKAGE));
        }
        return findByText(root, what.substring(what.indexOf('/') + 1));
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 && (view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(id + "\t" + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file.getAbsolutePath());
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds; fails once the time is up. */
    public static void until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
