package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.time.Duration;

public class DialTest extends HostTestBase {
    @BeforeClass
    public static void phone() {
        System.setProperty("atcmd.call.fail", "+15559999:102,+15558888:17");
        System.setProperty("atcmd.call.noanswer", "+15550000");
        System.setProperty("atcmd.pb.SM", "+4930111,,+4930333");
        System.setProperty("atcmd.pb.ME", "+4940111");
    }

    @Test
    public void voiceDialEndsWhenTheCallStarts() {
        assertEquals("OK\n", at("ATD+15551234;"));
    }

    @Test
    public void dialRefusesDataCallsAndBadNumbers() {
        assertEquals("OK\n+CME ERROR: 4\nERROR\n", at("AT+CMEE=1", "ATD+15551234", "ATD12a;"));
    }

    @Test
    public void pendingDialBlocksOthersUntilItTimesOut() {
        assertEquals("OK\n+CME ERROR: 3\n", at("AT+CMEE=1", "ATD+15550000;", "ATD+15551234;"));
        waitFor(Duration.ofSeconds(10));
        assertEquals("+CME ERROR: 31\nOK\n", shown() + at("ATD+15551234;"));
    }

    @Test
    public void failingCallsReportTheirCause() {
        assertEquals("OK\n+CME ERROR: 31\n+CME ERROR: 0\nOK\n",
                at("AT+CMEE=1", "ATD+15559999;", "ATD+15558888;", "ATD+15551234;"));
    }

    @Test
    public void lastNumberComesFromTheCallLog() {
        assertEquals("OK\n+CME ERROR: 22\nOK\nOK\n", at("AT+CMEE=1", "ATDL", "ATD+15551234;", "ATDL"));
    }

    @Test
    public void phonebookEntriesAreDialled() {
        assertEquals("OK\nOK\nOK\n+CME ERROR: 22\nERROR\n",
                at("AT+CMEE=1", "ATD>SM1;", "ATD>1;", "ATD>SM2;", "ATD>XX1;"));
    }

    @Test
    public void mcstReportsCallStatesWhileOn() {
        assertEquals("OK\n+MCST: 10\n+MCST: 3\nOK\n+MCST: 1\nOK\n+MCST: (0-1)\nOK\n",
                at("AT+MCST=1", "ATD+15551234;", "AT+MCST?", "AT+MCST=?"));
        assertEquals("OK\nOK\n", at("AT+MCST=0", "ATD+15557777;"));
    }
}
