/*
 * Handles the +MMGR set command, which reads one stored SMS by index and formats it as the
 * response. The storage name for MEM1 picks the reader: a quoted "ME" uses readMessageFromME, and
 * any other name uses readMessageFromSM. A reader return of -1 counts as success, and any other
 * value is sent back as that CMS error code. getSmsFormatType then picks the layout: PDU mode
 * writes a numeric stat, the encoded length and the hex PDU, and text mode writes a quoted status,
 * the address, a timestamp for received messages only, and the body.
 */
package com.motorola.atcmd.plugin.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtMMGR extends AtCommandHandler{

    /**
     * Registered with the parser and also used as the prefix of every response line this handler
     * builds.
     */
    private static final String CMDNAME = "+MMGR";

    /**
     * Holds the index from the latest set command; it is only read inside the same
     * handleSetCommand call that writes it.
     */
    private int mIndex;

    /**
     * Value of getSmsFormatType that selects the PDU layout; any other value takes the text
     * layout.
     */
    private final int SMS_PDU_MODE = 0;

    /**
     * Numeric stat values written in PDU responses; statusToString maps each of these four values
     * to the matching text label below.
     */
    private final int REC_UNREAD = 0;
    private final int REC_READ = 1;
    private final int STO_UNSENT = 2;
    private final int STO_SENT = 3;

    private final String REC_UNREAD_STRING = "REC UNREAD";
    private final String REC_READ_STRING = "REC READ";
    private final String STO_UNSENT_STRING = "STO UNSENT";
    private final String STO_SENT_STRING = "STO SENT";

    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();

    public AtMMGR(ModemBase mb) {

        super(mb);

        // The argument pattern allows only decimal digits, so the parseInt in handleSetCommand
        // never sees a sign or letters.
        mArgRegularExpr = "\\d+";

        modembase.getAtParser().register(CMDNAME, this);
    }

    /**
     * Maps 0 to 3 to their labels and returns null for any other value; for example
     * statusToString(2) returns "STO UNSENT".
     */
    private String statusToString(int status) {

        String Status_String = null;

        switch (status) {

            case REC_UNREAD: {
                Status_String = REC_UNREAD_STRING;
                break;
            }

            case REC_READ: {
                Status_String = REC_READ_STRING;
                break;
            }

            case STO_UNSENT: {
                Status_String = STO_UNSENT_STRING;
                break;
            }

            case STO_SENT: {
                Status_String = STO_SENT_STRING;
                break;
            }

            default:
                break;

        }

        return Status_String;

    }

    @Override
    public AtCommandResult handleSetCommand(Object[] Arguments) {

        AtCommandResult retResult;

        int stat;

        mIndex = Integer.parseInt(Arguments[0].toString());

        // Storage 1 decides which reader is used; a null name is answered with CMS error 500
        // before anything is read.
        String mem1 = mSmsUtilApi.getSmsMessageStorageName(1/* MEM1 */);

        if (mem1 == null) {
            retResult = new AtCommandResult(AtErrorCode.valueOf (AtErrorCode.ErrorType.CMS_ERROR,
                                                                500));
            return retResult;
        }

        // The comparison includes the quote characters, so only a name stored exactly as "ME" in
        // quotes reaches this branch.
        if (mem1.equals("\"ME\"")) {
            AtSmsUtil.SmsMessageOnME message = new AtSmsUtil.SmsMessageOnME();

            int ret =
                    mSmsUtilApi.readMessageFromME(modembase, mIndex, message);

            // Any return other than -1 becomes the CMS error code, and no message fields are used.
            if (-1 != ret) {
                retResult = new AtCommandResult(
                        AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, ret));
                return retResult;
            }

            int mode = mSmsUtilApi.getSmsFormatType();

            if (mode == SMS_PDU_MODE) {
                byte[] pdu = message.getEncodePdu(modembase);

                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);

                // Type 1 is treated as received: read 0 gives stat 0 (REC UNREAD), and any other
                // read value gives 1.
                if (message.type == 1) {
                    retResult = new AtCommandResult(0);

                    if (message.read == 0) {
                        stat = 0;
                    } else {
                        stat = 1;
                    }

                    // The second field is left empty; for example stat 1 with a PDU length of 23
                    // gives "+MMGR: 1,,23" followed by the hex PDU line.
                    retResult.addResponse(CMDNAME + ": " + stat + ","
                                          + "," + 
                                          message.getEncodeMessagePduLength(modembase) + "\r\n"
                                            + pduHexStr + "\r\n");
                } else {
                    retResult =  new AtCommandResult(0);

                    // Type 2 maps to stat 3 (STO SENT); every other non-1 type is reported as 2
                    // (STO UNSENT).
                    if (message.type == 2) {
                        stat = 3;
                    } else {
                        stat = 2;
                    }

                    retResult.addResponse(CMDNAME + ": " + stat + "," + ","
                                            + message.getEncodeMessagePduLength(modembase) + "\r\n"
                                            + pduHexStr + "\r\n");
                }
            } else {
                if (message.type == 1) {
                    retResult = new AtCommandResult(0);

                    String stateStatus = null;

                    if (message.read == 0) {
                        stateStatus = REC_UNREAD_STRING;
                    } else {
                        stateStatus = REC_READ_STRING;
                    }

                    // Received messages in text mode get quoted status, address and formatted date
                    // on the first line, then the body on its own line.
                    retResult.addResponse(CMDNAME + ": " + "\"" + stateStatus + "\"" + ","
                                            + "\""
                                            + message.address
                                            + "\"" + ","

                                            + "\""
                                            + mSmsUtilApi.timeStampFormat(message.date)
                                            + "\"" + "\r\n" + message.body + "\r\n");

                } else {
                    retResult =  new AtCommandResult(0);

                    String stateStatus = null;

                    if (message.type == 2) {
                        stateStatus = STO_SENT_STRING;
                    } else {
                        stateStatus = STO_UNSENT_STRING;
                    }

                    // Stored messages in text mode carry no timestamp field.
                    retResult.addResponse(CMDNAME + ": " + "\"" + stateStatus + "\"" + ","
                                + "\"" + message.address
                                + "\"" + "\r\n" + message.body + "\r\n");
                }
            }
        } else {
            AtSmsUtil.SmsMessageOnSM m = new AtSmsUtil.SmsMessageOnSM();

            int ret = mSmsUtilApi.readMessageFromSM(modembase, mIndex, m);

            if (-1 != ret) {
                retResult = new AtCommandResult(
                                    AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, ret));
                return retResult;
            }

            int mode = mSmsUtilApi.getSmsFormatType();

            // Storage status codes map as 1 to REC_READ, 3 to REC_UNREAD, 7 to STO_UNSENT and 5 to
            // STO_SENT; for example status 3 yields stat 0. Any other code ends with result code 4
            // and no response line.
            int originalStat = m.status;

            switch (originalStat) {
                case 1: {
                    stat = REC_READ;
                    break;
                }
                case 3: {
                    stat = REC_UNREAD;
                    break;
                }
                case 7: {
                    stat = STO_UNSENT;
                    break;
                }
                case 5: {
                    stat = STO_SENT;
                    break;
                }
                default: {                  
                    retResult = new AtCommandResult(4);
                    return retResult;
                }
            }

            if (mode == SMS_PDU_MODE) {
                byte[] pdu = m.getEncodePdu(modembase);

                String pduHexStr = mSmsUtilApi.SmsPdubyte2HexStr(pdu);

                retResult = new AtCommandResult(0);

                retResult.addResponse(CMDNAME + ": " + stat + "," + "," + m.getEncodeMessagePduLength(modembase) + "\r\n"
                                        + pduHexStr + "\r\n");

            } else {
                retResult = new AtCommandResult(0);

                // stat always comes from the switch above, so statusToString returns a label here,
                // never null.
                if (stat == REC_UNREAD || stat == REC_READ) {
                    retResult.addResponse(CMDNAME + ":" + " " + "\"" + statusToString(stat)
                                    + "\"" + ","

                                    + "\"" + m.address + "\"" + ","

                                    + "\"" + mSmsUtilApi.timeStampFormat(m.date) + "\""
                                    + "\r\n" + m.body + "\r\n");
                } else {
                        // Stored messages omit the timestamp, matching the ME branch.
                        retResult.addResponse(CMDNAME + ":" + " " + "\"" + statusToString(stat)
                                    + "\"" + ","

                                    + "\"" + m.address + "\"" + "\r\n"
                                    + m.body + "\r\n");
                }
            }

        }

        return retResult;
    }
}
