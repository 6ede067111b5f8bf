package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModemRelayTest extends ModemTestBase {
    @BeforeClass
    public static void allowQos() {
        System.setProperty("atcmd.qos", "true");
    }

    @Test
    public void packetCommandsGoToTheModemAndItsAnswerComesBack() throws Exception {
        String[][] exchanges = {
            {"AT+CGATT=1", "\r\nOK\r\n"}, {"AT+CGATT?", "\r\n+CGATT: 1\r\n\r\nOK\r\n"},
            {"AT+CGACT=1,1", "\r\nERROR\r\n"}, {"AT+CGQREQ=1,0,0,0,0,0", "\r\nOK\r\n"},
            {"AT+CGQMIN?", "\r\nOK\r\n"}, {"AT+CGEQMIN=1,4", "\r\nOK\r\n"},
            {"AT+MTXDATA=1,2", "\r\nOK\r\n"}, {"AT+CGDCONT=1,\"IP\",\"apn\"", "\r\nOK\r\n"},
            {"AT+CGEQREQ?", "\r\n+CGEQREQ: 1,2\r\n\r\nOK\r\n"}, {"AT+CSCB=0,\"1,5-7\",\"0-3\"", "\r\nOK\r\n"},
            {"AT+CUSD=1,\"*100#\",15", "\r\nOK\r\n"}, {"AT+CUSD?", "\r\n+CUSD: 1\r\n\r\nOK\r\n"},
        };
        for (String[] exchange : exchanges) {
            assertEquals("", at(exchange[0]));
            modem.expect(exchange[0]);
            modem.answer(exchange[1]);
            assertEquals(exchange[1].replaceAll("[\r\n]+", "\n").substring(1), awaitShown("", FINAL_RESULT));
        }
        assertEquals("+CGATT: (0,1)\nOK\n+CGACT: (0,1)\nOK\nOK\n+CSCB: (0-1)\nOK\n+CUSD: (0-2)\nOK\n",
                at("AT+CGATT=?", "AT+CGACT=?", "AT+MTXDATA=?", "AT+CSCB=?", "AT+CUSD=?"));
    }

    @Test
    public void cmeeIsAlsoSetOnTheModemWithoutShowingItsAnswer() throws Exception {
        assertEquals("OK\n", at("AT+CMEE=1"));
        modem.expect("AT+CMEE=1");
        modem.answer("\r\nOK\r\n");
        Thread.sleep(300);
        assertEquals("+CMS ERROR: 500\n", at("AT+CSCB=2"));
        // the answer ended the internal command: what the modem sends next is shown
        modem.answer("\r\n+CREG: 2\r\n");
        assertEquals("+CREG: 2\n", awaitShown("", ".*\n"));
    }

    @Test
    public void cnmiTakesNewBroadcastSettingsOnlyWhenTheModemAgrees() throws Exception {
        assertEquals("", at("AT+CNMI=2,1,2,0,0"));
        modem.expect("AT+CNMI=2,1,2,0,0");
        assertEquals("ERROR\n", at("AT+CNMI=1,1,0,0,0"));
        modem.answer("\r\nOK\r\n");
        assertEquals("OK\n", awaitShown("", FINAL_RESULT));
        assertEquals("+CNMI: 2,1,2,0,0\nOK\n", at("AT+CNMI?"));
        at("AT+CNMI=2,1,0,0,0");
        modem.expect("AT+CNMI=2,1,0,0,0");
        modem.answer("\r\nERROR\r\n");
        assertEquals("ERROR\n", awaitShown("", FINAL_RESULT));
        assertEquals("+CNMI: 2,1,2,0,0\nOK\n", at("AT+CNMI?"));
        // with no command forwarded before, what the modem sends reaches this terminal
        Thread.sleep(300);
        modem.answer("\r\n+CUSD: 2\r\n");
        assertEquals("+CUSD: 2\n", awaitShown("", ".*\n"));
    }

    @Test
    public void unsolicitedResultsReachTheTerminal() throws Exception {
        at("AT+CGATT?");
        modem.expect("AT+CGATT?");
        modem.answer("\r\nOK\r\n");
        awaitShown("", FINAL_RESULT);
        modem.answer("\r\n+CGEV: NW DEACT\r\n");
        Thread.sleep(300);
        modem.answer("\r\n+CREG: 1\r\n");
        assertEquals("+CREG: 1\n", awaitShown("", ".*\n"));
        modem.answer("\r\n+CBM: 1,50,0,1,1\r\nHello\r\n");
        String pdu = awaitShown("", "[0-9A-F]+\n");
        assertEquals("+CBM: 88\n000100320011C832", pdu.substring(0, 25));
        assertEquals(9 + 176 + 1, pdu.length());
    }
}
