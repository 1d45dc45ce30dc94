/*
 * Stand-in for the Wi-Fi fiberscope dongle, the device the app's WifiMonitor talks to over TCP. It runs on
 * this machine (127.0.0.1 only), answers the app's command lines (INFO, IMG [status], START, STOP,
 * STATUS status) with messages of one type byte, a 4-byte little-endian length and the bytes: 'I' its info
 * string, 'F' a YUYV frame made from the end-face images in the frames folder (each held for two seconds,
 * streamed at about 10 frames a second from START to STOP), 'B' the probe button, 'S' the stream stopped.
 *
 *   java -cp target/test-classes stubs.scope.WifiDongleStandIn [port [vendor:product [WxH [firmware [frames]]]]]
 *
 * Defaults: port 8888 (WifiMonitor's default), 2aad:6503, 640x480, firmware 5, stubs/scope/frames. Each line
 * typed on the console presses the probe button; it serves until stopped. The app finds it through the
 * "scope_storage" settings wifi_host / wifi_port (default 127.0.0.1:8888).
 *
 * The probe button: while streaming it stops the stream and freezes the picture; while stopped it asks the
 * app to resume. A freeze stays until the app stops the stream (STOP); a START meanwhile is answered with
 * 'B' again, and a press with no app connected freezes the next START.
 */
package stubs.scope;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class WifiDongleStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 8888;

    private static final long FRAME_INTERVAL_MS = 100;
    private static final int FRAMES_PER_IMAGE = 20;

    private final String info;
    private final List<byte[]> frames;
    private final ServerSocket serverSocket;
    private Link link;
    private boolean frozen;
    private long frameCount;

    public WifiDongleStandIn(int port, String vendor, String product, int width, int height, int firmware,
                             File framesFolder) throws IOException {
        info = "SCOPE-DONGLE,id=(Vendor=" + vendor + " Product=" + product + "),fmt=YUYV,w=" + width + ",h=" + height
                + ",FWVersion=" + firmware;
        frames = loadFrames(framesFolder, width, height);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "dongle-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void pressButton() {
        if (link == null) {
            frozen = true;
            return;
        }
        if (link.streaming) {
            link.streaming = false;
            frozen = true;
        }
        try {
            link.send('B', new byte[0]);
        } catch (IOException e) {
            // the link is going; its reader ends it
        }
    }

    /** Stops listening and drops the app's link, as a dongle switched off. */
    @Override
    public synchronized void close() throws IOException {
        serverSocket.close();
        if (link != null) {
            link.socket.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Link accepted = new Link(socket);
                synchronized (this) {
                    // one app at a time, as on the dongle's own access point
                    if (link != null) {
                        link.socket.close();
                    }
                    link = accepted;
                }
                Thread reader = new Thread(() -> serve(accepted), "dongle-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Link link) {
        Thread streamer = new Thread(() -> stream(link), "dongle-stream");
        streamer.setDaemon(true);
        streamer.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(),
                StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null; ) {
                command(link, line.trim().split(" "));
            }
        } catch (IOException e) {
            // link gone
        } finally {
            streamer.interrupt();
            synchronized (this) {
                if (this.link == link) {
                    this.link = null;
                }
            }
        }
    }

    private synchronized void command(Link link, String[] words) throws IOException {
        switch (words[0]) {
            case "INFO":
                link.send('I', info.getBytes(StandardCharsets.US_ASCII));
                break;
            case "IMG":
                link.send('F', nextFrame());
                break;
            case "START":
                if (frozen) {
                    link.send('B', new byte[0]);
                } else {
                    link.streaming = true;
                }
                break;
            case "STOP":
                link.streaming = false;
                frozen = false;
                link.send('S', new byte[0]);
                break;
            case "STATUS":
                // the dongle's LED would show it
                break;
            default:
                System.err.println("dongle: unknown command " + Arrays.toString(words));
        }
    }

    private void stream(Link link) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(FRAME_INTERVAL_MS);
                synchronized (this) {
                    if (link.streaming) {
                        link.send('F', nextFrame());
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // link gone
        }
    }

    private byte[] nextFrame() {
        return frames.get((int) (frameCount++ / FRAMES_PER_IMAGE % frames.size()));
    }

    private static final class Link {
        final Socket socket;
        final OutputStream out;
        boolean streaming;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(int type, byte[] payload) throws IOException {
            int n = payload.length;
            out.write(new byte[]{(byte) type, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
            out.write(payload);
            out.flush();
        }
    }

    /** Each image scaled to width x height and packed as YUYV (BT.601 studio range): Y0 U Y1 V a pixel pair. */
    private static List<byte[]> loadFrames(File folder, int width, int height) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) {
            throw new IOException("no end-face images (*.png) in " + folder.getAbsolutePath());
        }
        Arrays.sort(files);
        List<byte[]> result = new ArrayList<>();
        for (File file : files) {
            BufferedImage image = ImageIO.read(file);
            byte[] yuyv = new byte[width * height * 2];
            int i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x += 2) {
                    int[] p0 = rgb(image, x, y, width, height);
                    int[] p1 = rgb(image, x + 1, y, width, height);
                    int r = (p0[0] + p1[0]) / 2, g = (p0[1] + p1[1]) / 2, b = (p0[2] + p1[2]) / 2;
                    yuyv[i++] = (byte) luma(p0);
                    yuyv[i++] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                    yuyv[i++] = (byte) luma(p1);
                    yuyv[i++] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
                }
            }
            result.add(yuyv);
        }
        return result;
    }

    private static int[] rgb(BufferedImage image, int x, int y, int width, int height) {
        int argb = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
        return new int[]{(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF};
    }

    private static int luma(int[] p) {
        return 16 + ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String[] id = (args.length > 1 ? args[1] : "2aad:6503").split(":");
        String[] size = (args.length > 2 ? args[2] : "640x480").split("x");
        int firmware = args.length > 3 ? Integer.parseInt(args[3]) : 5;
        File frames = new File(args.length > 4 ? args[4] : "stubs/scope/frames");
        WifiDongleStandIn dongle = new WifiDongleStandIn(port, id[0], id[1], Integer.parseInt(size[0]),
                Integer.parseInt(size[1]), firmware, frames);
        System.out.println("Wi-Fi scope dongle stand-in on 127.0.0.1:" + dongle.getPort() + " (" + dongle.info
                + "); press Enter to press the probe button");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (console.readLine() != null) {
            dongle.pressButton();
        }
        // no console (started in the background): serve until stopped
        Thread.sleep(Long.MAX_VALUE);
    }
}
