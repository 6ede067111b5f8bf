/*
 * Implements AT+CNMI. It validates and stores new-message indication settings, answers the read
 * and test forms, and turns incoming SMS broadcasts into +CMT or +CMTI unsolicited results on the
 * modem. handlerDepsChanged registers the broadcast receiver and the command once, and cleanUp
 * unregisters the receiver. A set command whose bm differs from the stored config is handed to
 * AtCNMI4Cmodem, which finishes later through the static CmodemResultOK or CmodemResultERROR; any
 * other valid set updates the shared AtSmsUtil config directly. While in online data mode, mode 2
 * indications wait in a ring buffer until the DUN-down broadcast flushes them, and mode 1
 * indications are dropped.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

/**
 *
 * This class using for support the AT+CNMI command feature
 *
 */
public class AtCNMI extends AtCommandHandler implements
        AtCommandHandlerExtApi {
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+CNMI";
    private static final String SMS_BODY_RECV_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String SMS_URI_RECV_ACTION = "android.provider.Telephony.SMS_RECEIVED_STORED";
    /**
     * Shared singleton. The receiver reads its config on every broadcast, so a completed set
     * command takes effect on the next message.
     */
    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();
    // Whether handler is ready
    private boolean mReady = false;
    // Only for buffer SMS indications
    private SmsIndicationsBuffer mSmsbf = new SmsIndicationsBuffer();

    // Circular buffer structure
    class SmsIndicationsBuffer {
        /**
         * Fixed capacity of the ring. If more than 100 indications arrive before a flush, the
         * oldest slots are overwritten.
         */
        private static final int MAX_SMS_NUMBER = 100;
        private String[] mSmsArray = new String[MAX_SMS_NUMBER];
        private int cursor = 0;

        /**
         * Stores at the cursor, then advances modulo 100. For example, an add at cursor 99 fills
         * slot 99 and wraps the cursor to 0.
         */
        void add(String element) {
            mSmsArray[cursor] = element;
            cursor = (cursor + 1) % MAX_SMS_NUMBER;
        }

        /**
         * Sends each non-null slot in index order from 0 and clears it. Resetting the cursor makes
         * the next add start at slot 0.
         */
        void flush() {
            for (int i = 0; i < MAX_SMS_NUMBER; i++) {
                if (mSmsArray[i] != null) {
                    modembase.sendURC(mSmsArray[i]);
                    mSmsArray[i] = null;
                }
            }
            this.cursor = 0;
        }

    }

    /**
     * Handles three actions: a received SMS body gives +CMT, a stored SMS gives +CMTI with its
     * index, and DUN down flushes buffered indications.
     */
    private BroadcastReceiver mSmsReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SMS_BODY_RECV_ACTION.equals(intent.getAction())) {
                // The config is read once per broadcast, so one message is handled under a single
                // consistent setting.
                AtSmsUtil.CNMI config = mSmsUtilApi.getCNMIconfig();
                // Only modes 1-3 forward indications
                switch (config.mode) {
                case 1:
                case 2:
                case 3:
                    // In mode 1 drop the indications while online
                    if ((config.mode == 1) && PsdAtManager.online_data_mode) {
                        break;
                    }
                    // Check the mt =2
                    if (config.mt != 2) {
                        break;
                    }
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The message parts are rebuilt from the intent. A null or empty array, or
                        // a null first part, ends handling with no output.
                        SmsMessage[] messages = Telephony.Sms.Intents
                                .getMessagesFromIntent(intent);
                        if (messages == null || messages.length == 0
                                || messages[0] == null) {
                            break;
                        }
                        // Format type 0 selects PDU output. Any other value selects the text
                        // branch.
                        if (mSmsUtilApi.getSmsFormatType() == 0) {
                            // PDU, only single-part messages are reported
                            if (messages.length <= 1) {
                                SmsMessage msg = messages[0];
                                byte[] pdu = msg.getPdu();
                                if (pdu == null || pdu.length == 0) {
                                    break;
                                }
                                // TPDU length without the SMSC address part
                                int numOfbytes = pdu.length - pdu[0] - 1;
                                // For example, a 30-byte PDU whose first byte is 7 gives 30 - 7 -
                                // 1 = 22, which is reported as "+CMT: ,22" followed by the hex
                                // PDU.
                                String notification = "+CMT: " + ","
                                        + numOfbytes + "\r\n"
                                        + mSmsUtilApi.SmsPdubyte2HexStr(pdu)
                                        + "\r\n";

                                // Mode 2 buffers while online. Mode 3, and mode 1 or 2 when
                                // offline, send at once, because mode 1 while online has already
                                // broken out above.
                                if ((config.mode == 2)
                                        && PsdAtManager.online_data_mode) {
                                    mSmsbf.add(notification);
                                } else {
                                    modembase.sendURC(notification);
                                }
                            }
                        } else {
                            // TXT.
                            StringBuffer sb = new StringBuffer();
                            // Multipart bodies are joined in part order. The address and timestamp
                            // come from the first part only.
                            for (int i = 0; i < messages.length; i++) {
                                sb.append(messages[i].getDisplayMessageBody());
                            }
                            String address = messages[0]
                                    .getOriginatingAddress();
                            long timestamp = messages[0].getTimestampMillis();
                            String notification = "+CMT: " + "\"" + address
                                    + "\"," + "\""
                                    + mSmsUtilApi.timeStampFormat(timestamp)
                                    + "\"" + "\r\n" + sb.toString() + "\r\n";
                            if ((config.mode == 2)
                                    && PsdAtManager.online_data_mode) {
                                mSmsbf.add(notification);
                            } else {
                                modembase.sendURC(notification);
                            }
                        }
                    }
                    break;
                }
            } else if (SMS_URI_RECV_ACTION.equals(intent.getAction())) {
                AtSmsUtil.CNMI config = mSmsUtilApi.getCNMIconfig();
                // Only modes 1-3 forward indications
                switch (config.mode) {
                case 1:
                case 2:
                case 3:
                    // In mode 1 drop the indications while online
                    if ((config.mode == 1) && PsdAtManager.online_data_mode) {
                        break;
                    }
                    // Check the mt =1
                    if (config.mt != 1) {
                        break;
                    }
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The "uri" extra must be a String. If it is missing or of any other type,
                        // handling ends.
                        Object UriExtra = bundle.get("uri");
                        if (!(UriExtra instanceof String)) {
                            break;
                        }
                        String UriStr = (String) UriExtra;
                        Uri uri = Uri.parse(UriStr);
                        String path = uri.getEncodedPath();
                        // The path needs a leading slash plus at least one character before it can
                        // hold an index.
                        if (path == null || path.length() < 2) {
                            break;
                        }
                        int i;
                        try {
                            // Drops the leading slash and parses the rest. For example, "/15"
                            // gives 15 and the line +CMTI: "ME",15, while a non-numeric path such
                            // as "/abc" ends handling.
                            i = Integer.parseInt(path
                                    .substring(1));
                        } catch (NumberFormatException e) {
                            break;
                        }
                        String notification = "+CMTI: " + "\"ME\"" + "," + i
                                + "\r\n";
                        if (config.mode == 2
                                && PsdAtManager.online_data_mode) {
                            mSmsbf.add(notification);
                            break;
                        } else {
                            modembase.sendURC(notification);
                            break;
                        }

                    }
                    break;
                }
            } else if ("com.motorola.intent.action.ATCMD_DUN_DOWN".equals(intent.getAction())) {
                AtCommandLogUtil.logv(CMDNAME, "online mode release");
                mSmsbf.flush();
            }
        }
    };

    /**
     *
     * Construct handler
     *
     * @param modem
     */
    public AtCNMI(ModemBase modem) {
        super(modem);
        AtCommandLogUtil.logd(TAG, "Construct a new CNMI handler");
    }

    /**
     * The mReady guard makes repeated calls register the receiver and the command only once.
     * cleanUp relies on the same flag.
     */
    public void handlerDepsChanged() {
        if (!mReady) {
            IntentFilter SmsRecieverFilter = new IntentFilter();
            SmsRecieverFilter.addAction(SMS_BODY_RECV_ACTION);
            SmsRecieverFilter.addAction(SMS_URI_RECV_ACTION);
            SmsRecieverFilter.addAction("com.motorola.intent.action.ATCMD_DUN_DOWN");
            modembase.appcontext.registerReceiver(mSmsReciever, SmsRecieverFilter);
            // register commands
            modembase.getAtParser().register(CMDNAME, this);
            mReady = true;
        }
    }

    /**
     * This function is used to parse the parameters from the input
     *
     * @param parm
     * @param CNMIConfig
     * @return -1 : NO ERROR, CNMI parameters are valued; otherwise ERROR code
     */
    private int parse(Object[] parm, AtSmsUtil.CNMI CNMIConfig) {
        // -1 means the arguments were accepted. Each value is matched against its regex before
        // parseInt runs, so parsing cannot throw. For example, ["1","2"] sets mode 1 and mt 2,
        // while ["4"] returns 500. A null or empty array changes nothing and returns -1.
        int result = -1;
        String TmpStr;

        if (parm != null) {
            switch (parm.length) {
            case 0: {
                break;
            }

            case 1: { // +CNMI = <mode>
                // <mode> value should be [0-3]
                TmpStr = parm[0].toString();
                if (TmpStr.matches("0|1|2|3")) {
                    CNMIConfig.mode = Integer.parseInt(parm[0].toString());
                } else {
                    result = 500;
                }
                break;
            }

            case 2: { // +CNMI = <mode>,<mt>
                // <mode> value should be [0-3]
                // <mt> value should be [0-2]
                if ((parm[0].toString().matches("0|1|2|3"))
                        && (parm[1].toString().matches("0|1|2"))) {
                    CNMIConfig.mode = Integer.parseInt(parm[0].toString());
                    CNMIConfig.mt = Integer.parseInt(parm[1].toString());
                } else {
                    result = 500;
                }
                break;
            }

            case 3: { // +CNMI = <mode>,<mt>,<bm>
                // <mode> value should be [0-3]
                // <mt> value should be [0-2]
                // <bm> value should be 0 or 2
                if ((parm[0].toString().matches("0|1|2|3"))
                        && (parm[1].toString().matches("0|1|2"))
                        && (parm[2].toString().matches("0|2"))) {
                    CNMIConfig.mode = Integer.parseInt(parm[0].toString());
                    CNMIConfig.mt = Integer.parseInt(parm[1].toString());
                    CNMIConfig.bm = Integer.parseInt(parm[2].toString());
                } else {
                    result = 500;
                }
                break;
            }

            case 4: { // +CNMI = <mode>,<mt>,<bm>,<ds>
                // <mode> value should be [0-3]
                // <mt> value should be [0-2]
                // <bm> value should be 0 or 2
                // <ds> value should be 0
                if ((parm[0].toString().matches("0|1|2|3"))
                        && (parm[1].toString().matches("0|1|2"))
                        && (parm[2].toString().matches("0|2"))
                        && (parm[3].toString().matches("0"))) {
                    // ds and bfr are only checked to be 0 and are not copied, so they keep the
                    // values CNMIConfig was built with.
                    CNMIConfig.mode = Integer.parseInt(parm[0].toString());
                    CNMIConfig.mt = Integer.parseInt(parm[1].toString());
                    CNMIConfig.bm = Integer.parseInt(parm[2].toString());
                } else {
                    result = 500;
                }
                break;
            }

            case 5: { // +CNMI = <mode>,<mt>,<bm>,<ds>,<bfr>
                // <mode> value should be [0-3]
                // <mt> value should be [0-2]
                // <bm> value should be 0 or 2
                // <ds> value should be 0
                // <bfr> value should be 0
                if ((parm[0].toString().matches("0|1|2|3"))
                        && (parm[1].toString().matches("0|1|2"))
                        && (parm[2].toString().matches("0|2"))
                        && (parm[3].toString().matches("0"))
                        && (parm[4].toString().matches("0"))) {
                    CNMIConfig.mode = Integer.parseInt(parm[0].toString());
                    CNMIConfig.mt = Integer.parseInt(parm[1].toString());
                    CNMIConfig.bm = Integer.parseInt(parm[2].toString());
                } else {
                    result = 500;
                }
                break;
            }

            // More than five parameters is rejected.
            default: {
                result = 500;
            }
            }
        }

        return result;
    }

    /**
     * Set command +CNMI=[(0-3)[,(0-2)(0,2)(0)(0)]]
     *
     * @param args
     * @return
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        final AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem
                .getDefault(modembase);
        // While a forwarded set is waiting for the C-modem reply, any new set is answered with
        // result 4 without being parsed.
        if (AtCNMIactionOnCmodem.IsUnFinished()) {
            result = new AtCommandResult(4);
        } else {
            // Every field starts at 0, so omitted parameters become 0. For example, "AT+CNMI=2"
            // yields 2,0,0,0,0.
            AtSmsUtil.CNMI tempPara1 = new AtSmsUtil.CNMI(0, 0, 0, 0, 0);
            if (-1 == parse(args, tempPara1)) {
                // Only a change in bm needs the C-modem round trip. Its final OK or ERROR arrives
                // later as a URC.
                if (tempPara1.bm != mSmsUtilApi.getCNMIconfig().bm) {
                    result = AtCNMIactionOnCmodem.handleSetCommand(tempPara1);
                } else {
                    // Update config information.
                    mSmsUtilApi.updateCNMIconfig(tempPara1);
                    result = new AtCommandResult(0);
                }
            } else {
                result = new AtCommandResult(4);
            }
        }
        return result;
    }

    /**
     * Read command +CNMI?
     *
     * @return
     */
    public AtCommandResult handleReadCommand() {
        AtSmsUtil.CNMI config = mSmsUtilApi.getCNMIconfig();
        AtCommandResult result = new AtCommandResult(0);
        // Values are reported in the order mode, mt, bm, ds, bfr.
        result.addResponse("+CNMI: " + config.mode + "," + config.mt + ","
                + config.bm + "," + config.ds + "," + config.bfr);

        return result;
    }

    /**
     * Test command +CNMI=?
     *
     * @return
     */
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(0);
        // The listed ranges match the regexes that parse accepts.
        result.addResponse("+CNMI: (0-3),(0-2),(0,2),(0),(0)");

        return result;
    }

    /**
     * Cleanup.
     * <p>
     * Overriding {@link AtCommandHandler#cleanUp()
     * AtCommandHandler#cleanUp()}
     */
    @Override
    public void cleanUp() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException on
        // Android, so this only runs after handlerDepsChanged has registered it.
        if (mReady) {
            modembase.appcontext.unregisterReceiver(mSmsReciever);
        }
    }

    public static void CmodemResultOK() {
        // getDefault() without a modem keeps the modem recorded by the last getDefault(modem), so
        // the reply goes to the modem that issued the pending set.
        final AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem.getDefault();
        AtCNMIactionOnCmodem.resultOk();
    }

    public static void CmodemResultERROR() {
        final AtCNMI4Cmodem AtCNMIactionOnCmodem = AtCNMI4Cmodem.getDefault();
        AtCNMIactionOnCmodem.resultERROR();
    }
}
