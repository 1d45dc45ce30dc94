/*
 * Checked exception thrown by PowermeterDevice reads; its constructors only pass message and cause
 * to Exception.
 */
package com.selnovio.powermeter;

public class PowermeterReadException extends Exception {
    public PowermeterReadException(){}

    public PowermeterReadException(String message) {
        super(message);
    }

    public PowermeterReadException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public PowermeterReadException(Throwable cause) {
        super(cause);
    }
}
