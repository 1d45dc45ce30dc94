/*
 * Exposes a measurement record held behind a SorHandle through static native getters and setters,
 * plus Java value types and code tables used to read them. Every native call takes the handle as
 * its first argument, so all reads and writes go to the native data that handle wraps. The enums
 * translate raw values from the natives: string codes for trace type and condition, integer codes
 * for PON and fiber type, and ordinal-aligned indices for event kinds and reflectance types.
 * Loading the class first forces SorHandle's libraries, then loads its own.
 */
package com.selnovio.sor;

import android.content.Context;

import com.selnovio.fiberizer.R;

import java.util.Date;

public class SorInfo {
    static {
        // A static call on SorHandle runs its static initializer, so the common libraries and
        // sorhandle are loaded before sorinfo.
        SorHandle.load();
        System.loadLibrary("sorinfo");
    }

    /**
     * Immutable pair of splitter ratios. The native getters return this object, while the native
     * setters take the two ints separately.
     */
    public static class Splitter {
        public Splitter(int splitterInRatio, int splitterRatio) {
            this.splitterInRatio = splitterInRatio;
            this.splitterRatio = splitterRatio;
        }

        public int getSplitterInRatio() {
            return splitterInRatio;
        }

        public int getSplitterRatio() {
            return splitterRatio;
        }

        /**
         * Both ratios equal to 1 give the localized resource string. Any other pair is formatted
         * as splitterInRatio, then x, then splitterRatio, so (2, 32) gives "2x32".
         */
        public String getName(Context context) {
            if (splitterInRatio == 1 && splitterRatio == 1) {
                return context.getString(R.string.splitter_not_presenter);
            }
            return splitterInRatio + "x" + splitterRatio;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Exact class comparison, so an instance of a subclass never equals a plain Splitter,
            // even with the same ratios.
            if (o == null || getClass() != o.getClass()) return false;
            Splitter splitter = (Splitter) o;
            // Equal only when both ratios match, so (1, 2) and (2, 2) differ.
            if (splitter.splitterInRatio != splitterInRatio || splitter.splitterRatio != splitterRatio)
                return false;
            return true;
        }

        private int splitterInRatio;
        private int splitterRatio;
    }

    /**
     * Builds a new array on every call. It holds 15 entries: 1x1 first, then input ratio 1 with
     * outputs 2 through 128 in powers of two, then input ratio 2 with the same outputs. Since
     * equals compares ratios, a Splitter from getFirstSplitter can be found in this array by
     * value.
     */
    public static Splitter[] splitterArray() {
        return new Splitter[]{
                new Splitter(1, 1),
                new Splitter(1, 2),
                new Splitter(1, 4),
                new Splitter(1, 8),
                new Splitter(1, 16),
                new Splitter(1, 32),
                new Splitter(1, 64),
                new Splitter(1, 128),
                new Splitter(2, 2),
                new Splitter(2, 4),
                new Splitter(2, 8),
                new Splitter(2, 16),
                new Splitter(2, 32),
                new Splitter(2, 64),
                new Splitter(2, 128)
        };
    }

    public static native void setAutoMeasParam(SorHandle sorHandle);

    /**
     * The coordinates are floats and read back through getGpsLatitudeCoordinate and
     * getGpsLongitudeCoordinate.
     */
    public static native void setGpsCoordinate(SorHandle sorHandle, float latitude, float longitude);

    public static native int getEventsCount(SorHandle sorHandle);

    public static native int getNumberOfAverages(SorHandle sorHandle);

    public static native double getResolution(SorHandle sorHandle);

    public static native double getDelta(SorHandle sorHandle);

    public static native double getRefractionIndex(SorHandle sorHandle);

    public static native double getBackscatterCoefficient(SorHandle sorHandle);

    /**
     * Each span end pairs an int from getSpanBegin or getSpanEnd with an include-event-loss flag.
     * The setters further down write index, position and flag as separate calls.
     */
    public static native boolean getSpanBeginIncludeEventLoss(SorHandle sorHandle);

    public static native int getSpanBegin(SorHandle sorHandle);

