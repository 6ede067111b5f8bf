/*
 * Android service that, when bound, returns a binder implementing IAtPlugin. Through it a caller
 * fetches the table of AT commands this plugin serves. Each entry maps a command name to the fully
 * qualified name of its handler class, built from one of three package prefixes.
 */
package com.motorola.atcmd.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.atcmd.pluginMgr.IAtPlugin;

import java.util.HashMap;
import java.util.Map;

public class MotoAtCmdPlugin extends Service {
    /**
     * Each prefix ends in a dot, so appending a class name gives a full name: EXTENSION_DIR plus
     * "AtCBKLT" is com.motorola.atcmd.plugin.Extension.AtCBKLT.
     */
    private static final String BASIC_DIR = "com.motorola.atcmd.plugin.Basic.";


    private static final String EXTENSION_DIR =
        "com.motorola.atcmd.plugin.Extension.";


    private static final String MOTO_DIR = "com.motorola.atcmd.plugin.Mot.";

    /**
     * A single binder is kept for the life of the service, and onBind returns this same object for
     * every intent.
     */
    private IBinder mBinder = new IAtPlugin.Stub() {
        public Map getCommandHandlerMap() {
            // A new map is built on every call, so each caller gets its own copy of the table.
            HashMap<String, String> AtHandlers = new HashMap<String, String>();

            // The keys match the names the handlers register with the parser, e.g. "+CBKLT" in the
            // constructor of AtCBKLT.
            AtHandlers.put("+CMGD", EXTENSION_DIR+"AtCMGD");  
            AtHandlers.put("+CSCA", EXTENSION_DIR+"AtCSCA");  
            AtHandlers.put("+CSMS", EXTENSION_DIR+"AtCSMS");
            AtHandlers.put("+CPOL", EXTENSION_DIR+"AtCPOL");
            AtHandlers.put("+CTSA", EXTENSION_DIR+"AtCTSA");
            AtHandlers.put("+CUSD", EXTENSION_DIR+"AtCUSD");
            AtHandlers.put("+CBKLT", EXTENSION_DIR+"AtCBKLT");
	    	AtHandlers.put("+CSMP", EXTENSION_DIR+"AtCSMP");
            AtHandlers.put("+CSDH", EXTENSION_DIR+"AtCSDH");
            AtHandlers.put("+CMMS", EXTENSION_DIR+"AtCMMS");
            AtHandlers.put("+CRES", EXTENSION_DIR+"AtCRES");
            AtHandlers.put("+CSAS", EXTENSION_DIR+"AtCSAS");
            AtHandlers.put("+CMGS", EXTENSION_DIR+"AtCMGS");
            AtHandlers.put("+CMSS", EXTENSION_DIR+"AtCMSS");
            /* DATA-related */
            AtHandlers.put("+CGPADDR", EXTENSION_DIR+"AtCGPADDR");
            AtHandlers.put("+CGCONTRDP", EXTENSION_DIR+"AtCGCONTRDP");
            AtHandlers.put("+CGQREQ", EXTENSION_DIR+"AtCGQREQ");
            AtHandlers.put("+CGQMIN", EXTENSION_DIR+"AtCGQMIN");
            AtHandlers.put("+CGEQREQ", EXTENSION_DIR+"AtCGEQREQ");
            AtHandlers.put("+CGEQMIN", EXTENSION_DIR+"AtCGEQMIN");
            AtHandlers.put("+CGDCONT", EXTENSION_DIR+"AtCGDCONT");
            AtHandlers.put("+CGACT", EXTENSION_DIR+"AtCGACT");
            AtHandlers.put("+CGATT", EXTENSION_DIR+"AtCGATT");
            // D is the only entry from the Basic package; the entries from +MFLEX onward come from
            // the Mot package.
            AtHandlers.put("D", BASIC_DIR+"AtD");
            AtHandlers.put("+CPLS", EXTENSION_DIR+"AtCPLS");
            AtHandlers.put("+CSCB", EXTENSION_DIR+"AtCSCB");
            AtHandlers.put("+CMEE", EXTENSION_DIR+"AtCMEE");
            AtHandlers.put("+CNMI", EXTENSION_DIR+"AtCNMI");
            AtHandlers.put("+MFLEX", MOTO_DIR+"AtMFLEX");
            AtHandlers.put("+MODE", MOTO_DIR+"AtMODE");
            AtHandlers.put("+NGPID", MOTO_DIR+"AtNGPID");
            AtHandlers.put("+MPTID", MOTO_DIR+"AtMPTID");
            AtHandlers.put("+MMGL", MOTO_DIR+"AtMMGL");
            AtHandlers.put("+MMGR", MOTO_DIR+"AtMMGR");
            AtHandlers.put("+MMAR", MOTO_DIR+"AtMMAR");
            AtHandlers.put("+MCST", MOTO_DIR+"AtMCST");
            AtHandlers.put("+MTXDATA", MOTO_DIR+"AtMTXDATA");
            return AtHandlers;
        }

    };

    /**
     * The constructor does nothing, because the binder is set up by the field initializer when
     * Android creates the service.
     */
    public MotoAtCmdPlugin() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
