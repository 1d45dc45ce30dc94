/*
 * Builds the case-insensitive extension-to-MimeType tables for the local filesystem, the jobs
 * service and the cloud service. All three share the sor, sor.pdf, pdf and lmap entries. Only the
 * jobs table lacks jpg and oxlts, so those files get no MIME type from it.
 */
package com.selnovio.fiberizer;

import com.selnovio.filesystem.TypesMapper;

public class TypesMappersFactory
{
    public static TypesMapper makeExtensionToMimeTypesMapper()
    {
        TypesMapper mapper = new TypesMapper();

        mapper.addCaseInsensitiveTypeMapping("sor", MimeTypes.SOR_FILE);
        // The two-part suffix has its own entry, so a suffix reported as sor.pdf maps to the
        // report type rather than to the plain pdf one.
        mapper.addCaseInsensitiveTypeMapping("sor.pdf", MimeTypes.SOR_REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("pdf", MimeTypes.REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("jpg", MimeTypes.SCOPE_FILE);
        mapper.addCaseInsensitiveTypeMapping("lmap", MimeTypes.LMAP_FILE);
        mapper.addCaseInsensitiveTypeMapping("oxlts", MimeTypes.OPM_FILE);

        return mapper;
    }

    /**
     * Used for the jobs directory service registered in ServicesContainerFactory.
     */
    public static TypesMapper makeVeexExtensionToMimeTypesMapper()
    {
        TypesMapper mapper = new TypesMapper();

        mapper.addCaseInsensitiveTypeMapping("sor", MimeTypes.SOR_FILE);
        mapper.addCaseInsensitiveTypeMapping("sor.pdf", MimeTypes.SOR_REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("pdf", MimeTypes.REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("lmap", MimeTypes.LMAP_FILE);

        return mapper;
    }

    public static TypesMapper makeCloudEntityTypeToMimeTypesMapper()
    {
        TypesMapper mapper = new TypesMapper();

        mapper.addCaseInsensitiveTypeMapping("sor", MimeTypes.SOR_FILE);
        mapper.addCaseInsensitiveTypeMapping("sor.pdf", MimeTypes.SOR_REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("pdf", MimeTypes.REPORT_FILE);
        mapper.addCaseInsensitiveTypeMapping("jpg", MimeTypes.SCOPE_FILE);
        mapper.addCaseInsensitiveTypeMapping("oxlts", MimeTypes.OPM_FILE);
        mapper.addCaseInsensitiveTypeMapping("lmap", MimeTypes.LMAP_FILE);

        return mapper;
    }
}
