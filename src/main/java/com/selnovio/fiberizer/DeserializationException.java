package com.selnovio.fiberizer;

/**
 * Bytes could not be read as a document of the expected type.
 */
public class DeserializationException extends Exception {

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
