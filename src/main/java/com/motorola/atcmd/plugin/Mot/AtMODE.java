/*
 * Handles +MODE: the set form maps a requested mode number to a USB mode index and broadcasts it,
 * the read form reports the last accepted number, and the test form lists the accepted numbers.
 * mLastSettingMode links set and read. It starts at 11 and changes only after a broadcast is sent
 * without an exception.
 */
package com.motorola.atcmd.plugin.Mot;

import android.content.Intent;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handles the AT+MODE command to change the USB mode.
 */
public class AtMODE extends AtCommandHandler {
    /**
     * Action of the broadcast that setUSBMode sends through the application context.
     */
    private static final String USB_MODE_SWITCH_FROM_ATCMD =
            "com.motorola.intent.action.USB_MODE_SWITCH_FROM_ATCMD";
    private static final String TAG = "ATCMD";
    /**
     * Mode numbers accepted by the set command; the test response lists this same set of numbers.
     */
    private static final int MODE_USB_MODEM = 0;
    private static final int MODE_USB_MS = 24;
    private static final int MODE_USB_COMPOSITE = 11;
    private static final int MODE_USB_TEST = 8;
    private static final int MODE_USB_LAN = 27;
    private static final int MODE_USB_RSD_MTP = 14;
    private static final int MODE_USB_RSD_MSD = 13;
    private static final int MODE_USB_MTP = 26;

    // USB mode indexes sent with the mode switch broadcast
    private static final int USB_NGP_MODE = 0;
    private static final int USB_MTP_MODE = 1;
    private static final int USB_MSC_MODE = 2;
    private static final int USB_MODEM_MODE = 3;

    /**
     * Starting value, so a read before any successful set answers "+MODE: 11".
     */
    private int mLastSettingMode = MODE_USB_COMPOSITE;


    public AtMODE(ModemBase currModem) {
        super(currModem);
        modembase.getAtParser().register("+MODE", this);
        mArgRegularExpr = null;
    }

    /**
     * Turns the index into the string extra "USB_MODE_INDEX"; an index outside 0 to 3 sends the
     * intent with no extra.
     */
    private void setUSBMode(int mode) {
        Intent intent = new Intent(USB_MODE_SWITCH_FROM_ATCMD);

        if (mode == USB_NGP_MODE) {
            intent.putExtra("USB_MODE_INDEX", "0");
        } else if (mode == USB_MTP_MODE) {
            intent.putExtra("USB_MODE_INDEX", "1");
        } else if (mode == USB_MSC_MODE) {
            intent.putExtra("USB_MODE_INDEX", "2");
        } else if (mode == USB_MODEM_MODE) {
            intent.putExtra("USB_MODE_INDEX", "3");
        }

        modembase.appcontext.sendBroadcast(intent);
    }

    public AtCommandResult handleSetCommand(Object[] args) {

        AtCommandResult result;

        // Missing, non-Integer or unknown modes all give result code 4 and leave mLastSettingMode
        // unchanged.
        if (args.length == 0) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else if (!(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge(TAG, "the input args is not Integer");
            result = new AtCommandResult(4);
        } else {
            int mode = (Integer)(args[0]);
            AtCommandLogUtil.logd(TAG, "the input mode is: " + String.valueOf(mode));

            // Several numbers share one broadcast: 0, 8, 11 and 27 send index 0, 24 and 13 send 2,
            // and 26 and 14 send 1. For example AT+MODE=13 broadcasts "2", and a later read
            // reports 13.
            switch (mode) {
                case MODE_USB_MODEM:
                case MODE_USB_TEST:
                case MODE_USB_COMPOSITE:
                case MODE_USB_LAN: {
                        // If the broadcast throws, the handler returns code 4 at once, so the
                        // stored mode is not updated.
                        try {
                            setUSBMode(USB_NGP_MODE);
                        } catch (Exception e) {
                            AtCommandLogUtil.loge(TAG, "Failed to set the USB mode to RSS 232.",
                                                  e);
                            return new AtCommandResult(4);
                        }

                        break;
                    }

                case MODE_USB_MS:
                case MODE_USB_RSD_MSD: {
                       try {
                            setUSBMode(USB_MSC_MODE);
                        } catch (Exception e) {
                            AtCommandLogUtil.loge(TAG, "Failed to set the USB mode to Mass Storage.",
                                                  e);
                            return new AtCommandResult(4);
                        }

                        break;
                    }

                case MODE_USB_MTP:
                case MODE_USB_RSD_MTP: {
                        try {
                            setUSBMode(USB_MTP_MODE);
                        } catch (Exception e) {
                            AtCommandLogUtil.loge(TAG, "Failed to set the USB mode to MTP.",
                                                  e);
                            return new AtCommandResult(4);
                        }

                        break;
                    }

                default:
                    AtCommandLogUtil.loge(TAG, "the input args is invalid mode.");

                    return new AtCommandResult(4);
            }

            // Stores the requested number, not the broadcast index, so after AT+MODE=27 the read
            // reports 27 rather than 0.
            mLastSettingMode = mode;
            result = new AtCommandResult(0);
        }

        return result;
    }

    public AtCommandResult handleReadCommand() {
        String response = "+MODE: " + mLastSettingMode;
        return new AtCommandResult(response);
    }

    public AtCommandResult handleTestCommand() {
        String response = "+MODE: (0,8,11,13,14,24,26,27)";
        return new AtCommandResult(response);
    }

}
