package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

/**
 * +CUSD, unstructured supplementary service data (3GPP TS 27.007): USSD is the modem's, so read and
 * set go to the modem as typed, and its +CUSD results come back through PsdAtManager.
 */
public class AtCUSD extends AtCommandHandler {
	private static final String mName = "+CUSD";

	public AtCUSD(ModemBase mb) {
		super(mb);
		modembase.getAtParser().register(mName, this);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		return PsdAtManager.sendAtCommand(modembase, "AT" + mName + "?");
	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		return PsdAtManager.sendAtCommand(modembase, modembase.getAtParser().getProcessingInput());
	}

	@Override
	public AtCommandResult handleTestCommand() {
		return new AtCommandResult("+CUSD: (0-2)");
	}
}
