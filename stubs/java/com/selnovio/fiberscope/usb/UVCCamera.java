/*
 * Stand-in for the UVC camera driver (a Java facade over native libuvc/libusb on a device), which these
 * machines lack. It "opens" the scope behind a USBMonitor.UsbControlBlock and, while previewing, plays the
 * end-face images kept in stubs/scope/frames (or the folder named by the system property
 * fiberscope.frames), scaled to the preview size, as RGBX frames to the frame callback at about 10 frames
 * a second. Each image is held for two seconds, as a probe held still on one fibre.
 */
package com.selnovio.fiberscope.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selnovio.fiberscope.IFrameCallback;
import com.selnovio.utils.usb.USBMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static final String TAG = "UVCCamera";

    /** Frame modes setPreviewSize accepts: 0 uncompressed (YUYV), 1 MJPEG, as on the camera's wire. */
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    /** The one pixel format the callback gets here: 4 bytes a pixel, R, G, B and an unused 0xFF. */
    public static final int PIXEL_FORMAT_RGBX = 3;

    private static final long FRAME_INTERVAL_MS = 100;
    private static final int FRAMES_PER_IMAGE = 20;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width;
    private int height;
    private volatile IFrameCallback frameCallback;
    private Thread previewThread;

    public static int getVendorId(USBMonitor.UsbControlBlock ctrlBlock) {
        return ctrlBlock.getVendorId();
    }

    public static int getProductId(USBMonitor.UsbControlBlock ctrlBlock) {
        return ctrlBlock.getProductId();
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        close();
        this.ctrlBlock = ctrlBlock;
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (ctrlBlock == null || width <= 0 || height <= 0
                || (frameFormat != FRAME_FORMAT_YUYV && frameFormat != FRAME_FORMAT_MJPEG)) {
            throw new IllegalArgumentException("unsupported preview " + width + "x" + height + " mode " + frameFormat);
        }
        this.width = width;
        this.height = height;
    }

    /** There is no surface to draw on here: frames go to the frame callback only. */
    public void setPreviewDisplay() {
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || width == 0 || previewThread != null) {
            return;
        }
        final List<byte[]> frames = loadFrames(width, height);
        previewThread = new Thread(() -> play(frames), TAG + "-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        if (callback != null && pixelFormat != PIXEL_FORMAT_RGBX) {
            throw new IllegalArgumentException("pixel format " + pixelFormat + " is not given by this camera");
        }
        frameCallback = callback;
    }

    private synchronized void stopPreview() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    public synchronized void close() {
        stopPreview();
        ctrlBlock = null;
        width = 0;
        height = 0;
    }

    public void destroy() {
        close();
        frameCallback = null;
    }

    private void play(List<byte[]> frames) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(frames.get(0).length);
        try {
            for (long n = 0; !Thread.currentThread().isInterrupted(); n++) {
                Thread.sleep(FRAME_INTERVAL_MS);
                IFrameCallback callback = frameCallback;
                if (callback == null) {
                    continue;
                }
                buffer.clear();
                buffer.put(frames.get((int) (n / FRAMES_PER_IMAGE % frames.size()))).flip();
                try {
                    callback.onFrame(buffer);
                } catch (RuntimeException e) {
                    // The driver calls back from native code, which clears a Java exception and goes on.
                    Log.w(TAG, "frame callback failed", e);
                }
            }
        } catch (InterruptedException e) {
            // preview stopped
        }
    }

    private static List<byte[]> loadFrames(int width, int height) {
        File folder = new File(System.getProperty("fiberscope.frames", "stubs/scope/frames"));
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) {
            throw new IllegalStateException("no end-face images (*.png) in " + folder.getAbsolutePath());
        }
        Arrays.sort(files);
        List<byte[]> frames = new ArrayList<>();
        for (File file : files) {
            byte[] png;
            try {
                png = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + file, e);
            }
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true)
                    .copy(Bitmap.Config.ARGB_8888, false);
            ByteBuffer rgbx = ByteBuffer.allocate(width * height * 4);
            scaled.copyPixelsToBuffer(rgbx);
            frames.add(rgbx.array());
        }
        return frames;
    }
}