    public static native boolean getSpanEndIncludeEventLoss(SorHandle sorHandle);

    public static native int getSpanEnd(SorHandle sorHandle);

    public static native double getPulseWidth(SorHandle sorHandle);

    public static native void setRefractionIndex(SorHandle sorHandle, double refractionIndex);

    public static native void setBackscatterCoefficient(SorHandle sorHandle, double backscatterCoefficient);

    public static native void setReflectanceThreshold(SorHandle sorHandle, double reflectanceThreshold);

    public static native void setEndOfFiberThreshold(SorHandle sorHandle, double endOfFiberThreshold);

    public static native void setEventLossThreshold(SorHandle sorHandle, double eventLossThreshold);

    public static native double getSignalPowerDetected(SorHandle sorHandle);

    public static native double getEndOfFiberThreshold(SorHandle sorHandle);

    public static native double getReflectanceThreshold(SorHandle sorHandle);

    public static native double getEventLossThreshold(SorHandle sorHandle);

    public static native String getOperator(SorHandle sorHandle);

    public static native String getJobId(SorHandle sorHandle);

    public static native Date getDateTime(SorHandle sorHandle);

    public static native double getAveragingTime(SorHandle sorHandle);

    public static native double getNominalWavelength(SorHandle sorHandle);

    public static native double getActualWavelength(SorHandle sorHandle);

    /**
     * Returned as a raw code string. TraceType.fromCode turns it into a constant, or null when it
     * matches none.
     */
    public static native String getTraceType(SorHandle sorHandle);

    /**
     * Raw code string that Condition.fromCode maps to a constant, or to null for an unlisted code.
     */
    public static native String getCondition(SorHandle sorHandle);

    public static native String getCableId(SorHandle sorHandle);

    public static native String getCableCode(SorHandle sorHandle);

    public static native String getFiberId(SorHandle sorHandle);

    /**
     * Integer code that PonType.fromCode maps back, giving null for anything other than 0, 1, 2 or
     * 4.
     */
    public static native int getPonType(SorHandle sorHandle);

    public static native double getDistanceRange(SorHandle sorHandle);

    public static native double getMinLevel(SorHandle sorHandle);

    public static native double getMaxLevel(SorHandle sorHandle);

    public static native double getMinLength(SorHandle sorHandle);

    public static native double getMaxLength(SorHandle sorHandle);

    public static native boolean getDirection(SorHandle sorHandle);

    /**
     * IndexOutOfBoundsException is unchecked, so the compiler never forces callers to catch it.
     * The clause only documents it.
     */
    public static native double getLoss(SorHandle sorHandle) throws IndexOutOfBoundsException;

    public static native double getOrl(SorHandle sorHandle) throws IndexOutOfBoundsException;

    public static native float getGpsLatitudeCoordinate(SorHandle sorHandle);

    public static native float getGpsLongitudeCoordinate(SorHandle sorHandle);

    /**
     * Integer code that FiberType.fromCode resolves, returning null for values outside the five
     * listed codes.
     */
    public static native int getFiberType(SorHandle sorHandle);

    public static native String getSoftwareRevision(SorHandle sorHandle);

    public static native String getSupplierName(SorHandle sorHandle);

    public static native String getOtdrMainframeId(SorHandle sorHandle);

    public static native String getOtdrMainframeSn(SorHandle sorHandle);


    public static native String getOtdrOpticalModuleId(SorHandle sorHandle);

    public static native String getOtdrOpticalModuleSn(SorHandle sorHandle);

    /**
     * Returned as a Splitter object, while setFirstSplitter below takes the two ratios as separate
     * ints.
     */
    public static native Splitter getFirstSplitter(SorHandle sorHandle);

    public static native Splitter getSecondSplitter(SorHandle sorHandle);

    public static native boolean isOptimalDeadZone(SorHandle sorHandle);

    /**
     * Boxed Double, unlike the primitive getSectionDistance, so the native side is able to return
     * null. Callers must check before unboxing.
     */
    public static native Double getSectionLoss(SorHandle sorHandle, int sectionIndex) throws IndexOutOfBoundsException;

    public static native double getSectionBegin(SorHandle sorHandle);

