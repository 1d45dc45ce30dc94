package com.selnovio.filesystem;

import com.selnovio.utils.common.ExceptionsUtils;

/**
 * A "type/subtype" pair. Instances are values: equal parts make equal types.
 */
public final class MimeType {
    private static final String UNDEFINED = "";

    public final String type;
    public final String subtype;

    public MimeType(String type, String subtype) {
        ExceptionsUtils.throwIfArgumentIsNull(type, "type");
        ExceptionsUtils.throwIfArgumentIsNull(subtype, "subtype");
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * The type of nodes that have none, such as folders. All undefined types are equal.
     */
    public static MimeType makeUndefined() {
        return new MimeType(UNDEFINED, UNDEFINED);
    }

    public boolean isUndefined() {
        return type.equals(UNDEFINED) && subtype.equals(UNDEFINED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MimeType other = (MimeType) o;

        return type.equals(other.type) && subtype.equals(other.subtype);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + subtype.hashCode();
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
