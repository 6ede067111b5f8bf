package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.pluginMgr.IAtPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalCommandsTest extends HostTestBase {
    @Test
    public void startCreatesEveryHandlerTheMapNames() throws Exception {
        Set<Object> names = new HashSet<Object>(IAtPlugin.Stub.asInterface(Robolectric.buildService(
                MotoAtCmdPlugin.class).create().get().onBind(new Intent())).getCommandHandlerMap().values());
        for (AtCommandHandler handler : host.handlers) {
            names.remove(handler.getClass().getName());
        }
        assertEquals(Set.of(), names);
    }

    @Test
    public void csmsAcceptsOnlyService128() {
        assertEquals("+CSMS: 1,1,1\nOK\n+CSMS: 128,1,1,1\nOK\n+CSMS: (128)\nOK\nERROR\n",
                at("AT+CSMS=128", "AT+CSMS?", "AT+CSMS=?", "AT+CSMS=1"));
    }

    @Test
    public void cmeeChoosesHowErrorsAreReported() {
        assertEquals("OK\n+CMEE: 1\nOK\n+CME ERROR: 4\n", at("AT+CMEE=1", "AT+CMEE?", "AT+CRES=300"));
        assertEquals("OK\n+CME ERROR: operation not supported\n", at("AT+CMEE=2", "AT+CRES=300"));
        assertEquals("OK\nERROR\nERROR\n", at("AT+CMEE=0", "AT+CRES=300", "AT+CMEE=3"));
    }

    @Test
    public void cbkltHoldsTheScreenForTheDuration() {
        assertEquals("OK\n+CBKLT: 1, 30\nOK\n", at("AT+CBKLT=1,30", "AT+CBKLT?"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        waitFor(Duration.ofSeconds(30));
        assertFalse(lock.isHeld());
        assertEquals("OK\n+CBKLT: 2\nOK\nOK\n+CBKLT: (0-3)\nOK\nERROR\n",
                at("AT+CBKLT=2", "AT+CBKLT?", "AT+CBKLT=0", "AT+CBKLT=?", "AT+CBKLT=1"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // mode 2 holds on past the expiry that a set before it had
        at("AT+CBKLT=1,30", "AT+CBKLT=2");
        waitFor(Duration.ofSeconds(30));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void modeSwitchesUsbByBroadcast() {
        assertEquals("OK\n+MODE: 24\nOK\nERROR\n", at("AT+MODE=24", "AT+MODE?", "AT+MODE=5"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.motorola.intent.action.USB_MODE_SWITCH_FROM_ATCMD", sent.get(0).getAction());
        assertEquals("2", sent.get(0).getStringExtra("USB_MODE_INDEX"));
        assertEquals("+MODE: (0,8,11,13,14,24,26,27)\nOK\n", at("AT+MODE=?"));
    }

    @Test
    public void productIds() {
        assertEquals("8050\nOK\n6011\nOK\n", at("AT+NGPID", "AT+MPTID"));
    }

    @Test
    public void cgpaddrGivesTheLinkAddressOfTheCid() {
        assertEquals("+CGPADDR: 1,192.0.2.10\nOK\n+CGPADDR: 1\nOK\nERROR\n",
                at("AT+CGPADDR=1", "AT+CGPADDR=?", "AT+CGPADDR="));
    }

    @Test
    public void cgcontrdpGivesTheLinkOfTheCid() {
        assertEquals("+CGCONTRDP: 1,,internet,192.0.2.10,192.0.2.1,192.0.2.53,192.0.2.54\nOK\n"
                + "+CGCONTRDP: (1-3)\nOK\nERROR\n",
                at("AT+CGCONTRDP=1", "AT+CGCONTRDP=?", "AT+CGCONTRDP=1,2"));
    }

    @Test
    public void noLinkWhileMobileDataIsNotConnected() {
        System.setProperty("atcmd.link.connected", "false");
        try {
            assertEquals("OK\nOK\n", at("AT+CGPADDR=1", "AT+CGCONTRDP=1"));
        } finally {
            System.clearProperty("atcmd.link.connected");
        }
    }

    @Test
    public void qosCommandsNeedThePreference() {
        assertEquals("ERROR\nERROR\n", at("AT+CGDCONT?", "AT+CGEQREQ=?"));
    }

    @Test
    public void withoutTheModemForwardedCommandsFail() {
        assertEquals("ERROR\n", at("AT+CGATT?"));
    }

    @Test
    public void unknownCommandsFailAndNamesIgnoreCase() {
        assertEquals("ERROR\n+CSMS: (128)\nOK\n", at("AT+NOSUCH", "at+csms=?"));
    }
}
