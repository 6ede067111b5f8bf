/*
 * Passes a +MTXDATA set command to PsdAtManager.sendAtCommand and returns its result unchanged,
 * while the test form always answers result code 0.
 */
package com.motorola.atcmd.plugin.Mot;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

/**
 * Implements MTXDATA command. Forwards the raw command input to PsdAtManager.
 */
public class AtMTXDATA extends AtCommandHandler {

    private static final String mName = "+MTXDATA";

    public AtMTXDATA(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(mName, this);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {

        // The parsed arguments are ignored; the whole input line the parser is currently
        // processing is forwarded as text.
        String c = modembase.getAtParser().getProcessingInput();

        return PsdAtManager.sendAtCommand(modembase, c);
        
    }
    @Override
    public AtCommandResult handleTestCommand() {
        
        return new AtCommandResult(0);
    }
}
