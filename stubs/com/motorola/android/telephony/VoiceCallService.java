// Stand-in for the phone's voice call service. dial() starts the call at once and writes it to the
// call log, except for the numbers that the settings list: atcmd.call.fail=<number>:<cause>,...
// fails with that cause (onCallFailure), and atcmd.call.noanswer=<number>,... never starts.
package com.motorola.android.telephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.CallLog;

import com.motorola.atcmd.base.CallStates;

import java.util.Arrays;

public class VoiceCallService {
    private final CallStates mCallStates;
    private final AtCmdService mAtCmdService;
    private final ContentResolver mResolver;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public VoiceCallService(CallStates callStates, AtCmdService atCmdService, ContentResolver resolver) {
        mCallStates = callStates;
        mAtCmdService = atCmdService;
        mResolver = resolver;
    }

    /** 0 when the dial has been placed; the outcome follows through CallStates or the callbacks. */
    public int dial(String number) throws RemoteException {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        mResolver.insert(CallLog.Calls.CONTENT_URI, call);
        for (String failing : System.getProperty("atcmd.call.fail", "").split(",")) {
            if (failing.startsWith(number + ":")) {
                int cause = Integer.parseInt(failing.substring(number.length() + 1));
                mHandler.post(() -> {
                    for (AtCmdCallbackListener callback : mAtCmdService.mCallbacks) {
                        callback.onCallFailure(cause);
                    }
                });
                return 0;
            }
        }
        if (!Arrays.asList(System.getProperty("atcmd.call.noanswer", "").split(",")).contains(number)) {
            mHandler.post(() -> mCallStates.callStarted(number));
        }
        return 0;
    }
}
