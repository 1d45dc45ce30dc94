package com.selnovio.filesystem.locator;

import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 @brief Path contains path components which can be associated or not with unique entries ids (which helps to reference entry uniqely)
 */
public class Path {
    /**
     * components path components
     */
    private final List<Component> components;

    /**
     @brief Constructor
     @param components components of this path
     */
    public Path(List<Component> components) {
        ExceptionsUtils.throwIfArgumentIsNull(components, "components");
        // The list is copied, so later changes to the caller's list do not affect this path.
        this.components = new ArrayList<Component>(components);
    }

    private static Path makeFromNamesAndIds(List<String> names, List<String> ids) {
        // A null ids list means no component has an id. Otherwise there must be exactly one id per
        // name.
        if (ids != null && ids.size() != names.size())
            throw new IllegalArgumentException("wrong id parameter");

        List<Component> components = new ArrayList<Component>(names.size());
        for (int i = 0; i < names.size(); ++i) {
            String name = names.get(i);
            String id = ids == null ? null : ids.get(i);
            components.add(new Component(name, id));
        }

        return new Path(components);
    }

    /**
     @brief Creates path from known components only (without ids)
     @param path string contains components without ids
     @return path
     */
    public static Path makeFromPath(String path) {
        if (path == null || !PathsUtils.isAbsolutePath(path))
            throw new IllegalArgumentException("wrong path parameter");

        // Names are split relative to ROOT_PATH, and an empty list means the root.
        List<String> names = PathsUtils.getPathComponents(PathsUtils.ROOT_PATH, path);
        return makeFromNamesAndIds(names, null);
    }