    public static native double getSectionEnd(SorHandle sorHandle);

    public static native double getSectionDistance(SorHandle sorHandle, int sectionIndex) throws IndexOutOfBoundsException;

    public static native double getLength(SorHandle sorHandle) throws IndexOutOfBoundsException;

    public static native void setComment(SorHandle sorHandle, String comment);

    public static native void setJobId(SorHandle sorHandle, String jobId);

    public static native void setOperator(SorHandle sorHandle, String operator);

    public static native void setOriginatingLocation(SorHandle sorHandle, String originatingLocation);

    public static native void setTerminatingLocation(SorHandle sorHandle, String terminatingLocation);

    public static native void setCableId(SorHandle sorHandle, String cableId);

    public static native void setCableCode(SorHandle sorHandle, String cableCode);

    public static native void setFiberId(SorHandle sorHandle, String fiberId);

    /**
     * Takes the raw int, so pass PonType.getCode(), not ordinal(). AUTO_PON_TO_ONT has code 4 but
     * ordinal 3.
     */
    public static native void setPonType(SorHandle sorHandle, int ponType);

    public static native void setGroup(SorHandle sorHandle, String group);

    /**
     * Expects the numeric code such as 652 from FiberType.getCode(). The enum ordinals do not
     * match these codes.
     */
    public static native void setFiberType(SorHandle sorHandle, int fiberType);

    public static native void setSoftwareRevision(SorHandle sorHandle, String softwareRevision);

    public static native void setOtdrMainframeSn(SorHandle sorHandle, String otdrMainframeSn);

    /**
     * Ratio order matches the Splitter constructor, splitterInRatio then splitterRatio. For
     * example, 1 and 8 stand for the 1x8 entry of splitterArray.
     */
    public static native void setFirstSplitter(SorHandle sorHandle, int splitterInRatio, int splitterRatio);

    public static native void setSecondSplitter(SorHandle sorHandle, int splitterInRatio, int splitterRatio);

    public static native void setLastEventKind(SorHandle sorHandle, int lastEventKind);
    public static native void setNoLastEventKind(SorHandle sorHandle, int lastEventKind);

    public static native void setSpanCompensatedLoss(SorHandle sorHandle, double spanCompensatedLoss);

    /**
     * Span begin and end are each written as a position, an index and an include-event-loss flag,
     * through separate native calls.
     */
    public static native void setSpanBeginPosition(SorHandle sorHandle, double beginPosition);

    public static native void setSpanBeginIncludeEventLoss(SorHandle sorHandle, boolean spanBeginIncludeEventLoss);

    public static native void setSpanBeginIndex(SorHandle sorHandle, int beginIndex);

    public static native void setSpanEndIncludeEventLoss(SorHandle sorHandle, boolean spanEndIncludeEventLoss);

    public static native void setSpanEndIndex(SorHandle sorHandle, int endIndex);

    public static native void setSpanEndPosition(SorHandle sorHandle, double endPosition);

    /**
     * Maps the two-letter codes read by getTraceType to constants and localized display names.
     */
    public enum TraceType {
        STANDARD_TRACE("ST", R.string.standard_trace),
        REVERSE_TRACE("RT", R.string.reverse_trace),
        DIFFERENCE_TRACE("DT", R.string.difference_trace),
        REFERENCE("RF", R.string.reference);

        private final String code;
        private final int nameResId;

        TraceType(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        public String getCode() {
            return code;
        }

        /**
         * Resolves the name through the given Context on each call, so the text comes from the
         * current string resources.
         */
        public String getName(Context context) {
            return context.getString(nameResId);
        }

        /**
         * Linear scan over all constants. An unknown or null code returns null, since each stored
         * code is non-null and String.equals(null) is false. "DT" returns DIFFERENCE_TRACE.
         */
        public static TraceType fromCode(String code) {
            for (TraceType traceType : TraceType.values()) {
                if (traceType.code.equals(code)) {
                    return traceType;
                }
            }

            return null;
        }
    }

    public enum Condition {
        AS_BUILT("BC", R.string.as_built),
        AS_REPAIRED("RC", R.string.as_repaired),
        OTHER("OT", R.string.other);

