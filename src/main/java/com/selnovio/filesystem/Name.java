package com.selnovio.filesystem;

/**
 * Name of a node: the name without its extension and the type the extension stands for. Folders
 * keep their whole raw name with an undefined type.
 */
public final class Name {
    public final String name;
    public final MimeType mimeType;

    public Name(String name, MimeType mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public static Name makeWithUndefinedMimeType(String rawName) {
        return new Name(rawName, MimeType.makeUndefined());
    }

    public boolean isEmpty() {
        return name == null || name.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Name other = (Name) o;

        return (name == null ? other.name == null : name.equals(other.name)) &&
            (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType));
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
