// Stand-in for pppd, the PPP daemon of dial-up networking: a plain peer on the local socket
// ppp.ipc that speaks the plug-in's messages (type and length, then the body). It reads the
// startup message, answers with an authentication request (PAP, settings atcmd.ppp.user and
// atcmd.ppp.password), reads the link address and answers negotiated. It sends down when the PPP
// peer ends the link: in data mode, a line "+++" at the terminal.
package com.motorola.atcmd.host;

import com.motorola.atcmd.base.AtCommandLogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class Pppd implements Runnable {
    private static final String TAG = "PPPD";
    private static final int STARTUP = 0;
    private static final int AUTH_REQUEST = 1;
    private static final int LINK_ADDRESS = 2;
    private static final int NEGOTIATED = 3;
    private static final int DOWN = 4;
    private static Pppd sRunning;
    private SocketChannel mChannel;

    static synchronized void start() {
        sRunning = new Pppd();
        new Thread(sRunning, "pppd").start();
    }

    static synchronized void stop() {
        if (sRunning != null) {
            sRunning.close();
            sRunning = null;
        }
    }

    /** The PPP peer at the terminal has ended the link. */
    public static synchronized void peerTerminated() {
        if (sRunning != null) {
            sRunning.send(DOWN, ByteBuffer.allocate(0));
        }
    }

    @Override
    public void run() {
        try {
            mChannel = SocketChannel.open(StandardProtocolFamily.UNIX);
            mChannel.connect(UnixDomainSocketAddress.of(ShadowLocalSocket.path("ppp.ipc")));
            ByteBuffer startup = receive();
            AtCommandLogUtil.logd(TAG, "startup, tty " + text(startup, 4));
            ByteBuffer auth = ByteBuffer.allocate(72);
            auth.putInt(0);
            putText(auth, System.getProperty("atcmd.ppp.user", "user"));
            putText(auth, System.getProperty("atcmd.ppp.password", "password"));
            send(AUTH_REQUEST, auth);
            ByteBuffer link = receive();
            AtCommandLogUtil.logd(TAG, "link: peer " + address(link.getInt(0)) + ", dns "
                    + address(link.getInt(4)) + " " + address(link.getInt(8)) + ", local "
                    + address(link.getInt(12)) + ", interface " + text(link, 20));
            send(NEGOTIATED, ByteBuffer.allocate(0));
            while (receive() != null) {
                AtCommandLogUtil.logd(TAG, "message ignored");
            }
        } catch (IOException e) {
            AtCommandLogUtil.logd(TAG, "link closed: " + e);
        }
        close();
    }

    /** The body of the next message, or null at the end. */
    private ByteBuffer receive() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(8);
        while (header.hasRemaining()) {
            if (mChannel.read(header) < 0) {
                return null;
            }
        }
        ByteBuffer body = ByteBuffer.allocate(header.getInt(4) - 8);
        while (body.hasRemaining()) {
            if (mChannel.read(body) < 0) {
                return null;
            }
        }
        AtCommandLogUtil.logd(TAG, "received message " + header.getInt(0));
        return body;
    }

    private synchronized void send(int type, ByteBuffer body) {
        ByteBuffer message = ByteBuffer.allocate(8 + body.capacity());
        message.putInt(type).putInt(message.capacity()).put(body.array()).flip();
        try {
            while (message.hasRemaining()) {
                mChannel.write(message);
            }
        } catch (IOException e) {
            AtCommandLogUtil.loge(TAG, "cannot send message " + type, e);
        }
    }

    /** A string field: its length, then its bytes, 16 bytes in all. */
    private static void putText(ByteBuffer buffer, String text) {
        byte[] bytes = text.getBytes();
        int start = buffer.position();
        buffer.put((byte) bytes.length).put(bytes, 0, Math.min(bytes.length, 15)).position(start + 16);
    }

    private static String text(ByteBuffer buffer, int offset) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < buffer.capacity() && buffer.get(i) != 0; i++) {
            text.append((char) buffer.get(i));
        }
        return text.toString();
    }

    private static String address(int address) throws IOException {
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array()).getHostAddress();
    }

    private void close() {
        try {
            if (mChannel != null) {
                mChannel.close();
            }
        } catch (IOException e) {
            AtCommandLogUtil.loge(TAG, "close failed", e);
        }
    }
}
