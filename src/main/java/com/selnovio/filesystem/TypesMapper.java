package com.selnovio.filesystem;

import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps raw types (file extensions or cloud entity types) to mime types and back. Raw types keep the
 * order they were added in, and name matching tries them in that order, so a longer raw type such
 * as "sor.pdf" must be added before "pdf".
 */
public class TypesMapper {
    private final Map<String, MimeType> rawTypesToMimeTypes = new LinkedHashMap<String, MimeType>();

    private static String normalize(String rawType) {
        return rawType.toLowerCase(Locale.US);
    }

    public void addCaseInsensitiveTypeMapping(String rawType, MimeType mimeType) {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(rawType, "rawType");
        ExceptionsUtils.throwIfArgumentIsNull(mimeType, "mimeType");
        rawTypesToMimeTypes.put(normalize(rawType), mimeType);
    }

    public List<String> getRawTypes() {
        return new ArrayList<String>(rawTypesToMimeTypes.keySet());
    }

    /**
     * Each mapped type once, in the order first added.
     */
    public List<MimeType> getMimeTypes() {
        List<MimeType> result = new ArrayList<MimeType>();
        for (MimeType mimeType : rawTypesToMimeTypes.values()) {
            if (!result.contains(mimeType)) {
                result.add(mimeType);
            }
        }
        return result;
    }

    /**
     * Null for an unknown raw type.
     */
    public MimeType toMimeType(String rawType) {
        return rawType == null ? null : rawTypesToMimeTypes.get(normalize(rawType));
    }

    /**
     * The first raw type added for mimeType, or null for an unmapped type.
     */
    public String toRawType(MimeType mimeType) {
        for (Map.Entry<String, MimeType> entry : rawTypesToMimeTypes.entrySet()) {
            if (entry.getValue().equals(mimeType)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
