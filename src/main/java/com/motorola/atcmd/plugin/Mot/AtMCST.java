package com.motorola.atcmd.plugin.Mot;

import android.os.Handler;
import android.os.Message;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

/**
 * Sends +MCST unsolicited results only while mode 1 is stored under KEY_MCST.
 */
public class AtMCST extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
                Sets/shows the Call State Notification Mode.
                Syntax:
                set command: AT+MCST=<value>
                response: N/A
                read command: AT+MCST?
                response: +MCST: <curr_value>
                test command: AT+MCST=?
                response: +MCST: (<value_min>-<value_max>)
    <value> int
        Min value: 0
        Max value: 1
    <curr_value> int
        Current notification mode.
    <value_min> int
        Minimum value of <value>.
    <value_max> int
        Maximum value of <value>.
        The call state changed notification is sent with a: +MCST: <OverallState> (same as listening to the overall state changed value) .
        The call control busy state changed notification is sent with the following: +MCST: <CCBusySubstate> (same as listening to the call control busy state changed event value).
        The following events do not send a notification: SMS state changed or capabilities changed.
    */

    private static final String TAG = "ATCMD"; 
    private static final int CALLSTATE_CHANGED = 1;
    private static final int CC_BUSY_SUBSTATE = 2;
    private boolean mDepReady = false;

    public AtMCST(ModemBase mb) {
        super(mb);
        mArgRegularExpr = "0|1";
        // The constructor resets the mode to 0, so notifications are off until AT+MCST=1.
        reset(false);        
    }

    @Override
    public void handlerDepsChanged() {
        // The call state listeners are attached only on the first transition to ready.
        // Unregistering does not remove them, and the stored mode still controls whether anything
        // is sent.
        if (!mDepReady && null != modembase.callStates) {
            modembase.getAtParser().register("+MCST", this);
            modembase.callStates.listenCallStateChanged(mHandler,CALLSTATE_CHANGED);
            modembase.callStates.listenCcBusySubstate(mHandler,CC_BUSY_SUBSTATE);
            mDepReady = true;
        } else if (mDepReady && null == modembase.callStates) {
            modembase.getAtParser().unregister("+MCST");
            mDepReady = false;
        }
    }

    public AtCommandResult handleReadCommand() {
        int Arg0 = 0;

        Integer value=(Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_MCST, Arg0);
        return new AtCommandResult("+MCST: " + value); 
    }

    public AtCommandResult handleSetCommand(Object[] arguments) {
        // The cast relies on the parser handing over an Integer once the value matches "0|1".
        Integer arg0 = (Integer) arguments[0];
 
        modembase.setShareData(ModemBase.ShareDataKey.KEY_MCST, arg0);
        return new AtCommandResult(0);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+MCST: (0-1)");
    }

    public void reset(boolean nvm_too) {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_MCST, 0);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Reads the current mode on every message, so a change made through set takes effect
            // immediately.
            Integer values = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_MCST, 0);

            CallStates.OverallState overallstate;
            CallStates.CcBusySubstate substate;

            if (! values.equals(1)) {
                return;
            } 
           
            switch (msg.what) {
                case CALLSTATE_CHANGED:
                    AtCommandLogUtil.logd(TAG, "CallState Changed");

                    // This placeholder is overwritten by the next line.
                    overallstate = CallStates.OverallState.Idle_call_state;
                    overallstate = modembase.callStates.getOverallState();

                    // an incoming call is preceded by a call control busy notification
                    if (overallstate.equals(CallStates.OverallState.Single_incoming_call)) {
                        modembase.sendURC("\r\n" + "+MCST: " + CallStates.OverallState.Call_control_busy.getValue() + "\r\n");
                    }

                    modembase.sendURC("\r\n" + "+MCST: " + overallstate.getValue() + "\r\n");
                    break;

                case CC_BUSY_SUBSTATE:
                    // The listener supplies the substate in msg.obj.
                    substate = (CallStates.CcBusySubstate) msg.obj;
                    modembase.sendURC("\r\n" + "+MCST: " + substate.getValue() + "\r\n");
                    break;

                default:
                    break;
            }
        }
    };

}
