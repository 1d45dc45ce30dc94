package com.selnovio.fiberizer.unit;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.selnovio.fiberizer.unit.UnitConstants.LEVEL_DB_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.LEVEL_PER_LENGTH_KM_DB_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.PULSE_WIDTH_NS_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.REFRACTION_INDEX_FORMAT;
import static com.selnovio.fiberizer.unit.UnitConstants.WAVELENGTH_NS_FORMAT;

/**
 * Class responsible to handle all unit transformation (from/to display unit to/from base unit (km or db))
 * and formatting for all different locale preferences.
 */
public class UnitFormatter {
    private Locale mLocale;
    private Units mUnits;
    private LengthFormatter mLengthFormatter;

    /**
     * Constructor.
     *
     * @param context             current context.
     * @param locale              current locale.
     * @param distanceUnitPosition DistanceUnit ordinal.
     */
    public UnitFormatter(Context context, Locale locale, int distanceUnitPosition) {
        // distanceUnitPosition is the ordinal in KILOMETER, METER, KILOFEET, FEET, MILE order.
        // Reordering the enum changes what stored positions mean, and a position past the end
        // throws IllegalArgumentException.
        mLocale = locale;
        mUnits = new Units(context);
        mLengthFormatter = new LengthFormatter(mLocale, mUnits, Units.getDistanceUnit(distanceUnitPosition));
    }

    public void setDistanceUnit(int distanceUnitPosition) {
        mLengthFormatter.setDistanceUnit(Units.getDistanceUnit(distanceUnitPosition));
    }

    /**
     * Returns the ordinal, so the value round-trips through setDistanceUnit and the constructor.
     */
    public int getDistanceUnit() {
        return mLengthFormatter.getDistanceUnit().ordinal();
    }

    /**
     * Return unit resource that contains a list of units for formatting.
     *
     * @return unit resource.
     */
    public Units getUnits() {
        return mUnits;
    }

    public double convertLengthToKm(double displayValue) {
        return mLengthFormatter.convertLengthToKm(displayValue);
    }

    public double convertKmToLength(double km) {
        return mLengthFormatter.convertKmToLength(km);
    }

    public String getLengthUnitName() {
        return mLengthFormatter.getLengthUnitName();
    }

    public String formatLength(double km) {
        return mLengthFormatter.formatLength(km);
    }

    /**
     * Transform km range value into display unit and format the display value and return as formatted string with display unit name.
     *
     * @param km range unit value.
     * @return formatted string contains display value with display unit name.
     */
    public String formatLengthWithUnit(double km) {
        return mLengthFormatter.formatLengthWithUnit(km);
    }

    public String getResolutionUnitName() {
        return mLengthFormatter.getResolutionUnitName();
    }

    /**
     * Input is in metres. The output unit follows the distance unit: m for metric units, ft for
     * the others.
     */
    public String formatResolution(double resolution) {
        return mLengthFormatter.formatResolution(resolution);
    }

    /**
     * Transform mt resolution value into display unit and format the display resolution value and return as formatted string with display unit name.
     *
     * @param resolution resolution unit value.
     * @return formatted string contains display resolution value with display unit name.
     */
    public String formatResolutionMWithUnit(double resolution) {
        // Imperial distance units produce a feet value and the ft label here. For example, 0.5
        // gives "1.64 ft" if the ft string is "ft".
        return mLengthFormatter.formatResolutionWithUnit(resolution);
    }

    /**
     * Three decimals with the locale's separator, e.g. -0.1234 gives "-0.123".
     */
    public String formatLevelDb(double db) {
        return String.format(mLocale, LEVEL_DB_FORMAT, db);
    }

    /**
     * Format db value and return as formatted string with db unit name.
     *
     * @param db db value.
     * @return formatted string contains db value with unit name.
     */
    public String formatLevelDbWithUnit(double db) {
        return formatLevelDb(db) + " " + mUnits.getDb();
    }

    public String formatLevelPerLengthDbKm(double db) {
        return String.format(mLocale, LEVEL_PER_LENGTH_KM_DB_FORMAT, db);
    }

    /**
     * Format db/km value and return as formatted string with db/km unit name.
     *
     * @param db db/km value.
     * @return formatted string contains db/km value with unit name.
     */
    public String formatLevelPerLengthDbKmWithUnit(double db) {
        return formatLevelPerLengthDbKm(db) + " " + mUnits.getDbKm();
    }

    public String formatWavelengthNm(double nm) {
        return String.format(mLocale, WAVELENGTH_NS_FORMAT, nm);
    }

    /**
     * Format nm value and return as formatted string with nm unit name.
     *
     * @param nm nm value.
     * @return formatted string contains nm value with unit name.
     */
    public String formatWavelengthNmWithUnit(double nm) {
        return formatWavelengthNm(nm) + " " + mUnits.getNm();
    }

    public String formatPulseWidthNs(double ns) {
        // Rounds to whole nanoseconds, e.g. 10.4 gives "10".
        return String.format(mLocale, PULSE_WIDTH_NS_FORMAT, ns);
    }

    /**
     * Format ns value and return as formatted string with ns unit name.
     *
     * @param ns ns value.
     * @return formatted string contains ns value with unit name.
     */
    public String formatPulseWidthNsWithUnit(double ns) {
        return formatPulseWidthNs(ns) + " " + mUnits.getNs();
    }

    public String formatRefractionIndex(double v) {
        return String.format(mLocale, REFRACTION_INDEX_FORMAT, v);
    }

    public String formatDatetime(Date date) {
        // Uses the device's default locale and time zone, not mLocale.
        return date.toLocaleString();
    }

    public String formatDatetimeStringOriginal(Date date) {
        // Always rendered in GMT, regardless of the device's time zone.
        return date.toGMTString();
    }

    public String formatMeasurementTime(double lt) {
        // The pattern has no hour field, so durations of an hour or more lose the hours: 3725 s
        // gives "02:05".
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", mLocale);
        // Duration formatting: avoid shifting minutes by the device's time zone offset
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long cast truncates fractional seconds, e.g. 125.9 gives "02:05".
        Date date = new Date(((long) lt) * 1000);
        return format.format(date);
    }
}
