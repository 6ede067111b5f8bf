// Stand-in for the phone's local (UNIX-domain) sockets, which Robolectric cannot make: the
// accepted end of a ShadowLocalServerSocket, over Java's UNIX-domain socket channel.
package com.motorola.atcmd.host;

import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel mChannel;

    static Path path(String name) {
        // A name maps to a file under the temp folder, where Android's local sockets use the
        // abstract namespace and leave no file; Pppd connects by this same path.
        return Paths.get(System.getProperty("java.io.tmpdir"), "localsocket-" + name);
    }

    // Reads and writes go to the channel directly: Channels' streams would share one lock.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return mChannel.read(ByteBuffer.wrap(buffer, offset, length));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
                while (data.hasRemaining()) {
                    mChannel.write(data);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        mChannel.close();
    }
}
