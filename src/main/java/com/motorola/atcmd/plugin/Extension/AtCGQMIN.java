/*
 * Relays +CGQMIN read and set commands to the modem through PsdAtManager and returns its result,
 * while the test command is answered locally with a fixed range list. The constructor registers
 * this handler with the parser.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCGQMIN extends AtCommandHandler {

	private static final String mName = "+CGQMIN";

	public AtCGQMIN(ModemBase mb) {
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
		// The parsed args are ignored; the raw input line being processed is forwarded as typed.
		String c = modembase.getAtParser().getProcessingInput();
		r = PsdAtManager.sendAtCommand(modembase, c);
		return r;
	}
	
	@Override
	public AtCommandResult handleTestCommand() {
		AtCommandResult r = null;
		r = new AtCommandResult("+CGQMIN: \"IP\",(0-3),(0-4),(0-5),(0-9),(0-18,31)");
		return r;
	}

}
