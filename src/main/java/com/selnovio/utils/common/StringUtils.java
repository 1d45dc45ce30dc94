package com.selnovio.utils.common;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * Joins the non-empty parts with the delimiter. Null and empty parts are skipped, so unused
     * slots give neither "null" nor a doubled delimiter: ("_", "a", null, "b") gives "a_b".
     */
    public static String join(String delimiter, String... parts) {
        StringBuilder result = new StringBuilder();
        for(String part : parts) {
            if(isEmpty(part)) {
                continue;
            }
            if(result.length() > 0) {
                result.append(delimiter);
            }
            result.append(part);
        }
        return result.toString();
    }
}
