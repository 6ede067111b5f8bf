package com.motorola.atcmd.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.atcmd.host.AtHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/** Starts the plug-in in the host stand-in, as the console does, with the terminal kept here. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected AtHost host;
    private final ByteArrayOutputStream terminal = new ByteArrayOutputStream();

    @Before
    public void startHost() throws Exception {
        host = AtHost.start(new PrintStream(terminal, true));
    }

    /** Types the lines at the terminal and returns what it shows, one line each, blank lines dropped. */
    protected String at(String... lines) {
        for (String line : lines) {
            host.type(line + "\r");
        }
        return shown();
    }

    /** What the terminal has shown since the last look. */
    protected String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        String text = terminal.toString().replaceAll("[\r\n]+", "\n").replaceAll("^\n", "");
        terminal.reset();
        return text;
    }

    protected void waitFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
