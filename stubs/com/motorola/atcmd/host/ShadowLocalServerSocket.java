// Stand-in for the phone's local (UNIX-domain) server sockets, which Robolectric cannot make: a
// socket named N is Java's UNIX-domain socket at <java.io.tmpdir>/localsocket-N.
package com.motorola.atcmd.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel mServer;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Unlike Android's abstract-namespace name, this is a file that outlives the socket, so a
        // leftover one is removed before binding.
        Files.deleteIfExists(ShadowLocalSocket.path(name));
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(ShadowLocalSocket.path(name)));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = Shadow.newInstanceOf(LocalSocket.class);
        ((ShadowLocalSocket) Shadow.extract(socket)).mChannel = mServer.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        mServer.close();
    }
}
