/*
 * Wraps the native opmengine library in static methods that both FX device classes call, passing
 * no device handle. The static block loads the common libraries, then the USB, Bluetooth and
 * engine libraries, the first time the class is used. Each connect call first resolves the
 * library, resource and log locations through Filesystem and hands their absolute paths to the
 * native side. Almost every public method forwards one-to-one to the private Native class.
 * readPower instead combines two native calls into a PowerResult.
 */
package com.selnovio.powermeter.FXSeriesPowerMeter;

import android.content.Context;

import com.selnovio.jni.LibrariesLoader;
import com.selnovio.otdrmeasengine.Filesystem;
import com.selnovio.powermeter.PowerResult;

import java.io.File;
import java.io.IOException;

public class OpmEngine {
    public static void calibrate() {
        Native.calibrate();
    }

    static {
        // If any library fails to load, the error escapes the static initializer, and later uses
        // of the class fail with NoClassDefFoundError.
        LibrariesLoader.loadCommonLibraries();
        System.loadLibrary("id_usbAndroid");
        System.loadLibrary("id_btAndroid");
        System.loadLibrary("opmengine");
    }

    private static class Native {
        private static native int getWavelengthIndexByValue(int wavelength);

        private static native void connectOpmByUsb(String libDir, String resDir, String logFile, String usbDeviceName, boolean isFX80Series) throws Exception;

        private static native void calibrate();

        private static native void connectOpmByBluetooth(String libDir, String resDir, String logFile, String address) throws Exception;

        private static native void disconnected();

        private static native boolean isInitPowerMeter();

        private static native double readPower() throws Exception;

        private static native double getMinPower() throws Exception;

        private static native boolean isLowPower() throws Exception;

        private static native int getOpticalModuleSerialNumber();

        private static native String getDeviceSerialNumber();

        private static native int getModesNum();

        private static native String getModeName(int modeId);

        private static native void switchMode(int index);

        private static native void setReferenceLevel(int units, double value);

        private static native void switchWavelengthByIndex(int index);

        private static native int getWavelength(int wlId);

        private static native int getWavelengthsNum();

        private static native String getResultsFromDevice(boolean isFX80Series, boolean isSingle, int from, int count);
    }

    /**
     * initDir sets these on every connect, and they are read immediately after. They stay null
     * until the first connect call.
     */
    private static File etcDir;
    private static File libDir;
    private static File logFile;

    private static void initDir(Context context) throws IOException {
        Filesystem fs = new Filesystem(context);

        etcDir = fs.getEtcDir();
        libDir = fs.getLibDir();
        // The log file is created when absent so the native side receives an existing path. An
        // IOException from createNewFile propagates out of both connect methods.
        File logFile = new File(fs.getLogDir(), "olts.log");
        if (!logFile.isFile()) logFile.createNewFile();
        // The local variable shadows the static field, so the field is assigned through the class
        // name.
        OpmEngine.logFile = logFile;
    }


    public static void connectOpmByUsb(Context context, String usbDeviceName, boolean isFX80Series) throws Exception {
        initDir(context);
        Native.connectOpmByUsb(libDir.getAbsolutePath(), etcDir.getAbsolutePath(), logFile.getAbsolutePath(), usbDeviceName, isFX80Series);
    }

    public static void connectOpmByBluetooth(Context context, String address) throws Exception {
        initDir(context);
        Native.connectOpmByBluetooth(libDir.getAbsolutePath(), etcDir.getAbsolutePath(), logFile.getAbsolutePath(), address);
    }

    public static void disconnected() {
        Native.disconnected();
    }

    public static boolean isInitPowerMeter() {
        return Native.isInitPowerMeter();
    }

    public static PowerResult readPower() throws Exception {
        // The minimum power is read first and stored as the reference part of the result, next to
        // the measured power. An exception from either native call propagates to the caller.
        double ref = Native.getMinPower();
        double power = Native.readPower();
        return new PowerResult(ref, power);
    }

    public static double getMinPower() throws Exception {
        return Native.getMinPower();
    }

    public static boolean isLowPower() throws Exception {
        return Native.isLowPower();
    }

    public static int getOpticalModuleSerialNumber() {
        return Native.getOpticalModuleSerialNumber();
    }

    public static String getDeviceSerialNumber() {
        return Native.getDeviceSerialNumber();
    }

    public static int getModesNum() {
        return Native.getModesNum();
    }

    public static String getModeName(int modeId) {
        return Native.getModeName(modeId);
    }

    public static void switchMode(int index) {
        Native.switchMode(index);
    }

    public static void setReferenceLevel(int units, double value) {
        Native.setReferenceLevel(units, value);
    }

    public static void switchWavelengthByIndex(int index) {
        Native.switchWavelengthByIndex(index);
    }

    public static int getWavelength(int wlId) {
        return Native.getWavelength(wlId);
    }

    public static int getWavelengthsNum() {
        return Native.getWavelengthsNum();
    }

    public static String getResultsFromDevice(boolean isFX80Series, boolean isSingle, int from, int count) {
        return Native.getResultsFromDevice(isFX80Series, isSingle, from, count);

    }

    public static int getWavelengthIndexByValue(int wavelength) {
        return Native.getWavelengthIndexByValue(wavelength);
    }
}