        private final String code;
        private final int nameResId;

        Condition(String code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        public String getCode() {
            return code;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }

        /**
         * Same lookup as TraceType.fromCode. "RC" gives AS_REPAIRED, and an unlisted code gives
         * null.
         */
        public static Condition fromCode(String code) {
            for (Condition condition : Condition.values()) {
                if (condition.code.equals(code)) {
                    return condition;
                }
            }

            return null;
        }
    }

    /**
     * Codes skip 3, so fromCode(3) returns null. Codes are not ordinals, so lookups must go by
     * code.
     */
    public enum PonType {
        NOT_A_PON(0, R.string.pon_type_not_a_pon),
        MANUAL_PON(1, R.string.pon_type_manual_pon),
        AUTO_PON(2, R.string.pon_type_auto_pon),
        AUTO_PON_TO_ONT(4, R.string.pon_type_auto_pon_to_ont);

        private final int code;
        private final int nameResId;

        PonType(int code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        public int getCode() {
            return code;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }

        public static PonType fromCode(int code) {
            for (PonType ponType : PonType.values()) {
                if (ponType.code == code) {
                    return ponType;
                }
            }

            return null;
        }
    }

    /**
     * Declared order differs from code order (652 first, 651 third), so ordinal() cannot stand in
     * for the code. fromCode(654) returns null.
     */
    public enum FiberType {
        CONVENTIONAL_SMF(652, R.string.g652_conventional_smf),
        DISPERSION_SHIFTED_SMF(653, R.string.g653_dispersion_shifted_smf),
        MULTIMODE(651, R.string.g651_multi_mode),
        NON_ZERO_DISPERSION_SHIFTED_SMF(655, R.string.g655_non_zero_dispersion_shifted_smf),
        BENDBRIGHT_SMF(657, R.string.g657_bendbright_smf);

        private final int code;
        private final int nameResId;

        FiberType(int code, int nameResId) {
            this.code = code;
            this.nameResId = nameResId;
        }

        public int getCode() {
            return code;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }

        public static FiberType fromCode(int code) {
            for (FiberType fiberType : FiberType.values()) {
                if (fiberType.code == code) {
                    return fiberType;
                }
            }

            return null;
        }
    }

    /**
     * Each index equals the constant's ordinal, 0 through 13 in declaration order. getEventKind
     * relies on this by indexing values() directly, so inserting or reordering constants changes
     * which kind a native index maps to.
     */
    public enum EventKind {
        REFLECTANCE(0),
        SPLICE_1(1),
        SPLICE_2(2),
        LINE_1(3),
        LINE_2(4),
        END(5),
        END_R(6),
        END_O(7),
        LANDMARK(8),
        LANDMARK_EOF(9),
        SUM(10),
        MERGED(11),
        SECTION(12),
        UNKNOWN(13);

        private final int index;

