// Stand-in for the phone's AT command callback: what the phone services report back to the
// handlers that registered it with AtCmdService.
package com.motorola.android.telephony;

public class AtCmdCallbackListener {
    /** What AtCmdService.registerCallback and unRegisterCallback take. */
    public final AtCmdCallbackListener callback = this;

    public void onSIMIOComplete(int sw1, int sw2, byte[] response) {
    }

    public void onComplete(int what, int operation, int result) {
    }

    public void onCallFailure(int cause) {
    }
}
