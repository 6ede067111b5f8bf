/*
 * Answers the +NGPID action command with the fixed string "8050". The handler registers with the
 * modem's parser when constructed, copies the constant into ngpId, and handleActionCommand logs at
 * debug level and returns that value.
 */
package com.motorola.atcmd.plugin.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtNGPID extends AtCommandHandler {
    private static final String CMDNAME = "+NGPID";

    private static final String NGPID = "8050";

    private static final String TAG = "ATCMD";

    String ngpId = null;

    public AtNGPID(ModemBase mb) {
        super(mb);

        modembase.getAtParser().register(CMDNAME, this);

        ngpId = NGPID;
    }

    public AtCommandResult handleActionCommand() {
        log("handleActionCommand");

        return new AtCommandResult(ngpId);
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd(TAG, msg);
    }
}
