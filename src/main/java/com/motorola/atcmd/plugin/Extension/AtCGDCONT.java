/*
 * Gates +CGDCONT behind the "pref_enable_qos_atcmd" default shared preference. When it is true,
 * read and set are relayed to the modem through PsdAtManager and test returns a fixed parameter
 * list. When it is false or was never set, each of the three commands returns AtCommandResult(4)
 * without contacting the modem.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCGDCONT extends AtCommandHandler {

	private static final String mName = "+CGDCONT";

	public AtCGDCONT(ModemBase mb) {
		super(mb);
		modembase.getAtParser().register(mName, this);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		AtCommandResult r = null;
        // The preference is read on every call, not cached, so changing it takes effect for the
        // next command without re-creating the handler.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(modembase.appcontext);
		boolean allow = sharedPref.getBoolean("pref_enable_qos_atcmd", false);
		if (allow) {
			String c = "AT"+ mName +"?";
			r = PsdAtManager.sendAtCommand(modembase, c);
		} else {
			r = new AtCommandResult(4);
		}
		return r;
	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		AtCommandResult r = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(modembase.appcontext);
		boolean allow = sharedPref.getBoolean("pref_enable_qos_atcmd", false);
		if (allow) {
			// Set forwards the raw input line being processed instead of the parsed args.
			String c = modembase.getAtParser().getProcessingInput();
			r = PsdAtManager.sendAtCommand(modembase, c);
		} else {
			r = new AtCommandResult(4);
		}
		return r;
	}
	
	@Override
	public AtCommandResult handleTestCommand() {
		AtCommandResult r = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(modembase.appcontext);
		boolean allow = sharedPref.getBoolean("pref_enable_qos_atcmd", false);
		if (allow) {
			r = new AtCommandResult("+CGDCONT: (1),(\"IP\"),,,(0-3),(0-4)");
		} else {
			r = new AtCommandResult(4);		
		}
		return r;
	}

}
