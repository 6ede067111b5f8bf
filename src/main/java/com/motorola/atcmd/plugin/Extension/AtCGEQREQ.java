/*
 * Gates +CGEQREQ behind the "pref_enable_qos_atcmd" default shared preference, the same flag
 * AtCGDCONT checks. When it is true, read and set are relayed to the modem through PsdAtManager
 * and test returns a fixed range list. When it is false or unset, all three return
 * AtCommandResult(4) without contacting the modem.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class AtCGEQREQ extends AtCommandHandler {

	private static final String mName = "+CGEQREQ";

	public AtCGEQREQ(ModemBase mb) {
		super(mb);
		modembase.getAtParser().register(mName, this);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		AtCommandResult r = null;
        // The preference is read fresh on each call, so toggling it affects the very next command.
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
			// Set forwards the raw input line being processed, not the parsed args.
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
			// These ranges match the +CGEQMIN test string but are a separate copy, so an edit to
			// one does not reach the other.
			r = new AtCommandResult("+CGEQREQ: \"IP\",(0-4),(0-384),(0-384),(0-64),(0-384),(0-2),(0-1500)," +
									"(0E0|1E2|1E3|1E4|1E5|1E6),(0E0|5E2|1E2|4E3|1E3|1E4|1E5|1E6|6E8),(0-3),(0-4000),(0-3)");
		} else {
			r = new AtCommandResult(4);		
		}
		return r;
	}

}
