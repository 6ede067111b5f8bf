/*
 * Answers the +MMGL AT command by listing the short messages held in the storage currently
 * selected as mem1, either the phone store named "ME" or any other named store, which is read
 * through getAllMessagesFromSM. The constructor registers the handler with the modem's AT parser.
 * A set command passes its argument through parse, which turns it into an SmsStatus according to
 * the current SMS format. handleSetCommand then uses that status both as the filter for
 * AtSmsUtil's list query and to pick the response layout. PDU mode emits numeric status and
 * hex-encoded PDUs, text mode emits quoted status names, addresses and bodies, and
 * handleTestCommand reports the accepted values for whichever format is active.
 */
package com.motorola.atcmd.plugin.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 *
 *  NOTE:
 *
 *  * +MMGL lists the messages of the current mem1 storage (ME or SIM),
 *    in PDU or text format depending on the current SMS format.
 *
 */
public class AtMMGL extends AtCommandHandler {
	/**
	 * Key under which the constructor registers this handler with the AT parser; the response
	 * lines spell out the prefix as the literal "+MMGL: " instead of using this constant, so
	 * renaming it does not change the output.
	 */
	private static final String CMDNAME = "+MMGL";

    /**
     * Status names carry their surrounding double quotes because they are matched against the raw
     * argument text in parse and echoed verbatim by handleTestCommand; an argument such as REC
     * READ without quotes matches none of them.
     */
    private static final String REC_UNREAD_STRING       = "\"REC UNREAD\"";
    private static final String REC_READ_STRING         = "\"REC READ\"";
    private static final String STO_UNSENT_STRING       = "\"STO UNSENT\"";
    private static final String STO_SENT_STRING         = "\"STO SENT\"";
    private static final String ALL_STRING              = "\"ALL\"";
    private static final String HEADER_ONLY_STRING      = "\"HEADER ONLY\"";
    /**
     * Description given to any SmsStatus built from an unmatched string or an out-of-range code;
     * it is not part of the argument pattern, so it can only arise inside SmsStatus.
     */
    private static final String UNKNOWN_STRING          = "\"UNKNOW\"";

    /**
     * Numeric status codes accepted in PDU mode; parse maps the digit argument straight onto them
     * with Integer.parseInt, and handleSetCommand passes the same value unchanged as the filter to
     * getAllMessagesFromME and getAllMessagesFromSM, so renumbering them changes what those
     * queries receive.
     */
    private static final int REC_UNREAD                 = 0;
    private static final int REC_READ                   = 1;
    private static final int STO_UNSENT                 = 2;
    private static final int STO_SENT                   = 3;
    private static final int ALL                        = 4;
    private static final int HEADER_ONLY                = 5;
    /**
     * Sentinel for an unrecognised status; handleSetCommand has no case for it, so it falls to a
     * default branch and yields CMS error 500.
     */
    private static final int UNKNOWN                    = -1;

    /**
     * Compared with getSmsFormatType(); any other value sends parse, handleSetCommand and
     * handleTestCommand into their default branches.
     */
    private static final int SMS_PDU_MODE = 0;
    private static final int SMS_TEXT_MODE = 1;

    /**
     * Helper fetched once per handler through getInstance and used for the format type, the
     * storage name, the message queries and the hex conversion.
     */
    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();

    /**
     * Keeps a status code and its quoted name in step: each setter takes one form and derives the
     * other, and an unknown input collapses both to UNKNOWN and UNKNOWN_STRING.
     */
    private class SmsStatus {
        private int mStatus;
        private String mStatus_Description;

        /**
         * Default state used by parse when the argument does not fit the active format: code -1
         * with UNKNOWN_STRING as its description.
         */
        SmsStatus () {
            mStatus = UNKNOWN;
            mStatus_Description = toString(mStatus);
        }

        /**
         * mStatus is assigned before toString runs because toString's default branch overwrites it
         * with UNKNOWN; for example new SmsStatus(9) ends as -1 with UNKNOWN_STRING.
         */
        SmsStatus (int value) {
            mStatus = value;
            mStatus_Description = toString(value);
        }

        /**
         * The description is stored first so that toIntValue can replace it with UNKNOWN_STRING
         * when it matches no known name; for example an unquoted REC READ ends as -1 with
         * UNKNOWN_STRING.
         */
        SmsStatus (String description) {
            mStatus_Description = description;
            mStatus = toIntValue(mStatus_Description);
        }

