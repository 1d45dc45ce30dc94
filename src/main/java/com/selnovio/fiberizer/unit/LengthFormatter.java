/*
 * Converts lengths between kilometres and the selected display unit and formats them with the
 * locale-aware patterns from UnitConstants. Each package-level method switches on mDistanceUnit.
 * Conversions go through LengthConverter, range formatting picks the matching pattern, and the
 * WithUnit variants append a space and the label from Units. Resolution is shown in metres for the
 * metric units and in feet for the others. All methods read the same field, so setDistanceUnit
 * affects every later call.
 */
package com.selnovio.fiberizer.unit;

import java.util.Locale;

import static com.selnovio.fiberizer.unit.UnitConstants.RANGE_FT_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.RANGE_KF_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.RANGE_KM_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.RANGE_MI_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.RANGE_M_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.RESOLUTION_FORMAT;

class LengthFormatter {
    /**
     * Decides the decimal separator: %.1f of 1.5 prints "1.5" under an English locale but "1,5"
     * under a German one.
     */
    private Locale mLocale;
    private Units mUnits;
    /**
     * This field is mutable. A null value makes every switch below throw NullPointerException,
     * since Java cannot switch on a null enum.
     */
    private Units.DistanceUnit mDistanceUnit;

    LengthFormatter(Locale locale, Units units, Units.DistanceUnit distanceUnit) {
        mLocale = locale;
        mUnits = units;
        mDistanceUnit = distanceUnit;
    }

    public Units.DistanceUnit getDistanceUnit() {
        return mDistanceUnit;
    }

    public void setDistanceUnit(Units.DistanceUnit distanceUnit) {
        mDistanceUnit = distanceUnit;
    }

    /**
     * Each private helper applies one pattern to a value already in its unit; none of them
     * converts.
     */
    private String formatRangeKm(double km) {
        return String.format(mLocale, RANGE_KM_FORMAT, km);
    }

    private String formatRangeKmWithUnit(double km) {
        return formatRangeKm(km) + " " + mUnits.getKm();
    }

    private String formatRangeM(double mt) {
        return String.format(mLocale, RANGE_M_FORMAT, mt);
    }

    private String formatRangeMWithUnit(double mt) {
        return formatRangeM(mt) + " " + mUnits.getM();
    }

    private String formatRangeKf(double kf) {
        return String.format(mLocale, RANGE_KF_FORMAT, kf);
    }

    private String formatRangeKfWithUnit(double kf) {
        return formatRangeKf(kf) + " " + mUnits.getKf();
    }

    private String formatRangeFt(double feet) {
        return String.format(mLocale, RANGE_FT_FORMAT, feet);
    }

    private String formatRangeFtWithUnit(double feet) {
        return formatRangeFt(feet) + " " + mUnits.getFt();
    }

    private String formatRangeMi(double mile) {
        return String.format(mLocale, RANGE_MI_FORMAT, mile);
    }

    private String formatRangeMiWithUnit(double mile) {
        return formatRangeMi(mile) + " " + mUnits.getMi();
    }

    /**
     * Metre and foot resolutions share one two-decimal pattern.
     */
    private String formatResolutionM(double mt) {
        return String.format(mLocale, RESOLUTION_FORMAT, mt);
    }

    private String formatResolutionMWithUnit(double mt) {
        return formatResolutionM(mt) + " " + mUnits.getM();
    }

    private String formatResolutionFt(double feet) {
        return String.format(mLocale, RESOLUTION_FORMAT, feet);
    }

    private String formatResolutionFtWithUnit(double feet) {
        return formatResolutionFt(feet) + " " + mUnits.getFt();
    }

