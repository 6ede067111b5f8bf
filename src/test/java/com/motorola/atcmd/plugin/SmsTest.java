package com.motorola.atcmd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmsTest extends HostTestBase {
    /** SMS-SUBMIT PDUs, with an empty SMSC part: "hi" to +4917123, "hello" to the phone itself. */
    private static final String PDU_TO_OTHER = "0001000791947121F3000002E834";
    private static final String PDU_TO_SELF = "000100089151551000000005E8329BFD06";

    @BeforeClass
    public static void simWithAMessage() {
        System.setProperty("atcmd.simsms", "1,+4917001,read one");
    }

    @After
    public void backToPduModeAndMe() {
        System.clearProperty("atcmd.cmgf");
        System.clearProperty("atcmd.mem1");
        System.clearProperty("atcmd.mem2");
    }

    private static void assertMatches(String expected, String actual) {
        assertTrue(actual, actual.matches(expected));
    }

    private String send(String command, String body) {
        String prompt = at(command);
        host.type(body);
        return prompt + "\n" + shown();
    }

    @Test
    public void cscaSetsTheServiceCentre() {
        assertEquals("OK\n+CSCA: \"+4917000\",145\nOK\nERROR\n",
                at("AT+CSCA=\"+4917000\",145", "AT+CSCA?", "AT+CSCA=\"12a\""));
    }

    @Test
    public void csmpSetsTextModeParameters() {
        assertEquals("OK\n+CSMP: 17,167,0,8\nOK\n", at("AT+CSMP=17,167,0,8", "AT+CSMP?"));
        assertEquals("OK\n+CMS ERROR: 304\nOK\n+CSMP: 0,0,0,0\nOK\n",
                at("AT+CMEE=1", "AT+CSMP=25", "AT+CSMP=", "AT+CSMP?"));
    }

    @Test
    public void cmmsFallsBackFromKeepEnabledAfterASend() throws Exception {
        assertEquals("OK\n+CSDH: 1\nOK\nOK\n+CMMS: 1\nOK\nERROR\n",
                at("AT+CSDH=1", "AT+CSDH?", "AT+CMMS=1", "AT+CMMS?", "AT+CMMS=3"));
        send("AT+CMGS=13", PDU_TO_OTHER + "\u001a");
        Thread.sleep(5500);
        assertEquals("+CMMS: 0\nOK\n", at("AT+CMMS?"));
    }

    @Test
    public void cresRestoresWhatCsasSaved() {
        // saved a second time under the same number, the profile replaces the first one
        at("AT+CSCA=\"+4900\",145", "AT+CSMP=17,11,0,0", "AT+CSAS=3");
        assertEquals("OK\nOK\nOK\n", at("AT+CSCA=\"+4917000\",145", "AT+CSMP=17,167,0,8", "AT+CSAS=3"));
        at("AT+CSCA=\"+4900\",145", "AT+CSMP=1,0,0,0");
        assertEquals("OK\n+CSCA: \"+4917000\",145\nOK\n+CSMP: 17,167,0,8\nOK\n",
                at("AT+CRES=3", "AT+CSCA?", "AT+CSMP?"));
        assertEquals("OK\n+CMS ERROR: 500\n", at("AT+CMEE=1", "AT+CRES=7"));
    }

    @Test
    public void cmgsSendsAPduAndRejectsAWrongLength() {
        assertMatches("> \n\\+CMGS: \\d+\nOK\n", send("AT+CMGS=13", PDU_TO_OTHER + "\u001a"));
        assertEquals("> \n", send("AT+CMGS=13", "00\u001b"));
        assertEquals("OK\n> \n+CMS ERROR: 500\n", at("AT+CMEE=1") + send("AT+CMGS=12", PDU_TO_OTHER + "\u001a"));
    }

    @Test
    public void cmgsSendsTextKeepingItsCsmpValues() {
        System.setProperty("atcmd.cmgf", "1");
        at("AT+CSMP=17,167,0,8");
        assertMatches("> \n\\+CMGS: \\d+\nOK\n", send("AT+CMGS=\"+4917123\"", "Hi\u001a"));
        System.setProperty("atcmd.cmgf", "0");
        // first octet 11 (relative validity period), A7 (one day), DCS 08: the text in UCS-2
        assertEquals("+MMGL: 1,3,,16,\n0011000791947121F30008A70400480069\nOK\n", at("AT+MMGL=4"));
        Uri csmpValues = Uri.parse("content://com.motorola.atcmd.plugin.atcmdsettingsprovider/csmp_values");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues octets = new ContentValues();
        octets.put("csmp_dcs", 4);
        assertEquals(1, resolver.update(csmpValues, octets, null, null));
        assertEquals("+MMGL: 1,3,,14,\n0011000791947121F30004A7024869\nOK\n", at("AT+MMGL=4"));
        assertEquals("OK\n", at("AT+CMGD=1"));
        Cursor kept = resolver.query(csmpValues, null, null, null, null);
        assertEquals(0, kept.getCount());
        // DCS 04: the text as octets, counted in octets
        System.setProperty("atcmd.cmgf", "1");
        at("AT+CSMP=17,167,0,4");
        send("AT+CMGS=\"+4917123\"", "Hi\u001a");
        System.setProperty("atcmd.cmgf", "0");
        assertEquals("+MMGL: 1,3,,14,\n0011000791947121F30004A7024869\nOK\n", at("AT+MMGL=4"));
        // a UCS-2 text of 100 characters: the first part holds 67 beside the concatenation header
        System.setProperty("atcmd.cmgf", "1");
        at("AT+CMGD=1", "AT+CSMP=17,167,0,8");
        send("AT+CMGS=\"+4917123\"", "y".repeat(100) + "\u001a");
        System.setProperty("atcmd.cmgf", "0");
        assertMatches("\\+MMGL: 1,3,,152,\n0051000791947121F30008A78C050003..0201(0079){67}\nOK\n", at("AT+MMGL=4"));
        // 100 × '^', two septets each in 7-bit, goes as one part of octets
        System.setProperty("atcmd.cmgf", "1");
        at("AT+CMGD=1", "AT+CSMP=17,167,0,4");
        send("AT+CMGS=\"+4917123\"", "^".repeat(100) + "\u001a");
        System.setProperty("atcmd.cmgf", "0");
        assertEquals("+MMGL: 1,3,,112,\n0011000791947121F30004A764" + "5E".repeat(100) + "\nOK\n", at("AT+MMGL=4"));
        // a text that 7-bit does not hold goes in UCS-2 under DCS 0, and the listed DCS says so
        System.setProperty("atcmd.cmgf", "1");
        at("AT+CMGD=1", "AT+CSMP=17,167,0,0");
        send("AT+CMGS=\"+4917123\"", "\u00ea".repeat(80) + "\u001a");
        System.setProperty("atcmd.cmgf", "0");
        assertMatches("\\+MMGL: 1,3,,152,\n0051000791947121F30008A78C050003..0201(00EA){67}\nOK\n", at("AT+MMGL=4"));
    }

    @Test
    public void longTextGoesInPartsAndComesBackWhole() {
        System.setProperty("atcmd.cmgf", "1");
        String text = "0123456789".repeat(20);
        at("AT+CNMI=2,2,0,0,0");
        assertMatches("> \n\\+CMT: \"\\+15550100\",\".*\"\n" + text + "\n\\+CMGS: \\d+\nOK\n",
                send("AT+CMGS=\"+15550100\"", text + "\u001a"));
        assertMatches("(\\+MMGL: \\d,.*\n" + text + "\n){2}OK\n", at("AT+MMGL=\"ALL\""));
    }

    @Test
    public void cmssSendsAStoredMessage() {
        send("AT+CMGS=13", PDU_TO_OTHER + "\u001a");
        assertMatches("\\+CMSS: \\d+\nOK\n", at("AT+CMSS=1"));
        assertEquals("OK\n+CMS ERROR: 321\n", at("AT+CMEE=1", "AT+CMSS=50"));
    }

    @Test
    public void cmgdDeletesByIndexOrAll() {
        for (int i = 0; i < 4; i++) {
            send("AT+CMGS=13", PDU_TO_OTHER + "\u001a");
        }
        assertEquals("OK\nOK\n+CMGD: (1,3-4),(0,4)\nOK\n+CMS ERROR: 321\n",
                at("AT+CMEE=1", "AT+CMGD=2", "AT+CMGD=?", "AT+CMGD=99"));
        assertEquals("OK\n+CMGD: (),(0,4)\nOK\n", at("AT+CMGD=,4", "AT+CMGD=?"));
        assertEquals("OK\n+CMS ERROR: invalid memory index\n", at("AT+CMEE=2", "AT+CMGD=99"));
    }

    @Test
    public void mmglMmgrMmarOnThePhone() {
        send("AT+CMGS=13", PDU_TO_OTHER + "\u001a");
        assertEquals("+MMGL: 1,3,,13,\n" + PDU_TO_OTHER + "\nOK\n+MMGR: 3,,13\n" + PDU_TO_OTHER + "\nOK\n",
                at("AT+MMGL=4", "AT+MMGR=1"));
        assertEquals("+MMGL: 1,3,,13,\nOK\n", at("AT+MMGL=5"));
        assertMatches("OK\n\\+MMGL: 1,0,,19,\n\\w+\nOK\n", at("AT+MMAR=1,1", "AT+MMGL=0"));
        System.setProperty("atcmd.cmgf", "1");
        assertMatches("\\+MMGL: 1,\"REC UNREAD\",\"\\+4917123\",.*\nhi\nOK\n", at("AT+MMGL=\"ALL\""));
    }

    @Test
    public void mmglMmgrMmarOnTheSim() {
        System.setProperty("atcmd.mem1", "SM");
        assertMatches("\\+MMGL: 1,1,,\\d+,\n\\w+\nOK\n", at("AT+MMGL=4"));
        assertMatches("\\+MMGL: 1,1,,\\d+,\nOK\n", at("AT+MMGL=5"));
        assertMatches("\\+MMGR: 1,,\\d+\n\\w+\nOK\n", at("AT+MMGR=1"));
        assertMatches("OK\n\\+MMGL: 1,0,,\\d+,\n\\w+\nOK\n", at("AT+MMAR=1,1", "AT+MMGL=0"));
    }

    @Test
    public void cnmiAnnouncesMessagesToThePhone() {
        assertEquals("OK\n+CNMI: 2,1,0,0,0\nOK\n+CNMI: (0-3),(0-2),(0,2),(0),(0)\nOK\n",
                at("AT+CNMI=2,1,0,0,0", "AT+CNMI?", "AT+CNMI=?"));
        assertMatches("(?s).*\\+CMTI: \"ME\",2\n", send("AT+CMGS=16", PDU_TO_SELF + "\u001a"));
        at("AT+CNMI=2,2,0,0,0");
        assertMatches("(?s).*\\+CMT: ,22\n\\w+\n", send("AT+CMGS=16", PDU_TO_SELF + "\u001a"));
        System.setProperty("atcmd.cmgf", "1");
        assertMatches("(?s).*\\+CMT: \"\\+15550100\",\".*\"\nHallo\n", send("AT+CMGS=\"+15550100\"", "Hallo\u001a"));
    }
}
