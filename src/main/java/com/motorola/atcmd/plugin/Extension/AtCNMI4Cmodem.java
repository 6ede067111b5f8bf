/*
 * Sends +CNMI settings with a changed bm to the C-modem as an internal AT command and completes
 * the command asynchronously. One shared instance holds a pending flag and the new config.
 * handleSetCommand sets the flag, sends the line and returns result 100. resultOk then commits the
 * config and sends OK, or resultERROR sends ERROR, to the modem recorded by getDefault(modem).
 * Both do nothing unless a set is pending.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

// Forwards +CNMI set commands to the C-modem and reports the
// asynchronous result back to the current modem.
class AtCNMI4Cmodem {
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+CNMI";
    private static AtCNMI4Cmodem sInstance = null;
    /**
     * Static, so every caller shares the modem that receives the final result.
     */
    private static ModemBase sCurrentModem = null;
    private AtSmsUtil mSmsUtilApi = null;
    private AtSmsUtil.CNMI mCNMIConfig = null;
    private boolean mCModemSetActionUnfinished = false;

    AtCNMI4Cmodem() {
        mCModemSetActionUnfinished = false;
        mSmsUtilApi = AtSmsUtil.getInstance();
        // The config reference is fetched once, at construction.
        mCNMIConfig = mSmsUtilApi.getCNMIconfig();
    }

    // Also records the modem that receives the final result
    public static AtCNMI4Cmodem getDefault(ModemBase modem) {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        // Replaced whenever a different modem calls, so replies go to the modem that issued the
        // latest set.
        if (sCurrentModem == null || !sCurrentModem.equals(modem)) {
            sCurrentModem = modem;
        }
        return sInstance;
    }

    public static AtCNMI4Cmodem getDefault() {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        return sInstance;
    }

    public boolean IsUnFinished() {
        return mCModemSetActionUnfinished;
    }

    public AtCommandResult handleSetCommand(AtSmsUtil.CNMI tempPara1) {
        // For example, mode 2, mt 1, bm 2, ds 0 and bfr 0 give "AT+CNMI=2,1,2,0,0".
        String CommandLine = "AT" + CMDNAME + "=" + tempPara1.mode + ","
                + tempPara1.mt + "," + tempPara1.bm + "," + tempPara1.ds + ","
                + tempPara1.bfr;
        AtCommandLogUtil.logv(TAG, "CommandLine is " + CommandLine);

        // Keep the new config until the C-modem confirms it
        mCNMIConfig.mode = tempPara1.mode;
        mCNMIConfig.mt = tempPara1.mt;
        mCNMIConfig.bm = tempPara1.bm;
        mCNMIConfig.ds = tempPara1.ds;
        mCNMIConfig.bfr = tempPara1.bfr;

        // The flag is set before sending so that AtCNMI rejects further sets until resultOk or
        // resultERROR clears it.
        mCModemSetActionUnfinished = true;
        AtCommandLogUtil.logv(TAG, "sendAtCommandToCModem AT" + CMDNAME);
        PsdAtManager.sendInternalAtCommand(sCurrentModem, 11, CommandLine);

        return new AtCommandResult(100);
    }

    public void resultOk() {
        // A reply that arrives when no set is pending is ignored.
        if (mCNMIConfig != null && sCurrentModem != null
                && mCModemSetActionUnfinished) {
            mCModemSetActionUnfinished = false;
            mSmsUtilApi.updateCNMIconfig(mCNMIConfig);
            sCurrentModem.sendURC("\r\nOK\r\n");
        }
    }

    public void resultERROR() {
        if (sCurrentModem != null && mCModemSetActionUnfinished) {
            mCModemSetActionUnfinished = false;
            sCurrentModem.sendURC("\r\nERROR\r\n");
        }
    }

}
