/*
 * Answers the +MPTID action command with the fixed string "6011". The handler registers itself
 * with the modem's parser when constructed, copies the constant into mptId, and
 * handleActionCommand logs at debug level and returns that value.
 */
package com.motorola.atcmd.plugin.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtMPTID extends AtCommandHandler {
    private static final String CMDNAME = "+MPTID";

    private static final String MPTID = "6011";

    private static final String TAG = "ATCMD";

    String mptId = null;

    public AtMPTID(ModemBase mb) {
        super(mb);

        modembase.getAtParser().register(CMDNAME, this);

        mptId = MPTID;
    }

    public AtCommandResult handleActionCommand() {
        log("handleActionCommand");

        return new AtCommandResult(mptId);
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd(TAG, msg);
    }
}