    /**
     @brief Creates path with components from string and merge it with ids
     @param pathWithIds string contains components merged with ids
     @return Path
     */
    public static Path makeFromPathWithIds(String pathWithIds) {
        if (pathWithIds == null || !PathsUtils.isAbsolutePath(pathWithIds))
            throw new IllegalArgumentException("wrong path parameteres");

        List<String> components = PathsUtils.getPathComponents(PathsUtils.ROOT_PATH, pathWithIds);

        List<String> names = new ArrayList<String>(components.size());
        List<String> ids = new ArrayList<String>(components.size());
        // Each component must have the form "name (id)". For example, "docs (42)" gives name
        // "docs" and id "42".
        for (String component: components) {
            if (component.length() == 0)
                throw new IllegalArgumentException("path contains empty components ?");
            int lastBracket = component.lastIndexOf(')');
            if (lastBracket != component.length() - 1)
                throw new IllegalArgumentException("path contains component without id ?");
            // The last '(' is used, so a name may contain parentheses. For example, "a (b) (7)"
            // gives name "a (b)" and id "7", but an id can never contain '('.
            int firstBracket = component.lastIndexOf('(');
            if (firstBracket == -1)
                throw new IllegalArgumentException("path contains component with no opening id paren ?");
            // At least one name character plus the separating space must come before '('.
            if (firstBracket <= 1)
                throw new IllegalArgumentException("path contains component without name ?");
            if (component.charAt(firstBracket - 1) != ' ')
                throw new IllegalArgumentException("paren contains componentwith id not preceded with space ?");

            names.add(component.substring(0, firstBracket - 1));
            String id = component.substring(firstBracket + 1, lastBracket);
            // Empty parentheses mean no id, which matches the "()" that toStringWithIds writes for
            // a null id.
            if (id.length() == 0)
                id = null;
            ids.add(id);
        }

        return makeFromNamesAndIds(names, ids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Path path = (Path) o;

        return components.equals(path.components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    /**
     @brief Returns copy of the list of path components
     @return path components
     */
    public List<Component> getComponents() {
        return new ArrayList<Component>(components);
    }

    private static boolean isSameIds(String firsIdValue, String secondIdValue) {
        // Same id rule as Component.equals: null matches only null.
        return (firsIdValue == null && secondIdValue == null) || (firsIdValue != null && firsIdValue.equals(secondIdValue));
    }

    /**
     @brief Calculates distance between two paths (current path and tested path)
     @param path tested path
     @return -1 if tested path is not child of this one (or equal to it), number of extra components otherwise
     */
    private int getDistanceToChild(Path path) {
        List<Component> otherComponents = path.getComponents();
        List<Component> thisComponents = this.getComponents();
        // A path with more components than the tested path can never be its parent.
        if (thisComponents.size() > otherComponents.size())
            return -1;
        int index = 0;
        for (; index < thisComponents.size(); ++index) {
            Component otherComponent = otherComponents.get(index);
            Component thisComponent = thisComponents.get(index);
            boolean namesEquals = otherComponent.name.equals(thisComponent.name);
            boolean idsEquals = isSameIds(thisComponent.id, otherComponent.id);
            if (!namesEquals || !idsEquals)
                return -1;
        }

        // For example, this /a/b against /a/b/c/d gives 2. Equal paths give 0, which isParent
        // rejects.
        return otherComponents.size() - thisComponents.size();
    }

    /**
     @brief Checks if this path is parent of tested one
     @param path path to check
     @return true if this path is parent
     */
    public boolean isParent(Path path) {
        return getDistanceToChild(path) > 0;
    }

    /**
     @brief Checks if this path is immediate (direct) parent of tested one
     @param path path to check
     @return true if this path is immediate (direct parent)
     */
    public boolean isImmediateParent(Path path) {
        return getDistanceToChild(path) == 1;
    }

    /**
     @brief Returns parent path object of current
     @return object of parent path
     */
    public Path getParent() {
        // Returns null at the root. subList is only a view, but the constructor copies it, so the
        // parent is independent.
        return isRoot() ? null : new Path(this.components.subList(0, this.components.size() - 1));
    }

    /**
     @brief Checks if current path is path of root path
     @return true if current path points to root
     */
    public boolean isRoot() {
        // The root is the empty component list.
        return components.size() == 0;
    }

    /**
     @brief Returns string path with components joined by the platform file separator
     @return string contains filesystem path
     */
    @Override
    public String toString() {
        // Separators go between names, not after the last one. Components a and b give ROOT_PATH +
        // "a" + separator + "b", and the root gives ROOT_PATH alone.
        StringBuilder result = new StringBuilder(PathsUtils.ROOT_PATH);
        for (int i = 0, size = components.size(); i < size; ++i) {
            result.append(components.get(i).name);
            if (i != size - 1)
                result.append(File.separator);
        }

        return result.toString();
    }

    /**
     @brief Returns string path with components joined by the platform file separator, each followed by its id in parens
     @return string contains filesystem path merged with ids
     */
    public String toStringWithIds() {
        StringBuilder result = new StringBuilder(PathsUtils.ROOT_PATH);
        for (int i = 0, size = components.size(); i < size; ++i) {
            Component component = components.get(i);
            // Writes "name (id)". A null id is written as "()", and so is an empty-string id, so
            // both read back as null.
            result.append(component.name).append(' ').append('(');
            if (component.id != null) {
                result.append(component.id);
            }
            result.append(')');

            if (i != size - 1)
                result.append(File.separator);
        }

        return result.toString();
    }

    /**
     @brief Returns leaf component of all path components
     @return leaf component
     */
    public Component getLeafComponent() {
        // Returns null at the root.
        return this.components.size() > 0 ? this.components.get(this.components.size() - 1) : null;
    }

    public void setLeafComponentName(String newName){
        int size = this.components.size();
    }

    /**
     @brief Sets leaf component for replacing existing one
     @param leafComponent leaf component to set
     */
    public void setLeafComponent(Component leafComponent) {
        // Does nothing at the root. This is the only mutation of a Path, and it changes equals and
        // hashCode.
        if (this.components.size() > 0) {
            this.components.remove(this.components.size() - 1);
            this.components.add(leafComponent);
        }
    }
}
