/*
 * Wraps a native OTDR measurement library in static Java calls and adds listener broadcasting and
 * a once-per-second progress ticker. prepare sets up the shared Filesystem and reports to
 * preparation listeners. load then loads the native libraries and passes the log, lib and etc
 * directories to the native side. Every connect method goes through one guarded routine that
 * notifies the connection listener and reads the device name. Measurement calls go straight to the
 * native side, while measureStartTimer, measureStopTimer, onMeasurementStarted and measureFinishes
 * drive the measurement listeners.
 */
package com.selnovio.otdrmeasengine;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.selnovio.jni.LibrariesLoader;
import com.selnovio.otdrmeasengine.listeners.DeviceConnectionListener;
import com.selnovio.otdrmeasengine.listeners.MeasurementListener;
import com.selnovio.otdrmeasengine.listeners.PreparationListener;
import com.selnovio.sor.SorHandle;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.NumberUtils;
import com.selnovio.utils.common.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static state, so all callers in the process share the same listeners, Filesystem,
 * load flag, connect guard and ticker.
 */
public class OtdrMeasEngine {
    /**
     * Each listener list is its own lock. Callbacks run on the caller's thread while that lock is
     * held, so a listener that adds or removes entries of the same list from inside its callback
     * would change the list during the loop.
     */
    private static final ArrayList<PreparationListener> preparationListeners = new ArrayList<>();
    private static final ArrayList<DeviceConnectionListener> deviceConnectionListeners = new ArrayList<>();
    private static final ArrayList<MeasurementListener> measurementListeners = new ArrayList<>();
    /**
     * Future of the running progress ticker, or null when none is scheduled. measureStartTimer
     * sets it and measureStopTimer clears it.
     */
    private static ScheduledFuture task = null;

    /**
     * A single thread runs every tick, so ticks never overlap, and measurement progress callbacks
     * arrive on this executor thread rather than the caller's.
     */
    private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Duplicates are kept: a listener added twice gets each event twice, and one remove call drops
     * only its first occurrence.
     */
    public static void addPreparationListener(PreparationListener preparationListener) {
        ExceptionsUtils.throwIfArgumentIsNull(preparationListener, "preparationListener");
        synchronized (preparationListeners) {
            preparationListeners.add(preparationListener);
        }
    }
    public static boolean removePreparationListener(PreparationListener preparationListener) {
        ExceptionsUtils.throwIfArgumentIsNull(preparationListener, "preparationListener");
        synchronized (preparationListeners) {
            return preparationListeners.remove(preparationListener);
        }
    }
    /**
     * These broadcast helpers call every listener in the order it was added.
     */
    private static void onPreparationStarted() {
        synchronized (preparationListeners) {
            for(PreparationListener l : preparationListeners) l.onPreparationStarted();
        }
    }
    private static void onPreparationFinished(boolean isSuccess) {
        synchronized (preparationListeners) {
            for(PreparationListener l : preparationListeners) l.onPreparationFinished(isSuccess);
        }
    }
    private static void onPreparationProgress(float progress) {
        synchronized (preparationListeners) {
            for(PreparationListener l : preparationListeners) l.onPreparationProgress(progress);
        }
    }

    /**
     * Created lazily from the first Context passed to prepare or load; later contexts are ignored.
     * getLog and getIniDir read it, so they depend on one of those calls having run.
     */
    private static Filesystem filesystem;

    /**
     * Listeners always get a started and a finished event. Any Throwable from Filesystem.prepare
     * reports finished(false) and is rethrown, and finished(true) follows only a normal return.
     */
    public static void prepare(Context context) throws IOException {
        if(filesystem == null) filesystem = new Filesystem(context);
        onPreparationStarted();
        try {
            // Progress values from the Filesystem are forwarded unchanged to every preparation
            // listener.
            filesystem.prepare(new Filesystem.PrepareListener() {
                @Override public void onProgress(float progress) { onPreparationProgress(progress); }
            });
        } catch (Throwable e) {
            onPreparationFinished(false);
            throw e;
        }
        onPreparationFinished(true);
    }

    private static boolean loaded;

