package com.selnovio.filesystem;

/**
 * A filesystem operation failed in the storage or on the network.
 */
public class FilesystemException extends Exception {
    public FilesystemException() {
    }

    public FilesystemException(String message) {
        super(message);
    }

    public FilesystemException(String message, Throwable cause) {
        super(message, cause);
    }

    public FilesystemException(Throwable cause) {
        super(cause);
    }
}
