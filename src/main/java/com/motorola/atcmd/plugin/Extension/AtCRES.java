/*
 * Restores SMS settings for AT+CRES from a stored profile chosen by number. handleSetCommand
 * validates the profile number, stores it in mCres and calls handleActionCommand.
 * handleActionCommand fetches the profile through the AtSmsUtil singleton and applies its service
 * center address through the modem's SMS extension service. It then pushes the profile's CSMP and
 * CSCB parts back into AtSmsUtil. A failure in the lookup or the address step returns CMS ERROR
 * 500 before CSMP or CSCB are touched, and handleTestCommand reports the accepted range 0-255.
 */
package com.motorola.atcmd.plugin.Extension;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handles AT+CRES: restores the SMS settings (service center address, CSMP and
 * CSCB configuration) from a stored profile.
 **/
public class AtCRES extends AtCommandHandler {

    private final static String TAG = "ATCMD";

    /**
     * Profile number chosen by the last set command; it starts at 0 and is put back to 0 after a
     * successful restore, so an action call with no prior set uses profile 0.
     */
    private int mCres = 0;

    private final static int CRES_MIN_PROFILE = 0;
    private final static int CRES_MAX_PROFILE = 255;
    private final static int CRES_DEFAULT_PROFILE = 0;

    /**
     * Arguments must be one or more decimal digits; the range is checked separately in
     * handleSetCommand.
     */
    private static final String ARG_REG_EXPR = "\\d+";

    private AtSmsUtil mAtSmsUtil;

    public AtCRES(ModemBase mb) {
        super(mb);
        mArgRegularExpr = ARG_REG_EXPR;
        modembase.getAtParser().register("+CRES", this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCRES: Construct a new CRES handler");
    }

    @Override
    public AtCommandResult handleActionCommand() {
        AtCommandLogUtil.logv(TAG, "AtCRES: handleActionCommand() profile = "
                + mCres);
        AtSmsUtil.CsasCresProfile profile = new AtSmsUtil.CsasCresProfile();
        AtCommandResult result ;
        // A null profile for this number is reported as CMS ERROR 500.
        profile = mAtSmsUtil.getCsasCresProfile(modembase, mCres);
        if (profile == null) {
            AtCommandLogUtil.logv(TAG,
                      "AtCRES: getCsasCresProfile() == null" + mCres);
            return new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, 500));
        }
        String smsServiceCenterAddress  = profile.csca;
        try {
            // A profile without an address fails the whole restore, and nothing is applied.
            if (smsServiceCenterAddress == null) {
                AtCommandLogUtil.logv(TAG,
                        "AtCRES: set service center error - csca == null");
                return new AtCommandResult(AtErrorCode.valueOf(
                        AtErrorCode.ErrorType.CMS_ERROR, 500));
            } else {
                AtCommandLogUtil.logv(TAG, "AtCRES: csca = " + smsServiceCenterAddress);
                int settingservicecenter =
                    modembase.smsExtService.setServiceCenterAddress(smsServiceCenterAddress);
                // Any nonzero status from the service is treated as failure; only 0 lets the
                // restore continue.
                if (settingservicecenter != 0) {
                    AtCommandLogUtil.logv(TAG, "AtCRES: set service center error");
                    return new AtCommandResult(AtErrorCode.valueOf(
                            AtErrorCode.ErrorType.CMS_ERROR, 500));
                }
            }
        } catch (RemoteException e) {
            AtCommandLogUtil.logv(TAG, "AtCRES: RemoteException " + e.toString());
            return new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, 500));
        }

        AtCommandLogUtil.logv(TAG, "AtCRES: csmp_fo = " + profile.csmp.fo);
        AtCommandLogUtil.logv(TAG, "AtCRES: csmp_vp = " + profile.csmp.vp);
        AtCommandLogUtil.logv(TAG, "AtCRES: csmp_pid = " + profile.csmp.pid);
        AtCommandLogUtil.logv(TAG, "AtCRES: csmp_dcs = " + profile.csmp.dcs);
        // Reached only when the address was set, so CSMP and CSCB are applied after the service
        // center, never without it.
        mAtSmsUtil.updateCSMPconfig(modembase, profile.csmp);

        AtCommandLogUtil.logv(TAG, "AtCRES: cscbMode =" + profile.cscb.mode);
        AtCommandLogUtil.logv(TAG, "AtCRES: cscbMids =" + profile.cscb.mids);
        AtCommandLogUtil.logv(TAG, "AtCRES: cscbDcss =" + profile.cscb.dcss);
        mAtSmsUtil.updateCSCBconfig(profile.cscb);

        // Reset only on this success path; the error returns above leave mCres at the requested
        // number.
        mCres = 0;
        String CommandLine = "AT+CSCB=" + profile.cscb.mode + ",\""
                + profile.cscb.mids + "\",\"" + profile.cscb.dcss + "\"";
        AtCommandLogUtil.logv(TAG, "AtCRES: CommandLine is " + CommandLine);

        result = new AtCommandResult(0);
        return result;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        AtCommandLogUtil.logv(TAG, "handleSetCommand()");
        for (int i = 0; i < args.length; i++) {
            AtCommandLogUtil.logv(TAG, "handleSetCommand() parameter #" + (i+1) +
                    " = " + args[i].toString());
        }
        if (args.length == 0) {
            // AT+CRES command without parameter must be treated like ERROR
            AtCommandLogUtil.loge(TAG, "set operation without parameter is not supported");
            result = new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
        } else {
            // Bounds are inclusive: 0 and 255 pass, while 256 is rejected with CME operation not
            // supported before any profile lookup.
            if (((((Integer) args[0]).intValue()) < CRES_MIN_PROFILE)
                    || ((((Integer) args[0]).intValue()) > CRES_MAX_PROFILE)) {
                AtCommandLogUtil.loge(TAG, "parameters are not in min <-> max range");
                result = new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            } else {
                 // mCres is read by handleActionCommand, so it must be set before that call.
                 mCres = Integer.parseInt(args[0].toString());
                 result = handleActionCommand();
            }
        }
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandLogUtil.logv(TAG, "handleTestCommand()");
        // Replies "+CRES: (0-255)", built from the two bound constants.
        return new AtCommandResult("+CRES: ("
                + Integer.toString(CRES_MIN_PROFILE) + "-"
                + Integer.toString(CRES_MAX_PROFILE) + ")");
    }
}
