package com.selnovio.filesystem.locator;

import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @brief   Locator which ensures unambigous node referencing in filesystems hierarchy
 *
 * Locator contains scheme and path which ensures unambigous node refencing inside virtual filesystem
 */
public final class Locator {
    /**
     * scheme provider scheme name which used to distinct one provider from another
     */
    private String scheme;
    /**
     * path node path
     */
    private Path path;

    /**
     * Constructor
     * @param scheme provider scheme
     * @param path locator path
     */
    private Locator(String scheme, Path path) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");
        this.scheme = scheme;
        this.path = path;
    }

    /**
     * Translates url string to URI instance
     * @param url url string
     * @return uri instance
     */
    private static URI parseUrl(String url) {
        ExceptionsUtils.throwIfArgumentIsNull(url, "url");
        // URI.create reports a malformed url as an unchecked IllegalArgumentException rather than
        // URISyntaxException.
        return URI.create(url);
    }

    /**
     @brief Creates locator from path without ids
     @param urlWithoutIds url without path component ids
     @return locator
     */
    public static Locator makeFromUrl(String urlWithoutIds) {
        ExceptionsUtils.throwIfArgumentIsNull(urlWithoutIds, "urlWithoutIds");
        URI url = Locator.parseUrl(urlWithoutIds);
        // Only the scheme and the decoded path are kept, so host, query and fragment are dropped.
        // An opaque URI has a null path and is rejected by the null check in makeFromPath.
        return Locator.makeFromPath(url.getScheme(), url.getPath());
    }

    /**
     @brief Creates locators with use of separated scheme and path without ids
     @param scheme locator path scheme
     @param pathWithoutIds path without path components
     @return locator
     */
    public static Locator makeFromPath(String scheme, String pathWithoutIds) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(pathWithoutIds, "path");
        return new Locator(scheme, Path.makeFromPath(pathWithoutIds));
    }

    /**
     @brief Creates locator from components
     @param scheme scheme of locator to create
     @param path path components
     @return locator
     */
    public static Locator makeFromPath(String scheme, Path path) {
        // The Path is stored as given, not copied, so this locator and the caller share it.
        // setName on either one is seen by both.
        return new Locator(scheme, path);
    }

    /**
     @brief Creates locator from url
     @param urlWithIds url to locating entity (containing path component ids)
     @return locator
     */
    public static Locator makeFromUrlWithIds(String urlWithIds) {
        ExceptionsUtils.throwIfArgumentIsNull(urlWithIds, "urlWithIds");
        URI url = Locator.parseUrl(urlWithIds);
        return Locator.makeFromPathWithIds(url.getScheme(), url.getPath());
    }

    /**
     @brief Creates locator from scheme and path
     @param scheme scheme for locator to use
     @param pathWithIds path contains locating entity (containing path component ids)
     @return locator
     */
    public static Locator makeFromPathWithIds(String scheme, String pathWithIds) {
        ExceptionsUtils.throwIfArgumentIsNull(scheme, "scheme");
        ExceptionsUtils.throwIfArgumentIsNull(pathWithIds, "path");
        return new Locator(scheme, Path.makeFromPathWithIds(pathWithIds));
    }

    /**
     @brief Creates root locator (for root of virtual filesystem)
     @param scheme scheme of root path
     @return locator
     */
    public static Locator makeRootLocator(String scheme){
        return Locator.makeFromPath(scheme, PathsUtils.ROOT_PATH);
    }

    /**
     @brief Checks if locating entity is root
     @return true if locating entity is root
     */
    public boolean isRoot() {
        return path.isRoot();
    }

    /**
     @brief Return scheme of locator
     @return scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     @brief Return path of locator
     @return path
     */
    public Path getPath() {
        return path;
    }

    /**
     @brief Return copy of path components
     @return path components
     */
    public List<Component> getPathComponents() {
        return path.getComponents();
    }

    /**
     @brief Checks if this locator is parent of other one
     @param other another locator to check
     @return true if other locator locates child of this one
     */
    public boolean isParent(Locator other) {
        // Schemes must match exactly. Path.isParent is strict, so a locator is never its own
        // parent.
        return this.getScheme().equals(other.getScheme()) && this.getPath().isParent(other.getPath());
    }

    /**
     @brief Checks if this locator is immediate (direct) parent of other one
     @param other another locator to check
     @return true if other locator locates immediate child of this one
     */
    public boolean isImmediateParent(Locator other) {
        return this.getScheme().equals(other.getScheme()) && this.getPath().isImmediateParent(other.getPath());
    }

    /**
     @brief Creates locator of parent
     @return parent locator (or null if this locator is locator of root)
     */
    public Locator getParent() {
        // The parent gets its own component list, so renaming the child does not affect it.
        return isRoot() ? null : Locator.makeFromPath(this.scheme, this.path.getParent());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Locator locator = (Locator) o;

        // Ids take part in equality, so equal names with different ids give different locators.
        return path.equals(locator.path) && scheme.equals(locator.scheme);
    }

    @Override
    public int hashCode() {
        int result;
        result = scheme.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public String toString() {
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path,
            // such as spaces. Its checked exception is rethrown unchecked.
            return (new URI(this.scheme, null, this.path.toString(), null)).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("locator contains invalid path");
        }
    }

    /**
     @brief Returns url string of this locator with path components ids to recognize unambigous entries
     @return url string with components ids
     */
    public String toStringWithIds() {
        try {
            // The space before each "(id)" is encoded as %20. URI.getPath decodes it again when
            // makeFromUrlWithIds parses the string.
            return (new URI(this.scheme, null, this.path.toStringWithIds(), null)).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("locator contains invalid path");
        }
    }

    /**
     @brief Returns name of locating entity (file, folder or something else)
     @return node name
     */
    public String getName() {
        // The root has no leaf component, so ROOT_PATH serves as its name.
        return path.isRoot() ? PathsUtils.ROOT_PATH : this.path.getLeafComponent().name;
    }

    public String getNameWithoutExtension() {
        return PathsUtils.cutOffExtension(path.isRoot() ? PathsUtils.ROOT_PATH : this.path.getLeafComponent().name);
    }

    public String getExtension() {
        // For example, if getName is "a.txt" and the name without extension is "a", then "a." is
        // removed and the result is "txt".
        String name = getName();
        String nameWithoutExtension = getNameWithoutExtension();
        return name.equals(nameWithoutExtension) ? "" : name.replace(nameWithoutExtension + '.', "");
    }

    /**
     @brief Renames leaf node of this locator, keeping its id
     @param name new name to rename giver node in this locator
     @return return component name
     */
    public String setName(String name) {
        // This mutates the Path in place, so hashCode changes. Do not rename a locator while it is
        // used as a hash key.
        if (!path.isRoot()) {
            Component prevComponent = this.path.getLeafComponent();
            Component newComponent = new Component(name, prevComponent.id);
            this.path.setLeafComponent(newComponent);
        }
        // At the root nothing is renamed and ROOT_PATH is returned.
        return path.isRoot() ? PathsUtils.ROOT_PATH : this.path.getLeafComponent().name;
    }

    /**
     @brief Return locating entity id or null if entity or host don't support ids
     @return entity id
     */
    public String getId() {
        // Returns null both at the root and when the leaf component has no id.
        return path.isRoot() ? null : this.path.getLeafComponent().id;
    }

    public static final class MeasurementPowerMeter {
        public static final String SCHEME = "com-selnovio-measurement-powermeter";

        /**
         * SimpleDateFormat is not thread-safe, so getData formats with this shared instance under
         * its lock.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

        public static String getData(Date date) {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.format(date);
            }
        }

        public static Locator getLocatorForName(){
            // The name has second resolution, so two calls within the same second give equal
            // locators.
            return Locator.makeFromPath(SCHEME, Path.makeFromPath(
                                                File.separator + "temp_" + getData(new Date())));
        }
    }

    public static final class Measurement {
        public static final String SCHEME = "com-selnovio-measurement";

        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

        private static final String LINK_MAP = "V-Scout Link map";

        public static String getData(Date date) {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.format(date);
            }
        }

        public static Locator getLocatorForName(String name) {
            return Locator.makeFromPath(SCHEME, Path.makeFromPath(
                    File.separator + name));
        }

        public static Locator getLocatorForLinkMap() {
            // Always the same single-component locator under the measurement scheme.
            return Locator.makeFromPath(SCHEME, Path.makeFromPath(
                    File.separator + LINK_MAP));
        }
    }
}
