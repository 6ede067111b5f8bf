/*
 * Runs the local-socket link to the pppd daemon and walks it through startup, authentication and
 * link-address exchange for a packet data call. A single instance, created through getInstance,
 * owns one receiver thread and one sender thread. The receiver thread opens the server socket,
 * starts pppd, accepts its one connection, sends the startup message and then reads framed
 * messages in a loop. The sender thread's looper is the only place that writes to the socket, so
 * every outgoing PPPMessage is queued there in order. Link failures and a PPP_MSG_TYPE_DOWN
 * message both end in PsdStateTracker.terminateConn.
 */
package com.motorola.atcmd.plugin.psd;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.ModemBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

final class PppLink {
    private static final int PPP_MAX_COMMAND_BYTES = 128;
    private static final String PPP_SERVER_ADDRESS = "ppp.ipc";
    private static final String TAG = "ATCMD";
    /**
     * Static, so a PPPMessage queued from the static path pdpActSuccess and one queued from the
     * receiver share the same sender looper.
     */
    private static PPPSender mSender;
    /**
     * Set only when the singleton is first built, so later getInstance calls with another modem
     * leave it unchanged.
     */
    private static ModemBase sCurrModem = null;
    /**
     * Stays 0 until the receiver has accepted the pppd connection, and is then sent as the peer
     * address in every LINK_ADDR message.
     */
    private static int sPeerIP = 0;
    /**
     * The PPP_AUTH_TYPE_* values are the ints written into the startup message's auth-type field;
     * the receiver always sends PPP_AUTH_TYPE_PAP.
     */
    public static final int PPP_AUTH_TYPE_CHAP = 1;
    public static final int PPP_AUTH_TYPE_NOAUTH = 3;
    public static final int PPP_AUTH_TYPE_PAP = 0;
    public static final int PPP_AUTH_TYPE_PAPCHAP = 2;
    public static PppLink sInstance = null;
    /**
     * The PPP_MSG_TYPE_* codes are the first big-endian int of each message header, both sent and
     * received.
     */
    public static final int PPP_MSG_TYPE_STARTUP = 0;
    public static final int PPP_MSG_TYPE_AUTH_REQ = 1;
    public static final int PPP_MSG_TYPE_LINK_ADDR = 2;
    public static final int PPP_MSG_TYPE_NEGOTIATED = 3;
    public static final int PPP_MSG_TYPE_DOWN = 4;
    public static final int PPP_MSG_TYPE_INVALID = 5;
    /**
     * mDnsPri, mDnsSec and mGateway are only filled by getLinkAddr during a non-test-mode auth
     * request.
     */
    private int mDnsPri;
    private int mDnsSec;
    private int mGateway;
    private String mIfname;
    private PPPReceiver mReceiver;
    private Thread mReceiverThread;
    /**
     * Set by the receiver thread after accept and read by the sender thread; while it is null,
     * queued messages are dropped without an error.
     */
    private LocalSocket mSocket = null;
    /**
     * Kept so stopReceiverThread can close it and unblock a pending accept.
     */
    private LocalServerSocket mServerSocket = null;
    /**
     * Sent as the GPRS address unless the rmnet0 interface reports an address at auth time.
     */
    private int mGprsIP = 0x01020304;
    private HandlerThread mSenderThread;

    /**
     * Starts the sender's HandlerThread at once, so messages can be queued before the receiver has
     * a socket.
     */
    private PppLink(ModemBase mb) {
        sCurrModem = mb;
        this.mSenderThread = new HandlerThread("PPPSender");
        if (this.mSenderThread != null) {
            this.mSenderThread.start();
            mSender = new PPPSender(this.mSenderThread.getLooper());
            return;
        }
        AtCommandLogUtil.logd(TAG, "Falied to create a new thread");
    }

    /**
     * Not synchronized; the first caller's modem becomes the shared sCurrModem.
     */
    public static PppLink getInstance(ModemBase mb) {
        if (sInstance == null) {
            sInstance = new PppLink(mb);
        }
        return sInstance;
    }

