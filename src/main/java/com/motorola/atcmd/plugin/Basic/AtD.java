/*
 * Handles the AT "D" dial command. It parses the dial argument into a voice, CSD or GPRS request,
 * places voice calls through telephonyVoiceCall, and passes GPRS dials to PsdAtManager once a
 * dun_enable setting check allows it. handlerDepsChanged must run before any dial is handled: it
 * registers this handler for 'D' only when callStates, telephonyVoiceCall and
 * telephonyAtCmdService are all present. While a voice dial is pending, mProcessingNum holds the
 * number. The final result is then sent later through sendAtCommandResult by whichever event comes
 * first: the call-state handler finding the own active call, the failure callback, the 10-second
 * timeout, or cleanUp.
 */
package com.motorola.atcmd.plugin.Basic;

import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Contacts.People;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public final class AtD extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String TAG = "ATCMD";

    /**
     * Message codes for mHandler. CHECK_CALL_STARTED is the dial timeout posted by
     * handleBasicCommand; CALLSTATE_CHANGED arrives from the callStates listener registered in
     * handlerDepsChanged.
     */
    private final static int CHECK_CALL_STARTED = 0;
    private final static int CALLSTATE_CHANGED = 1;

    /**
     * True while the parser, call-state and callback registrations are in place; it makes
     * handlerDepsChanged act only on a change of availability and gates the unregistering in
     * cleanUp.
     */
    private boolean                  depReady               = false;

    /**
     * Delay in milliseconds between a successful dial and the CME_NETWORK_TIMEOUT report if the
     * call has not been seen as active.
     */
    private static final int         START_CALL_TIMEOUT     = 10 * 1000; //10sec
    // number of the voice call currently being dialed
    String mProcessingNum = null;

    public AtD(ModemBase currModem) {
        super(currModem);

        // Three accepted argument forms: "L" to redial; a direct number or a '>' phonebook
        // reference (optional memory name plus index), with optional trailing I, G or ';'; and a
        // *99 GPRS string with optional parts and a cid list ending in '#'.
        mArgRegularExpr = "L";
        mArgRegularExpr += "|([Vv]?[[0-9]\\*\\+\\,#TtPpWw!@]+|>(FD|ME|MT|ON|SM|AP)?[0-9]+)([IiGg;]?$)";
        mArgRegularExpr += "|\\*99(\\*[^\\*]*)?(\\*[0-9]+(\\,[0-9]+)*)?#";

        AtCommandLogUtil.logd(TAG, "construct AtD");
    }

    /**
     * ASCII digits only; used for the '>' phonebook syntax.
     */
    private boolean isDigit(char ch) {
        return (ch <= '9' && ch >= '0');
    }

    /**
     * Registers only when all three dependencies exist and nothing is registered yet, and
     * unregisters only when registered and one of them is gone, so repeated calls with an
     * unchanged state do nothing. A RemoteException from registerCallback is logged, and depReady
     * still becomes true.
     */
    public void handlerDepsChanged() {
        if (!depReady && modembase.callStates != null && modembase.telephonyVoiceCall != null && modembase.telephonyAtCmdService != null) {
            modembase.getAtParser().register(Character.valueOf('D'), this);
            modembase.callStates.listenCallStateChanged(mHandler, CALLSTATE_CHANGED);
            try {
                modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            AtCommandLogUtil.logd(TAG, "AtD dependence ready");
            depReady = true;
        } else if (depReady &&
                (modembase.callStates == null || modembase.telephonyVoiceCall == null || modembase.telephonyAtCmdService == null)) {
            // The 'D' entry is removed before cleanUp so no new dial can start while a pending one
            // is being failed.
            modembase.getAtParser().unregister(Character.valueOf('D'));
            cleanUp();
            AtCommandLogUtil.logd(TAG, "AtD dependence fail");
            depReady = false;
        }
    }

    /**
     * PsdAtManager.cleanUp runs in every case. If a voice dial is still pending, its timeout is
     * removed and CME_PHONE_FAILURE is sent as its final result, so the pending command still gets
     * an answer.
     */
    @Override
    public void cleanUp() {
        PsdAtManager.cleanUp();
        if (depReady) {
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mProcessingNum != null) {
                synchronized (mHandler) {
                    mHandler.removeMessages(CHECK_CALL_STARTED);
                }
                modembase.sendAtCommandResult(
                    modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE)));
                mProcessingNum = null;
            }
        }
        super.cleanUp();
    }

    /**
     * The parser produces VOICE, CSD and GPRS; handleBasicCommand rejects CSD and FAX.
     */
    enum CallType {
        CSD, FAX, VOICE, GPRS
    }

    /**
     * Result of parseDialString, defaulting to a voice call with GPRS cid 1 and L2P 1.
     */
    private class DialInfo {
        CallType call_type = CallType.VOICE;   // call type
        Byte gprs_context_id = 1;                  // GPRS cid
        Byte gprs_l2p = 1;
        String phone_number = null;                // phone number

    }

    /**
     * Classifies the argument as GPRS or telephony, then builds the number for telephony dials.
     * Errors are raised as ATErrorException carrying the AT error code that handleBasicCommand
     * returns.
     */
    private DialInfo parseDialString(String arg) throws ATErrorException {
        char[] my_arg;

        // A dial string starting with *99, *98# or 1501 (optionally after a P/T modifier) is a GPRS call
        int index = arg.indexOf("*99");
        DialInfo dialInfo = new DialInfo();

        // Each later search runs only if the earlier prefix was not at position 0 or 1. For
        // "P*99#", the *99 search gives 1, which the P/T check below takes as a GPRS dial.
        if (index != 0 && index != 1) index = arg.indexOf("*98#");
        if (index != 0 && index != 1) index = arg.indexOf("1501");
        // GPRS is chosen when the found prefix starts at 0, or at 1 after a P/T modifier. "12*99#"
        // gives index 2, so it is treated as a number, while an argument starting with "1501" is
        // treated as GPRS.
        if (index != 0 && !(index == 1 &&
                (arg.charAt(0) == 'P' || arg.charAt(0) == 'p' || arg.charAt(0) == 'T' || arg.charAt(0) == 't'))) {
            // it's a telephony number
            if (arg.equalsIgnoreCase("L")) {
                AtCommandLogUtil.logd(TAG, "Dial the last number.");
                dialInfo.phone_number = getLatestNumFromPb();
                dialInfo.call_type = CallType.VOICE;
            } else {    /* Process the [GSM/UMTS string..] */
                // A number stays CSD unless a ';' or 'V' is seen, so "5551234" is rejected as
                // unsupported and "5551234;" dials as voice.
                dialInfo.call_type = CallType.CSD; // Default is to return a CALL_TYPE_CSD (it can change to CALL_TYPE_VOICE)

                // '>' selects a stored entry by memory and index, such as ">SM3;" or ">7;".
                if (arg.charAt(0) == '>') {
                    AtCommandLogUtil.logd(TAG, "Dial the number stored in the phonebook");
                    int index0 = 0;  /* The index to the 1st free char after '>' */
                    int index1 = arg.length();    /* The index to the 1st free char after the index position (to terminate the expected Subblock) */

                    Integer entered_index_int;
                    PbStorageType myMem_type = PbStorageType.UNKNOWN;

                    // A bare ">" has no index to read.
                    if (arg.length() <= 1) {
                        AtCommandLogUtil.loge(TAG, "no dial index entered");
                        throw new ATErrorException(AtErrorCode.CME_INVALID_CHARACTERS_IN_DIAL_STRING);
                    }
                    // extract the memory Type, if there's
                    my_arg = arg.toCharArray();

                    /*
                     * First check if the next chars indicate a Voice Dial (direct
                     * or phonebook exclusively) (if they are a memory Type we'll
                     * know later .
                     */

                    for (index0 = 0; index0 < my_arg.length; index0++) {
                        // The first ';' ends the index substring and makes the call voice. Without
                        // it, index1 stays at the end of the string and the type stays CSD.
                        if (my_arg[index0] == ';') {
                            index1 = index0;
                            dialInfo.call_type = CallType.VOICE;
                            break;
                        }
                    }

                    // Position 1 holds either the first index digit or the start of a memory name.
                    index0 = 1;  /* Second position in the string (first digit/character) */

                    /*
                     * Then if the first entry isn't a digit it should be a memory
                     * Type specification
                     */
                    if (!isDigit(my_arg[index0])) {
                        // check the memory Type
                        int myMem_type_index = index0;

                        // Two non-digits form a two-letter name. For ">SM3;", index0 moves from 1
                        // to 3 and substring(1,3) is "SM". For ">S3;", only "S" is taken, which
                        // maps to UNKNOWN.
                        if (!isDigit(my_arg[++index0])) {
                            index0++;    // Advance one more char to account for
                            // the addtional char for the memory Type
                        }

                        myMem_type = getStorageType(arg.substring(myMem_type_index, index0));
                        // getStorageType matches names case-sensitively, so ">sm3;" is also
                        // refused here.
                        if (myMem_type.equals(PbStorageType.UNKNOWN)) {
                            AtCommandLogUtil.loge(TAG, "invalid memory Type entered");
                            throw new ATErrorException(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
                        }
                    } else {
                        // Check if any memory Type have been set
                        switch ((Integer) modembase
                            .getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0)) {
                            case 1:
                                myMem_type = PbStorageType.SM;
                                break;
                            case 0:
                            default:
                                myMem_type = PbStorageType.ME;
                                break;
                        }
                    }
                    try {
                        // For ">SM3;", substring(3,4) gives 3. Any trailing character before ';',
                        // such as 'I' or 'G', makes parsing fail and reports invalid characters.
                        entered_index_int = new Integer(arg.substring(index0, index1));
                    } catch (NumberFormatException e) {
                        AtCommandLogUtil.loge(TAG, "only digits are expected,exiting...");
                        throw new ATErrorException(AtErrorCode.CME_INVALID_CHARACTERS_IN_DIAL_STRING);
                    }

                    // The storage is passed by its ordinal in PbStorageType, so reordering that
                    // enum changes which storage is asked for.
                    CallStates.contact_record record = modembase.callStates.getSingleContact(myMem_type.ordinal(), entered_index_int);
                    if (null == record) {
                        // A missing record leaves the number null, which becomes CME_NOT_FOUND
                        // below.
                        dialInfo.phone_number = null;
                    } else {
                        dialInfo.phone_number = record.telphoneNumber;
                    }
                } else {    // call type : voice call
                    // (Also an optional + can be used in front of digits indicating the full international format with the country code)
                    int index0 = 0;
                    // Direct dial: keeps only digits and + * # , while V and ';' mark the call as
                    // voice. For "+1(555)123-4567;", the kept number is "+15551234567" and the
                    // type is VOICE.
                    int length = arg.length();
                    StringBuilder purePhoneNum = new StringBuilder(length);

                    AtCommandLogUtil.logd(TAG, "Dial a Voice call");
                    for (index0 = 0; index0 < length; index0++) {
                        switch (arg.charAt(index0)) {
                        case ';':
                        case 'V':
                        case 'v':
                            dialInfo.call_type = CallType.VOICE;
                            continue;
                        // Dial modifiers and formatting characters are dropped without affecting
                        // the call type.
                        case 'A':
                        case 'T':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'P':
                        case 'p':
                        case 't':
                        case '-':
                        case '(':
                        case ')':
                        case '/':
                            // ignore ......
                            continue;
                        case '+':
                        case '*':
                        case '#':
                        case ',':
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            purePhoneNum.append(arg.charAt(index0));
                            break;
                        default:
                            // erroneous character found in dial string
                            throw new ATErrorException(AtErrorCode.CME_INVALID_CHARACTERS_IN_DIAL_STRING);
                        }    /* switch(arg.charAt(index0)) */
                    }
                    dialInfo.phone_number = purePhoneNum.toString();
                } // if (arg.charAt(0) == '>') else
            } // if (arg.equalsIgnoreCase("L")) else

            AtCommandLogUtil.logd(TAG, "purePhoneNum=" + dialInfo.phone_number);
            // An empty result such as from "V;", a missing phonebook entry, or no call log entry
            // all end as CME_NOT_FOUND.
            if (dialInfo.phone_number == null || dialInfo.phone_number.length() == 0)
                throw new ATErrorException(AtErrorCode.CME_NOT_FOUND);

            // stripSeparators leaves only the characters Android treats as dialable; this stripped
            // form is what handleBasicCommand later compares with the active call's number.
            dialInfo.phone_number = PhoneNumberUtils.stripSeparators(dialInfo.phone_number);
        } else { // end of telephony number processing

            // ************************************************
            // *        Handle GPRS call                *
            // ************************************************
            AtCommandLogUtil.logd(TAG, "Dial a GPRS Call");
            // GPRS dials always use cid 1 and L2P 1, whatever follows the prefix.
            dialInfo.call_type = CallType.GPRS;
            dialInfo.gprs_context_id = 1;
            dialInfo.gprs_l2p = 1;
        }
        return dialInfo;
    }

    /**
     * Only one voice dial may be pending: while mProcessingNum is set, and for an empty argument,
     * the command is refused at once.
     */
    public AtCommandResult handleBasicCommand(String arg) {
        if (arg.length() <= 0 || mProcessingNum != null) {
            return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED));
        }

        DialInfo dialInfo;
        try {
            dialInfo = parseDialString(arg);
        }catch (ATErrorException e) {
            AtErrorCode errorCode = e.getErrorCode();
            AtCommandLogUtil.loge(TAG, "parseDialString errorCode=" + errorCode.toString(0));
            return modembase.storeErrorCode(new AtCommandResult(errorCode));
        }

        switch (dialInfo.call_type) {
            case VOICE:
                // The number is recorded before dialing so that a failure callback or state change
                // arriving during the dial can be matched to it.
                mProcessingNum = dialInfo.phone_number;

                // Holds the monitor that mHandler's synchronized handleMessage also uses, so a
                // state change cannot be handled between the dial and the scheduling of its
                // timeout.
                synchronized(mHandler) {
                    modembase.callStates.setCallOwnerInfoInCach(modembase, dialInfo.phone_number);

                    try {
                        int ret = modembase.telephonyVoiceCall.dial(dialInfo.phone_number);
                        // A nonzero return from dial is a failure; the owner cache entry and
                        // pending number are cleared so the next dial is accepted.
                        if (ret != 0) {
                            AtCommandLogUtil.loge(TAG, "VoiceCall.dial return fail");
                            modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                            mProcessingNum = null;
                            return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
                        }
                        modembase.callStates.notifyCcBusySubstate(CallStates.CcBusySubstate.Calling);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                        mProcessingNum = null;
                        return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
                    }

                    // The timeout is posted only after a successful dial; success, failure or
                    // cleanUp remove it.
                    Message msg = Message.obtain(mHandler, CHECK_CALL_STARTED);
                    mHandler.sendMessageDelayed(msg, START_CALL_TIMEOUT);
                }

                // Result 100 is returned now; the final result for the voice call is sent later by
                // mHandler, mCallListener or cleanUp.
                return modembase.storeErrorCode(new AtCommandResult(100));

            case CSD:
            case FAX:
            	AtCommandLogUtil.loge(TAG, "Unsupport CSD/FAX");
               return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED));

            case GPRS:
              // reject the request when DUN is disabled in the settings provider
              Cursor c = null;
              // Starts at 1, so a null cursor, a missing row or an SQLException lets the dial
              // proceed. If several rows match, the last one wins.
              int dunEnable = 1;
              try {
                c = modembase.contentReslv.query(Uri.parse("content://com.motorola.android.providers.settings/settings"),
              	                                       new String[] {Settings.System.VALUE},
              	                                       Settings.System.NAME + "=?",
              	                                       new String[] { "dun_enable" }, null);
              	while (c != null && c.moveToNext()) {
                  dunEnable = c.getInt(c.getColumnIndex(Settings.System.VALUE));
              	}
              } catch (SQLException sqle) {
              } finally {
                  if (c != null) {
                      c.close();
                  }
              }
              // Only an explicit 0 refuses the GPRS dial.
              if ((dunEnable == 0)) {
                AtCommandLogUtil.logw(TAG, "dun_enable == 0, so reject this request");
                return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED));
              }

              PsdAtManager.activateGPRSCall(modembase);
              return modembase.storeErrorCode(new AtCommandResult(100));
        }
        // Reached only if the type matches no case; every CallType value returns above.
        return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED));
    }

    /**
     * Carries the AT error code out of parseDialString. The String constructor leaves the default
     * CME_OPERATION_NOT_SUPPORTED.
     */
    private class ATErrorException extends Exception {
        private static final long serialVersionUID = 1L;
        private AtErrorCode errorCode              = AtErrorCode.CME_OPERATION_NOT_SUPPORTED;

        public ATErrorException(AtErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public ATErrorException(String string) {
            super(string);
        }

        public AtErrorCode getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Constant names must match the memory letters in the dial string exactly. The ordinal is what
     * getSingleContact receives, and UNKNOWN marks a failed match.
     */
    public static enum PbStorageType {
        ME,
        SM,
        MT,
        AD,
        FD,
        ON,
        QD,
        EN,
        SD,
        RC,
        DC,
        MC,
        LD,
        UNKNOWN
    }

    /**
     * Returns UNKNOWN for null or for any string that is not an exact constant name, for example
     * "sm" or "S".
     */
    public PbStorageType getStorageType(String storageStr) {
        PbStorageType retType = PbStorageType.UNKNOWN;
        if (storageStr == null)
            return retType;

        try {
            retType = PbStorageType.valueOf(storageStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            retType = PbStorageType.UNKNOWN;
        }
        return retType;
    }

    /*
     *
     * String getLatestNumFromPb - returns the number of the most recent outgoing call
     * from the call log, or null if there is none
     */
    public String getLatestNumFromPb() {
        final String[] projection = { CallLog.Calls.NUMBER };
        final Cursor pd_cursor;
        String purePhoneNum;

        // The "LIMIT 1" added to the sort order keeps only the newest outgoing entry.
        pd_cursor = modembase.contentReslv.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE,
                null,
                CallLog.Calls.DATE + " DESC LIMIT 1");

        if (pd_cursor == null) {
            AtCommandLogUtil.loge(TAG, "ContentResolver.query return null");
            purePhoneNum = null;
        } else if (pd_cursor.getCount() < 1) {
            AtCommandLogUtil.loge(TAG, "no previous outgoing calls found. Ignoring");
            pd_cursor.close();
            purePhoneNum = null;
        } else {
            // getCount is at least 1 here, so the move lands on the first row.
            pd_cursor.moveToNext();
            int column_phone_number = pd_cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
            purePhoneNum = pd_cursor.getString(column_phone_number);
            pd_cursor.close();
        }
        return purePhoneNum;
    }

    /**
     * Contacts are read with only the number; the SIM lookups also read the name, which they sort
     * by.
     */
    private String[] projectionPIM = new String[] {People.NUMBER };
    private String[] projectionSIM = new String[] {People.NAME,
                                                       People.NUMBER };
    /**
     * SM maps to the SIM ADN list and FD to the FDN list, both sorted by name; ME maps to
     * contacts. Every other storage returns null.
     */
    private Cursor getPbCursor(PbStorageType storage) {
        Uri dstUri;
        Cursor dstCursor = null;
        switch (storage) {

            case SM:
                dstUri = Uri.parse("content://icc/adn/");
                dstCursor = modembase.contentReslv.query(dstUri,
                    projectionSIM, null, null, People.NAME + " " + "ASC");
                break;
            case FD:
                dstUri = Uri.parse("content://icc/fdn/");
                dstCursor = modembase.contentReslv.query(dstUri,
                    projectionSIM, null, null, People.NAME + " " + "ASC");
                break;

            case ME:
                dstUri = People.CONTENT_URI;
                dstCursor = modembase.contentReslv.query(dstUri,
                		   projectionPIM, null, null, People._ID + "ASC");
                break;
            default:
                break;
        }
        return dstCursor;
    }

    /*
    *
    * String getNumFromPb - returns the number stored at the given index of the given
    * phonebook, or null if there is none
    */
    private String getNumFromPb(PbStorageType storageType, Integer index) {
        final Uri the_URI;
        final Cursor pd_cursor;
        String purePhoneNum;

        if (PbStorageType.ME == storageType) {
            the_URI = Uri.withAppendedPath(People.CONTENT_URI, index.toString());
            pd_cursor = modembase.contentReslv.query(the_URI, projectionPIM, null, null,
                People.NAME + " " + "ASC");

            if (pd_cursor == null) {
                AtCommandLogUtil.loge(TAG, "ContentResolver.query return null");
                return null;
            }

            if (pd_cursor.getCount() < 1) {
                AtCommandLogUtil.logd(TAG, "no number found in index" + index + ". Ignoring");
                pd_cursor.close();
                return null;
            }

            pd_cursor.moveToNext();
            int column_phone_number = pd_cursor.getColumnIndexOrThrow(People.NUMBER);
            purePhoneNum = pd_cursor.getString(column_phone_number);
        } else {
            pd_cursor = getPbCursor(storageType);

            if (pd_cursor != null) {
                // With two entries, index 3 is out of range and gives null; index 2 reads position
                // 1.
                if (pd_cursor.getCount() < index.intValue()) {
                    AtCommandLogUtil.logd(TAG, "no number found in index" + index + ". Ignoring");
                    pd_cursor.close();

                    return null;
                }

                pd_cursor.moveToPosition(index.intValue() - 1);
                int column_phone_number = pd_cursor.getColumnIndexOrThrow(People.NUMBER);
                purePhoneNum = pd_cursor.getString(column_phone_number);
            } else {
                AtCommandLogUtil.logd(TAG, "no number found in index" + index + ". Ignoring");
                return null;
            }
        }
        pd_cursor.close();
        return purePhoneNum;
    }

    /**
     * Registered with telephonyAtCmdService in handlerDepsChanged; reports a failed dial even
     * before the timeout fires.
     */
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        // The pending timeout is cancelled and the failure cause is reported as the final result.
        public void onCallFailure(int cause) {
            AtCommandLogUtil.logw(TAG, "onCallFailure cause=" + cause);

            synchronized(mHandler) {
                mHandler.removeMessages(CHECK_CALL_STARTED);
            }
            // The owner cache entry is erased and the failure cause is mapped to an AT error code
            // by callStates.
            modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
            mProcessingNum = null;

            AtErrorCode error =
                modembase.callStates.callCause2AtErrorCode(cause);
            modembase.sendAtCommandResult(
                modembase.storeErrorCode(new AtCommandResult(error)));
        }
    };

    /**
     * handleMessage is synchronized on the Handler itself, the same monitor as the
     * synchronized(mHandler) blocks elsewhere.
     */
    private final Handler mHandler = new Handler() {
            @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_CALL_STARTED: {
                    // A timeout that arrives after the dial already finished finds mProcessingNum
                    // null and sends nothing.
                    if (mProcessingNum != null) {
                        modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                        mProcessingNum = null;

                        AtCommandLogUtil.loge(TAG, "Timeout waiting for call to start");
                        modembase.sendAtCommandResult(
                            modembase.storeErrorCode(new AtCommandResult(
                                AtErrorCode.CME_NETWORK_TIMEOUT)));

                    }
                } break;
                case CALLSTATE_CHANGED: {
                    // The active own call must equal the pending number exactly as a string, so
                    // the number stored before dial is the one compared.
                    CallStates.CallState activeOwnCall = modembase.callStates.getActiveOwnCall(modembase);

                    // A state change with no active own call yet leaves the dial pending.
                    if(activeOwnCall ==null){
                        break;
                    }
                    if (activeOwnCall.number.equals(mProcessingNum)) {
                        AtCommandLogUtil.logd(TAG, "call is launched");
                        synchronized(mHandler) {
                            mHandler.removeMessages(CHECK_CALL_STARTED);
                        }
                        mProcessingNum = null;
                        // Result 0 ends the dial command once the call is seen as active.
                        modembase.sendAtCommandResult(
                            modembase.storeErrorCode(new AtCommandResult(0)));
                    }
                }
                // The CALLSTATE_CHANGED case falls through into default, which only breaks.
                default:
                    break;
            }
        }
    };

}
