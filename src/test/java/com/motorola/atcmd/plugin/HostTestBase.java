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
            shadowOf(Looper.getMainLooper()).idle();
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

    protected static final String FINAL_RESULT = "(OK|ERROR|\\+CM[ES] ERROR: .*)\n";

    /** Types a command whose final result may come later, and returns what it shows up to that result. */
    protected String answered(String command) throws InterruptedException {
        return awaitShown(at(command), FINAL_RESULT);
    }

    /** Adds to before what the terminal shows until its last line matches end, waiting up to 5 s. */
    protected String awaitShown(String before, String end) throws InterruptedException {
        String text = before;
        for (int i = 0; i < 100 && !text.matches("(?s)(.*\n)?" + end); i++) {
            Thread.sleep(50);
            text += shown();
        }
        return text;
    }

    protected void waitFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
