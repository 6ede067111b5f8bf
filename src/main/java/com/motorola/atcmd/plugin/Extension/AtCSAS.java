/*
 * Saves the current SMS settings for AT+CSAS into a numbered profile, the counterpart of AT+CRES.
 * handleSetCommand checks the profile number (0-255), keeps it in mCSAS and calls
 * handleActionCommand. handleActionCommand reads the service center address from the modem's SMS
 * extension service and the CSMP and CSCB settings from the AtSmsUtil singleton. It then hands the
 * filled profile to AtSmsUtil for storage. Only a RemoteException from the address read aborts the
 * save.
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
 * Handles AT+CSAS: stores the current SMS settings (service center address,
 * CSMP and CSCB configuration) into a profile.
 **/
public class AtCSAS extends AtCommandHandler {

    private final static String TAG = "ATCMD";

    /**
     * Target profile number, set by handleSetCommand and read by handleActionCommand; it goes back
     * to 0 after each successful save.
     */
    private int mCSAS = 0;

    private final static int CSAS_MIN_PROFILE = 0;
    private final static int CSAS_MAX_PROFILE = 255;
    private final static int CSAS_DEFAULT_PROFILE = 0;

    private static final String ARG_REG_EXPR = "\\d+";

    private AtSmsUtil mAtSmsUtil;

    public AtCSAS(ModemBase mb) {
        super(mb);
        mArgRegularExpr = ARG_REG_EXPR;
        modembase.getAtParser().register("+CSAS", this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCSAS: Construct a new CSAS handler");
    }

    @Override
    public AtCommandResult handleActionCommand() {
        AtCommandLogUtil.logv(TAG, "AtCSAS: handleActionCommand() profile = "
                + mCSAS);
        AtSmsUtil.CsasCresProfile profile = new AtSmsUtil.CsasCresProfile();
        // The number travels inside the profile, since setCsasCresProfile takes no separate id.
        profile.profile_id = mCSAS;

        try {
            String smsServiceCenterAddress = modembase.smsExtService.getServiceCenterAddress();
            // A missing address does not fail the save; it is stored as an empty string.
            if (smsServiceCenterAddress == null) {
                AtCommandLogUtil.logv(TAG, "AtCSAS: csca == null");
                profile.csca = "";
            } else {
                AtCommandLogUtil.logv(TAG, "AtCSAS: smsServiceCenterAddress ="
                    + smsServiceCenterAddress);
                profile.csca = smsServiceCenterAddress ;
            }
        } catch (RemoteException e) {
                // A service error ends the command with CMS ERROR 500, and nothing is stored.
                AtCommandLogUtil.logv(TAG, "AtCSAS: RemoteException " + e.toString());
                return new AtCommandResult(AtErrorCode.valueOf(
                        AtErrorCode.ErrorType.CMS_ERROR, 500));
        }

        // CSMP and CSCB come from AtSmsUtil's current configuration, the same state AT+CRES writes
        // back through updateCSMPconfig and updateCSCBconfig.
        profile.csmp = mAtSmsUtil.getCSMPconfig();
        AtCommandLogUtil.logv(TAG, "AtCSAS: csmp_fo = " + profile.csmp.fo);
        AtCommandLogUtil.logv(TAG, "AtCSAS: csmp_vp = " + profile.csmp.vp);
        AtCommandLogUtil.logv(TAG, "AtCSAS: csmp_pid = " + profile.csmp.pid);
        AtCommandLogUtil.logv(TAG, "AtCSAS: csmp_dcs = " + profile.csmp.dcs);
        profile.cscb = mAtSmsUtil.getCSCBconfig();
        AtCommandLogUtil.logv(TAG, "AtCSAS: cscbMode =" + profile.cscb.mode);
        AtCommandLogUtil.logv(TAG, "AtCSAS: cscbMids =" + profile.cscb.mids);
        AtCommandLogUtil.logv(TAG, "AtCSAS: cscbDcss =" + profile.cscb.dcss);
        // The save result is not checked; the command returns code 0 once this call returns.
        mAtSmsUtil.setCsasCresProfile(modembase, profile);
        mCSAS = 0;
        AtCommandResult result = new AtCommandResult(0);
        return result;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logv(TAG, "AtCSAS: handleSetCommand()");
        for (int i = 0; i < args.length; i++) {
            AtCommandLogUtil.logv(TAG, "AtCSAS: handleSetCommand() parameter #" + (i+1) +
                    " = " + args[i].toString());
        }

        AtCommandResult result;

        if (args.length == 0) {
            // AT+CSAS command without parameter must be treated like ERROR
            AtCommandLogUtil.loge(TAG,
                    "AtCSAS: set operation without parameter is not SUPPORTED");
            result = new AtCommandResult(
                    AtErrorCode.CMS_OPERATION_NOT_SUPPORTED);
        } else {
            // Inclusive range check: 255 is saved, while 256 returns CME operation not supported.
            if (((((Integer) args[0]).intValue()) < CSAS_MIN_PROFILE)
                    || ((((Integer) args[0]).intValue()) > CSAS_MAX_PROFILE)) {
                AtCommandLogUtil.loge(TAG,
                        "AtCSAS: parameters are not in min <-> max range");
                result = new AtCommandResult(
                        AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            } else {
                mCSAS = Integer.parseInt(args[0].toString());
                result = handleActionCommand();
            }
        }
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandLogUtil.logv(TAG, "AtCSAS: handleTestCommand()");
        // Replies "+CSAS: (0-255)".
        return new AtCommandResult("+CSAS: ("
                + Integer.toString(CSAS_MIN_PROFILE) + "-"
                + Integer.toString(CSAS_MAX_PROFILE) + ")");
    }
}
