package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Dial-up networking once a command has gone to the modem: the modem activates the PDP context. */
public class DunEngineTest extends ModemTestBase {
    private void exchange(String command, String answer) throws Exception {
        modem.expect(command);
        modem.answer(answer);
    }

    @Test
    public void dialActivatesThePdpContextOnTheModem() throws Exception {
        at("AT+CGATT?");
        exchange("AT+CGATT?", "\r\n+CGATT: 1\r\n\r\nOK\r\n");
        assertEquals("+CGATT: 1\nOK\n", awaitShown("", FINAL_RESULT));
        assertEquals("CONNECT\n", at("ATD*99#"));
        exchange("AT+CGTAUP=1,0,user,password", "\r\nOK\r\n");
        exchange("AT+CGACT=1,1", "\r\nOK\r\n");
        exchange("AT+CGPADDR=1", "\r\n+CGPADDR: 1,\"10.1.2.3\"\r\n\r\nOK\r\n");
        exchange("AT+CGTDNS=1", "\r\n+CGTDNS: 1,\"10.1.2.53\",\"10.1.2.54\"\r\n\r\nOK\r\n");
        exchange("AT+CGTNIN=1", "\r\n+CGTNIN: \"rmnet0\"\r\n\r\nOK\r\n");
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(50);
            shown();
        }
        assertEquals("com.motorola.intent.action.ATCMD_DUN_UP",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        host.type("+++\r");
        modem.expect("AT+CGACT=0,1");
        assertEquals("NO CARRIER\n", awaitShown("", "NO CARRIER\n"));
        // the modem gives no address, then no interface: the link ends
        assertEquals("CONNECT\n", at("ATD*99#"));
        exchange("AT+CGTAUP=1,0,user,password", "\r\nOK\r\n");
        exchange("AT+CGACT=1,1", "\r\nOK\r\n");
        exchange("AT+CGPADDR=1", "\r\nERROR\r\n");
        assertEquals("NO CARRIER\n", awaitShown("", "NO CARRIER\n"));
        assertEquals("CONNECT\n", at("ATD*99#"));
        exchange("AT+CGTAUP=1,0,user,password", "\r\nOK\r\n");
        exchange("AT+CGACT=1,1", "\r\nOK\r\n");
        exchange("AT+CGPADDR=1", "\r\n+CGPADDR: 1,\"10.1.2.3\"\r\n\r\nOK\r\n");
        exchange("AT+CGTDNS=1", "\r\n+CGTDNS: 1,\"10.1.2.53\",\"10.1.2.54\"\r\n\r\nOK\r\n");
        exchange("AT+CGTNIN=1", "\r\nERROR\r\n");
        modem.expect("AT+CGACT=0,1");
        assertEquals("NO CARRIER\n", awaitShown("", "NO CARRIER\n"));
    }
}
