package com.selnovio.jni;

/**
 * Loads the native libraries the others link to. Each class that loads a native library calls
 * loadCommonLibraries() first; only the first call loads anything.
 */
public class LibrariesLoader {
    private static boolean loaded;

    public static synchronized void loadCommonLibraries() {
        if (!loaded) {
            // The SOR core: trace model, SR-4731 reader and writer, trace maths.
            System.loadLibrary("sorcore");
            loaded = true;
        }
    }
}
