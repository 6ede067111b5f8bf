package com.motorola.atcmd.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.atcmd.pluginMgr.IAtPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound service that tells the plugin manager which AT commands this package handles. The binder
 * below is the only thing it hands out.
 */
public class MotoAtCmdPlugin extends Service {
    private static final String BASIC_DIR = "com.motorola.atcmd.plugin.Basic.";


    private static final String EXTENSION_DIR =
        "com.motorola.atcmd.plugin.Extension.";


    private static final String MOTO_DIR = "com.motorola.atcmd.plugin.Mot.";

    private IBinder mBinder = new IAtPlugin.Stub() {
        // Maps each command name, with its leading "+", to the fully qualified class name of its
        // handler, e.g. "+CBKLT" to "com.motorola.atcmd.plugin.Extension.AtCBKLT". A new map is
        // built on every call.
        public Map getCommandHandlerMap() {
            HashMap<String, String> AtHandlers = new HashMap<String, String>();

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
            return AtHandlers;
        }

    };

    public MotoAtCmdPlugin() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
