package com.selnovio.utils.common;

/**
 * Lenient parsing of user-typed numbers: surrounding blanks are ignored and ',' is accepted as the
 * decimal separator. Text that is not a number gives 0 (or null for toObjectDouble).
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    private static String normalize(String value) {
        return value.trim().replace(',', '.');
    }

    public static int toInt(String value) {
        if(value == null) {
            return 0;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    public static double toDouble(String value) {
        Double result = toObjectDouble(value);
        return result == null ? 0.0 : result;
    }

    public static Double toObjectDouble(String value) {
        if(value == null) {
            return null;
        }

        try {
            return Double.valueOf(normalize(value));
        } catch(NumberFormatException e) {
            return null;
        }
    }
}
