/*
 * Opens the modem device, then loops forever reading responses and passing each non-null one to
 * PsdAtManager.processResponse, while sendCommand writes to the same AtDevice. The mTtyOpen flag
 * records whether the device is open: openTTY sets it and closeTTY clears it, and finalize calls
 * closeTTY.
 */
package com.motorola.atcmd.plugin;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

public class CModem implements Runnable {
    private static final String TAG = "ATCMD";
    private static final String DEVNAME = "/dev/modem";
    private AtDevice mAtDev = new AtDevice(DEVNAME);
    public boolean mTtyOpen = false;        // TTY port open?
   
    private byte[] mResponseBuffer  = new byte[64];

    protected void finalize() throws Throwable {
        closeTTY();
    }
    
    public CModem() {
        AtCommandLogUtil.logd(TAG, "CModem constructed");
    }       

    public void run() {
    	
        // If the device cannot be opened, the thread ends without reading anything.
        if (!openTTY()) return;

        // Read responses from the modem and dispatch them
        for (;;) {
            String response = readResponse(500);

            if (response != null) {
                PsdAtManager.processResponse(response);
            }
        }
    }
    
    public void sendCommand(String command) {
        if (mAtDev != null) {
            mAtDev.writeData(command);
        }
    }
    
    public String readResponse(int timeout_ms){
        if (mAtDev != null){
            try {
                byte[] rdata = mAtDev.readTtyData();
                if (rdata != null) {
                    // The bytes are decoded with the platform default charset, and a null read or
                    // any exception makes this method return null.
                    String response = new String(rdata);
                    AtCommandLogUtil.loge(TAG, "Response: " + response);
                    return response;
                }
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "Read line error ", e);
            }
        }
        return null;
    }

    public synchronized boolean openTTY() {
        if (!mTtyOpen && (mAtDev != null)) {
            // The flag takes whatever open() reports, so a failed open leaves it false and a later
            // call tries again.
            mTtyOpen = mAtDev.open();
        }

        return mTtyOpen;
    }

    public void closeTTY() {
        if (mTtyOpen && (mAtDev != null)) {
            mAtDev.close();
            // Clearing the flag lets openTTY reopen the device, and closing an unopened device
            // does nothing.
            mTtyOpen = false;
        }
    }
}
