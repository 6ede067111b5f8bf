// Stand-in for the AT command host's call state tracker: it follows the calls that the phone
// stand-in (VoiceCallService) starts and tells its listeners, and it reads the phonebooks from
// the settings atcmd.pb.ME, atcmd.pb.SM and atcmd.pb.FD (comma-separated numbers, slot 1 first;
// an empty item is an empty slot).
package com.motorola.atcmd.base;

import android.os.Handler;

import com.motorola.atcmd.plugin.Basic.AtD;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallStates {
    public enum OverallState {
        Idle_call_state(0), Call_control_busy(1), Single_incoming_call(2), Single_active_call(3);

        private final int mValue;

        OverallState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum CcBusySubstate {
        Calling(10);

        private final int mValue;

        CcBusySubstate(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static class CallState {
        public String number;
    }

    public static class contact_record {
        public String telphoneNumber;
    }

    private final List<Handler> mStateHandlers = new ArrayList<Handler>();
    private final List<Integer> mStateWhats = new ArrayList<Integer>();
    private final List<Handler> mSubstateHandlers = new ArrayList<Handler>();
    private final List<Integer> mSubstateWhats = new ArrayList<Integer>();
    private final Set<String> mOwnNumbers = new HashSet<String>();
    private CallState mActiveCall;

    public void listenCallStateChanged(Handler handler, int what) {
        mStateHandlers.add(handler);
        mStateWhats.add(what);
    }

    public void listenCcBusySubstate(Handler handler, int what) {
        mSubstateHandlers.add(handler);
        mSubstateWhats.add(what);
    }

    public OverallState getOverallState() {
        return mActiveCall == null ? OverallState.Idle_call_state : OverallState.Single_active_call;
    }

    public void notifyCcBusySubstate(CcBusySubstate substate) {
        for (int i = 0; i < mSubstateHandlers.size(); i++) {
            mSubstateHandlers.get(i).obtainMessage(mSubstateWhats.get(i), substate).sendToTarget();
        }
    }

    /** The phone has started a call to number: it is now the active call. */
    public void callStarted(String number) {
        mActiveCall = new CallState();
        mActiveCall.number = number;
        for (int i = 0; i < mStateHandlers.size(); i++) {
            mStateHandlers.get(i).obtainMessage(mStateWhats.get(i)).sendToTarget();
        }
    }

    public void setCallOwnerInfoInCach(ModemBase mb, String number) {
        mOwnNumbers.add(number);
    }

    public void eraseCallOwnerInfoInCach(String number) {
        mOwnNumbers.remove(number);
    }

    /** The active call, when this port dialled it. */
    public CallState getActiveOwnCall(ModemBase mb) {
        return mActiveCall != null && mOwnNumbers.contains(mActiveCall.number) ? mActiveCall : null;
    }

    /** Call control causes of 3GPP TS 24.008: 102 is a timer expiry, all others a failure. */
    public AtErrorCode callCause2AtErrorCode(int cause) {
        return cause == 102 ? AtErrorCode.CME_NETWORK_TIMEOUT : AtErrorCode.CME_PHONE_FAILURE;
    }

    /** The entry at index (from 1) of the phonebook whose AtD.PbStorageType ordinal is storage. */
    public contact_record getSingleContact(int storage, int index) {
        String[] numbers = System.getProperty("atcmd.pb." + AtD.PbStorageType.values()[storage], "").split(",");
        if (index < 1 || index > numbers.length || numbers[index - 1].isEmpty()) {
            return null;
        }
        contact_record record = new contact_record();
        record.telphoneNumber = numbers[index - 1];
        return record;
    }
}
