package com.selnovio.fiberizer;

/**
 * A document could not be turned into bytes.
 */
public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

}