    /**
     * Each call makes a new PPPReceiver, and its run method tries to bind the same local socket
     * name again.
     */
    public void startReceiverThread() {
        this.mReceiver = new PPPReceiver();
        this.mReceiverThread = new Thread(this.mReceiver, "PPPReceiver");
        if (this.mReceiverThread != null) {
            this.mReceiverThread.start();
        }
    }

    public void stopReceiverThread() {
        Thread tmp = this.mReceiverThread;
        // Clearing the field first makes the receiver loop exit at its next check, even if a
        // message is read after the interrupt.
        this.mReceiverThread = null;
        if (tmp != null) {
            tmp.interrupt();
            // The interrupt does not end a blocked accept or read: closing their sockets does.
            try {
                if (this.mServerSocket != null) {
                    this.mServerSocket.close();
                }
                if (this.mSocket != null) {
                    this.mSocket.close();
                }
            } catch (IOException e) {
                AtCommandLogUtil.loge(TAG, "Failed to close the sockets");
            }
        }
    }

    /**
     * Called by PsdAtManager when any step of the AT activation chain fails; it only tears the
     * connection down and sends nothing to pppd.
     */
    public static void pdpActFailure() {
        PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
    }

    /**
     * Last step of the test-mode activation chain: the address, DNS servers and interface name
     * parsed from AT responses go to pppd as a LINK_ADDR message with needNat 0 and the peer
     * address chosen by the receiver.
     */
    public void pdpActSuccess(int addr, int dnspri, int dnssec, String ifname) {
        Message sendMsg = mSender.obtainMessage(PPPSender.EVENT_SEND, new PPPMessage(sPeerIP, dnspri, dnssec, addr, 0, ifname));
        sendMsg.sendToTarget();
    }

    /**
     * Reads the gateway and DNS properties under "net.<ifname>." and stores them as ints via
     * ipToInt; it always returns 0, and a non-numeric part makes ipToInt throw
     * NumberFormatException.
     */
    private int getLinkAddr(String ifname) {
        String prefix = "net." + ifname + ".";
        this.mGateway = PsdAtManager.ipToInt(SystemProperties.get(prefix + "gw"));
        this.mDnsPri = PsdAtManager.ipToInt(SystemProperties.get(prefix + "dns1"));
        this.mDnsSec = PsdAtManager.ipToInt(SystemProperties.get(prefix + "dns2"));
        return 0;
    }

    /**
     * Sends each queued PPPMessage's full backing array as one write on the shared socket.
     */
    class PPPSender extends Handler implements Runnable {
        static final int EVENT_SEND = 0;
        static final int EVENT_WAKE_LOCK_TIMEOUT = 1;

        public void run() {
        }

