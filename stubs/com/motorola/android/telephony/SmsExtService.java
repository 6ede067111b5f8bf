// Stand-in for the phone's SMS service: it keeps the service centre address, first taken from the
// setting atcmd.smsc.
package com.motorola.android.telephony;

import android.os.RemoteException;

public class SmsExtService {
    private String mServiceCenterAddress = System.getProperty("atcmd.smsc");

    public synchronized String getServiceCenterAddress() throws RemoteException {
        return mServiceCenterAddress;
    }

    /** 0 when the address is set. */
    public synchronized int setServiceCenterAddress(String address) throws RemoteException {
        mServiceCenterAddress = address;
        return 0;
    }
}
