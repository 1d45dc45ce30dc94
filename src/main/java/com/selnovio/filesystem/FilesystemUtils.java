package com.selnovio.filesystem;

import com.selnovio.filesystem.impl.NodeUtils;
import com.selnovio.filesystem.impl.PathsUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.List;

public final class FilesystemUtils {
    private FilesystemUtils() {
    }

    /**
     * False when, in one filesystem, source is target itself or one of target's ancestors: a folder
     * can't be copied into itself. Copies between filesystems are always allowed.
     */
    public static boolean canBeCopied(Locator target, Locator source) {
        ExceptionsUtils.throwIfArgumentIsNull(target, "target");
        ExceptionsUtils.throwIfArgumentIsNull(source, "source");

        if (!target.getScheme().equals(source.getScheme())) {
            return true;
        }

        return !target.equals(source) && !source.isParent(target);
    }

    /**
     * True when absolutePath is the provider's root path or lies under it.
     */
    public static boolean isPathReachable(Provider provider, String absolutePath) {
        ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
        if (absolutePath == null) {
            return false;
        }

        try {
            PathsUtils.getPathComponents(provider.getRootPath(), absolutePath);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static List<Name> getFolderEntriesNames(Node folder) throws FilesystemException {
        ExceptionsUtils.throwIfArgumentIsNull(folder, "folder");
        return NodeUtils.extractNamesFromNodes(folder.getChildren());
    }
}
