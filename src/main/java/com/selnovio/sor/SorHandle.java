/*
 * Holds native record data as a long reference inside an object that every SorInfo native takes as
 * its handle. Class loading pulls in the native libraries. clone asks the native side for a copy
 * and wraps the new reference. finalize destroys the data unless the handle is marked expired.
 */
package com.selnovio.sor;

import com.selnovio.jni.LibrariesLoader;

public class SorHandle implements Cloneable {
    static {
        LibrariesLoader.loadCommonLibraries();
        System.loadLibrary("sorhandle");
    }

    public static void load() {
        // Just ensures that static initializer is called
    }

    @Override
    public Object clone() {
        return new SorHandle(cloneSorData(getData()));
    }

    private static native long cloneSorData(long sor_data);

    @Override
    protected void finalize() {
        // An expired handle skips destruction, so its native data is not freed here.
        if (!isExpired) {
            destroySorData(sorData);
        }
    }

    private static native void destroySorData(long sor_data);

    private SorHandle(long sorData) {
        isExpired = false;
        this.sorData = sorData;
    }

    private void expire() {
        isExpired = true;
    }

    private long getData() {
        return sorData;
    }

    private boolean isExpired;
    private long sorData;

    public static class ExpiredException extends Exception {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return "Sor data handle is expired";
        }
    }
}
