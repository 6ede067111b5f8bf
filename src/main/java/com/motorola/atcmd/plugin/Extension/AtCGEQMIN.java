/*
 * Relays +CGEQMIN read and set commands to the modem through PsdAtManager, with set sent as the
 * raw input line. The test command is answered locally with a fixed list of parameter ranges.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCGEQMIN extends AtCommandHandler {

	private static final String mName = "+CGEQMIN";

	public AtCGEQMIN(ModemBase mb) {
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
		String c = modembase.getAtParser().getProcessingInput();
		r = PsdAtManager.sendAtCommand(modembase, c);
		return r;
	}

	@Override
	public AtCommandResult handleTestCommand() {
		AtCommandResult r = null;
		// These ranges are a fixed local string, not asked of the modem, so any change in what the
		// modem accepts must be mirrored here by hand.
		r = new AtCommandResult("+CGEQMIN: \"IP\",(0-4),(0-384),(0-384),(0-64),(0-384),(0-2),(0-1500)," +
								"(0E0|1E2|1E3|1E4|1E5|1E6),(0E0|5E2|1E2|4E3|1E3|1E4|1E5|1E6|6E8),(0-3),(0-4000),(0-3)");
		return r;
	}

}
