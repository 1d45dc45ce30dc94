package com.selnovio.filesystem.locator;

import com.selnovio.utils.common.ExceptionsUtils;

/**
 * @brief   Contains path component representation
 */
public class Component {
    /**
     * name   single path name ("Windows NT" for instance)
     */
    public final String name;
    /**
     * id path component id (is optional and can be empty or null string, if doesn't present)
     */
    public final String id;

    /**
     * Constructor
     * @param name name of path component
     * @param id id of path component
     */
    public Component(String name, String id) {
        // Only the name is required. The id may be null, and a null id never equals a non-null
        // one, including an empty string.
        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        this.name = name;
        this.id = id;
    }

    /**
     * Constructor
     * @param name name of path component
     */
    public Component(String name) {
        this(name, null);
    }

    /**
     * Checks if id defined
     * @return true if id present
     */
    public boolean isIdDefined() {
        return id != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Component component = (Component) o;
        // Two components are equal only when both names and ids match, and two null ids count as
        // matching.
        return !(id != null ? !id.equals(component.id) : component.id != null) && name.equals(component.name);
    }

    @Override
    public int hashCode() {
        int result;
        result = name.hashCode();
        // A null id adds 0, so hashCode agrees with equals, which treats null ids as equal.
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