        EventKind(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Raw index behind getEventKind. It stays private so callers get the range-checked enum.
     */
    private static native int getEventKindIndex(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;


    /**
     * A native index outside the enum falls back to UNKNOWN instead of throwing. For example, 5
     * yields END, while -1 or 14 yields UNKNOWN. values() allocates a new array on each call, so
     * it runs twice here.
     */
    public static EventKind getEventKind(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException {
        final int eventKindIndex = getEventKindIndex(sorHandle, eventIndex);
        if (eventKindIndex >= 0 && eventKindIndex < EventKind.values().length) {
            return EventKind.values()[eventKindIndex];
        }
        return EventKind.UNKNOWN;
    }

    public static native double getEventDistance(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    /**
     * Reflectance, loss and cumulative loss are boxed Doubles, so the native side is able to
     * return null. Unboxing without a check would throw NullPointerException.
     */
    public static native Double getEventReflectance(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    public static native Double getEventLoss(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    public static native double getEventAttenuation(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    public static native Double getEventCumulativeLoss(SorHandle sorHandle, int eventIndex);

    public static native boolean getMergeEvent(SorHandle sorHandle, int eventIndex);

    /**
     * Constants are looked up by ordinal, so native indices 0, 1 and 2 mean TINY, NORMAL and HUGE
     * in that order.
     */
    public enum EventReflectanceType {
        TINY,
        NORMAL,
        HUGE
    }

    private static native int getEventReflectanceTypeIndex(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    /**
     * No range check is done here. A native index outside 0 to 2 makes the array access throw
     * ArrayIndexOutOfBoundsException, which is a subclass of the declared
     * IndexOutOfBoundsException.
     */
    public static EventReflectanceType getEventReflectanceType(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException {
        final int eventReflectanceTypeIndex = getEventReflectanceTypeIndex(sorHandle, eventIndex);
        return EventReflectanceType.values()[eventReflectanceTypeIndex];
    }

    /**
     * Immutable set of four marker positions around an event. The order is left outer, left inner,
     * right inner, right outer, the same as the marker parameters of moveEvent, copyEvent and
     * setEventDistanceAndMarkers. A value from getEventMarkers can therefore be passed back field
     * by field.
     */
    public static class EventMarkers {
        private final double leftOuter;
        private final double leftInner;
        private final double rightInner;
        private final double rightOuter;

        public EventMarkers(double leftOuter, double leftInner, double rightInner, double rightOuter) {
            this.leftOuter = leftOuter;
            this.leftInner = leftInner;
            this.rightInner = rightInner;
            this.rightOuter = rightOuter;
        }

        public double getLeftOuter() {
            return leftOuter;
        }

        public double getLeftInner() {
            return leftInner;
        }

        public double getRightInner() {
            return rightInner;
        }

        public double getRightOuter() {
            return rightOuter;
        }
    }

    public static native EventMarkers getEventMarkers(SorHandle sorHandle, int eventIndex) throws IndexOutOfBoundsException;

    public static native double getFiberLossThreshold(SorHandle sorHandle);

    /**
     * Level extremes over the range from rangeLeft to rangeRight, returned as a MinMax.
     */
    public static native MinMax getMinMaxLevel(SorHandle sorHandle, double rangeLeft, double rangeRight);

    public static native double getReflectance(SorHandle sorHandle, double rangeLeft, double rangeRight);

    public static native double lengthToLevel(SorHandle sorHandle, double distance);

    public static native String getOriginatingLocation(SorHandle sorHandle);

    public static native String getTerminatingLocation(SorHandle sorHandle);

    public static native double[] getEventParameters(SorHandle sorHandle, double position, double[] threshold);

    public static native double[] getApproximationLine(SorHandle sorHandle, double samplePosition, double sampleSpacing);

    /**
     * Immutable pair that getMinMaxLevel fills in.
     */
    public static class MinMax {
        public MinMax(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        private final double min;
        private final double max;
    }

    /**
     * The four trailing doubles follow EventMarkers field order, after the event distance.
     */
    public static native void moveEvent(SorHandle sorHandle, int eventIndex, double distance, double leftOuter, double leftInner, double rightInner, double rightOuter);

    public static native void deleteEvent(SorHandle sorHandle, int eventIndex);

    /**
     * Same argument layout as moveEvent, but returns an int.
     */
    public static native int copyEvent(SorHandle sorHandle, int eventIndex, double distance, double leftOuter, double leftInner, double rightInner, double rightOuter);

    /**
     * Shares the argument layout of moveEvent and copyEvent, and also declares
     * IndexOutOfBoundsException.
     */
    public static native void setEventDistanceAndMarkers(SorHandle sorHandle, int eventIndex, double distance, double leftOuter, double leftInner, double rightInner, double rightOuter) throws IndexOutOfBoundsException;

    public static native int addEvent(SorHandle sorHandle, double distance, boolean reflective);
    public static native String getGroup(SorHandle sorHandle);
    public static native String getOtherInfo(SorHandle sorHandle);
    public static native String getComment(SorHandle sorHandle);

    public static native void setDirection(SorHandle sorHandle, boolean primary);

    /**
     * count is passed separately from fileNames rather than taken from the array length, so the
     * caller supplies both values.
     */
    public static native void setConnectedCountAndFileNames(SorHandle sorHandle, int count, String[] fileNames);
}
