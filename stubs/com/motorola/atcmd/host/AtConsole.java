// The start of the program: the AT command host stand-in as a console. Under Robolectric it
// starts the plug-in (AtHost), reads the terminal from standard input (a command line ends at CR
// or LF), writes what the host writes to the port to standard output and logs to standard error,
// and keeps the main looper running on a clock that follows real time. The end of input is the
// terminal hanging up.
package com.motorola.atcmd.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowLinkConnectivityManager.class, ShadowScreenInputManagerGlobal.class,
        ShadowLocalServerSocket.class, ShadowLocalSocket.class, ShadowInitSystemProperties.class})
public class AtConsole {
    private static final int END = -1;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(AtConsole.class));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AtHost host = AtHost.start(System.out);
        LinkedBlockingQueue<Integer> input = new LinkedBlockingQueue<Integer>();
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(System.in, "ISO-8859-1")) {
                for (int c = in.read(); c != END; c = in.read()) {
                    input.add(c);
                }
            } catch (IOException e) {
                System.err.println("terminal: " + e);
            }
            input.add(END);
        }, "terminal");
        reader.setDaemon(true);
        reader.start();
        long start = System.nanoTime();
        long clockStart = SystemClock.uptimeMillis();
        for (;;) {
            Integer c = input.poll(20, TimeUnit.MILLISECONDS);
            long behind = clockStart + (System.nanoTime() - start) / 1000000 - SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0)));
            if (c != null && c == END) {
                break;
            } else if (c != null) {
                host.type(String.valueOf((char) c.intValue()));
            }
        }
        host.hangUp();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
