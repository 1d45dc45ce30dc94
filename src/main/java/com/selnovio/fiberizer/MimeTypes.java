/*
 * Constant MIME types for the document kinds the app handles, each under "application" with a
 * vendor subtype. TypesMappersFactory maps file extensions to them, and EntryActivity compares
 * against SOR_FILE.
 */
package com.selnovio.fiberizer;

import com.selnovio.filesystem.MimeType;

public class MimeTypes
{
    public static final MimeType SOR_FILE = new MimeType("application", "x-com-selnovio-sor-file");
    public static final MimeType SOR_REPORT_FILE = new MimeType("application", "x-com-selnovio-sor-report-file");
    public static final MimeType REPORT_FILE = new MimeType("application", "x-com-selnovio-report-file");
    public static final MimeType SCOPE_FILE = new MimeType("application", "x-com-selnovio-scope-file");
    public static final MimeType OPM_FILE   = new MimeType("application", "x-com-selnovio-opm-file");
    public static final MimeType LMAP_FILE   = new MimeType("application", "x-com-selnovio-lmap-file");
}
