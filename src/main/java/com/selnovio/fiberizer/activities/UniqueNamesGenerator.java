/*
 * Produces a name that does not clash with sibling entries by appending a bracketed index to the
 * base name. generateAlternativeName splits names into base and extension with cutOffExtension,
 * scans the siblings for the highest index already in use, and builds the result with appendIndex.
 * If it finds neither an indexed sibling nor a sibling equal to the original, it returns the
 * original name unchanged.
 */
package com.selnovio.fiberizer.activities;

import android.util.Pair;

import com.selnovio.fiberizer.SupportedExtensions;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.List;

public class UniqueNamesGenerator implements NamesGenerator {
    /**
     * The first suffix from SupportedExtensions that matches wins, and the first character of that
     * suffix is dropped from the returned extension. When no listed suffix matches, the text after
     * the last dot is the extension: "log.v2.dat" gives ("log.v2", "dat") and "notes" gives
     * ("notes", "").
     */
    private Pair<String, String> cutOffExtension(String fileName) {
        for (String ext : SupportedExtensions.extensions) {
            if (fileName.endsWith(ext)) {
                int pos = fileName.length() - ext.length();
                return Pair.create(fileName.substring(0, pos), fileName.substring(pos + 1, fileName.length()));
            }
        }

        int pos = fileName.lastIndexOf('.');
        boolean hasExt = pos != -1;
        return Pair.create(hasExt ? fileName.substring(0, pos) : fileName, hasExt ? fileName.substring(pos + 1, fileName.length()): "");
    }

    /**
     * The pair ("trace", "dat") with index 4 gives "trace (4).dat". An empty extension adds no
     * dot.
     */
    private String appendIndex(Pair<String, String> cutOffName, int index) {
        String result =  cutOffName.first + " (" + Integer.toString(index) + ")";
        return cutOffName.second.length() > 0 ? result + "." +cutOffName.second : result;
    }

    @Override
    public Name generateAlternativeName(Name originalName, List<Name> siblingsNames) {
        ExceptionsUtils.throwIfArgumentIsNull(originalName, "originalName");
        ExceptionsUtils.throwIfArgumentIsNull(siblingsNames, "siblingsNames");

        Pair<String, String> cutOffName = cutOffExtension(originalName.name);
        String nameWithoutExtention = cutOffName.first;

        String suffix;
        int maxNumber = -1;
        for (Name name : siblingsNames) {
            // Only siblings with the same MIME type and the same extension count toward the index.
            if (!name.mimeType.equals(originalName.mimeType)) {
                continue;
            }

            Pair<String, String> otherCutOffName = cutOffExtension(name.name);
            if (!otherCutOffName.second.equals(cutOffName.second)) {
                continue;
            }

            String otherNameWithoutExtention = otherCutOffName.first;
            // A sibling counts only when its base starts with the original base and is longer. The
            // first "(" and the first ")" in the remaining text enclose the index, so base "trace"
            // and sibling base "trace (5)" leave " (5)" and yield 5.
            if (otherNameWithoutExtention.length() > nameWithoutExtention.length() &&
                    otherNameWithoutExtention.startsWith(nameWithoutExtention)) {
                suffix = otherNameWithoutExtention.substring(nameWithoutExtention.length(),
                        otherNameWithoutExtention.length());
                int posOfOpenedBracket = suffix.indexOf('(');
                int posOfClosedBracket = suffix.indexOf(')');
                if (posOfOpenedBracket != -1 && posOfClosedBracket != -1 &&
                        posOfClosedBracket > posOfOpenedBracket) {
                    int start = posOfOpenedBracket + 1;
                    try {
                        Integer otherIdx = Integer.parseInt(suffix.substring(start, posOfClosedBracket));
                        maxNumber = Math.max(otherIdx, maxNumber);
                    } catch (NumberFormatException e) {
                        // Bracketed text that is not a number is not an index.
                    }
                }
            }
        }

        // No indexed sibling was found. If a sibling equals the original, numbering starts at 1.
        if (maxNumber == -1) {
            for (Name nameInSiblings : siblingsNames) {
                if (nameInSiblings.equals(originalName)) {
                    maxNumber = 0;
                    break;
                }
            }
        }

        // With sibling bases "trace" and "trace (2)", maxNumber is 2 and the result's base becomes
        // "trace (3)". An indexed sibling alone also produces the next index, even when no sibling
        // equals the original.
        if (maxNumber != -1) {
            return new Name(appendIndex(cutOffName, ++maxNumber), originalName.mimeType);
        } else {
            return originalName;
        }
    }
}
