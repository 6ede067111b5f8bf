// Stand-in for the AT command host's SMS library: the SMS settings that the host's own +CMGF,
// +CPMS, +CSMP, +CSDH, +CMMS, +CNMI and +CSCB hold (+CMGF and +CPMS from the settings atcmd.cmgf,
// atcmd.mem1 and atcmd.mem2), the message body typed at the terminal, the message stores (ME is
// content://sms, SM the SIM stand-in's store), the profiles and per-message CSMP values in
// AtCmdSettingsProvider, and the phone's radio: it numbers each message reference and reports each
// part sent, and a message to the phone's own number (setting atcmd.number) comes back as an
// incoming SMS. Storage results are -1 for success, else the +CMS ERROR number.
package com.motorola.atcmd.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.motorola.atcmd.plugin.AtCmdSettingsProvider;
import com.motorola.atcmd.plugin.AtCmdSettingsProvider.CsasCresSettingsColumns;
import com.motorola.atcmd.plugin.AtCmdSettingsProvider.SmsCsmpSettingsColumns;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtSmsUtil {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri CSMP_URI = Uri.withAppendedPath(AtCmdSettingsProvider.CONTENT_URI,
            AtCmdSettingsProvider.CSMP_DATABASE_TABLE);
    private static final Uri PROFILE_URI = Uri.withAppendedPath(AtCmdSettingsProvider.CONTENT_URI,
            AtCmdSettingsProvider.CSAS_CRES_DATABASE_TABLE);
    private static final int ME_CAPACITY = 255;
    private static final int OK = -1;
    private static final int INVALID_INDEX = 321;
    private static final int INVALID_PDU = 304;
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

        /** A received message as SMS-DELIVER, any other as SMS-SUBMIT with its own CSMP values. */
        public byte[] getEncodePdu(ModemBase mb) {
            return type == 1 ? deliverPdu(address, body, date) : submitPdu(address, body, messageCsmp(mb, id));
        }

        public int getEncodeMessagePduLength(ModemBase mb) {
            return tpduLength(getEncodePdu(mb));
        }
    }

    public static class SmsMessageOnSM {
        public int index_on_sim;
        public int status;
        public String address;
        public long date;
        public String body;

        public byte[] getEncodePdu(ModemBase mb) {
            return status == 1 || status == 3 ? deliverPdu(address, body, date) : submitPdu(address, body, null);
        }

        public int getEncodeMessagePduLength(ModemBase mb) {
            return tpduLength(getEncodePdu(mb));
        }
    }

    private CSMP mCsmp = new CSMP(17, 167, 0, 0);
    private CNMI mCnmi = new CNMI(0, 0, 0, 0, 0);
    private CSCB mCscb = new CSCB();
    private int mCsdhShowMode = 0;
    private int mCmms = 0;
    private String mInputMessageBody = "";
    private int mReference = 0;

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

    /** Saves the profile under its number, in place of one saved there before. */
    public void setCsasCresProfile(ModemBase mb, CsasCresProfile profile) {
        ContentValues values = new ContentValues();
        values.put(CsasCresSettingsColumns.PROFILE_ID, profile.profile_id);
        values.put(CsasCresSettingsColumns.CSCA, profile.csca);
        values.put(CsasCresSettingsColumns.CSMP_FO, profile.csmp.fo);
        values.put(CsasCresSettingsColumns.CSMP_VP, profile.csmp.vp);
        values.put(CsasCresSettingsColumns.CSMP_PID, profile.csmp.pid);
        values.put(CsasCresSettingsColumns.CSMP_DCS, profile.csmp.dcs);
        values.put(CsasCresSettingsColumns.CSCB_MODE, profile.cscb.mode);
        values.put(CsasCresSettingsColumns.CSCB_MIDS, profile.cscb.mids);
        values.put(CsasCresSettingsColumns.CSCB_DCSS, profile.cscb.dcss);
        // The provider updates only the CSMP table, so each save adds a row: the newest one under a
        // number is the profile that getCsasCresProfile reads.
        mb.contentReslv.insert(PROFILE_URI, values);
    }

    /** The profile saved under the number, or null. */
    public CsasCresProfile getCsasCresProfile(ModemBase mb, int profileId) {
        Cursor c = mb.contentReslv.query(PROFILE_URI, null, CsasCresSettingsColumns.PROFILE_ID + "=?",
                new String[] {String.valueOf(profileId)}, CsasCresSettingsColumns._ID + " DESC");
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            CsasCresProfile profile = new CsasCresProfile();
            profile.profile_id = profileId;
            profile.csca = c.getString(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSCA));
            profile.csmp = new CSMP(c.getInt(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSMP_FO)),
                    c.getInt(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSMP_VP)),
                    c.getInt(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSMP_PID)),
                    c.getInt(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSMP_DCS)));
            profile.cscb = new CSCB();
            profile.cscb.mode = c.getInt(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSCB_MODE));
            profile.cscb.mids = c.getString(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSCB_MIDS));
            profile.cscb.dcss = c.getString(c.getColumnIndexOrThrow(CsasCresSettingsColumns.CSCB_DCSS));
            return profile;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The CSMP values that a message stored from text mode keeps, or null. */
    static CSMP messageCsmp(ModemBase mb, int smsId) {
        Cursor c = mb.contentReslv.query(CSMP_URI, null, SmsCsmpSettingsColumns.SMS_ID + "=?",
                new String[] {String.valueOf(smsId)}, null);
        try {
            return c == null || !c.moveToFirst() ? null : new CSMP(
                    c.getInt(c.getColumnIndexOrThrow(SmsCsmpSettingsColumns.CSMP_FO)),
                    c.getInt(c.getColumnIndexOrThrow(SmsCsmpSettingsColumns.CSMP_VP)), 0,
                    c.getInt(c.getColumnIndexOrThrow(SmsCsmpSettingsColumns.CSMP_DCS)));
        } finally {
            if (c != null) {
                c.close();
            }
        }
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
        if (capacity.name.equals("\"SM\"")) {
            synchronized (mb.simCardService) {
                capacity.used = mb.simCardService.getMessages().size();
            }
            capacity.total = mb.simCardService.messageCapacity;
        } else {
            capacity.used = getAllMessagesFromME(mb, 4).size();
            capacity.total = ME_CAPACITY;
        }
        return OK;
    }

    private static SmsMessageOnME meMessage(Cursor c) {
        SmsMessageOnME message = new SmsMessageOnME();
        message.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        message.type = c.getInt(c.getColumnIndexOrThrow("type"));
        message.read = c.getInt(c.getColumnIndexOrThrow("read"));
        message.address = c.getString(c.getColumnIndexOrThrow("address"));
        message.date = c.getLong(c.getColumnIndexOrThrow("date"));
        message.body = c.getString(c.getColumnIndexOrThrow("body"));
        return message;
    }

    /** stat: 0 received unread, 1 received read, 2 stored unsent, 3 stored sent, 4 all, 5 all (headers only). */
    public ArrayList<SmsMessageOnME> getAllMessagesFromME(ModemBase mb, int stat) {
        String[] selections = {"type = 1 AND read = 0", "type = 1 AND read = 1", "type NOT IN (1, 2)", "type = 2", null, null};
        ArrayList<SmsMessageOnME> messages = new ArrayList<SmsMessageOnME>();
        Cursor c = mb.contentReslv.query(SMS_URI, null, selections[stat], null, "_id ASC");
        while (c != null && c.moveToNext()) {
            messages.add(meMessage(c));
        }
        if (c != null) {
            c.close();
        }
        return messages;
    }

    public int readMessageFromME(ModemBase mb, int index, SmsMessageOnME message) {
        Cursor c = mb.contentReslv.query(ContentUris.withAppendedId(SMS_URI, index), null, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return INVALID_INDEX;
            }
            SmsMessageOnME read = meMessage(c);
            message.id = read.id;
            message.type = read.type;
            message.read = read.read;
            message.address = read.address;
            message.date = read.date;
            message.body = read.body;
            return OK;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int updateSmsOnME(ModemBase mb, int id, ContentValues values) {
        return mb.contentReslv.update(ContentUris.withAppendedId(SMS_URI, id), values, null, null) > 0
                ? OK : INVALID_INDEX;
    }

    public int deleteMessageFromME(ModemBase mb, int index) {
        int deleted = mb.contentReslv.delete(ContentUris.withAppendedId(SMS_URI, index), null, null);
        // the provider drops the CSMP values of messages that are gone
        mb.contentReslv.delete(CSMP_URI, null, null);
        return deleted > 0 ? OK : INVALID_INDEX;
    }

    public int deleteAllMessageOnME(ModemBase mb) {
        mb.contentReslv.delete(SMS_URI, null, null);
        mb.contentReslv.delete(CSMP_URI, null, null);
        return OK;
    }

    public int getAllSmsIndexsFromME(ModemBase mb, ArrayList<Integer> indexes) {
        for (SmsMessageOnME message : getAllMessagesFromME(mb, 4)) {
            indexes.add(message.id);
        }
        return OK;
    }

    private static SmsMessageOnSM simMessage(int index, ContentValues record) {
        SmsMessageOnSM message = new SmsMessageOnSM();
        message.index_on_sim = index;
        message.status = record.getAsInteger("status");
        message.address = record.getAsString("address");
        message.date = record.getAsLong("date");
        message.body = record.getAsString("body");
        return message;
    }

    /** stat as for ME; on the SIM, status 3 is unread, 1 read, 7 unsent and 5 sent. */
    public ArrayList<SmsMessageOnSM> getAllMessagesFromSM(ModemBase mb, int stat) {
        int[] statuses = {3, 1, 7, 5};
        ArrayList<SmsMessageOnSM> messages = new ArrayList<SmsMessageOnSM>();
        synchronized (mb.simCardService) {
            for (Map.Entry<Integer, ContentValues> entry : mb.simCardService.getMessages().entrySet()) {
                if (stat >= 4 || entry.getValue().getAsInteger("status") == statuses[stat]) {
                    messages.add(simMessage(entry.getKey(), entry.getValue()));
                }
            }
        }
        return messages;
    }

    public int readMessageFromSM(ModemBase mb, int index, SmsMessageOnSM message) {
        synchronized (mb.simCardService) {
            ContentValues record = mb.simCardService.getMessages().get(index);
            if (record == null) {
                return INVALID_INDEX;
            }
            SmsMessageOnSM read = simMessage(index, record);
            message.index_on_sim = index;
            message.status = read.status;
            message.address = read.address;
            message.date = read.date;
            message.body = read.body;
            return OK;
        }
    }

    public int updateSmsOnSM(ModemBase mb, int index, ContentValues values) {
        synchronized (mb.simCardService) {
            ContentValues record = mb.simCardService.getMessages().get(index);
            if (record == null) {
                return INVALID_INDEX;
            }
            record.putAll(values);
            return OK;
        }
    }

    public int deleteMessageFromSM(ModemBase mb, int index) {
        synchronized (mb.simCardService) {
            return mb.simCardService.getMessages().remove(index) != null ? OK : INVALID_INDEX;
        }
    }

    public int deleteAllMessageOnSM(ModemBase mb) {
        synchronized (mb.simCardService) {
            mb.simCardService.getMessages().clear();
        }
        return OK;
    }

    public int getAllSmsIndexsFromSM(ModemBase mb, ArrayList<Integer> indexes) {
        synchronized (mb.simCardService) {
            indexes.addAll(mb.simCardService.getMessages().keySet());
        }
        return OK;
    }

    /** Sends an SMS-SUBMIT PDU (with its SMSC part), keeping it in ME as sent. */
    public int sendPduMessage(ModemBase mb, byte[] pdu, String cmdName) {
        com.android.internal.telephony.gsm.SmsMessage message =
            com.android.internal.telephony.gsm.SmsMessage.createFromPdu(pdu);
        if (message == null || message.getRecipientAddress() == null) {
            return INVALID_PDU;
        }
        return send(mb, message.getRecipientAddress(), message.getMessageBody(), null, cmdName);
    }

    /** Sends a text, keeping it in ME as sent with the CSMP values in force. */
    public int sendTextMessage(ModemBase mb, String destination, String sc, String body, String cmdName) {
        return send(mb, destination, body, mCsmp, cmdName);
    }

    /** Sends a stored message, to address or else to its own address. */
    public int sendMessageFromMem(ModemBase mb, String mem, int index, String address, String cmdName) {
        if (mem.equals("\"SM\"")) {
            SmsMessageOnSM message = new SmsMessageOnSM();
            int error = readMessageFromSM(mb, index, message);
            return error != OK ? error : send(mb, address != null ? address : message.address, message.body,
                    null, cmdName);
        }
        SmsMessageOnME message = new SmsMessageOnME();
        int error = readMessageFromME(mb, index, message);
        if (error == OK) {
            radio(mb, ContentUris.withAppendedId(SMS_URI, index), address != null ? address : message.address,
                    message.body, messageCsmp(mb, index), cmdName);
        }
        return error;
    }

    private int send(ModemBase mb, String destination, String body, CSMP csmp, String cmdName) {
        ContentValues values = new ContentValues();
        values.put("address", destination);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("type", 2);
        Uri uri = mb.contentReslv.insert(SMS_URI, values);
        if (csmp != null) {
            ContentValues kept = new ContentValues();
            kept.put(SmsCsmpSettingsColumns.SMS_ID, ContentUris.parseId(uri));
            kept.put(SmsCsmpSettingsColumns.CSMP_FO, csmp.fo);
            kept.put(SmsCsmpSettingsColumns.CSMP_VP, csmp.vp);
            kept.put(SmsCsmpSettingsColumns.CSMP_DCS, csmp.dcs);
            mb.contentReslv.insert(CSMP_URI, kept);
        }
        radio(mb, uri, destination, body, csmp, cmdName);
        return OK;
    }

    /**
     * The phone's radio: each part in its CSMP coding gets the next reference and its
     * MESSAGE_SENT; a message to the phone's own number then comes back, with every part's PDU.
     */
    private void radio(ModemBase mb, Uri uri, String destination, String body, CSMP csmp, String cmdName) {
        reportSent(mb, uri, cmdName, 1, parts(body, csmp == null ? 0 : csmp.dcs & 0x0C).size());
        String own = System.getProperty("atcmd.number", "+15550100");
        if (PhoneNumberUtils.compare(destination, own)) {
            long now = System.currentTimeMillis();
            Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
            received.putExtra("pdus", (Object[]) deliverPdus(own, body, now));
            received.putExtra("format", SmsMessage.FORMAT_3GPP);
            mb.appcontext.sendBroadcast(received);
            ContentValues values = new ContentValues();
            values.put("address", own);
            values.put("body", body);
            values.put("date", now);
            values.put("read", 0);
            values.put("type", 1);
            Intent stored = new Intent("android.provider.Telephony.SMS_RECEIVED_STORED");
            stored.putExtra("uri", mb.contentReslv.insert(SMS_URI, values).toString());
            mb.appcontext.sendBroadcast(stored);
        }
    }

    /** This part's MESSAGE_SENT; once its receivers are done, the next part's. */
    private void reportSent(final ModemBase mb, final Uri uri, final String cmdName, final int part, final int parts) {
        Intent sent = new Intent("com.mot.atcmd.Sms.MESSAGE_SENT");
        sent.setDataAndType(uri, mb.contentReslv.getType(uri));
        sent.putExtra("SendCmdName", cmdName);
        sent.putExtra("IsLastPackageOfSMS", part == parts ? "yes" : "no");
        sent.putExtra("refNumber", mReference);
        mReference = (mReference + 1) % 256;
        BroadcastReceiver next = part == parts ? null : new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reportSent(mb, uri, cmdName, part + 1, parts);
            }
        };
        mb.appcontext.sendOrderedBroadcast(sent, null, next, null, Activity.RESULT_OK, null, null);
    }

    /** A PDU with an empty SMSC part. */
    private static byte[] withSmsc(byte[] tpdu) {
        byte[] whole = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, whole, 1, tpdu.length);
        return whole;
    }

    /**
     * The SMS-SUBMIT TPDU of each part of the text: coding 0 GSM 7-bit (or UCS2 where it must),
     * 4 8-bit, 8 UCS2.
     */
    private static byte[][] submitTpdus(String to, String body, int coding) {
        ArrayList<String> parts = parts(body, coding);
        byte[][] tpdus = new byte[parts.size()][];
        for (int i = 0; i < tpdus.length; i++) {
            // 3GPP TS 23.040 concatenation element: reference, number of parts, this part's number
            byte[] header = tpdus.length == 1 ? null
                    : new byte[] {0, 3, (byte) body.hashCode(), (byte) tpdus.length, (byte) (i + 1)};
            byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getSubmitPdu(null, to,
                    coding == 4 ? "" : parts.get(i), false, header,
                    coding == 8 ? SmsMessage.ENCODING_16BIT : SmsMessage.ENCODING_7BIT, 0, 0).encodedMessage;
            if (coding == 4) {
                // the header's octets stay; the text follows as octets, counted in octets
                int udl = 6 + (tpdu[2] + 1) / 2;
                int kept = header == null ? 0 : header.length + 1;
                byte[] data = parts.get(i).getBytes(StandardCharsets.ISO_8859_1);
                tpdu = Arrays.copyOf(tpdu, udl + 1 + kept + data.length);
                tpdu[udl] = (byte) (kept + data.length);
                System.arraycopy(data, 0, tpdu, udl + 1 + kept, data.length);
            }
            tpdus[i] = tpdu;
        }
        return tpdus;
    }

    /**
     * The parts of a text: with coding 4, 140 octets, or 134 beside the concatenation header; with 8,
     * 70 UCS2 characters, or 67; else as SmsMessage.fragmentText splits it.
     */
    private static ArrayList<String> parts(String body, int coding) {
        if (coding != 4 && coding != 8) {
            return SmsMessage.fragmentText(body);
        }
        int size = body.length() <= 140 * 4 / coding ? 140 * 4 / coding : 134 * 4 / coding;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i == 0 || i < body.length(); i += size) {
            parts.add(body.substring(i, Math.min(body.length(), i + size)));
        }
        return parts;
    }

    /** SMS-DELIVER PDUs: the sender and time, then each part's coding and user data. */
    static byte[][] deliverPdus(String from, String body, long date) {
        byte[][] pdus = submitTpdus(from, body, 0);
        for (int i = 0; i < pdus.length; i++) {
            byte[] head = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, "", date)
                    .encodedMessage;
            int dcs = 5 + (pdus[i][2] + 1) / 2;
            byte[] tpdu = Arrays.copyOf(head, head.length + pdus[i].length - dcs - 2);
            tpdu[0] |= pdus[i][0] & 0x40;  // user data header indicator
            tpdu[head.length - 9] = pdus[i][dcs];  // before the time stamp's 7 octets and the data length
            System.arraycopy(pdus[i], dcs + 1, tpdu, head.length - 1, pdus[i].length - dcs - 1);
            pdus[i] = withSmsc(tpdu);
        }
        return pdus;
    }

    /** A received message's first part. */
    static byte[] deliverPdu(String from, String body, long date) {
        return deliverPdus(from, body, date)[0];
    }

    /** The first part's SMS-SUBMIT; with CSMP values, their first octet, validity period and coding scheme. */
    static byte[] submitPdu(String to, String body, CSMP csmp) {
        byte[] tpdu = submitTpdus(to, body, csmp == null ? 0 : csmp.dcs & 0x0C)[0];
        if (csmp != null) {
            int dcs = 5 + (tpdu[2] + 1) / 2;  // first octet, reference, address length, type, digits, PID
            tpdu[0] = (byte) (csmp.fo | tpdu[0] & 0x40);
            tpdu[dcs] |= (byte) csmp.dcs;  // a part that went to UCS2 keeps its coding bits
            if ((csmp.fo & 0x18) == 0x10) {
                byte[] withVp = new byte[tpdu.length + 1];
                System.arraycopy(tpdu, 0, withVp, 0, dcs + 1);
                withVp[dcs + 1] = (byte) csmp.vp;
                System.arraycopy(tpdu, dcs + 1, withVp, dcs + 2, tpdu.length - dcs - 1);
                tpdu = withVp;
            }
        }
        return withSmsc(tpdu);
    }

    /** The length of a PDU without its SMSC part. */
    static int tpduLength(byte[] pdu) {
        return pdu.length - (pdu[0] & 0xFF) - 1;
    }

    public String SmsPdubyte2HexStr(byte[] pdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pdu) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public byte[] smsPduHexStr2Byte(String hex) {
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** 3GPP TS 27.005 time stamp: yy/MM/dd,hh:mm:ss+zz, zz in quarters of an hour. */
    public String timeStampFormat(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int quarters = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000);
        return String.format("%02d/%02d/%02d,%02d:%02d:%02d%+03d", c.get(Calendar.YEAR) % 100,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), quarters);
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
