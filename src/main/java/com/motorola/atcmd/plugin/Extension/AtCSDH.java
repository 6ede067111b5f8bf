/*
 * Sets and reports for AT+CSDH whether SMS header values are shown, keeping the mode in the
 * AtSmsUtil singleton rather than in this handler. A bare set command and reset both write the
 * default 0. A set with a parameter writes that value.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handles AT+CSDH. Parameter <show> = 0: do not show header values in
 * result codes; 1: show the values in result codes.
 */
public class AtCSDH extends AtCommandHandler {

    private final static String TAG = "ATCMD";

    private static final int CSDH_SHOW_DISABLED_VALUE = 0;
    private static final int CSDH_SHOW_ENABLED_VALUE = 1;

    /**
     * Builds the pattern [01]?, so the parser accepts only 0, 1 or nothing.
     */
    private static final String ARG_REG_EXPR = "["
            + Integer.toString(CSDH_SHOW_DISABLED_VALUE)
            + Integer.toString(CSDH_SHOW_ENABLED_VALUE) + "]?";

    private AtSmsUtil mAtSmsUtil;

    public AtCSDH(ModemBase mb) {
        super(mb);
        mArgRegularExpr = ARG_REG_EXPR;
        modembase.getAtParser().register("+CSDH", this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCSDH: Construct a new CSDH handler");
    }

    /**
     * Handles the read command of AT+CSDH. This is: AT+CSDH?
     */
    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logv(TAG, "AtCSDH: handleReadCommand(): "
                + mAtSmsUtil.getCsdhShowMode());
        // Read straight from AtSmsUtil, so it shows whatever mode AtSmsUtil holds, not a copy kept
        // here.
        return (new AtCommandResult("+CSDH: " + mAtSmsUtil.getCsdhShowMode()));
    }

    /**
     * Handles the set command of AT+CSDH. This is: AT+CSDH=<show>
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logv(TAG, "AtCSDH: handleSetCommand()");
        for (int i = 0; i < args.length; i++) {
            AtCommandLogUtil.logv(TAG, "AtCSDH: handleSetCommand() parameter #" + (i+1) +
                    " = " + args[i].toString());
        }
        AtCommandResult result;
        if (args.length == 0) {
            // AT+CSDH without parameter means "set to default values"
            AtCommandLogUtil.logv(TAG,
                    "AtCSDH: handleSetCommand() parameter ommitted - set to CSDH_SHOW_DISABLED");
            // Delegates to reset, so a bare AT+CSDH= and a reset give the same mode, 0.
            reset(false);
            result = new AtCommandResult(0);
        } else {
            // There is no range check here; the argument pattern limits the value to 0 or 1.
            mAtSmsUtil.setCsdhShowMode(Integer.parseInt(args[0].toString()));
            result = new AtCommandResult(0);
        }
        return result;
    }

    /**
     * Handles the test command of AT+CSDH. This is: AT+CSDH=?
     */
    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandLogUtil.logv(TAG, "AtCSDH: handleTestCommand()");
        // Replies "+CSDH: (0-1)".
        return new AtCommandResult("+CSDH: ("
                + Integer.toString(CSDH_SHOW_DISABLED_VALUE) + "-"
                + Integer.toString(CSDH_SHOW_ENABLED_VALUE) + ")");
    }

    @Override
    public void reset(boolean nvm_too) {
        AtCommandLogUtil.logv(TAG, "AtCSDH: set to default values");
        mAtSmsUtil.setCsdhShowMode(CSDH_SHOW_DISABLED_VALUE);
    }
}
