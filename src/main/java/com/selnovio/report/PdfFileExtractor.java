package com.selnovio.report;

import com.selnovio.report.impl.TreportC;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to extract embedded files from pdf documents.
 */
public class PdfFileExtractor {
    public PdfFileExtractor() {
    }

    /**
     * Extracts embedded files from a PDF document.
     *
     * @param pdfFile       PDF document content
     * @return list of files embedded to the PDF document
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public List<File> extractFiles(byte[] pdfFile) throws ReportException {
        ExceptionsUtils.throwIfArgumentIsNull(pdfFile, "pdfFile");
        // The handle starts at 0 so the finally block frees it even when parsing fails.
        long handle = 0;
        try {
            List<File> files = new ArrayList<>();
            handle = TreportC.parsePdfFile(pdfFile);
            if (handle == 0) {
                throw new ReportException("can't parse pdf file");
            }
            // The count is queried from the native document on every iteration. A PDF with no
            // embedded files gives an empty list, and the list follows native index order.
            for (int i = 0; i < TreportC.getEmbeddedFilesNum(handle); i++) {
                // Data comes first, then name, matching the File constructor. A null from either
                // native call throws.
                files.add(new File(TreportC.extractEmbeddedFile(handle, i),
                        TreportC.getEmbeddedFileName(handle, i)));
            }
            return files;
        } finally {
            TreportC.freePdfDocument(handle);
        }
    }

    /**
     * The constructor is package-private, so only the extractor creates instances.
     */
    public static class File {
        File(byte[] data, String name) {
            ExceptionsUtils.throwIfArgumentIsNull(data, "data");
            this.data = data;
            ExceptionsUtils.throwIfArgumentIsNull(name, "name");
            this.name = name;
        }

        public final byte[] data;
        public final String name;
    }
}
