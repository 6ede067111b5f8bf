/*
 * Relays +CGACT read and set commands to the modem through PsdAtManager and returns the modem's
 * result, while the test command is answered locally with a fixed string. The constructor
 * registers this handler with the parser.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCGACT extends AtCommandHandler {

	private static final String mName = "+CGACT";

	public AtCGACT(ModemBase mb) {
		super(mb);
		modembase.getAtParser().register(mName, this);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		AtCommandResult r = null;
		String c = "AT"+ mName +"?";
		r = PsdAtManager.sendAtCommand(modembase, c);
		return r;
	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		AtCommandResult r = null;
		// The parsed args are ignored; the raw input line being processed is forwarded unchanged.
		String c = modembase.getAtParser().getProcessingInput();
		r = PsdAtManager.sendAtCommand(modembase, c);
		return r;
	}
	
	@Override
	public AtCommandResult handleTestCommand() {
		AtCommandResult r = null;
		r = new AtCommandResult("+CGACT: (0,1)");
		return r;
	}

}
