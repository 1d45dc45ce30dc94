/*
 * Format patterns for String.format, used with an explicit Locale so the decimal separator follows
 * that locale.
 */
package com.selnovio.fiberizer.unit;

class UnitConstants {
    /**
     * Kilometre, kilofeet and mile ranges keep four decimals; metres and feet keep one.
     */
    static final String RANGE_KM_FORMAT = "%.4f";
    static final String RANGE_M_FORMAT = "%.1f";
    static final String RANGE_KF_FORMAT = "%.4f";
    static final String RANGE_FT_FORMAT = "%.1f";
    static final String RANGE_MI_FORMAT = "%.4f";

    static final String RESOLUTION_FORMAT = "%.2f";

    static final String LEVEL_DB_FORMAT = "%.3f";

    static final String LEVEL_PER_LENGTH_KM_DB_FORMAT = "%.3f";

    static final String WAVELENGTH_NS_FORMAT = "%.1f";

    static final String PULSE_WIDTH_NS_FORMAT = "%.0f";

    static final String REFRACTION_INDEX_FORMAT = "%.5f";
}
