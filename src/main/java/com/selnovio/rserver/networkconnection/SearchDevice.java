/*
 * Finds devices on the local network by UDP broadcast on port 11100. One static worker thread
 * sleeps on a condition until start() records filters and signals it. Each search then reads the
 * local IPv4 address, broadcasts a 40-byte request and a second plain-text request, and for up to
 * 3 seconds polls a queue that a separate receiver thread fills with replies. Matching replies
 * become Device objects passed to the shared listener, and onFinish is called when the search
 * ends. stop() cuts a search short; close() ends the worker and the receiver loop.
 */
package com.selnovio.rserver.networkconnection;

import android.os.SystemClock;

import com.selnovio.rserver.common.DataConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Broadcast UDP Thread
 */
public class SearchDevice {
    /**
     * Created when the class is first used; its constructor starts the worker thread, and loading
     * BroadcastThread also starts the receiver thread. So every SearchDevice shares these two
     * threads.
     */
    private static BroadcastThread instanceBroadcastThread = new SearchDevice.BroadcastThread();
    /**
     * Length of the reply window: 3 * 1000 = 3000 ms per search.
     */
    private final static int WAIT_SEC = 3;
    /**
     * Read by the receiver loop only after a receive returns, so after close() that thread leaves
     * its loop once the next packet arrives.
     */
    private static boolean bIsStop = false;

    /**
     * Replaces the listener on the shared worker, so only the most recently constructed instance's
     * listener gets callbacks.
     */
    public SearchDevice(OnTestsetFoundListener onTestsetFoundListener) {
        instanceBroadcastThread.setListener(onTestsetFoundListener);
    }

