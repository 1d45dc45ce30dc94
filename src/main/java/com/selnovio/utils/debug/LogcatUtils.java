package com.selnovio.utils.debug;

import com.selnovio.utils.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and clears the system log of this process through the logcat tool.
 */
public final class LogcatUtils {
    private LogcatUtils() {
    }

    /**
     * The whole current log as text. Throws if logcat can't be run.
     */
    public static String getLogcat() throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        InputStream output = process.getInputStream();
        try {
            return new String(StreamUtils.readWholeStreamData(output), "UTF-8");
        } finally {
            StreamUtils.closeIfPossible(output);
            process.destroy();
        }
    }

    /**
     * Clears the log; a failure is ignored.
     */
    public static void tryClearLogcat() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            process.waitFor();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
