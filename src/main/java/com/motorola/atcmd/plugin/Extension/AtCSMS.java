/*
 * Answers the +CSMS AT command locally with fixed text and never contacts the modem. Set, read and
 * test each return success with one constant response line. The constructor registers the handler
 * with the modem's AT parser.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCSMS extends AtCommandHandler {
    /**
     * + CSMS: <service> (AT SET Command)
     */

    private static final String CMDNAME = "+CSMS";

    public AtCSMS(ModemBase mb) {
        super(mb);
        mArgRegularExpr = "128";
        modembase.getAtParser().register(CMDNAME, this);
    }

    /**
     * Ignores the arguments and always answers with the fixed triple 1,1,1.
     */
    public AtCommandResult handleSetCommand(Object[] arguments) {
        AtCommandResult result = new AtCommandResult(0);
        result.addResponse(CMDNAME + ": 1,1,1");
        return result;
    }

    public AtCommandResult handleReadCommand() {
        AtCommandResult result = new AtCommandResult(0);
        result.addResponse(CMDNAME + ": 128,1,1,1");
        return result;
    }

    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(0);
        result.addResponse(CMDNAME + ": (128)");
        return result;
    }
}
