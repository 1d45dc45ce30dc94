/*
 * Filters file names by MIME type: the types given to either factory are copied into a set, and a
 * name passes only when its MIME type is in that set.
 */
package com.selnovio.fiberizer.activities;

import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Name;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows only files of the given MIME types. With no types, no file is shown.
 */
public final class MimeTypesFilesFilter implements FilesystemViewModel.FilesFilter {

    private final Set<MimeType> types;

    private MimeTypesFilesFilter(Collection<MimeType> types) {
        // The copy ignores duplicates and keeps later changes to the caller's collection away from
        // the filter.
        this.types = new HashSet<>(types);
    }

    public static MimeTypesFilesFilter make(MimeType... types) {
        return new MimeTypesFilesFilter(Arrays.asList(types));
    }

    public static MimeTypesFilesFilter make(Collection<MimeType> types) {
        return new MimeTypesFilesFilter(types);
    }

    @Override
    public boolean isFileShouldBeShown(Name name) {
        // A name whose mimeType is null passes only if null was among the given types.
        return types.contains(name.mimeType);
    }

}
