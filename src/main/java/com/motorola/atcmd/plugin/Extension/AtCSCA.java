/*
 * Sets and reads the SMS service center address for AT+CSCA through the modem's SMS extension
 * service. The command is registered with the parser only while that service exists.
 * handlerDepsChanged registers or unregisters it as the service appears or goes away, and mReady
 * tracks the current state. The set path strips the quotes from the address and passes it on. The
 * read path fetches the address and appends type 145 or 129, depending on whether it has a leading
 * plus.
 */
package com.motorola.atcmd.plugin.Extension;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

public class AtCSCA extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    private final static String TAG = "ATCMD";
    private final static String CMDNAME ="+CSCA";
    /**
     * True while +CSCA is registered with the parser; keeps register and unregister from
     * repeating.
     */
    private boolean mReady = false;

    public AtCSCA(ModemBase mb) {
        super(mb);
        // Accepts a quoted number with a leading plus, optionally followed by ,145, or a quoted
        // plain number, optionally followed by ,129.
        mArgRegularExpr = "\"(\\+)(\\d+)\"(,145)?|\"(\\d+)\"(,129)?";
        AtCommandLogUtil.logd(TAG, "Construct a new CSCA handler");
    }

    /**
     * Callback to handle change of dependencies.
     */
    public void handlerDepsChanged() {
        // Register CSCA only while the SMS service is available.
        if (mReady == false && modembase.smsExtService != null) {
            // Registration is tied to a non-null smsExtService, which the set and read handlers
            // call without a null check.
            modembase.getAtParser().register(CMDNAME, this);
            mReady = true;
        } else if (mReady == true && modembase.smsExtService == null) {
            modembase.getAtParser().unregister(CMDNAME);
            mReady = false;
        }
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logd(CMDNAME, "start set service center");
        // Drops the first and last characters, which are the quotes, so a quoted +123 becomes
        // +123.
        String SmsServiceCenterAddress =
                args[0].toString().substring(1, args[0].toString().length() - 1);
        AtCommandResult result;
        try {
            int settingservicecenter =
                modembase.smsExtService.setServiceCenterAddress(SmsServiceCenterAddress);
            // A nonzero status from the service means failure and gives CMS ERROR 500; 0 gives
            // success.
            if (settingservicecenter != 0) {
                AtCommandLogUtil.logd(CMDNAME, "set service center error");
                result = new AtCommandResult(AtErrorCode.valueOf(
                        AtErrorCode.ErrorType.CMS_ERROR, 500));
            } else {
                result = new AtCommandResult(0);
            }
        } catch (RemoteException e) {
            AtCommandLogUtil.loge(CMDNAME, e.toString());
            result = new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, 500));
        }
        return result;
    }

    @Override
    public AtCommandResult handleReadCommand() {
        try {
            String SmsServiceCenterAddress = modembase.smsExtService.getServiceCenterAddress();
            if (SmsServiceCenterAddress == null) {
                AtCommandLogUtil.logv(CMDNAME,
                        "can not get service certer address from smsExtService");
                return new AtCommandResult(AtErrorCode.valueOf(
                        AtErrorCode.ErrorType.CMS_ERROR, 500));
            } else {
                AtCommandLogUtil.logv(CMDNAME, "service certer address is :" +  SmsServiceCenterAddress);
                int typeofaddress;
                // The type follows the address form: "+123" gives 145, "123" gives 129, and
                // anything else, such as an empty string, gives CMS ERROR 500.
                if (SmsServiceCenterAddress.matches("(\\+)(\\d+)")) {
                    typeofaddress = 145;
                    AtCommandLogUtil.logv(CMDNAME, "service certer address type is "
                            + typeofaddress);
                }else if (SmsServiceCenterAddress.matches("\\d+")) {
                    typeofaddress = 129;
                    AtCommandLogUtil.logv(CMDNAME, "service certer address type is "
                            + typeofaddress);
                }else {
                    AtCommandLogUtil.logv(CMDNAME, "service certer address is error type");
                    return new AtCommandResult(AtErrorCode.valueOf(
                            AtErrorCode.ErrorType.CMS_ERROR, 500));
                }
                AtCommandResult result = new AtCommandResult(0);
                // Example reply: +CSCA: "+123",145.
                result.addResponse("+CSCA: "
                        + "\"" + SmsServiceCenterAddress + "\"" + "," + typeofaddress);
                return result;
            }
        } catch (RemoteException e) {
                AtCommandLogUtil.loge(CMDNAME, e.toString());
                return new AtCommandResult(AtErrorCode.valueOf(
                        AtErrorCode.ErrorType.CMS_ERROR, 500));
        }
    }
}
