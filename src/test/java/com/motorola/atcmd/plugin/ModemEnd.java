package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The baseband modem's end of a pty pair made with socat: the plug-in opens the other end. */
final class ModemEnd {
    final String port;
    private final Process socat;
    private final FileOutputStream out;
    private final StringBuffer received = new StringBuffer();

    ModemEnd() throws Exception {
        File dir = Files.createTempDirectory("modem").toFile();
        port = new File(dir, "modem").getPath();
        File peer = new File(dir, "peer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + peer).start();
        for (int i = 0; i < 100 && !(peer.exists() && new File(port).exists()); i++) {
            Thread.sleep(50);
        }
        out = new FileOutputStream(peer);
        FileInputStream in = new FileInputStream(peer);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    received.append(new String(buffer, 0, n));
                }
            } catch (IOException e) {
                // the pty is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits until the modem has been sent the command line, and takes it. */
    void expect(String command) throws InterruptedException {
        String line = command + "\r";
        for (int i = 0; i < 100 && received.indexOf(line) < 0; i++) {
            Thread.sleep(50);
        }
        int at = received.indexOf(line);
        assertTrue("modem got " + received + ", not " + command, at >= 0);
        received.delete(0, at + line.length());
    }

    void answer(String text) throws IOException {
        out.write(text.getBytes());
        out.flush();
    }

    void close() {
        socat.destroy();
    }
}
