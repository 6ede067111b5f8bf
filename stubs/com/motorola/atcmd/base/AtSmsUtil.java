// Stand-in for the AT command host's SMS library: the SMS settings that the host's own +CMGF,
// +CPMS, +CSMP, +CSDH, +CMMS, +CNMI and +CSCB hold, the message body typed at the terminal, the
// message stores and the radio.
package com.motorola.atcmd.base;

import android.content.ContentValues;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtSmsUtil {
    private static AtSmsUtil sInstance;

    public static class CSMP {
        public int fo;
        public int vp;
        public int pid;
        public int dcs;

        public CSMP(int fo, int vp, int pid, int dcs) {
            this.fo = fo;
            this.vp = vp;
            this.pid = pid;
            this.dcs = dcs;
        }
    }

    public static class CNMI {
        public int mode;
        public int mt;
        public int bm;
        public int ds;
        public int bfr;

        public CNMI(int mode, int mt, int bm, int ds, int bfr) {
            this.mode = mode;
            this.mt = mt;
            this.bm = bm;
            this.ds = ds;
            this.bfr = bfr;
        }
    }

    public static class CSCB {
        public int mode;
        public String mids = "";
        public String dcss = "";
    }

    public static class CsasCresProfile {
        public int profile_id;
        public String csca;
        public CSMP csmp;
        public CSCB cscb;
    }

    public static class SmsStorageCapacity {
        public final String name;
        public int used;
        public int total;

        public SmsStorageCapacity(String name) {
            this.name = name;
        }
    }

    public static class SmsMessageOnME {
        public int id;
        public int type;
        public int read;
        public String address;
        public long date;
        public String body;

        public byte[] getEncodePdu(ModemBase mb) {
            throw new UnsupportedOperationException("SMS PDU encoding");
        }

        public int getEncodeMessagePduLength(ModemBase mb) {
            throw new UnsupportedOperationException("SMS PDU encoding");
        }
    }

    public static class SmsMessageOnSM {
        public int index_on_sim;
        public int status;
        public String address;
        public long date;
        public String body;

        public byte[] getEncodePdu(ModemBase mb) {
            throw new UnsupportedOperationException("SMS PDU encoding");
        }

        public int getEncodeMessagePduLength(ModemBase mb) {
            throw new UnsupportedOperationException("SMS PDU encoding");
        }
    }

    private CSMP mCsmp = new CSMP(17, 167, 0, 0);
    private CNMI mCnmi = new CNMI(0, 0, 0, 0, 0);
    private CSCB mCscb = new CSCB();
    private int mCsdhShowMode = 0;
    private int mCmms = 0;
    private String mInputMessageBody = "";

    public static synchronized AtSmsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AtSmsUtil();
        }
        return sInstance;
    }

    /** 0 PDU mode, 1 text mode: the setting atcmd.cmgf. */
    public int getSmsFormatType() {
        return Integer.getInteger("atcmd.cmgf", 0);
    }

    /** "ME" or "SM", quotes included, for storage 1 or 2 (settings atcmd.mem1, atcmd.mem2). */
    public String getSmsMessageStorageName(int which) {
        return "\"" + System.getProperty("atcmd.mem" + which, "ME") + "\"";
    }

    public CSMP getCSMPconfig() {
        return mCsmp;
    }

    public void updateCSMPconfig(ModemBase mb, CSMP csmp) {
        mCsmp = csmp;
    }

    public int getCsdhShowMode() {
        return mCsdhShowMode;
    }

    public void setCsdhShowMode(int mode) {
        mCsdhShowMode = mode;
    }

    public int getCMMSvalue() {
        return mCmms;
    }

    public void setCMMSvalue(ModemBase mb, int value) {
        mCmms = value;
    }

    /** A copy of the +CNMI settings: they change only through updateCNMIconfig. */
    public CNMI getCNMIconfig() {
        return new CNMI(mCnmi.mode, mCnmi.mt, mCnmi.bm, mCnmi.ds, mCnmi.bfr);
    }

    public void updateCNMIconfig(CNMI cnmi) {
        mCnmi = new CNMI(cnmi.mode, cnmi.mt, cnmi.bm, cnmi.ds, cnmi.bfr);
    }

    public CSCB getCSCBconfig() {
        return mCscb;
    }

    public void updateCSCBconfig(CSCB cscb) {
        mCscb = cscb;
    }

    public void setCsasCresProfile(ModemBase mb, CsasCresProfile profile) {
        throw new UnsupportedOperationException("SMS profiles");
    }

    public CsasCresProfile getCsasCresProfile(ModemBase mb, int id) {
        throw new UnsupportedOperationException("SMS profiles");
    }

    public void initInputMessageBody() {
        mInputMessageBody = "";
    }

    /** The host stores here what the terminal typed up to Ctrl-Z. */
    void setInputMessageBody(String body) {
        mInputMessageBody = body;
    }

    public String getInputMessageBody() {
        return mInputMessageBody;
    }

    public int getSmsMessageStorageCapacity(ModemBase mb, SmsStorageCapacity capacity) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public ArrayList<SmsMessageOnME> getAllMessagesFromME(ModemBase mb, int stat) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public ArrayList<SmsMessageOnSM> getAllMessagesFromSM(ModemBase mb, int stat) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int readMessageFromME(ModemBase mb, int index, SmsMessageOnME message) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int readMessageFromSM(ModemBase mb, int index, SmsMessageOnSM message) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int updateSmsOnME(ModemBase mb, int id, ContentValues values) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int updateSmsOnSM(ModemBase mb, int index, ContentValues values) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int deleteMessageFromME(ModemBase mb, int index) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int deleteMessageFromSM(ModemBase mb, int index) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int deleteAllMessageOnME(ModemBase mb) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int deleteAllMessageOnSM(ModemBase mb) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int getAllSmsIndexsFromME(ModemBase mb, ArrayList<Integer> indexes) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int getAllSmsIndexsFromSM(ModemBase mb, ArrayList<Integer> indexes) {
        throw new UnsupportedOperationException("SMS stores");
    }

    public int sendPduMessage(ModemBase mb, byte[] pdu, String cmdName) {
        throw new UnsupportedOperationException("SMS radio");
    }

    public int sendTextMessage(ModemBase mb, String destination, String sc, String body, String cmdName) {
        throw new UnsupportedOperationException("SMS radio");
    }

    public int sendMessageFromMem(ModemBase mb, String mem, int index, String address, String cmdName) {
        throw new UnsupportedOperationException("SMS radio");
    }

    public String SmsPdubyte2HexStr(byte[] pdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pdu) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public byte[] smsPduHexStr2Byte(String hex) {
        throw new UnsupportedOperationException("SMS PDU encoding");
    }

    public String timeStampFormat(long time) {
        throw new UnsupportedOperationException("SMS PDU encoding");
    }

    /**
     * A text-mode cell broadcast, "+CBM: <sn>,<mid>,<dcs>,<page>,<pages>" and its text on the next
     * line, as the hex of its 88-octet PDU (3GPP TS 23.041); null unless the text is in the GSM
     * default alphabet.
     */
    public String parseCellBroadcaseMessageText2PDU(String text) {
        Matcher m = Pattern.compile("\\+CBM: (\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\r\n(.*)", Pattern.DOTALL)
                .matcher(text);
        if (!m.matches() || (Integer.parseInt(m.group(3)) & 0xF0) != 0 || m.group(6).length() > 93) {
            return null;
        }
        StringBuilder content = new StringBuilder(m.group(6));
        while (content.length() < 93) {
            content.append('\r');
        }
        byte[] septets;
        try {
            septets = GsmAlphabet.stringToGsm7BitPacked(content.toString());
        } catch (EncodeException e) {
            return null;
        }
        int sn = Integer.parseInt(m.group(1));
        int mid = Integer.parseInt(m.group(2));
        byte[] pdu = new byte[88];
        pdu[0] = (byte) (sn >> 8);
        pdu[1] = (byte) sn;
        pdu[2] = (byte) (mid >> 8);
        pdu[3] = (byte) mid;
        pdu[4] = (byte) Integer.parseInt(m.group(3));
        pdu[5] = (byte) ((Integer.parseInt(m.group(4)) << 4) | Integer.parseInt(m.group(5)));
        System.arraycopy(septets, 1, pdu, 6, 82);
        return SmsPdubyte2HexStr(pdu);
    }
}