    /**
     * Inverse of convertKmToLength: a display value of 500 in METER gives 0.5 km, and 1 in MILE
     * gives about 1.609 km.
     */
    double convertLengthToKm(double displayValue) {
        double km;
        switch (mDistanceUnit) {
            case KILOMETER:
                km = displayValue;
                break;
            case METER:
                km = LengthConverter.MtToKm(displayValue);
                break;
            case KILOFEET:
                km = LengthConverter.KftToKm(displayValue);
                break;
            case FEET:
                km = LengthConverter.FtToKm(displayValue);
                break;
            case MILE:
                km = LengthConverter.MlToKm(displayValue);
                break;
            // Reached only by a DistanceUnit constant with no case above; every declared constant
            // has one.
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return km;
    }

    /**
     * Example: 2 km gives 6561.6798 in FEET and 6.5616798 in KILOFEET.
     */
    double convertKmToLength(double km) {
        double displayValue;
        switch (mDistanceUnit) {
            case KILOMETER:
                displayValue = km;
                break;
            case METER:
                displayValue = LengthConverter.KmToMt(km);
                break;
            case KILOFEET:
                displayValue = LengthConverter.KmToKf(km);
                break;
            case FEET:
                displayValue = LengthConverter.KmToFt(km);
                break;
            case MILE:
                displayValue = LengthConverter.KmToMl(km);
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return displayValue;
    }

    /**
     * Names the unit that convertKmToLength and formatLength produce, for labels shown apart from
     * the number.
     */
    String getLengthUnitName() {
        String unitName;
        switch (mDistanceUnit) {
            case KILOMETER:
                unitName = mUnits.getKm();
                break;
            case METER:
                unitName = mUnits.getM();
                break;
            case KILOFEET:
                unitName = mUnits.getKf();
                break;
            case FEET:
                unitName = mUnits.getFt();
                break;
            case MILE:
                unitName = mUnits.getMi();
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return unitName;
    }

    /**
     * Converts first, then formats with that unit's pattern. In MILE, 10 km becomes 6.21371192 and
     * prints as "6.2137". In METER, 1.23456 km becomes 1234.56 and prints as "1234.6".
     */
    String formatLength(double km) {
        String length;
        switch (mDistanceUnit) {
            case KILOMETER:
                length = formatRangeKm(km);
                break;
            case METER:
                length = formatRangeM(LengthConverter.KmToMt(km));
                break;
            case KILOFEET:
                length = formatRangeKf(LengthConverter.KmToKf(km));
                break;
            case FEET:
                length = formatRangeFt(LengthConverter.KmToFt(km));
                break;
            case MILE:
                length = formatRangeMi(LengthConverter.KmToMl(km));
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return length;
    }

    /**
     * Uses the same conversion and pattern as formatLength, then adds a space and the Units label
     * for the selected unit.
     */
    String formatLengthWithUnit(double km) {
        String length;
        switch (mDistanceUnit) {
            case KILOMETER:
                length = formatRangeKmWithUnit(km);
                break;
            case METER:
                length = formatRangeMWithUnit(LengthConverter.KmToMt(km));
                break;
            case KILOFEET:
                length = formatRangeKfWithUnit(LengthConverter.KmToKf(km));
                break;
            case FEET:
                length = formatRangeFtWithUnit(LengthConverter.KmToFt(km));
                break;
            case MILE:
                length = formatRangeMiWithUnit(LengthConverter.KmToMl(km));
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return length;
    }

    /**
     * Resolution has two display units: metres for KILOMETER and METER, and feet for KILOFEET,
     * FEET and MILE, matching formatResolution.
     */
    String getResolutionUnitName() {
        String unitName;
        switch (mDistanceUnit) {
            case KILOMETER:
            case METER:
                unitName = mUnits.getM();
                break;
            case KILOFEET:
            case FEET:
            case MILE:
                unitName = mUnits.getFt();
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return unitName;
    }

    /**
     * The input is in metres. It is divided by 1000 to get kilometres and converted back, so METER
     * and KILOMETER print the same number. Example: 0.5 becomes 0.0005 km, which prints as "0.50"
     * in metres, or as 1.64041995 feet printed as "1.64".
     */
    String formatResolution(double resolution) {
        String length;
        double km = resolution / 1000;
        switch (mDistanceUnit) {
            case KILOMETER:
            case METER:
                length = formatResolutionM(LengthConverter.KmToMt(km));
                break;
            case KILOFEET:
            case FEET:
            case MILE:
                length = formatResolutionFt(LengthConverter.KmToFt(km));
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return length;
    }

    /**
     * Follows the same path as formatResolution and appends the resolution label, which can differ
     * from getLengthUnitName (feet, not miles, under MILE).
     */
    String formatResolutionWithUnit(double resolution) {
        String length;
        double km = resolution / 1000;
        switch (mDistanceUnit) {
            case KILOMETER:
            case METER:
                length = formatResolutionMWithUnit(LengthConverter.KmToMt(km));
                break;
            case KILOFEET:
            case FEET:
            case MILE:
                length = formatResolutionFtWithUnit(LengthConverter.KmToFt(km));
                break;
            default:
                throw new IllegalArgumentException("DistanceUnit not valid!");
        }
        return length;
    }
}