    /**
     * Must be called inside non-UI thread
     * @throws Exception (IO or JNI)
     */
    public static void load(Context context) throws Exception {
        // After one successful load, later calls return at once without touching the Context.
        if (loaded) return;
        if(filesystem == null) filesystem = new Filesystem(context);
        // The libraries must be loaded before the first Native call, or initLibrary has no
        // implementation to bind to.
        loadLibraries();
        // If initLibrary throws, loaded stays false, so the next load call repeats the whole
        // sequence.
        Native.initLibrary(filesystem.getLogDir().getAbsolutePath(), filesystem.getLibDir().getAbsolutePath(), filesystem.getEtcDir().getAbsolutePath());
        loaded = true;
    }

    /**
     * Returns null until load has completed, and afterwards the absolute etc path that was also
     * handed to initLibrary.
     */
    public static String getIniDir() {
        return loaded ? filesystem.getEtcDir().getAbsolutePath() : null;
    }

    public static boolean isLoaded() {
        return loaded;
    }
    /**
     * Throws NullPointerException if neither prepare nor load has created the Filesystem yet.
     */
    public static String getLog() {
        return filesystem.getLog();
    }
    public static String getLatestLog(int maxChars) {
        String log = getLog();
        // The tail is measured in characters. For a log of 500 characters, maxChars = 100 returns
        // the last 100 characters, and any value of 500 or more returns the whole log. getLog runs
        // before the check, so it needs the Filesystem created by prepare or load.
        if (maxChars < 0) throw new IllegalArgumentException("maxSize must be non negative");
        return log.substring(Math.max(log.length() - maxChars, 0));
    }

    /**
     * Replaces rather than adds: the list is cleared first, so at most one connection listener is
     * registered. A later removeConnectionListener call for the replaced listener returns false.
     */
    public static void addConnectionListener(DeviceConnectionListener deviceConnectionListener) {
        ExceptionsUtils.throwIfArgumentIsNull(deviceConnectionListener, "connectionListener");
        synchronized (deviceConnectionListeners) {
            deviceConnectionListeners.clear();
            deviceConnectionListeners.add(deviceConnectionListener);
        }
    }
    public static boolean removeConnectionListener(DeviceConnectionListener deviceConnectionListener) {
        ExceptionsUtils.throwIfArgumentIsNull(deviceConnectionListener, "connectionListener");
        synchronized (deviceConnectionListeners) {
            return deviceConnectionListeners.remove(deviceConnectionListener);
        }
    }
    private static void onConnectingStarted() {
        synchronized (deviceConnectionListeners) {
            for(DeviceConnectionListener l : deviceConnectionListeners) l.onConnectingStarted();
        }
    }
    private static void onConnectingFinished(String name) {
        synchronized (deviceConnectionListeners) {
            for(DeviceConnectionListener l : deviceConnectionListeners) l.onConnectingFinished(name);
        }
    }