        String getString() {
            return mStatus_Description;
        }

        int getIntValue() {
            return mStatus;
        }

        /**
         * Same ordering as the int constructor: the value is written first so an out-of-range code
         * is reset to UNKNOWN by toString; parse calls this only with 0 to 5, each of which maps
         * to a named status.
         */
        void set(int value) {
            mStatus = value;
            mStatus_Description = toString(value);
        }

        /**
         * Used by parse in text mode with an argument that already matched one of the six quoted
         * names, so the lookup there yields 0 to 5; a null string would throw NullPointerException
         * at toIntValue's first equals call.
         */
        void set(String str) {
            mStatus_Description = str;
            mStatus = toIntValue(mStatus_Description);
        }

        /**
         * Compares against each quoted name by exact, case-sensitive equality; as a side effect an
         * unmatched string replaces the stored description with UNKNOWN_STRING, which is why
         * callers assign the description before calling it.
         */
        private int toIntValue(String decription) {
            int IntStatus = UNKNOWN;

            if (decription.equals(REC_UNREAD_STRING)) {
                IntStatus = REC_UNREAD;
            } else if (decription.equals(REC_READ_STRING)) {
                IntStatus = REC_READ;
            } else if (decription.equals(STO_UNSENT_STRING)) {
                IntStatus = STO_UNSENT;
            } else if (decription.equals(STO_SENT_STRING)) {
                IntStatus = STO_SENT;
            } else if (decription.equals(ALL_STRING)) {
                IntStatus = ALL;
            } else if (decription.equals(HEADER_ONLY_STRING)) {
                IntStatus = HEADER_ONLY;
            } else {
                mStatus_Description = UNKNOWN_STRING;
            }

            return IntStatus;
        }

        /**
         * Reverse lookup from code to quoted name; besides returning UNKNOWN_STRING for anything
         * outside 0 to 5, its default branch also resets mStatus, so it must run after mStatus is
         * assigned.
         */
        private String toString(int value) {
            String StrStatus = UNKNOWN_STRING;

            switch (value) {
                case REC_UNREAD:
                    StrStatus = REC_UNREAD_STRING;
                    break;
                case REC_READ:
                    StrStatus = REC_READ_STRING;
                    break;
                case STO_UNSENT:
                    StrStatus = STO_UNSENT_STRING;
                    break;
                case STO_SENT:
                    StrStatus = STO_SENT_STRING;
                    break;
                case ALL:
                    StrStatus = ALL_STRING;
                    break;
                case HEADER_ONLY:
                    StrStatus = HEADER_ONLY_STRING;
                    break;
                default:
                    mStatus = UNKNOWN;
                    break;
            }

            return StrStatus;
        }
    }
    /**
     * Sets the accepted argument pattern and registers +MMGL with the parser.
     ******************************************************************/
    public AtMMGL(ModemBase mb) {
        super(mb);

        // The pattern lists both the digit forms and the quoted names whatever the current format;
        // a quoted name sent while PDU mode is active still fits it, but parse then turns it into
        // UNKNOWN and the command ends in CMS error 500.
        mArgRegularExpr = "0|1|2|3|4|5|" +
                          REC_UNREAD_STRING + "|" +
                          REC_READ_STRING + "|" +
                          STO_UNSENT_STRING + "|" +
                          STO_SENT_STRING + "|" +
                          ALL_STRING + "|" +
                          HEADER_ONLY_STRING;

        // Registration happens inside the constructor, so creating the handler also registers it
        // under CMDNAME with the modem's parser.
        modembase.getAtParser().register(CMDNAME, this);
    }

