/*
 * Checks the extension-to-MIME-type mappers. Each supported extension maps to its type in either
 * case and back to its extension, getMimeTypes keeps this order, and an unknown extension gives
 * null. The second factory mapper lacks the scope and power-meter types, and the cloud mapper maps
 * "lmap" too.
 */
package com.selnovio.fiberizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.impl.PathsUtils;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypesMappersFactoryTest {
    @Test
    public void mapsEverySupportedExtensionBothWays() {
        TypesMapper mapper = TypesMappersFactory.makeExtensionToMimeTypesMapper();
        String[] extensions = {"sor", "sor.pdf", "pdf", "jpg", "lmap", "oxlts"};
        MimeType[] types = {MimeTypes.SOR_FILE, MimeTypes.SOR_REPORT_FILE, MimeTypes.REPORT_FILE,
                MimeTypes.SCOPE_FILE, MimeTypes.LMAP_FILE, MimeTypes.OPM_FILE};
        for (int i = 0; i < extensions.length; i++) {
            assertEquals(types[i], mapper.toMimeType(extensions[i]));
            // Upper-case extensions map as well, while toRawType gives back the lower-case form.
            assertEquals(types[i], mapper.toMimeType(extensions[i].toUpperCase()));
            assertEquals(extensions[i], mapper.toRawType(types[i]));
        }
        assertEquals(Arrays.asList(types), mapper.getMimeTypes());
        assertNull(mapper.toMimeType("txt"));

        TypesMapper veex = TypesMappersFactory.makeVeexExtensionToMimeTypesMapper();
        assertNull(veex.toMimeType("jpg"));
        assertNull(veex.toRawType(MimeTypes.OPM_FILE));
        assertEquals(MimeTypes.LMAP_FILE, TypesMappersFactory.makeCloudEntityTypeToMimeTypesMapper().toMimeType("lmap"));
    }

    @Test
    public void triesSorPdfBeforePdf() {
        TypesMapper mapper = TypesMappersFactory.makeExtensionToMimeTypesMapper();
        // Name parsing must try "sor.pdf" before "pdf", or "trace.sor.pdf" would become a report
        // named "trace.sor"; the upper-case "PDF" still maps to the report type.
        assertEquals(new Name("trace", MimeTypes.SOR_REPORT_FILE), PathsUtils.makeNameFromRawName("trace.sor.pdf", mapper));
        assertEquals(new Name("report", MimeTypes.REPORT_FILE), PathsUtils.makeNameFromRawName("report.PDF", mapper));
        assertEquals("trace.sor.pdf", PathsUtils.makeRawNameFromName(new Name("trace", MimeTypes.SOR_REPORT_FILE), mapper));
    }
}