    /**
     * @param filter Only listen priority to Test Set with the described device code, if zero parameters to receive all devices
     */
    public void start(String... filter) {
        // The request is recorded under the lock, so it is seen even if the worker is not yet
        // waiting in await(). The filters are stored first so the woken search reads them.
        try {
            instanceBroadcastThread.setFilters(filter);
            instanceBroadcastThread.broadcastLock.lock();
            try {
                instanceBroadcastThread.bIsStartPending = true;
                instanceBroadcastThread.broadcastWait.signalAll(); // (signal,signal all)
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                instanceBroadcastThread.broadcastLock.unlock();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only sets a flag; the reply loop checks it after each poll and after each reply, so a
     * running search ends within about one 10 ms sleep.
     */
    public void stop() {
        instanceBroadcastThread.stopBroadcast();
    }

    /**
     * The flag is cleared before signalling so the woken worker breaks out of its loop instead of
     * running a search.
     */
    public static void close() {
        instanceBroadcastThread.stopBroadcastThread();
        bIsStop = true;
    }

    /**
     * Inner (non-static) class, so creating one needs an outer instance; the parser therefore
     * builds a throwaway SearchDevice, which sets the same listener again and has no other effect.
     */
    public class Device {
        public String IP;
        public String SN;
    }

    private static class BroadcastThread {
        public static String strLocalHost = "";
        private final static String v100CAST = "V100CAST";
        private final static String v400CAST = "SOFTUPDATE400CAST"; //多播过滤标志
        private final static int iBroadcastPort = 11100;
        private final static int iBufferLength = 128;
        /**
         * Static, so one receiver thread and one bound port serve all searches.
         */
        private static ReceiveDataThread instanceReceiveDataThread = new ReceiveDataThread(iBroadcastPort, iBufferLength);
        private OnTestsetFoundListener listener;
        /**
         * True means idle and false means a search is running. Volatile because stop() writes it
         * from the caller's thread while the worker reads it.
         */
        private volatile boolean bIsStopBroadcast = true;
        /**
         * Reset by the worker once woken, so several start() calls made before it wakes lead to a
         * single search.
         */
        private boolean bIsStartPending = false; // guarded by broadcastLock
        private byte[] bBuffer = null;
        private ReceiveData receiveDataTempData = null;
        /**
         * Length of the request frame built below, and also the offset where a reply's text body
         * begins.
         */
        private int iFrameHeadLength = 40;
        /**
         * Null means no filter, so every device found is reported.
         */
        private String[] strFiltersFlag=null;

        public final Lock broadcastLock = new ReentrantLock(); // signal lock
        public final Condition broadcastWait = broadcastLock.newCondition(); // signal
        // Whether to execute broadcast thread
        public boolean bIsRunBroadcastThread = true;

        public BroadcastThread() {
            startBroadcast_DoWork();
        }

        public void setListener(OnTestsetFoundListener listener) {
            if (listener != this.listener) {
                this.listener = listener;
            }
        }

        /**
         * Copies the arguments into a new array, so later changes to the caller's array do not
         * affect the search. If start() is passed a null array, this line throws before the lock
         * is taken, start's outer catch prints it, and no search begins.
         */
        public void setFilters(String... filter) {
            if (filter.length == 0) {
                strFiltersFlag = null;
            } else if (1 == filter.length) {
                strFiltersFlag = new String[1];
                strFiltersFlag[0] = filter[0];
            } else {
                strFiltersFlag = new String[filter.length];
                for (int i = 0 ; i < filter.length; i++){
                    strFiltersFlag[i] = filter[i];
                }
            }
        }

        public void stopBroadcast() {
            bIsStopBroadcast = true;
        }

        public void stopBroadcastThread() {
            bIsRunBroadcastThread = false;
            broadcastLock.lock();
            try {
                broadcastWait.signalAll(); // Broadcast Run Thread (signal,signal all)
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                broadcastLock.unlock();
            }
        }

        /**
         * Loop: wait for a start request, run one search, repeat until stopBroadcastThread()
         * clears bIsRunBroadcastThread.
         */
        private void startBroadcast_DoWork() {
            new Thread(new Runnable() {
                public void run() {
                    do {
                        broadcastLock.lock();
                        try {
                            // Waiting in a loop on both flags makes a spurious wakeup go back to
                            // sleep instead of starting a search.
                            while (!bIsStartPending && bIsRunBroadcastThread) {
                                broadcastWait.await(); // Broadcast Run Thread (wait)
                            }
                            bIsStartPending = false;
                        } catch (Exception er) {
                            er.printStackTrace();
                        } finally {
                            broadcastLock.unlock();
                        }
                        // Checked after the lock is released, so a close() that woke the worker
                        // ends it without any broadcast.
                        if (!bIsRunBroadcastThread) {
                            break; // end Broadcast
                        }
                        try {
                            // If the flag is false here, this request gets only onFinish and no
                            // broadcast is sent.
                            if (!bIsStopBroadcast) {
                                listener.onFinish();
                                continue; // continue Broadcast
                            } else {
                                bIsStopBroadcast = false;
                            }
                            //get Native IP
                            strLocalHost = "";
                            // Takes the first non-loopback IPv4 address of any interface. It goes
                            // into the request and lets the receiver drop the echo of its own
                            // broadcast. If none is found, the string stays empty.
                            try {
                                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                                while (en.hasMoreElements()) {
                                    NetworkInterface intf = en.nextElement();
                                    Enumeration<InetAddress> ipAddrs = intf.getInetAddresses();
                                    while (ipAddrs.hasMoreElements()) {
                                        InetAddress address = ipAddrs.nextElement();
                                        if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                                            strLocalHost = address.getHostAddress().toString();
                                            if (strLocalHost.startsWith("127.0.0.1")) {
                                                strLocalHost = "";
                                                continue; // Ignore
                                            }
                                            break;
                                        }
                                    }
                                    if ("" != strLocalHost) {
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // build buffer
                            try {
                                ByteArrayOutputStream baValue = new ByteArrayOutputStream();
                                DataOutputStream daValue = new DataOutputStream(baValue);
                                // Frame layout: the 8-byte flag, zeros up to offset 12, the IP
                                // text padded with zeros to 20 bytes (offsets 12–31), the port in
                                // 4 bytes (32–35), then 1 at offset 36 and three zeros, 40 bytes
                                // in all.
                                daValue.write(v100CAST.getBytes(), 0, 8);
                                for (int i=8; i < 12; i++) {
                                    daValue.writeByte(0);
                                }
                                daValue.write(strLocalHost.getBytes(), 0, strLocalHost.getBytes().length);
                                for (int i=strLocalHost.getBytes().length; i < 20; i++) {
                                    daValue.writeByte(0);
                                }
                                daValue.write(DataConverter.intToBytes(iBroadcastPort, true), 0, 4);
                                // Offset 36 holds 1 in the request; a V100CAST reply is only used
                                // when the same offset holds 2.
                                daValue.writeByte(1);
                                daValue.writeByte(0);
                                daValue.writeByte(0);
                                daValue.writeByte(0);
                                bBuffer = baValue.toByteArray();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Broadcast
                            MulticastSocket socket = null;
                            try {
                                InetAddress inetAddress = InetAddress.getByName("255.255.255.255");
                                // Sends the first iFrameHeadLength bytes. A dotted IPv4 string is
                                // at most 15 bytes, so the buffer is exactly 40 bytes long.
                                DatagramPacket datagramPacket = new DatagramPacket(bBuffer, iFrameHeadLength, inetAddress, iBroadcastPort);
                                // Used only to send, from a temporary local port. Replies come
                                // back to port 11100, where the receiver thread listens.
                                socket = new MulticastSocket();
                                socket.send(datagramPacket);
                                // A second request in plain text, answered by devices that reply
                                // with a "SOFTUPDATE400CAST:" text.
                                socket.send(new DatagramPacket(v400CAST.getBytes(), v400CAST.length(), inetAddress, iBroadcastPort));
                                socket.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                bIsStopBroadcast = true;
                                if (socket != null) {
                                    socket.close();
                                }
                                listener.onFinish();
                                continue; // end broadcast
                            }
                            // receive
                            long d = new Date().getTime();
                            // The window is timed by wall clock from just after sending; replies
                            // still queued after 3000 ms stay queued for the next search.
                            try {
                                DeviceLoop:
                                while (new Date().getTime() - d <= (WAIT_SEC * 1000)) {
                                    // Does not block: it returns null when the queue is empty, and
                                    // the loop then sleeps 10 ms before polling again.
                                    receiveDataTempData = instanceReceiveDataThread.getData();
                                    try {
                                        if (null == receiveDataTempData) {
                                            if (bIsStopBroadcast) {
                                                break DeviceLoop;
                                            } // break && end broadcast
                                            SystemClock.sleep(10);
                                            continue DeviceLoop;
                                        } else if (bIsStopBroadcast) {
                                            break DeviceLoop;
                                        }
                                        // The buffer is zero-padded past the packet, and trim()
                                        // strips those zero bytes along with spaces.
                                        String strTestset = new String(receiveDataTempData.bReceiveData, 0, receiveDataTempData.bReceiveData.length).trim();
                                        // A reply with this flag is handled only when offset 36
                                        // holds 2. Its text after the 40-byte header is read as
                                        // "model,serial".
                                        if (strTestset.startsWith(v100CAST)) {
                                            //==接收数据
                                            if (receiveDataTempData.bReceiveData[36] == 2) {
                                                //包含任何名称设备信息
                                                Device newDevice = new SearchDevice(listener).new Device();
                                                newDevice.IP = receiveDataTempData.IP;
                                                // SN is whatever follows the first comma. With no
                                                // comma, indexOf returns -1 and the whole body
                                                // becomes SN.
                                                strTestset = new String(receiveDataTempData.bReceiveData, iFrameHeadLength, (receiveDataTempData.bReceiveData.length - iFrameHeadLength)).trim();
                                                newDevice.SN = strTestset.substring(strTestset.indexOf(',') + 1);
                                                //===验证是否为指定型号设备
                                                if (null != strFiltersFlag) {
                                                    for (int iIndex = 0; iIndex < strFiltersFlag.length; iIndex++) {
                                                        // A filter matches the model followed by a comma.
                                                        // Example: filter "ABC" accepts body "ABC,12345" and
                                                        // reports SN "12345". The break reports each reply
                                                        // once even if several filters match.
                                                        if (strTestset.startsWith(strFiltersFlag[iIndex] + ",")) {
                                                            listener.onTestsetFound(newDevice);
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    listener.onTestsetFound(newDevice);
                                                }
                                                //===验证 end
                                            }
                                        }
                                        else if (strTestset.startsWith("SOFTUPDATE400CAST:")) {
                                            //包含任何名称设备信息
                                            Device newDevice = new SearchDevice(listener).new Device();
                                            newDevice.IP = receiveDataTempData.IP;
                                            // For this reply type the serial is the text with the
                                            // flag removed, and there is no model field to filter
                                            // on.
                                            newDevice.SN = strTestset.replace("SOFTUPDATE400CAST:", "");
                                            // A filter list accepts these replies only if one of
                                            // its entries, in lower case, equals "ux400".
                                            if (null != strFiltersFlag) {
                                                for (int iIndex = 0; iIndex < strFiltersFlag.length; iIndex++) {
                                                    if (strFiltersFlag[iIndex].toLowerCase().equals("ux400")) {
                                                        listener.onTestsetFound(newDevice);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                listener.onTestsetFound(newDevice);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        // Checked after every reply, including one whose parsing
                                        // threw, so stop() is honoured between replies.
                                        if (bIsStopBroadcast) {
                                            break DeviceLoop;
                                        } //break DeviceLoop > Broadcast 3 seconds interrupted
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Runs on every way out of the reply loop, so each search that got
                                // past sending ends with the idle flag set and exactly one
                                // onFinish.
                                bIsStopBroadcast = true;
                                listener.onFinish();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while (bIsRunBroadcastThread);
                }
            }).start();
        }
    }

    /**
     * One queued reply: the sender's address text and a copy of the receive buffer.
     */
    private static class ReceiveData {
        public String IP;
        public byte[] bReceiveData;
    }

    private static class ReceiveDataThread {
        /**
         * Guards the queue, which the receiver thread adds to while the worker thread removes from
         * it.
         */
        private Object objGetData = new Object();
        private Thread threadReceiveData_DoWork = null;
        private int iBroadcastPort = 11100;
        private int iReceiveBufferLength = 128;
        private Queue<ReceiveData> queueDataBytes = new LinkedList<ReceiveData>();
        private byte[] bReceiveBuffer = null;

        public ReceiveDataThread(int iBroadcastPort, int iReceiveBufferLength) {
            this.iBroadcastPort = iBroadcastPort;
            this.iReceiveBufferLength = iReceiveBufferLength;
            createReceiveDataThread();
        }

        /**
         * Called by the worker about every 10 ms during a search. Emptiness is checked before
         * locking, and poll() on an empty queue also gives null, so null always means "nothing
         * yet".
         */
        public ReceiveData getData() {
            ReceiveData firstData = null;
            try {
                if (!queueDataBytes.isEmpty()) {
                    synchronized (objGetData) {
                        firstData = queueDataBytes.poll();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return firstData;
        }

        public void createReceiveDataThread() {
            threadReceiveData_DoWork = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Bound to the same port that requests are broadcast to. If binding fails,
                        // the thread ends at once and no reply is ever queued.
                        DatagramSocket socket = new DatagramSocket(iBroadcastPort);
                        do {
                            try {
                                bReceiveBuffer = new byte[iReceiveBufferLength];
                                DatagramPacket dp = new DatagramPacket(bReceiveBuffer, bReceiveBuffer.length);
                                socket.receive(dp); // receive testset info
                                // The receive socket is bound to the same port the request is
                                // broadcast to, so the request comes back here and is dropped by
                                // sender address. While strLocalHost is empty, no address
                                // equals it and no packet is dropped.
                                if (dp.getAddress().getHostAddress().toString().equals(BroadcastThread.strLocalHost)) {
                                    continue; // no local
                                }
                                ReceiveData newData = new ReceiveData();
                                newData.IP = dp.getAddress().getHostAddress().toString();
                                // Copies the whole 128-byte buffer rather than only the received
                                // length, plus one trailing zero byte. Bytes past the packet are
                                // zero because the buffer is new for each receive.
                                newData.bReceiveData = new byte[dp.getData().length + 1];
                                System.arraycopy(dp.getData(), 0, newData.bReceiveData, 0, dp.getData().length);
                                synchronized (objGetData) {
                                    queueDataBytes.offer(newData);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Any receive error ends this thread for good, and the socket is
                                // not reopened.
                                return;
                            }
                        } while (!bIsStop);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            threadReceiveData_DoWork.start();
        }
    }

    /**
     * Both callbacks run on the worker thread, not the thread that called start().
     */
    public interface OnTestsetFoundListener {
        void onTestsetFound(SearchDevice.Device... objects);

        void onFinish();
    }
}
