// Stand-in for the AT command host's handler base class. A form that a handler does not
// override answers ERROR.
package com.motorola.atcmd.base;

public class AtCommandHandler {
    protected ModemBase modembase;
    /** The argument text must match this whole; null accepts any arguments. */
    protected String mArgRegularExpr = null;

    public AtCommandHandler(ModemBase mb) {
        modembase = mb;
    }

    public AtCommandResult handleActionCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public AtCommandResult handleBasicCommand(String arg) {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    public void reset(boolean nvm_too) {
    }

    public void cleanUp() {
    }
}
