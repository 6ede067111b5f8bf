package com.motorola.atcmd.plugin.psd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtDeviceException;
import com.motorola.atcmd.base.ModemBase;

public class PsdStateTracker 
{
    private static final String TAG = "ATCMD";
    
    private static boolean recv_sighup = false;

    /** 
     * singleton 
     */
    private static PsdStateTracker sInstance = null;
    
    private PppLink mPppLink = null;
    
    private static ModemBase sCurrModem;
    
    
    // Connectivity manager Instance
    private ConnectivityManager mConnMgr = null;
    

    /**
     * private constructor
     * @param mb
     */
    private PsdStateTracker(ModemBase mb) {
        mConnMgr = (ConnectivityManager)mb.appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        sCurrModem = mb;            
    }
    
    public void cleanUp() {
        // mPppLink is assigned only once activateGPRSCall has started a link.
        if (mPppLink != null) {
            mPppLink.stopReceiverThread();
        }
    }

    public int activateGPRSCall(ModemBase mb) {
        
        // Checking for GPRS Connection
        if(!PsdAtManager.engine_test_mode){
            NetworkInfo mMobile = mConnMgr.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);        
            if ((null == mMobile) || (!mMobile.isConnected())) {
                AtCommandLogUtil.logd(TAG, "Failed to activate GPRS for softmodem");

                // Sends result code 4 and returns 0 without changing mode, setting the pin or
                // starting the PPP receiver.
                mb.sendAtCommandResult(new AtCommandResult(4));
                return 0; 
            }
        }

        // Switching to the  Data line mode 
        PsdAtManager.online_data_mode = true;
        AtCommandLogUtil.logd(TAG, "Enter the modem mode switching to online data mode");
        mb.setMode(ModemBase.MODEM_MODE.DATA_MODE);

        // KEY_X defaults to 0, which sends a bare CONNECT; any other value adds the 115200 rate.
        int xvalue = (Integer)mb.getShareData(ModemBase.ShareDataKey.KEY_X, 0);
        if(xvalue != 0) {
            // Sending the URC Connect
            mb.sendURC("\r\nCONNECT 115200\r\n");
        }
        else {
            mb.sendURC("\r\nCONNECT\r\n");
        }

        //Activating pin 0
        mb.setPinState(0, true);

        mPppLink = PppLink.getInstance(mb);
        mPppLink.startReceiverThread();

        return 0; 
    }


    public int terminateConn(ModemBase mb) {
        //Disconnecting the GPRS Connection
        if(!PsdAtManager.online_data_mode) {
            //when the modem is not in the online data state, nothing to tear down
            return 0;
        }
        
        // Switching to the Command Mode
        PsdAtManager.online_data_mode = false;
        SystemProperties.set("ctl.stop", "pppd");                

        // When terminateConn runs from handleSighup, the device reset, the return to command mode
        // and NO CARRIER are skipped; only pppd is stopped and the broadcast sent.
        if(!PsdAtManager.recv_sighup) {
            try {
                mb.atdev.reset();
                mb.setPinState(0, false);
            } catch (AtDeviceException e) {
                // The terminal still goes back to command mode and is told the link is down.
                AtCommandLogUtil.loge(TAG, "met AtDeviceException");
            }

            mb.setMode(ModemBase.MODEM_MODE.COMMAND_MODE);
            AtCommandLogUtil.logd(TAG, "Enter the modem mode switching to command line mode");
            // Sending the NO CARRIER URC
            mb.sendURC("\r\nNO CARRIER\r\n");
        }
        
        Intent intent;
        intent = new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN");
        // device type 1 is USB
        if(sCurrModem.atdev.getDeviceType() == 1) {
            intent.putExtra("DevType", "USB");
        } else {
            intent.putExtra("DevType", "BTDUN");            
        }
        sCurrModem.appcontext.sendBroadcast(intent);
        
        return 0; 
    }
    
    public static void handleSighup() {
        // If we are in "Online State" handle the disconnection
        if(PsdAtManager.online_data_mode) {
            // The flag is set only for the duration of this call, so terminateConn can tell a
            // hangup signal from an explicit disconnect, and it is cleared again afterwards.
            PsdAtManager.recv_sighup = true;
            // Uses the modem saved by the first getInstance call, so calling this before any
            // instance exists passes a null modem.
            PsdStateTracker.getInstance(sCurrModem).terminateConn(sCurrModem);     
            PsdAtManager.recv_sighup = false;
        }
    }
    
    /**
     * Later calls ignore mb and return the first instance, so sCurrModem remains the first modem.
     */
    public static PsdStateTracker getInstance(ModemBase mb) {
        if(sInstance == null) {
           sInstance = new PsdStateTracker(mb);
        }
        return sInstance;
    }

    public static PsdStateTracker getInstance() {
        return sInstance;
    }
}
