package com.selnovio.fiberscope.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberscope.helpers.CalcHelper;
import com.selnovio.fiberscope.helpers.ImageProcessor;
import com.selnovio.fiberscope.helpers.InfoParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * TCP client of the Wi-Fi scope dongle. The dongle's address is the "wifi_host" / "wifi_port" setting of
 * the "scope_storage" preferences, read on each connect.
 *
 * The app sends ASCII command lines: INFO, IMG [status], START, STOP and STATUS status, where status is
 * the last analysis conclusion (firmware 3 and later). The dongle answers with messages of one type byte,
 * a 4-byte little-endian length and that many bytes: 'I' the info string (see InfoParser), 'F' one YUYV
 * frame, 'B' the probe button, 'S' the stream has stopped.
 *
 * Firmware up to 4 sends one frame for each IMG. Later firmware streams frames from START to STOP; its
 * probe button stops the stream and freezes the picture ('B' while streaming), and a press while stopped
 * asks to resume ('B' again).
 */
public class WifiMonitor {
    private static final String TAG = "WifiMonitor";

    public static final String PREFERENCES = "scope_storage";
    public static final String KEY_HOST = "wifi_host";
    public static final String KEY_PORT = "wifi_port";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8888;

    private static final int CONNECT_TIMEOUT_MS = 3000;
    // A dongle that sends nothing this long while it owes a frame or an answer has dropped the link.
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int RESUME_POLL_MS = 200;
    private static final int IDLE_MS = 100;

    private static final int MESSAGE_INFO = 'I';
    private static final int MESSAGE_FRAME = 'F';
    private static final int MESSAGE_BUTTON = 'B';
    private static final int MESSAGE_STOPPED = 'S';

    public interface OnWifiDeviceConnectListener {
        void onConnect(WifiMonitor wifiMonitor);

        void onDisconnect();

        void onCancel();
    }

    private final Activity activity;
    private final OnWifiDeviceConnectListener listener;

    public volatile boolean isConnect;
    private volatile boolean isConnecting;
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private int version;
    private volatile boolean isStreaming;
    // The probe button stopped the stream; cleared once the app stops the stream itself.
    private volatile boolean isFrozenByScope;
    // The bytes of the message read last.
    private byte[] payload;

    public WifiMonitor(Activity activity, OnWifiDeviceConnectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Connects on a worker thread and reads the dongle's info into InfoParser. The listener then gets
     * onConnect on that thread, or onCancel if the dongle can't be reached. Does nothing while connected.
     */
    public void connect(final UserInteractionBlocker userInteractionBlocker) {
        if (isConnect || isConnecting) {
            return;
        }
        isConnecting = true;
        userInteractionBlocker.blockInteraction();
        new Thread(() -> {
            boolean connected = open();
            isConnecting = false;
            activity.runOnUiThread(userInteractionBlocker::unblockInteraction);
            if (connected) {
                listener.onConnect(WifiMonitor.this);
            } else {
                listener.onCancel();
            }
        }, TAG).start();
    }

    public void disconnect(UserInteractionBlocker userInteractionBlocker) {
        userInteractionBlocker.blockInteraction();
        close();
        userInteractionBlocker.unblockInteraction();
    }

    /**
     * first is false when no picture came: the link dropped, or the stream is stopped. (true, null)
     * means the probe button froze the picture.
     */
    public Pair<Boolean, byte[]> getImageByte(FiberResult.Conclusion conclusion) {
        try {
            if (version > 4) {
                if (!isStreaming) {
                    SystemClock.sleep(IDLE_MS);
                    return Pair.create(false, null);
                }
                send("STATUS " + conclusion.name());
                int type = read();
                if (type == MESSAGE_BUTTON) {
                    isStreaming = false;
                    isFrozenByScope = true;
                    return Pair.create(true, null);
                }
                return type == MESSAGE_FRAME ? Pair.create(true, toRgba(payload)) : Pair.create(false, null);
            }
            send(version >= 3 ? "IMG " + conclusion.name() : "IMG");
            while (read() != MESSAGE_FRAME) {
                // only a frame answers IMG
            }
            return Pair.create(true, toRgba(payload));
        } catch (IOException e) {
            drop(e);
            return Pair.create(false, null);
        }
    }

    public void startStream() {
        if (isStreaming || isFrozenByScope) {
            return;
        }
        try {
            send("START");
            isStreaming = true;
        } catch (IOException e) {
            drop(e);
        }
    }

    /**
     * Stops the stream and skips the frames already on their way, up to the dongle's 'S'.
     */
    public void stopStream() {
        if (!isStreaming && !isFrozenByScope) {
            return;
        }
        try {
            send("STOP");
            while (read() != MESSAGE_STOPPED) {
                // frames sent before STOP arrived
            }
        } catch (IOException e) {
            drop(e);
        }
        isStreaming = false;
        isFrozenByScope = false;
    }

    /**
     * Waits a short while for the probe button. Also true once the link is gone, so a caller waiting for
     * the resume stops waiting.
     */
    public boolean isResumeFromScope() {
        if (!isConnect) {
            return true;
        }
        try {
            socket.setSoTimeout(RESUME_POLL_MS);
            int type;
            try {
                type = input.read();
            } catch (SocketTimeoutException e) {
                return false;
            } finally {
                socket.setSoTimeout(READ_TIMEOUT_MS);
            }
            if (type < 0) {
                throw new IOException("the dongle closed the link");
            }
            readPayload();
            return type == MESSAGE_BUTTON;
        } catch (IOException e) {
            drop(e);
            return true;
        }
    }

    private boolean open() {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String host = preferences.getString(KEY_HOST, DEFAULT_HOST);
        int port = preferences.getInt(KEY_PORT, DEFAULT_PORT);
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            send("INFO");
            if (read() != MESSAGE_INFO) {
                throw new IOException("the dongle sent no info");
            }
            InfoParser.parseFibersInfo(payload, payload.length);
            version = InfoParser.Version;
            isStreaming = false;
            isFrozenByScope = false;
            isConnect = true;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't connect to the scope dongle at " + host + ":" + port, e);
            close();
            return false;
        }
    }

    private void send(String command) throws IOException {
        output.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /**
     * Reads one message into payload and returns its type.
     */
    private int read() throws IOException {
        int type = input.readUnsignedByte();
        readPayload();
        return type;
    }

    private void readPayload() throws IOException {
        byte[] length = new byte[4];
        input.readFully(length);
        payload = new byte[(int) CalcHelper.GetNumberFromArray(length)];
        input.readFully(payload);
    }

    private static byte[] toRgba(byte[] yuyv) {
        return ImageProcessor.convertYuvToRgbBuffer(yuyv, yuyv.length);
    }

    private void drop(IOException e) {
        Log.w(TAG, "the scope dongle link dropped", e);
        close();
    }

    private void close() {
        isConnect = false;
        isStreaming = false;
        isFrozenByScope = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