        public PPPSender(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            PPPMessage pppMsg = (PPPMessage) msg.obj;
            switch (msg.what) {
                case EVENT_SEND:
                    try {
                        // A null socket means the receiver has not accepted yet or has shut down,
                        // so the message is discarded.
                        if (PppLink.this.mSocket != null) {
                            PppLink.this.mSocket.getOutputStream().write(pppMsg.getBytes());
                            return;
                        }
                        return;
                    } catch (IOException ex) {
                        AtCommandLogUtil.loge(TAG, "IOException", ex);
                        return;
                    } catch (RuntimeException exc) {
                        AtCommandLogUtil.loge(TAG, "Uncaught exception ", exc);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Owns the socket lifecycle: setup failures, accept failures, read errors and protocol errors
     * each end in terminateConn or in closing the socket.
     */
    class PPPReceiver implements Runnable {
        /**
         * A message whose header claims more than these 128 bytes is rejected by readMessage.
         */
        byte[] buffer = new byte[PPP_MAX_COMMAND_BYTES];

        PPPReceiver() {
        }

        public void run() {
            LocalServerSocket ss;
            try {
                ss = new LocalServerSocket(PPP_SERVER_ADDRESS);
            } catch (IOException e) {
                AtCommandLogUtil.loge(TAG, "Failed to create local server socket");
                PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
                return;
            }
            // Published before accept blocks so stopReceiverThread can close it from another
            // thread.
            PppLink.this.mServerSocket = ss;
            // pppd is only started after the server socket exists, so its connect attempt finds a
            // listener.
            SystemProperties.set("ctl.start", "pppd");
            try {
                PppLink.this.mSocket = ss.accept();
                // Only one pppd connection is served; the listening socket is closed right after
                // the first accept.
                ss.close();
            } catch (IOException e) {
                AtCommandLogUtil.loge(TAG, "Failed to accept connection");
                try {
                    ss.close();
                } catch (IOException ex) {
                    AtCommandLogUtil.loge(TAG, "Failed to close local server socket");
                }
                PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
                return;
            }
            // 192.168.50.1
            sPeerIP = 0xC0A83201;
            // First message to pppd: PAP auth type and the modem's device name as the tty name,
            // written into a 16-byte field.
            Message sendMsg = mSender.obtainMessage(PPPSender.EVENT_SEND, new PPPMessage(PPP_AUTH_TYPE_PAP, sCurrModem.getDeviceName()));
            sendMsg.sendToTarget();
            try {
                InputStream is = PppLink.this.mSocket.getInputStream();
                while (true) {
                    if (PppLink.this.mReceiverThread == null) {
                        break;
                    }
                    int length = readMessage(is, this.buffer);
                    // A length of 0 or -1 (end of stream or an oversized header) and a -1 from
                    // processPPPMessage (bad field length, SocketException, or link down) all end
                    // the call.
                    if (length <= 0 || processPPPMessage(this.buffer) == -1) {
                        AtCommandLogUtil.loge(TAG, "met unexpected error when talk with plugin");
                        PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
                        break;
                    }
                }
            } catch (IOException e) {
                AtCommandLogUtil.loge(TAG, "PPPReceiver Run get IOException");
            }
            try {
                PppLink.this.mSocket.close();
            } catch (IOException e) {
                AtCommandLogUtil.loge(TAG, "Failed to close mSocket");
            }
        }

        /**
         * Reads exactly one framed message into buf: first the 8-byte header, then the rest of the
         * message, looping because a stream read may return fewer bytes than asked.
         */
        private int readMessage(InputStream is, byte[] buf) throws IOException {
            int offset = 0;
            // Reads are bounded by remaining, so bytes of the next message are never consumed.
            int remaining = PPPMessage.MSG_HDR_SIZE;
            while (true) {
                int countRead = is.read(buf, offset, remaining);
                if (countRead < 0) {
                    AtCommandLogUtil.loge(TAG, "Hit EOS reading message.");
                    return -1;
                }
                offset += countRead;
                remaining -= countRead;
                if (remaining <= 0) {
                    // the last header byte holds the total message length
                    int messageLength;
                    // Only the low byte of the big-endian length int is used; bytes 4 to 6 are
                    // ignored, and a byte such as -112 becomes 144 by adding 256.
                    if (buf[7] < 0) {
                        messageLength = buf[7] + 256;
                    } else {
                        messageLength = buf[7];
                    }
                    // For example, 144 exceeds the 128-byte buffer and fails, while an auth
                    // request of 8 + 72 = 80 bytes passes.
                    if (messageLength > buf.length) {
                        AtCommandLogUtil.loge(TAG, "Message length exceeds buffer size.");
                        return -1;
                    }
                    // A claimed length below 8 makes remaining negative, so no body is read and
                    // that small length is returned; 0 is then treated as an error by run.
                    remaining = messageLength - PPPMessage.MSG_HDR_SIZE;
                    while (remaining > 0) {
                        countRead = is.read(buf, offset, remaining);
                        if (countRead >= 0) {
                            offset += countRead;
                            remaining -= countRead;
                        } else {
                            AtCommandLogUtil.loge(TAG, "Hit EOS reading message.");
                            return -1;
                        }
                    }
                    return messageLength;
                }
            }
        }

        /**
         * Only the message type is decoded through PPPMessage; auth fields are read straight from
         * the raw buffer at fixed offsets.
         */
        private int processPPPMessage(byte[] buf) {
            Intent intent;
            PPPMessage msg = new PPPMessage(buf);
            switch (msg.getMesgType()) {
                case PPP_MSG_TYPE_AUTH_REQ:
                    // Outside engine test mode the auth credentials are ignored: the address is
                    // read from the rmnet0 interface and sent back to pppd at once with needNat
                    // set to 1.
                    if (!PsdAtManager.engine_test_mode) {
                        PppLink.this.mIfname = "rmnet0";
                        try {
                            NetworkInterface nif = NetworkInterface.getByName(PppLink.this.mIfname);
                            if (nif != null) {
                                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                                if (addrs != null && addrs.hasMoreElements()) {
                                    // Only the first address in the enumeration is used, and
                                    // ipToInt expects dotted-quad text.
                                    PppLink.this.mGprsIP = PsdAtManager.ipToInt(addrs.nextElement().getHostAddress());
                                }
                            }
                        } catch (SocketException e) {
                            AtCommandLogUtil.loge(TAG, "Failed to get GPRS IP address");
                            PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
                            return -1;
                        }
                        PppLink.this.getLinkAddr(PppLink.this.mIfname);
                        mSender.obtainMessage(PPPSender.EVENT_SEND, new PPPMessage(sPeerIP, PppLink.this.mDnsPri, PppLink.this.mDnsSec, PppLink.this.mGprsIP, 1, PppLink.this.mIfname)).sendToTarget();
                        break;
                    }
                    // Username field starts at header 8 plus offset 4, so byte 12 holds its length
                    // and up to 15 bytes follow at 13; the password field uses byte 28 and bytes
                    // from 29 the same way.
                    byte len = buf[12];
                    // A length above 15 would run past the 16-byte field, so the message is
                    // rejected.
                    if (len < 0 || len > PPPMessage.MSG_STRING_SIZE - 1) {
                        AtCommandLogUtil.loge(TAG, "Invalid user name length");
                        return -1;
                    }
                    String username = new String(buf, 13, len);
                    len = buf[28];
                    if (len < 0 || len > PPPMessage.MSG_STRING_SIZE - 1) {
                        AtCommandLogUtil.loge(TAG, "Invalid password length");
                        return -1;
                    }
                    // Starts the AT activation chain in PsdAtManager; pppd gets its link address
                    // later through pdpActSuccess.
                    PsdAtManager.sendActReq(username, new String(buf, 29, len));
                    break;
                case PPP_MSG_TYPE_NEGOTIATED:
                    intent = new Intent("com.motorola.intent.action.ATCMD_DUN_UP");
                    // device type 1 is USB
                    if (sCurrModem.atdev.getDeviceType() == 1) {
                        intent.putExtra("DevType", "USB");
                    } else {
                        intent.putExtra("DevType", "BTDUN");
                    }
                    sCurrModem.appcontext.sendBroadcast(intent);
                    break;
                case PPP_MSG_TYPE_DOWN:
                    if (PsdAtManager.engine_test_mode) {
                        PsdAtManager.sendInternalAtCommand(PsdAtManager.CGDEACT, "AT+CGACT=0,1");
                    }
                    // The pause runs on the receiver thread, delaying terminateConn after the
                    // deactivation command is sent.
                    SystemClock.sleep(2000);
                    PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);
                    // Returning -1 makes run leave its loop and close the socket.
                    return -1;
                default:
                    // Startup, link-address and unknown types from pppd are logged and skipped;
                    // the loop keeps reading.
                    AtCommandLogUtil.logd(TAG, "Unexpected PPP message received,ignore ...");
                    break;
            }
            return 0;
        }
    }

    /**
     * Wraps the fixed binary layout: an 8-byte header of type and total length as big-endian ints,
     * then a body at the MSG_* offsets, counted from the end of the header.
     */
    class PPPMessage {
        public static final int MSG_AUTHREQUEST_OFFSET_AUTHTYPE = 0;
        public static final int MSG_AUTHREQUEST_OFFSET_CHAPCHALLENGE = 40;
        public static final int MSG_AUTHREQUEST_OFFSET_CHAPID = 36;
        public static final int MSG_AUTHREQUEST_OFFSET_CHAPRESPONSE = 56;
        public static final int MSG_AUTHREQUEST_OFFSET_PASSWORD = 20;
        public static final int MSG_AUTHREQUEST_OFFSET_USERNAME = 4;
        public static final int MSG_AUTHREQUEST_SIZE = 72;
        public static final int MSG_HDR_SIZE = 8;
        public static final int MSG_LINKADDR_OFFSET_DNSPRI = 4;
        public static final int MSG_LINKADDR_OFFSET_DNSSEC = 8;
        public static final int MSG_LINKADDR_OFFSET_GPRSADDR = 12;
        public static final int MSG_LINKADDR_OFFSET_PEERADDR = 0;
        public static final int MSG_LINKADDR_SIZE = 36;
        public static final int MSG_STARTUPOPTION_OFFSET_AUTHTYPE = 0;
        public static final int MSG_STARTUPOPTION_OFFSET_TTYNAME = 4;
        public static final int MSG_STARTUPOPTION_SIZE = 20;
        public static final int MSG_STRING_SIZE = 16;
        private ByteBuffer mBuffer;

        /**
         * Wraps the receive buffer without copying, so the object sees whatever readMessage stored
         * there.
         */
        PPPMessage(byte[] pppMsg) {
            this.mBuffer = ByteBuffer.wrap(pppMsg);
        }

        /**
         * Builds a 44-byte LINK_ADDR message: header, five ints and a 16-byte interface name.
         */
        PPPMessage(int peerAddr, int dnsPri, int dnsSec, int gprsAddr, int needNat, String ifname) {
            this.mBuffer = ByteBuffer.allocate(MSG_HDR_SIZE + MSG_LINKADDR_SIZE);
            this.mBuffer.putInt(PPP_MSG_TYPE_LINK_ADDR);
            this.mBuffer.putInt(MSG_HDR_SIZE + MSG_LINKADDR_SIZE);
            this.mBuffer.putInt(peerAddr);
            this.mBuffer.putInt(dnsPri);
            this.mBuffer.putInt(dnsSec);
            this.mBuffer.putInt(gprsAddr);
            // 1 is sent from the non-test auth path and 0 from pdpActSuccess.
            this.mBuffer.putInt(needNat);
            fillString(ifname, MSG_STRING_SIZE);
        }

        /**
         * Builds a 28-byte STARTUP message: header, auth type and a 16-byte tty name.
         */
        PPPMessage(int authType, String ttyName) {
            this.mBuffer = ByteBuffer.allocate(MSG_HDR_SIZE + MSG_STARTUPOPTION_SIZE);
            this.mBuffer.putInt(PPP_MSG_TYPE_STARTUP);
            this.mBuffer.putInt(MSG_HDR_SIZE + MSG_STARTUPOPTION_SIZE);
            this.mBuffer.putInt(authType);
            fillString(ttyName, MSG_STRING_SIZE);
        }

        /**
         * Returns the whole backing array, padding included, so the bytes written match the length
         * put in the header.
         */
        public byte[] getBytes() {
            return this.mBuffer.array();
        }

        /**
         * A relative read: on a freshly wrapped buffer it reads offset 0 and moves the position
         * forward by 4.
         */
        public int getMesgType() {
            return this.mBuffer.getInt();
        }

        public int getMesgLen() {
            return this.mBuffer.getInt(4);
        }

        public int getAuthType() {
            return this.mBuffer.getInt(MSG_HDR_SIZE);
        }

        public String getUserName() {
            return getString(MSG_HDR_SIZE + MSG_AUTHREQUEST_OFFSET_USERNAME, MSG_STRING_SIZE);
        }

        public String getPassword() {
            return getString(MSG_HDR_SIZE + MSG_AUTHREQUEST_OFFSET_PASSWORD, MSG_STRING_SIZE);
        }

        /**
         * Moves the shared buffer position and returns all maxLen bytes, including any zero
         * padding.
         */
        private String getString(int off, int maxLen) {
            byte[] dest = new byte[maxLen];
            this.mBuffer.position(off);
            this.mBuffer.get(dest, 0, maxLen);
            return new String(dest);
        }

        /**
         * Writes the string's default-charset bytes padded with zeros to exactly length bytes;
         * when the bytes are longer than length nothing is written and the position stays put.
         */
        private void fillString(String str, int length) {
            byte[] tmp = str.getBytes();
            if (tmp.length <= length) {
                this.mBuffer.put(tmp);
                int patch = length - tmp.length;
                for (int cnt = 0; cnt < patch; cnt++) {
                    this.mBuffer.put((byte) 0);
                }
            }
        }
    }
}
