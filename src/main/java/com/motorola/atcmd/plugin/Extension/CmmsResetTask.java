package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.TimerTask;

/**
 * Scheduled by AtCMMS.startCMMSResetTimer after a send: when no other send came in time, +CMMS
 * mode 1 falls back to 0. Mode 2 stays.
 */
class CmmsResetTask extends TimerTask {
    private final ModemBase mModem;

    CmmsResetTask(ModemBase modem) {
        mModem = modem;
    }

    @Override
    public void run() {
        AtSmsUtil smsUtil = AtSmsUtil.getInstance();
        if (smsUtil.getCMMSvalue() == AtCMMS.CMMS_KEEP_ENABLED) {
            smsUtil.setCMMSvalue(mModem, AtCMMS.CMMS_DISABLE);
        }
    }
}