    /**
     * Reads only args[0], so at least one argument must be present, and judges it against the
     * format active at call time: digits are accepted only in PDU mode and quoted names only in
     * text mode. For example "3" in PDU mode yields STO_SENT, while "3" in text mode stays
     * UNKNOWN.
     */
    private SmsStatus parse (Object[] args) {
        // Starting from UNKNOWN means any argument rejected below, or any unhandled format,
        // reaches a default branch in handleSetCommand.
        SmsStatus Status = new SmsStatus ();
        switch (mSmsUtilApi.getSmsFormatType()) {
        case SMS_PDU_MODE:
            // matches needs the whole string to fit, so values like "05" or "6" are rejected and
            // parseInt only ever sees a single digit from 0 to 5, which it cannot fail on.
            if (args[0].toString().matches("0|1|2|3|4|5"))
                Status.set(Integer.parseInt(args[0].toString()));
            break;
        case SMS_TEXT_MODE:
            // Same alternatives as the quoted part of the argument pattern, quotes included; the
            // names contain no regex metacharacters, so they match literally.
            if (args[0].toString().matches(REC_UNREAD_STRING + "|" +
                                           REC_READ_STRING + "|" +
                                           STO_UNSENT_STRING + "|" +
                                           STO_SENT_STRING + "|" +
                                           ALL_STRING + "|" +
                                           HEADER_ONLY_STRING))
                Status.set(args[0].toString());
            break;
        // Any other format code leaves the default UNKNOWN status in place.
        default:
            break;
        }
        return Status;
    }

