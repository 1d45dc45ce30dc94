package com.selnovio.rserver.networkconnection;

import com.selnovio.rserver.common.DataConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP connection to the R-Server. Each message goes on the wire as a frame:
 * int32 type | int32 payload length | payload, with both integers little-endian
 * (DataConverter with false). A thread reads the incoming frames and hands each one to the
 * listener.
 */
public class Client {
    private static final int HEADER_LEN = 8;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final Timer sendTimer = new Timer("rserver-send-timeout", true);

    private final ClientEventListener listener;
    private final Object lock = new Object();
    private Socket socket;
    private OutputStream outputStream;

    public Client(ClientEventListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any current connection first. An empty ip means this machine. Returns false when the
     * server can't be reached.
     */
    public boolean connect(String ip, int port) {
        disconnect();
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            newSocket.setTcpNoDelay(true);
            DataInputStream inputStream = new DataInputStream(newSocket.getInputStream());
            synchronized (lock) {
                socket = newSocket;
                outputStream = newSocket.getOutputStream();
            }
            Thread reader = new Thread(() -> receive(newSocket, inputStream), "rserver-receive");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (Exception e) {
            closeQuietly(newSocket);
            return false;
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return socket != null;
        }
    }

    /**
     * Writes one frame. The connection is dropped when the write has not finished after
     * timeoutMs, and then false is returned.
     */
    public boolean send(int type, byte[] data, int timeoutMs) {
        final Socket current;
        final OutputStream out;
        synchronized (lock) {
            current = socket;
            out = outputStream;
        }
        if (current == null)
            return false;

        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[HEADER_LEN + length];
        System.arraycopy(DataConverter.intToBytes(type, false), 0, frame, 0, 4);
        System.arraycopy(DataConverter.intToBytes(length, false), 0, frame, 4, 4);
        if (length > 0)
            System.arraycopy(data, 0, frame, HEADER_LEN, length);

        TimerTask timeout = new TimerTask() {
            @Override
            public void run() {
                closeQuietly(current);
            }
        };
        sendTimer.schedule(timeout, timeoutMs);
        try {
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            closeQuietly(current);
            return false;
        } finally {
            timeout.cancel();
        }
    }

    /**
     * Closes the connection without telling the listener.
     */
    public void disconnect() {
        Socket old;
        synchronized (lock) {
            old = socket;
            socket = null;
            outputStream = null;
        }
        closeQuietly(old);
    }

    public void close() {
        disconnect();
    }

    private void receive(Socket own, DataInputStream inputStream) {
        byte[] header = new byte[HEADER_LEN];
        try {
            while (true) {
                inputStream.readFully(header);
                DataPackage dp = new DataPackage();
                dp.type = DataConverter.bytesToInt(header, 0, false);
                int length = DataConverter.bytesToInt(header, 4, false);
                if (length < 0)
                    throw new IOException("bad frame length " + length);
                if (length > 0) {
                    dp.data = new byte[length];
                    inputStream.readFully(dp.data);
                }
                listener.onReceive(this, dp);
            }
        } catch (IOException e) {
            // end of stream or a broken connection
        }
        boolean closedByServer;
        synchronized (lock) {
            closedByServer = socket == own;
            if (closedByServer) {
                socket = null;
                outputStream = null;
            }
        }
        closeQuietly(own);
        if (closedByServer)
            listener.onServerClosed(this);
    }

    private static void closeQuietly(Socket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
