/*
 * Answers the +MFLEX action command with three quoted values: a baseband flex string read through
 * MotoMflex, the long operator name and the mobile country code. The constructor registers the
 * handler and subscribes to service-state changes. That listener fills mOperator and mMcc, which
 * the action command reads later, so before the first callback both print as null. When MotoMflex
 * is not loaded, the command returns result code 4 instead.
 */
package com.motorola.atcmd.plugin.Mot;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.MotoMflex;

public class AtMFLEX extends AtCommandHandler{

    private static final String CMDNAME = "+MFLEX";
    private static final String TAG = "ATCMD";
    private MotoMflex     mMflex = null;

    String mOperator = null;    //current operator
    String mMcc = null;         //current operator mcc code
    String mBpFlex = null;      //baseband flex version
    
    public AtMFLEX(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(CMDNAME, this);
        modembase.telephonyManager.listen(
                mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        mMflex = new MotoMflex();
    }
    
    public AtCommandResult handleActionCommand() {

        log("handleActionCommand");
        AtCommandResult result;
        if (!mMflex.isLoad()) {
            result = new AtCommandResult(4);
        } else {
            mBpFlex = mMflex.readBpFlex();
            log("bp flex version = " + mBpFlex);
            // For flex F, operator O and country code 310 the reply is +MFLEX: "F","O","310".
            String resp = "\"" + mBpFlex + "\"" + ",\"" + mOperator + "\",\"" + mMcc +"\"";
            result = new AtCommandResult("+MFLEX: " + resp);
        }
        return result;
    }

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            log("onServiceStateChanged");
            mOperator = serviceState.getOperatorAlphaLong();
            String imsi = modembase.telephonyManager.getSubscriberId();
            log("operator = " + mOperator);
            log("imsi available = " + (imsi != null));
            if (imsi != null) {
                // The first three IMSI digits are the mobile country code. mMcc keeps its earlier
                // value while no IMSI is available.
                mMcc = imsi.substring(0, 3);
            }
        }
    };

    private static void log(String info) {
        AtCommandLogUtil.logd(TAG, info);
    }
}
