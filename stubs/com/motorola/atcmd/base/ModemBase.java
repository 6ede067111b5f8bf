// Stand-in for the AT command host's modem port: it holds the phone's services that handlers use,
// parses what the terminal types, and writes responses, final result codes and unsolicited results
// to the terminal.
package com.motorola.atcmd.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.AtCmdService;
import com.motorola.android.telephony.SimCardService;
import com.motorola.android.telephony.SmsExtService;
import com.motorola.android.telephony.VoiceCallService;
import com.motorola.atcmd.host.Pppd;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.Map;

public class ModemBase {
    private static final String TAG = "ATHOST";

    public enum MODEM_MODE { COMMAND_MODE, DATA_MODE }

    public enum ShareDataKey { KEY_CMEE, KEY_X, KEY_CPBS, KEY_MCST, KEY_CPLS }

    public Context appcontext;
    public ContentResolver contentReslv;
    public TelephonyManager telephonyManager;
    public CallStates callStates;
    public VoiceCallService telephonyVoiceCall;
    public AtCmdService telephonyAtCmdService;
    public SimCardService simCardService;
    public SmsExtService smsExtService;
    /** The terminal's port. */
    public AtDevice atdev;
    /** True while the terminal types a message body for the SMS code instead of commands. */
    public boolean io2SmsParser = false;

    private final AtParser mParser = new AtParser();
    private final Map<ShareDataKey, Object> mShareData = new EnumMap<ShareDataKey, Object>(ShareDataKey.class);
    private final PrintStream mPort;
    private final StringBuilder mInput = new StringBuilder();
    private MODEM_MODE mMode = MODEM_MODE.COMMAND_MODE;
    private boolean mProcessing = false;
    private String mPendingFinal;
    private AtCommandResult mLastError;

    public ModemBase(Context context, AtDevice port, PrintStream terminal) {
        appcontext = context;
        contentReslv = context.getContentResolver();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        atdev = port;
        mPort = terminal;
    }

    public AtParser getAtParser() {
        return mParser;
    }

    public String getDeviceName() {
        return atdev.getName();
    }

    public void setMode(MODEM_MODE mode) {
        AtCommandLogUtil.logd(TAG, "mode " + mode);
        mMode = mode;
    }

    public void setPinState(int pin, boolean on) {
        AtCommandLogUtil.logd(TAG, "pin " + pin + (on ? " on" : " off"));
    }

    public Object getShareData(ShareDataKey key, Object defaultValue) {
        synchronized (mShareData) {
            Object value = mShareData.get(key);
            return value == null ? defaultValue : value;
        }
    }

    public void setShareData(ShareDataKey key, Object value) {
        synchronized (mShareData) {
            mShareData.put(key, value);
        }
    }

    /** Keeps the last error result and returns its argument. */
    public AtCommandResult storeErrorCode(AtCommandResult result) {
        if (result.code == AtCommandResult.ERROR) {
            mLastError = result;
        }
        return result;
    }

    /**
     * Writes a result to the terminal. While a command is being processed, only its response lines
     * are written: its final result code is the one the handler returns, or, when that is 100 (none
     * now), the last one sent here.
     */
    public synchronized void sendAtCommandResult(AtCommandResult result) {
        for (String line : result.responses) {
            mPort.print("\r\n" + line + "\r\n");
        }
        String last = result.finalLine((Integer) getShareData(ShareDataKey.KEY_CMEE, 0));
        if (mProcessing) {
            mPendingFinal = last != null ? last : mPendingFinal;
        } else if (last != null) {
            mPort.print("\r\n" + last + "\r\n");
        }
        mPort.flush();
    }

    public synchronized void sendURC(String urc) {
        mPort.print(urc);
        mPort.flush();
    }

    /** Takes what the terminal types. */
    public void input(char c) {
        if (io2SmsParser) {
            if (c == 0x1A) {
                AtSmsUtil.getInstance().setInputMessageBody(mInput.toString());
                mInput.setLength(0);
                appcontext.sendBroadcast(new Intent("com.mot.atcmd.Sms.MESSAGE_INPUT_READY"));
            } else if (c == 0x1B) {
                mInput.setLength(0);
                appcontext.sendBroadcast(new Intent("com.mot.atcmd.Sms.MESSAGE_INPUT_CANCEL"));
            } else {
                mInput.append(c);
            }
        } else if (mMode == MODEM_MODE.DATA_MODE && (c == '\r' || c == '\n')) {
            // Data for the PPP peer; "+++" stands for the peer ending the link.
            if (mInput.toString().trim().equals("+++")) {
                Pppd.peerTerminated();
            }
            mInput.setLength(0);
        } else if (c == '\r' || c == '\n') {
            String line = mInput.toString().trim();
            mInput.setLength(0);
            if (!line.isEmpty()) {
                processLine(line);
            }
        } else {
            mInput.append(c);
        }
    }

    private void processLine(String line) {
        AtCommandResult result;
        synchronized (this) {
            mProcessing = true;
            mPendingFinal = null;
        }
        try {
            result = mParser.process(line);
        } finally {
            synchronized (this) {
                mProcessing = false;
            }
        }
        if (result != null && result.code == AtCommandResult.UNSOLICITED && mPendingFinal != null) {
            sendURC("\r\n" + mPendingFinal + "\r\n");
        } else if (result != null) {
            sendAtCommandResult(result);
        }
    }
}
