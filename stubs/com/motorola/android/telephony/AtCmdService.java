// Stand-in for the phone's AT command service: it keeps the registered callbacks, which the SIM
// and voice call stand-ins answer through.
package com.motorola.android.telephony;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AtCmdService {
    final List<AtCmdCallbackListener> mCallbacks = new CopyOnWriteArrayList<AtCmdCallbackListener>();

    public void registerCallback(int type, AtCmdCallbackListener callback) throws RemoteException {
        mCallbacks.add(callback);
    }

    public void unRegisterCallback(AtCmdCallbackListener callback) throws RemoteException {
        mCallbacks.remove(callback);
    }
}
