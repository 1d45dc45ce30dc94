package com.selnovio.utils.common;

/**
 * Argument checks shared by the whole code base. Each one throws IllegalArgumentException naming
 * the argument.
 */
public final class ExceptionsUtils {
    private ExceptionsUtils() {
    }

    public static void throwIfArgumentIsNull(Object value, String name) {
        if(value == null) {
            throw new IllegalArgumentException(name + " can't be null");
        }
    }

    public static void throwIfArgumentIsNullOrEmpty(String value, String name) {
        throwIfArgumentIsNull(value, name);
        if(value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be empty");
        }
    }
}