    /**
     * Handles the set form of +MMGL: reads the mem1 name, then dispatches on format and on the
     * parsed status. Each listing branch starts from result code 0 and appends one response entry
     * per message returned by the matching AtSmsUtil query; an UNKNOWN status, an unrecognised
     * format or a missing mem1 gives CMS error 500.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        SmsStatus stat = parse(args);
        // Storage index 1 selects mem1; its value is compared below against the quoted literal
        // "ME", and any other non-null name, for example a quoted SM, is read through the SIM
        // query.
        String mem1 = mSmsUtilApi.getSmsMessageStorageName(1);

        // Without a mem1 name no storage can be chosen, so the command fails with CMS error 500
        // before any message is read.
        if (mem1 == null) {
            result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,
                                                             500));
        } else {
            switch (mSmsUtilApi.getSmsFormatType()) {
            case SMS_PDU_MODE:
                // In PDU mode the status is reported as a number; for the four single-status
                // filters the number is the filter's own code written as a literal, while ALL and
                // HEADER_ONLY derive it per message.
                switch (stat.getIntValue()) {
                case REC_UNREAD:
                    // Exact match against the quoted name, so an unquoted ME or a different letter
                    // case goes to the SIM branch.
                    if (mem1.equals("\"ME\"")) {
                        // The filter code is passed through as the query's selector, and each line
                        // carries the literal 0 without checking the individual message.
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, REC_UNREAD);
                        // Result code 0 is created before the query outcome is known, so a null or
                        // empty list produces a result with that code and no entries.
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                // Each message is encoded to PDU bytes and then converted to hex
                                // text; the length field comes from a separate
                                // getEncodeMessagePduLength call rather than from pdu.length.
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                // Builds "+MMGL: <id>,0,,<length>," followed by CRLF, the hex PDU
                                // and a second CRLF; the field between the two adjacent commas
                                // stays blank in every PDU-mode line.
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + 0 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, REC_UNREAD);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                // The SIM variant reports index_on_sim instead of the ME id;
                                // otherwise the line has the same layout as in the ME branch.
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + 0 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    }
                    break;
                // REC_READ, STO_UNSENT and STO_SENT repeat the REC_UNREAD branch with their own
                // filter and the literal status 1, 2 and 3.
                case REC_READ:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, REC_READ);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + 1 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, REC_READ);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + 1 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    }
                    break;
                case STO_UNSENT:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, STO_UNSENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + 2 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, STO_UNSENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + 2 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    }
                    break;
                case STO_SENT:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, STO_SENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + 3 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, STO_SENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + 3 +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    }
                    break;
                // ALL fetches every status at once, so the status field has to be worked out for
                // each message instead of using a literal.
                case ALL:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, ALL);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                int Status;
                                // type 1 is received, type 2 is sent
                                if (SmsList.get(i).type == 1)
                                {
                                    // For a received message, read equal to 0 gives stat 0 and any
                                    // other read value gives 1.
                                    if (SmsList.get(i).read == 0)
                                        Status = 0;
                                    else
                                        Status = 1;
                                } else if (SmsList.get(i).type == 2) {
                                    // Sent messages get stat 3; a type other than 1 or 2, for
                                    // example 0, falls to the else and gets stat 2.
                                    Status = 3;
                                } else {
                                    Status = 2;
                                }
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + Status +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, ALL);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                int Status;
                                // SIM status byte to <stat>
                                switch (SmsList.get(i).status) {
                                // The SIM status byte maps 3 to 0, 1 to 1, 7 to 2 and 5 to 3; a
                                // message with status byte 5, for example, is listed as "+MMGL:
                                // <index>,3,,<length>,".
                                case 3:
                                    Status = 0;
                                    break;
                                case 1:
                                    Status = 1;
                                    break;
                                case 7:
                                    Status = 2;
                                    break;
                                case 5:
                                    Status = 3;
                                    break;
                                default:
                                    // Any other status byte abandons the whole listing: a new
                                    // result with code 4 replaces the one being filled, so entries
                                    // appended for earlier messages are not returned, and the
                                    // method exits here instead of at the final return.
                                    result = new AtCommandResult(4);
                                    return result;
                                }
                                byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + Status +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n" +
                                                   pduHexStr + "\r\n");
                            }
                        }
                    }
                    break;
                // HEADER_ONLY uses the same per-message status rules as ALL but ends each entry
                // after the length field's trailing comma and CRLF, with no PDU line.
                case HEADER_ONLY:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, HEADER_ONLY);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                int Status;
                                // type 1 is received, type 2 is sent
                                if (SmsList.get(i).type == 1)
                                {
                                    if (SmsList.get(i).read == 0)
                                        Status = 0;
                                    else
                                        Status = 1;
                                } else if (SmsList.get(i).type == 2) {
                                    Status = 3;
                                } else {
                                    Status = 2;
                                }
                                // No getEncodePdu call is made on this path; only the length is
                                // computed for each message.
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + Status +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, HEADER_ONLY);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                int Status;
                                // SIM status byte to <stat>
                                switch (SmsList.get(i).status) {
                                case 3:
                                    Status = 0;
                                    break;
                                case 1:
                                    Status = 1;
                                    break;
                                case 7:
                                    Status = 2;
                                    break;
                                case 5:
                                    Status = 3;
                                    break;
                                default:
                                    // Same early exit as in ALL: an unmapped SIM status byte
                                    // discards the partial listing.
                                    result = new AtCommandResult(4);
                                    return result;
                                }
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + Status +
                                                   "," +
                                                   "," + SmsList.get(i).getEncodeMessagePduLength(modembase) +
                                                   ",\r\n");
                            }
                        }
                    }
                    break;
                // UNKNOWN, from an argument that did not fit PDU mode, ends here.
                default:
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,
                                                                     500));
                    break;
                }
                break;
            // Text mode replaces the numeric stat with the quoted name and the length and PDU with
            // the quoted address and the message body; no PDU is encoded on this path.
            case SMS_TEXT_MODE:
                switch (stat.getIntValue()) {
                case REC_UNREAD:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, REC_UNREAD);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                // Gives +MMGL: <id>,"REC UNREAD","<address>", then CRLF, the body
                                // and CRLF; address and body are inserted by string concatenation,
                                // so a null value appears as the text null.
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   ",\"" + "REC UNREAD" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, REC_UNREAD);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   ",\"" + "REC UNREAD" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    }
                    break;
                // The remaining single-status filters follow the same pattern with their own
                // filter constant and quoted name.
                case REC_READ:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, REC_READ);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   ",\"" + "REC READ" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, REC_READ);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   ",\"" + "REC READ" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    }
                    break;
                case STO_UNSENT:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, STO_UNSENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   ",\"" + "STO UNSENT" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = new ArrayList<AtSmsUtil.SmsMessageOnSM>();
                        // Only the query's return value is used; a null return skips the loop and
                        // leaves an empty result with code 0.
                        SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, STO_UNSENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   ",\"" + "STO UNSENT" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    }
                    break;
                case STO_SENT:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, STO_SENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   ",\"" + "STO SENT" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, STO_SENT);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   ",\"" + "STO SENT" + "\"" +
                                                   ",\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    }
                    break;
                // ALL in text mode derives the quoted name per message by the same type and read
                // rules as in PDU mode.
                case ALL:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, ALL);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                String Status;
                                if (SmsList.get(i).type == 1) {
                                    if (SmsList.get(i).read == 0)
                                        Status = "\"" + "REC UNREAD" + "\"";
                                    else
                                        Status = "\"" + "REC READ" + "\"";
                                } else if (SmsList.get(i).type == 2)
                                    Status = "\"" + "STO SENT" + "\"";
                                else
                                    Status = "\"" + "STO UNSENT" + "\"";
                                // The status string already carries its quotes, so it is placed
                                // between commas without adding more.
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + Status + "," +
                                                   "\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, ALL);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                String Status;
                                // Same status byte mapping as in PDU mode, producing names instead
                                // of numbers: 3 gives REC UNREAD, 1 REC READ, 7 STO UNSENT and 5
                                // STO SENT.
                                switch (SmsList.get(i).status) {
                                case 3:
                                    Status = "\"" + "REC UNREAD" + "\"";
                                    break;
                                case 1:
                                    Status = "\"" + "REC READ" + "\"";
                                    break;
                                case 7:
                                    Status = "\"" + "STO UNSENT" + "\"";
                                    break;
                                case 5:
                                    Status = "\"" + "STO SENT" + "\"";
                                    break;
                                // An unmapped status byte again replaces the partial listing with
                                // a result of code 4 and returns at once.
                                default:
                                    result = new AtCommandResult(4);
                                    return result;
                                }
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + Status + "," +
                                                   "\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n" +
                                                   SmsList.get(i).body + "\r\n");
                            }
                        }
                    }
                    break;
                // HEADER_ONLY in text mode keeps index, status and address but drops the body
                // line.
                case HEADER_ONLY:
                    if (mem1.equals("\"ME\"")) {
                        ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase, HEADER_ONLY);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                String Status;
                                if (SmsList.get(i).type == 1) {
                                    if (SmsList.get(i).read == 0)
                                        Status = "\"" + "REC UNREAD" + "\"";
                                    else
                                        Status = "\"" + "REC READ" + "\"";
                                } else if (SmsList.get(i).type == 2)
                                    Status = "\"" + "STO SENT" + "\"";
                                else
                                    Status = "\"" + "STO UNSENT" + "\"";
                                // The entry ends after the address's trailing comma and a single
                                // CRLF.
                                result.addResponse("+MMGL: " + SmsList.get(i).id +
                                                   "," + Status + "," +
                                                   "\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n");
                            }
                        }
                    } else {
                        // Retreive from SM
                        ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase, HEADER_ONLY);
                        result = new AtCommandResult(0);
                        if (SmsList != null) {
                            // Start to add response
                            for (int i=0; i<SmsList.size(); i++) {
                                String Status;
                                switch (SmsList.get(i).status) {
                                case 3:
                                    Status = "\"" + "REC UNREAD" + "\"";
                                    break;
                                case 1:
                                    Status = "\"" + "REC READ" + "\"";
                                    break;
                                case 7:
                                    Status = "\"" + "STO UNSENT" + "\"";
                                    break;
                                case 5:
                                    Status = "\"" + "STO SENT" + "\"";
                                    break;
                                default:
                                    result = new AtCommandResult(4);
                                    return result;
                                }
                                result.addResponse("+MMGL: " + SmsList.get(i).index_on_sim +
                                                   "," + Status + "," +
                                                   "\"" + SmsList.get(i).address + "\"" +
                                                   ",\r\n");
                            }
                        }
                    }
                    break;
                // An argument that did not fit text mode, such as a digit, ends here with CMS
                // error 500.
                default:
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,
                                                                     500));
                    break;
                }
                break;
            // A format code other than the two handled values fails without reading any message.
            default:
                result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,
                                                                     500));
                 break;
            }
        }
        // Single exit for every path except the early returns in the SIM ALL and HEADER_ONLY
        // loops.
        return result;
    }

    /**
     * Reports the values the set command accepts under the current format, matching what parse
     * lets through, so the list changes when the SMS format changes.
     */
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(0);
        switch (mSmsUtilApi.getSmsFormatType()) {
        case SMS_PDU_MODE:
            // Only the digits are offered in PDU mode because parse rejects quoted names there.
            result.addResponse("+MMGL: (0,1,2,3,4,5)");
            break;
        case SMS_TEXT_MODE:
            // Text mode lists the six quoted names; UNKNOWN_STRING is left out since parse never
            // accepts it.
            result.addResponse("+MMGL: (" + REC_UNREAD_STRING   + "," +
                                            REC_READ_STRING     + "," +
                                            STO_UNSENT_STRING   + "," +
                                            STO_SENT_STRING     + "," +
                                            ALL_STRING          + "," +
                                            HEADER_ONLY_STRING  + ")");
            break;
        default:
            // For any other format the result keeps code 0 and has a second result of code 4 added
            // to it instead of a response line.
            result.addResult(new AtCommandResult(4));
            break;
        }
        return result;
    }
}
