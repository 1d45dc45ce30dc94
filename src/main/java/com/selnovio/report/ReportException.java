package com.selnovio.report;

/**
 * A report could not be made from its input, or a PDF document could not be read.
 */
public class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
