/*
 * Java front end for a native fiber end-face analysis library, whose entry points sit in the
 * nested Native class. Loading the class runs the static block that loads the libraries.
 * updateAnalyser passes the scope type and frame size from InfoParser.Info to the native side.
 * analyse then sends it 3-byte RGB frames and turns the buffer contents after the call into an
 * ARGB bitmap of that same size. The setters forward mode and parameter choices to the native
 * analyser, and the table and EXIF calls work on a FiberResult or a JPEG.
 */
package com.selnovio.fiberanalyser;

import android.graphics.Bitmap;
import android.util.Log;

import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberscope.helpers.ImageProcessor;
import com.selnovio.fiberscope.helpers.InfoParser;
import com.selnovio.jni.LibrariesLoader;

import java.nio.ByteBuffer;
import java.util.List;

public class FiberAnalyser {
    /**
     * Passed to initAnalyser as the pixel size; analyse always converts frames to 3-byte RGB
     * first, so this value and that conversion must stay in step.
     */
    public static int BYTES_PER_PIXELS = 3;

    /**
     * JNI entry points, resolved against the fiberanalyser library that the static block below
     * loads.
     */
    private static class Native {
        private native static FiberResult analyse(ByteBuffer buffer);

        private native static String[] getAnalyseParamsShort();

        private native static String[] getAnalyseParamsLong();

        private native static void initAnalyser(int scopeTip, int w, int h, int bytesPerPixels);

        private native static void setRectMode(boolean isRectMode);

        private native static void setShakeMode(boolean isShakeMode);

        private native static void setTipParam(int isDiffusor);

        private native static void updateCustomAnalysisParam(String[] customParams);

        private native static void setAnalysisParam(int analysisParam);

        private native static byte[] setExifForScopeJpeg(byte[] jpeg, FiberResult result);

        private native static FiberTable getDataForTableFromJpeg(ByteBuffer buffer);

        private native static FiberTable getDataForTableFromResult(FiberResult result);
    }

    static {
        // Common libraries are loaded before fiberanalyser itself.
        LibrariesLoader.loadCommonLibraries();
        try {
            System.loadLibrary("fiberanalyser");
        } catch (Exception ex) {
            Log.e("ClientActivity", "C: Error()", ex);
        }
    }

    // call this method first to insure loading of lib and definition of static dataq
    public static void load() {
    }

    /**
     * Synchronized together with setAnalysisParam, so a parameter change cannot run while a frame
     * is being analysed; the input array is converted, not written to.
     */
    public static synchronized FiberResult analyse(byte[] pixels) {
        FiberResult result;
        pixels = ImageProcessor.to3ByteRgb(pixels);

        // A direct buffer gives the native code a stable address; after put its position is at the
        // end.
        ByteBuffer imageBuffer = ByteBuffer.allocateDirect(pixels.length);
        imageBuffer.put(pixels, 0, pixels.length);

        result = Native.analyse(imageBuffer);
        // The buffer is read back after the native call, so the bitmap shows whatever the buffer
        // holds once analysis is done.
        imageBuffer.rewind(); // reset position of the buffer
        imageBuffer.get(pixels);
        // ARGB_8888 needs 4 bytes per pixel, e.g. a 640x480 frame grows from 921600 to 1228800
        // bytes.
        pixels = ImageProcessor.to4ByteRgb(pixels);
        imageBuffer = ByteBuffer.allocateDirect(pixels.length);
        imageBuffer.put(pixels, 0, pixels.length);

        // Width and height come from the same InfoParser.Info as initAnalyser; the pixel array
        // must hold exactly width*height pixels for copyPixelsFromBuffer.
        Bitmap bitmap =
                Bitmap.createBitmap(InfoParser.Info.size.first.intValue(), InfoParser.Info.size.second.intValue(), Bitmap.Config.ARGB_8888);
        // put left the position at the end, and copyPixelsFromBuffer reads from the current
        // position.
        imageBuffer.rewind();
        bitmap.copyPixelsFromBuffer(imageBuffer);
        result.resultBitmap = bitmap;

        return result;
    }

    public static String[] getTipParams() {
        return new String[]{"general", "LC", "E2000"};
    }

    public static String[] getAnalyseParamsShort() {
        return Native.getAnalyseParamsShort();
    }

    public static String[] getAnalyseParamsLong() {
        return Native.getAnalyseParamsLong();
    }

    /**
     * Sends the ordinal of the scope type, so the order of that enum's constants is part of the
     * native contract.
     */
    public static void updateAnalyser() {
        Native.initAnalyser(InfoParser.Info.type.ordinal(), InfoParser.Info.size.first.intValue(),
                InfoParser.Info.size.second.intValue(), BYTES_PER_PIXELS);
    }

    public static void setRectMode(boolean isRectMode) {
        Native.setRectMode(isRectMode);
    }

    public static void setShakeMode(boolean isShakeMode) {
        Native.setShakeMode(isShakeMode);
    }

    public static void setTipParam(int isDiffusor) {
        Native.setTipParam(isDiffusor);
    }

    /**
     * Each entry becomes one Gson JSON string, in list order; an empty list sends an empty array.
     */
    public static void setCustomAnalysisParamList(List<AnalysisParam> list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = AnalysisParam.toJson(list.get(i));
        }
        Native.updateCustomAnalysisParam(strings);
    }

    public static synchronized void setAnalysisParam(int n) {
        Native.setAnalysisParam(n);
    }

    public static FiberTable getDataForTableFromJpeg(ByteBuffer jpegBytes) {
        return Native.getDataForTableFromJpeg(jpegBytes);
    }

    public static FiberTable getDataForTableFromResult(FiberResult results) {
        return Native.getDataForTableFromResult(results);
    }

    public static byte[] setExifForScopeJpeg(byte[] jpeg, FiberResult result) {
        return Native.setExifForScopeJpeg(jpeg, result);
    }
}