    /**
     * Lets each transport plug its own native connect call into the shared connect routine.
     */
    private interface Connectable {
        boolean connect();
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void reinitIITLibrary() throws Exception {
        Native.reinitIITLibrary();
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String connectOtdrByTcp(final String address, final int port,final String iniDir) {
        // Returns the device name, or null if another connect is running, the link fails, or the
        // name cannot be read.
        return connect(new Connectable() {
            @Override
            public boolean connect() {
                return Native.connectOtdrByTcp(address, port,iniDir);
            }
        });
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String connectOtdrByBluetooth(final String address) {
        return connect(new Connectable() {
            @Override
            public boolean connect() {
                return Native.connectOtdrByBluetooth(address);
            }
        });
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String connectOtdrByUsb(final String deviceName) {
        return connect(new Connectable() {
            @Override
            public boolean connect() {
                return Native.connectOtdrByUsb(deviceName);
            }
        });
    }

    /**
     * Must be called inside non-UI thread.
     * @return true if the Link Map option is enabled
     */
    public static boolean isLinkMapOptionEnabled() {
        return Native.isLinkMapOptionEnabled();
    }

    /**
     * An empty string from the native check means the link is good. Any other text comes back as
     * the message with false, and the text is returned in both cases.
     */
    public static Pair<Boolean, String> checkConnectionQuality(int miliSeconds) {
        String result = Native.checkConnectionQuality(miliSeconds);
        boolean isGood = StringUtils.isEmpty(result);
        return new Pair<>(isGood, result);
    }

    /**
     * Volatile so that isConnecting, called from any thread, sees the latest value. The
     * test-and-set in connect is done under the class lock.
     */
    private static volatile boolean connecting;
    public static boolean isConnecting() {return connecting;}

    /**
     * Only one connect runs at a time. A caller that finds one in progress gets null right away
     * and no listener events. Otherwise listeners get started, then finished with the name, or
     * with null on failure.
     */
    private static String connect(Connectable connectable) {
        synchronized (OtdrMeasEngine.class) {
            if(isConnecting()) return null;
            connecting = true;
        }
        onConnectingStarted();
            // An interrupt during the one-second pause is printed, and the connect attempt still
            // goes ahead.
            try { Thread.sleep(1000L,0); } catch (InterruptedException e) { e.printStackTrace(); }
            String name = null;
            // The name is read only when the native connect reports success. tryGetOtdrName turns
            // a failed read into null as well.
            if(connectable.connect()) name = tryGetOtdrName();
            // A null name covers both a failed link and an unreadable name, and either one ends in
            // a disconnect.
            if(name == null) disconnectOtdr();
        onConnectingFinished(name);
        // The flag is cleared only after the finished callbacks, so isConnecting still returns
        // true inside onConnectingFinished.
        connecting = false;
        return name;
    }


    /**
     * Must be called inside non-UI thread
     */
    public static void disconnectOtdr() {
        Native.disconnectOtdr();
    }

    private static final int MAX_REQUEST_GET_BATTR = 2;

    /**
     * Must be called inside non-UI thread
     */
    public static String getLastOtdrError() {
        return Native.getLastOtdrError();
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String getOtdrName() throws Exception {
        String mainframeId = Native.getOtdrMainframeId();
        String msn = Native.getOtdrMainframeSerialNumber();
        // When the mainframe serial converts to 0, the optical module serial is used instead. For
        // example, a mainframe serial of "0" makes the name the mainframe id, a space and the
        // module serial.
        String sn = NumberUtils.toInt(msn) == 0 ? Native.getOtdrOpticalModuleSerialNumber() : msn;
        // trim drops the joining space when either part is empty, so the result has no leading or
        // trailing blanks.
        return (mainframeId + " " + sn).trim();
    }

    public static String getOpticalModuleSerialNumber() {
        try {
            // Any exception is turned into an empty string, so callers cannot tell a failed read
            // from an empty serial.
            return Native.getOtdrOpticalModuleSerialNumber();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must be called inside non-UI thread
     * @return null if OTDR name isn't received
     */
    public static String tryGetOtdrName() {
        try {
            // Any exception becomes null. connect treats that null as a failed connection and
            // disconnects.
            return getOtdrName();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String[] getOtdrAvailableWavelengths() throws Exception {
        // Each parameter follows one pattern: the native side lists the choices as strings, and
        // the selection is an index into that list. The same holds for distance ranges, pulse
        // widths, measurement times and resolutions.
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.WAVELENGTH);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedWavelengthIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.WAVELENGTH);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrSelectedWavelengthIndex(int index) throws Exception {
        // The index refers to a position in the array from getOtdrAvailableWavelengths. Each of
        // these setters takes an index into its own getter's array.
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.WAVELENGTH, index);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String[] getOtdrAvailableDistanceRanges() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.DISTANCE_RANGE);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedDistanceRangeIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.DISTANCE_RANGE);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrSelectedDistanceRangeIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.DISTANCE_RANGE, index);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String[] getOtdrAvailablePulseWidths() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.PULSE_WIDTH);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedPulseWidthIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.PULSE_WIDTH);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrSelectedPulseWidthIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.PULSE_WIDTH, index);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String[] getOtdrAvailableMeasurementTimes() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.MEASUREMENT_TIME);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedMeasurementTimeIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.MEASUREMENT_TIME);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrSelectedMeasurementTimeIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.MEASUREMENT_TIME, index);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static String[] getOtdrAvailableResolutions() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.RESOLUTION);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedResolutionIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.RESOLUTION);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrSelectedResolutionIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.RESOLUTION, index);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static boolean isOtdrHighResolutionSelected() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_HIGH_RESOLUTION);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrHighResolution(boolean value) throws Exception {
        Native.setOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_HIGH_RESOLUTION, value);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static void setOtdrMeasurementLimitedByTime(boolean value) throws Exception {
        Native.setOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_MEASUREMENT_LIMITED_BY_TIME, value);
    }

    public static String getOtdrCmd() throws Exception {
        // Returns the CMD parameter as the native side formats it, with no parsing on the Java
        // side.
        return Native.getOtdrSelectedMeasurementParameterStringValue(Native.OtdrMeasurementParameter.CMD);
    }

    /**
     * Returned directly by the native selectParametersAutomatically, with no mapping on the Java
     * side.
     */
    public enum SettingAutomaticParametersResult {
        /**
         * Failure.
         */
        FAIL,
        /**
         * Success.
         */
        SUCCESS,
        /**
         * No fiber connected.
         */
        NO_FIBER
    }

    /**
     * Must be called inside non-UI thread
     */
    public static SettingAutomaticParametersResult selectParametersAutomatically() throws Exception {
        return Native.selectParametersAutomatically();
    }

    /**
     * Must be called inside non-UI thread
     */
    public static int getOtdrSelectedMeasurementTimeInSeconds() throws Exception {
        // Looks up the selected entry's text by using the selected index on the list of available
        // times.
        String measurementTime = getOtdrAvailableMeasurementTimes()[getOtdrSelectedMeasurementTimeIndex()];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // The text is parsed as minutes:seconds, and a string that does not parse throws
        // ParseException. Both the formatter and the Calendar use the default time zone, so the
        // fields read back match the text.
        Date date = simpleDateFormat.parse(measurementTime);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        // For example, "02:30" gives 2 * 60 + 30 = 150 seconds.
        return calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    public static double getOtdrRefractiveIndex() throws Exception {
        // Read back as text and parsed with Double.valueOf, which throws NumberFormatException on
        // text it cannot parse.
        return Double.valueOf(Native.getOtdrSelectedMeasurementParameterStringValue(Native.OtdrMeasurementParameter.REFRACTIVE_INDEX));
    }

    public static void setOtdrRefractiveIndex(double value) throws Exception {
        // Sent as an int scaled by 100000 and truncated toward zero, so digits past the fifth
        // decimal are lost. For example, 1.468256 becomes 146825.
        Native.setOtdrSelectedMeasurementParameterIntValue(Native.OtdrMeasurementParameter.REFRACTIVE_INDEX, (int)(value * 100000));
    }

    public static double getOtdrDispersionIndex() throws Exception {
        return Double.valueOf(Native.getOtdrSelectedMeasurementParameterStringValue(Native.OtdrMeasurementParameter.DISPERSION_INDEX));
    }

    public static void setOtdrDispersionIndex(double value) throws Exception {
        // Scaled by 100 and truncated before sending. For example, 17.456 becomes 1745, so only
        // two decimals reach the device.
        Native.setOtdrSelectedMeasurementParameterIntValue(Native.OtdrMeasurementParameter.DISPERSION_INDEX, (int)(value * 100));
    }

    public static void setAwaitedMeasurementSeconds(int seconds) {
        // Call this after measureStartTimer: constructing the ticker there resets this value to 0,
        // and while it is 0 no progress is reported.
        MeasurementTicker.awaitedMeasurementSeconds = seconds;
    }

    public static void addMeasurementListener(MeasurementListener measurementListener) {
        ExceptionsUtils.throwIfArgumentIsNull(measurementListener, "measurementListener");
        synchronized (measurementListeners) {
            measurementListeners.add(measurementListener);
        }
    }
    public static boolean removeMeasurementListener(MeasurementListener measurementListener) {
        ExceptionsUtils.throwIfArgumentIsNull(measurementListener, "measurementListener");
        synchronized (measurementListeners) {
            return measurementListeners.remove(measurementListener);
        }
    }
    /**
     * Public and separate from the timer: it sets measuring under the listener lock, which lets
     * progress ticks through until measureFinishes clears it.
     */
    public static void onMeasurementStarted() {
        synchronized (measurementListeners) {
            measuring = true;
            for(MeasurementListener l : measurementListeners) l.onMeasurementStarted();
        }
    }
    private static void onMeasurementFinished(final List<SorHandle> sorHandles, Pair<Boolean, String> isGood) {
        synchronized (measurementListeners) {
            measuring = false;
            for(MeasurementListener l : measurementListeners) l.onMeasurementFinished(sorHandles, isGood);
        }
    }

    private static void onMeasurementProgress(float progress) {
        synchronized (measurementListeners) {
            // Ticks that arrive before onMeasurementStarted or after measureFinishes are dropped,
            // so a ticker left running reports nothing to listeners.
            if (measuring) {
                for(MeasurementListener l : measurementListeners) l.onMeasurementProgress(progress);
            }
        }
    }

    /**
     * Pair each call with measureStopTimer. Any previous future is cancelled here before it is
     * replaced.
     */
    public static void measureStartTimer() throws Exception {
        // Pair each call with measureStopTimer. Any previous future is cancelled here before it is
        // replaced.
        if (OtdrMeasEngine.task != null) {
            // cancel(false) does not interrupt a tick that is already running; that tick finishes
            // and no further ticks start.
            OtdrMeasEngine.task.cancel(false);
        }
        OtdrMeasEngine.task = null;
        try {
            // The first tick runs at once and then one runs every second. A failure to schedule is
            // swallowed, so the method returns normally with task left null.
            OtdrMeasEngine.task = MeasurementTicker.schedule(executorService);
        } catch (Exception e) {
            if (OtdrMeasEngine.task != null) {
                OtdrMeasEngine.task.cancel(false);
            }
        }
    }

    /**
     * Safe to call when no timer is running. Without it, ticks keep running on the executor after
     * measureFinishes, but they are dropped because measuring is false.
     */
    public static void measureStopTimer() throws Exception {
        if (OtdrMeasEngine.task != null) {
            OtdrMeasEngine.task.cancel(false);
        }
        OtdrMeasEngine.task = null;
    }

    /**
     * Clears measuring and hands the results to the listeners. It does not stop the ticker, which
     * is a separate call to measureStopTimer.
     */
    public static void measureFinishes(final List<SorHandle> sorHandles, Pair<Boolean, String> isGood) {

        onMeasurementFinished(sorHandles, isGood);
    }
    private static boolean measuring;

    public static void measureInit(boolean isToSetAutoRefresh) throws Exception {
        // With auto refresh, the REFRESH_TIME selection is set to index 0 before the native init
        // runs, so the init sees that setting.
        if (isToSetAutoRefresh) {
            Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.REFRESH_TIME, 0);
        }

        Native.measureInit(isToSetAutoRefresh);
    }

    public static SorHandle measureStep() throws Exception {
        return Native.measureStep();
    }

    public static SorHandle measureStop(boolean withParams) throws Exception {
        return Native.measureStop(withParams);
    }

    public static void applyPonSplitterRatio(int ponSplitterRatio, int wavelength, int numberBranches,int numberBranchesWithSplitter, int distance){
        Native.applyPonSplitterRatio(ponSplitterRatio, wavelength,numberBranches,numberBranchesWithSplitter, distance);
    }

    public static void writePonParameters( SorHandle handle,  int lMaxDetect, int branchesWithoutSplitter, int branchesWithSplitter, int pponSplitterRatio, int pwavelength ){
        Native.writePonParameters( handle,  lMaxDetect,branchesWithoutSplitter, branchesWithSplitter,pponSplitterRatio, pwavelength );
    }

    public static int getLMaxWive(int index){
        return Native.getLMaxWive(index);
    }

    public static void setLMaxWive(int wave){
        Native.setLMaxWive(wave);
    }

    /**
     * Must be called inside non-UI thread
     */
    public static Double getBattr(int mode) throws Exception {
        return Native.getBattr();
    }


    /**
     * Must be called inside non-UI thread
     */
    public static Pair<Boolean, Pair<Boolean, Double>> readInputPower() {
        double inputPower = 0;
        boolean hasValue = false;

        boolean isGood = true;
        try {
            inputPower = Native.readInputPower();
            hasValue = true;
            Log.i("Otdr::readInputPower", "Without Exception");
        }
        catch (NullPointerException npe) {
            hasValue = false;
            Log.i("Otdr::readInputPower", "NullPointerException");
        }
        catch (UnsupportedOperationException e) {
            isGood = false;
            Log.i("Otdr::readInputPower", "UnsupportedOperationException");
        }
        catch (Exception e) {
            isGood = false;
            Log.i("Otdr::readInputPower", "Exception");
        }
        return new Pair<>(isGood, new Pair<>(hasValue, inputPower));
    }

    public static int obtainLinkScanParametersSets(boolean bFullScan){
        return Native.obtainLinkScanParametersSets(bFullScan) ;
    }
    public static int applyLinkScanParameterSet(int set){
        return Native.applyLinkScanParameterSet(set);
    }
    public static void measureAutoData(SorHandle sorHandle){
        Native.applyAutomaticAnalysis(sorHandle);
    }

    public static String getDeviceSerialNumber(){
        return Native.getDeviceSerialNumber();
    }

    public static int disableLasers(){
        return Native.disableLasers();
    }
    public static int setLaser(int idLaser, long period){
        return Native.setLaser(idLaser, period);
    }
    public static List<Pair<Integer, Integer>> getLaserParam() {
        // Expects a flat array of pairs laid out as first, second, first, second, and so on. An
        // odd length makes the last read go past the end and throw.
        int[] params = Native.getLasersParam();
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        for (int i = 0; i < params.length; i++) {
            // i advances twice each pass, once inside the call and once in the loop header. For
            // example, [3, 10, 1, 20] gives (3, 10) and (1, 20).
            result.add(new Pair<>(params[i++], params[i]));
        }
        // Sorted by ascending first value, so the example above ends as (1, 20), (3, 10).
        Collections.sort(result, (left, right) -> left.first - right.first);
        return result;
    }

    public static boolean isMeasuring() {
        return measuring;
    }

    /**
     * Each run reports secondsPassed divided by awaitedMeasurementSeconds and then adds one
     * second. With 30 awaited seconds, the ticks report 0, 1/30, 2/30 and so on, reaching 1.0
     * after 30 seconds and going above 1 if the ticker is still running.
     */
    private static class MeasurementTicker implements Runnable {
        public static final int TICK_STEP_SECONDS = 1;
        /**
         * Static and shared by all tickers. setAwaitedMeasurementSeconds writes it from outside,
         * and the constructor resets it.
         */
        public static int awaitedMeasurementSeconds = 0;
        private int secondsPassed = 0;

        // Creating a ticker resets the awaited duration until it is set again
        private MeasurementTicker() {
            awaitedMeasurementSeconds = 0;
            secondsPassed = 0;
        }

        @Override
        public void run() {
            // While the duration is 0, secondsPassed does not advance, so the count starts at the
            // first tick after the duration is set.
            if (awaitedMeasurementSeconds != 0) {
                onMeasurementProgress(((float)secondsPassed) / awaitedMeasurementSeconds);
                secondsPassed += TICK_STEP_SECONDS;
            }
        }

        public static ScheduledFuture schedule(ScheduledExecutorService executorService) {
            return executorService.scheduleAtFixedRate(new MeasurementTicker(), 0,TICK_STEP_SECONDS,TimeUnit.SECONDS);
        }
    }

    /**
     * Called only from load while loaded is false, and always before initLibrary. The common
     * libraries go first, then the four engine libraries in this order.
     */
    private static void loadLibraries() {
        LibrariesLoader.loadCommonLibraries();
        System.loadLibrary("id_usbAndroid");
        System.loadLibrary("id_btAndroid");
        System.loadLibrary("sorhandle");
        System.loadLibrary("otdrmeasengine");
    }

    /**
     * The static synchronized natives all share the Native class lock. That serializes setLaser,
     * getLMaxWive, reinitIITLibrary, checkConnectionQuality, disconnectOtdr,
     * getDeviceSerialNumber, disableLasers, readInputPower, getBattr and measureInit against each
     * other. The other natives take no Java-side lock.
     */
    private static class Native {
        private static synchronized native int setLaser( int idLaser,long period );
        private static native void applyPonSplitterRatio(int ponSplitterRatio, int wavelength, int BranchWithoutSplitter, int BranchWithSplitter, int Distance );
        private static native void writePonParameters( SorHandle handle,  int lMaxDetect, int branchesWithoutSplitter, int branchesWithSplitter, int pponSplitterRatio, int pwavelength );
        private static synchronized native int getLMaxWive( int index );
        private static native void setLMaxWive( int index );

        private static native void initLibrary(String pathLog, String pathLib, String pathEtc) throws Exception;

        private static synchronized native void reinitIITLibrary() throws Exception;

        private static native boolean connectOtdrByTcp(String ipAddress, int port, String pathIni);

        private static native boolean connectOtdrByBluetooth(String macAddress);

        private static native boolean connectOtdrByUsb(String deviceName);

        private static native boolean isLinkMapOptionEnabled();

        private static synchronized native String checkConnectionQuality(int miliSeconds);

        private static synchronized native void disconnectOtdr();

        private static native String getLastOtdrError();

        private static synchronized native String getDeviceSerialNumber();
        private static synchronized native int disableLasers();

        private static native int[] getLasersParam();

        private static native String getOtdrMainframeId() throws Exception;

        private static native String getOtdrMainframeSerialNumber() throws Exception;

        private static native String getOtdrOpticalModuleSerialNumber() throws Exception;

        /**
         * Tells the generic native getters and setters which setting to act on. REFRESH_TIME is
         * used only by measureInit, and CMD only by getOtdrCmd.
         */
        private enum OtdrMeasurementParameter { WAVELENGTH, DISTANCE_RANGE, PULSE_WIDTH, MEASUREMENT_TIME, RESOLUTION, IS_HIGH_RESOLUTION, IS_MEASUREMENT_LIMITED_BY_TIME, REFRACTIVE_INDEX, DISPERSION_INDEX, CMD, REFRESH_TIME }

        private static native String[] getOtdrAvailableMeasurementParameters(OtdrMeasurementParameter parameter) throws Exception;

        private static native int getOtdrSelectedMeasurementParameterIndex(OtdrMeasurementParameter parameter) throws Exception;

        private static native boolean getOtdrSelectedMeasurementParameterBooleanValue(OtdrMeasurementParameter parameter) throws Exception;

        private static native String getOtdrSelectedMeasurementParameterStringValue(OtdrMeasurementParameter parameter) throws Exception;

        private static native void setOtdrSelectedMeasurementParameterIndex(OtdrMeasurementParameter parameter, int value) throws Exception;

        private static native void setOtdrSelectedMeasurementParameterBooleanValue(OtdrMeasurementParameter parameter, boolean value) throws Exception;

        private static native void setOtdrSelectedMeasurementParameterIntValue(OtdrMeasurementParameter parameter, int value) throws Exception;

        private static native SettingAutomaticParametersResult selectParametersAutomatically() throws Exception;

        private static native SorHandle measure() throws Exception;

        private static native void applyAutomaticAnalysis(SorHandle sorHandle);
        private static native int obtainLinkScanParametersSets(boolean bFullScan);
        private static native int applyLinkScanParameterSet(int set);
        private static synchronized native double readInputPower();

        private static synchronized native double getBattr();

        private static synchronized native void measureInit(boolean isToSetAutoRefresh) throws Exception;

        private static native SorHandle measureStep() throws Exception;

        private static native SorHandle measureStop(boolean withParams) throws Exception;
    }
}
