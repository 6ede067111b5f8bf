/*
 * Keeps the +CMEE setting in mCmee, sends each new value to the modem as an internal AT command
 * and publishes it as KEY_CMEE in the ModemBase shared data. Reads are answered from the field,
 * not from the modem. Construction and reset both set it to 0.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCMEE extends AtCommandHandler {

	private int mCmee = 0;
	/**
	 * Accepts a single digit 0, 1 or 2, or nothing at all; set treats nothing as 0.
	 */
	private final static String ARG_REG_EXPR = "[012]?";
	private static final String TAG = "ATCMD";

	public AtCMEE(ModemBase mb) {
		super(mb);
		mArgRegularExpr = ARG_REG_EXPR;
		modembase.getAtParser().register("+CMEE", this);
		AtCommandLogUtil.logd(TAG, "Construct a new CMEE handler");
		reset(false);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		AtCommandLogUtil.logd(TAG, "CMEE: " + mCmee);
		return new AtCommandResult("+CMEE: " + mCmee);
	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		if (args.length == 0)
			mCmee = 0;
		else
			mCmee = (Integer) args[0];
		// The outcome of the internal command is not checked, so set answers AtCommandResult(0)
		// regardless.
		PsdAtManager.sendInternalAtCommand(modembase, 9, "AT+CMEE=" + mCmee);
		updateShareData();
		return new AtCommandResult(0);
	}
	
	@Override
	public AtCommandResult handleTestCommand() {
		return new AtCommandResult("+CMEE: (0-2)");
	}

	@Override
	public void reset(boolean nvm_too) {
		mCmee = 0;
		updateShareData();
	}

	private void updateShareData() {
		modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEE, mCmee);
	}
}
