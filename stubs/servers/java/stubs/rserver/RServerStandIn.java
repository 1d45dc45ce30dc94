/*
 * Stand-in for the R-Server, the result server the app's RServerClient talks to over TCP. It runs
 * on this machine, speaks the same framing (int32 type | int32 length | payload, little-endian),
 * answers device info, check and register with the approval state it is started with, and writes
 * each upload into <folder>/<result name>/<file name>.
 *
 *   java -cp target/test-classes stubs.rserver.RServerStandIn [port [approval-state [folder]]]
 *
 * port defaults to 33001 (the app's fixed R-Server port), approval-state to 0, folder to
 * rserver-uploads. Approval states: 0 not registered, 1 registered and authorised, 2 registered but
 * not authorised. A device that registers here becomes "registered but not authorised": nothing
 * here authorises a device except starting with state 1.
 */
package stubs.rserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RServerStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 33001;

    static final int MSG_ECHO_DEV_INFO_EXT = 32;
    static final int MSG_RESULT_INFO = 33;
    static final int MSG_SEND_FILE = 34;
    static final int MSG_SEND_FILE_END = 35;
    static final int MSG_APPROVE = 37;
    static final int MSG_CHECK = 44;
    static final int MSG_ECHO_REGISTER = 45;
    static final int MSG_DEV_INFO_EXT = 56;
    static final int MSG_REGISTER = 65583;

    static final int NOT_REGISTER = 0;
    static final int REGISTER_NOT_AUTHORIZE = 2;

    private static final int DEVICE_INFO_LEN = 209;
    private static final int FILE_HEADER_LEN = 72;
    private static final int RESULT_INFO_LEN = 40;

    private final int approvalState;
    private final File folder;
    private final ServerSocket serverSocket;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());
    /** Device records by serial number, as devices last sent them. */
    private final Map<String, byte[]> devices = new HashMap<>();
    private final Set<String> registered = new HashSet<>();
    private int completedUploads;
    private volatile int closeAfterChunks = -1;

    public RServerStandIn(int port, int approvalState, File folder) throws IOException {
        this.approvalState = approvalState;
        this.folder = folder;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "rserver-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int state = args.length > 1 ? Integer.parseInt(args[1]) : NOT_REGISTER;
        File folder = new File(args.length > 2 ? args[2] : "rserver-uploads");
        new RServerStandIn(port, state, folder);
        System.out.println("R-Server stand-in on 127.0.0.1:" + port + ", approval state " + state
                + ", uploads to " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Serial numbers that sent a registration. */
    public synchronized Set<String> registeredSerialNumbers() {
        return new HashSet<>(registered);
    }

    /** Makes the server drop a connection once it has received this many file chunks on it. */
    public void closeAfterChunks(int chunks) {
        closeAfterChunks = chunks;
    }

    /** Waits until this many uploads have arrived with all their declared files. */
    public synchronized boolean awaitUploads(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (completedUploads < count && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return completedUploads >= count;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (connections) {
            for (Socket s : connections)
                s.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread t = new Thread(() -> serve(socket), "rserver-stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The state of one connection's upload. */
    private static class Upload {
        String name;
        int declaredFiles;
        int receivedFiles;
        int chunks;
        String fileName;
        int nextChunk;
        File part;
        OutputStream out;
    }

    private void serve(Socket socket) {
        Upload upload = new Upload();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int type = h.getInt();
                int length = h.getInt();
                if (length < 0)
                    throw new IOException("bad frame length " + length);
                byte[] data = new byte[length];
                in.readFully(data);
                if (!handle(type, data, out, upload))
                    return;
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            connections.remove(socket);
            if (upload.out != null) {
                try {
                    upload.out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Returns false to drop the connection. */
    private boolean handle(int type, byte[] data, OutputStream out, Upload upload) throws IOException {
        switch (type) {
            case MSG_DEV_INFO_EXT: {
                String sn = text(data, 1, 16);
                byte[] record;
                synchronized (this) {
                    record = devices.get(sn);
                }
                if (record == null) {
                    record = new byte[DEVICE_INFO_LEN];
                    System.arraycopy(data, 1, record, 1, Math.min(16, data.length - 1));
                }
                send(out, MSG_ECHO_DEV_INFO_EXT, record);
                return true;
            }
            case MSG_CHECK: {
                String sn = text(data, 1, 16);
                int state;
                synchronized (this) {
                    if (data.length >= DEVICE_INFO_LEN)
                        devices.put(sn, Arrays.copyOf(data, DEVICE_INFO_LEN));
                    state = approvalState == NOT_REGISTER && registered.contains(sn) ? REGISTER_NOT_AUTHORIZE : approvalState;
                }
                System.out.println("check " + sn + ": " + state);
                send(out, MSG_APPROVE, new byte[]{(byte) state});
                return true;
            }
            case MSG_REGISTER: {
                String sn = text(data, 1, 16);
                synchronized (this) {
                    registered.add(sn);
                }
                System.out.println("registered " + sn + ", not authorised");
                send(out, MSG_ECHO_REGISTER, new byte[]{0});
                return true;
            }
            case MSG_RESULT_INFO:
                if (data.length < RESULT_INFO_LEN)
                    throw new IOException("short result info");
                upload.name = safeName(text(data, 0, 32));
                upload.declaredFiles = ByteBuffer.wrap(data, 36, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                upload.receivedFiles = 0;
                System.out.println("upload " + upload.name + ": " + upload.declaredFiles + " files");
                return true;
            case MSG_SEND_FILE:
            case MSG_SEND_FILE_END:
                if (closeAfterChunks >= 0 && upload.chunks >= closeAfterChunks)
                    return false;
                upload.chunks++;
                receiveChunk(data, type == MSG_SEND_FILE_END, upload);
                return true;
            default:
                System.out.println("ignored message " + type);
                return true;
        }
    }

    /** Chunk: result name[32] | file name[32] | int chunk index | int data length | data. */
    private void receiveChunk(byte[] data, boolean last, Upload upload) throws IOException {
        if (data.length < FILE_HEADER_LEN || upload.name == null)
            throw new IOException("file chunk without a result");
        ByteBuffer h = ByteBuffer.wrap(data, 64, 8).order(ByteOrder.LITTLE_ENDIAN);
        int index = h.getInt();
        int length = h.getInt();
        String fileName = safeName(text(data, 32, 32));
        if (length != data.length - FILE_HEADER_LEN)
            throw new IOException("chunk length " + length + " but " + (data.length - FILE_HEADER_LEN) + " bytes");
        if (index == 0) {
            File dir = new File(folder, upload.name);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("can't create " + dir);
            if (upload.out != null)
                upload.out.close();
            upload.fileName = fileName;
            upload.part = new File(dir, fileName + ".part");
            upload.out = new FileOutputStream(upload.part);
        } else if (!fileName.equals(upload.fileName) || index != upload.nextChunk) {
            throw new IOException("chunk " + index + " of " + fileName + " out of order");
        }
        upload.out.write(data, FILE_HEADER_LEN, length);
        upload.nextChunk = index + 1;
        if (!last)
            return;

        upload.out.close();
        upload.out = null;
        File target = new File(upload.part.getParentFile(), fileName);
        if (target.exists() && !target.delete() || !upload.part.renameTo(target))
            throw new IOException("can't write " + target);
        System.out.println("received " + upload.name + "/" + fileName + " (" + target.length() + " bytes)");
        if (++upload.receivedFiles == upload.declaredFiles) {
            synchronized (this) {
                completedUploads++;
                notifyAll();
            }
            System.out.println("upload " + upload.name + " complete");
        }
    }

    private static void send(OutputStream out, int type, byte[] data) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(type).putInt(data.length).put(data);
        out.write(frame.array());
        out.flush();
    }

    /** One character per byte, up to the first zero byte. */
    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < Math.min(data.length, offset + length) && data[end] != 0)
            end++;
        char[] chars = new char[Math.max(0, end - offset)];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (data[offset + i] & 0xFF);
        return new String(chars).trim();
    }

    /** Keeps a name from leaving the upload folder. */
    private static String safeName(String name) {
        String last = new File(name).getName();
        return last.isEmpty() || last.equals("..") || last.equals(".") ? "_" : last;
    }
}
