package com.selnovio.utils.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes the streams it is given, except closeIfPossible.
 */
public final class StreamUtils {
    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Null-safe. A failing close is ignored, so this fits finally blocks.
     */
    public static void closeIfPossible(Closeable closeable) {
        if(closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch(IOException e) {
            // nothing can be done about it here
        }
    }

    /**
     * Copies everything up to the end of source into target.
     */
    public static void copyStreams(InputStream source, OutputStream target) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int numRead;
        while((numRead = source.read(buffer)) != -1) {
            target.write(buffer, 0, numRead);
        }
        target.flush();
    }

    public static byte[] readWholeStreamData(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        copyStreams(stream, result);
        return result.toByteArray();
    }
}
