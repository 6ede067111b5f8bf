package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handles AT+CSMP: first octet, validity period, protocol identifier and data coding scheme. The
 * values are kept in the shared AtSmsUtil instance.
 */
public class AtCSMP extends AtCommandHandler {

    private final static String TAG = "ATCMD";

    /**
     * Indexes into mCsmpSettings, in the same order as the command parameters
     * <fo>,<vp>,<pid>,<dcs>.
     */
    private static final int FO = 0;
    private static final int VP = 1;
    private static final int PID = 2;
    private static final int DCS = 3;

    /*
     * TP-VPF field of the first octet (bits 3 and 4):
     * 00 - TP-VP field not present, 10 - relative format, others unsupported.
     */
    private final int MASK_TP_VPF = 0x18;
    private final int TP_VPF_RELATIVE = 0x10;
    private final int TP_VPF_NOT_PRESENT = 0x00;

    /**
     * Scratch copy that is reloaded from the stored config on every set command. Values left
     * behind by a rejected command therefore never reach the next one.
     */
    private int[] mCsmpSettings = { 0, 0, 0, 0 };

    /*
     * Default first octet.
     */
    private final static int CSMP_FO_DEFAULT = 0x00;

    /*
     * Default validity period.
     */
    private final static int CSMP_VP_DEFAULT = 0x00;

    /*
     * Default protocol identifier.
     */
    private final static int CSMP_PID_DEFAULT = 0x00;

    /*
     * Default data coding scheme.
     */
    private final static int CSMP_DCS_DEFAULT = 0x00;

    private AtSmsUtil mAtSmsUtil;

    public AtCSMP(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CSMP", this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCSMP: Construct a new CSMP handler");
    }

    /**
     * Handles the read command of AT+CSMP. This is: AT+CSMP?
     */
    @Override
    public AtCommandResult handleReadCommand() {
        AtSmsUtil.CSMP csmp = mAtSmsUtil.getCSMPconfig();
        AtCommandLogUtil.logv(TAG, "AtCSMP: handleReadCommand(): " + csmp.fo
                + "," + csmp.vp + "," + csmp.pid + "," + csmp.dcs);
        return (new AtCommandResult("+CSMP: " + csmp.fo + "," + csmp.vp + ","
                + csmp.pid + "," + csmp.dcs));
    }

    /**
     * Handles the set command of AT+CSMP. This is: AT+CSMP=[<fo>[,<vp>[,<pid>[,
     * <dcs>]]]]
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logv(TAG, "AtCSMP: handleSetCommand()");
        int i;
        for (i = 0; i < args.length; i++) {
            AtCommandLogUtil.logv(TAG, "AtCSMP: handleSetCommand() parameter #" + (i+1) +
                    " = " + args[i].toString());
        }
        AtCommandResult result;
        if (args.length == 0) {
            // AT+CSMP without parameter means "set to default values"
            AtCommandLogUtil.logv(TAG,
                    "AtCSMP: handleSetCommand() set to default values");
            reset(false);
            result = new AtCommandResult(0);
        } else if (args.length <= 4) {
            // Starting from the stored values lets trailing parameters be left out. For example,
            // AT+CSMP=17 changes only fo and keeps vp, pid and dcs.
            AtSmsUtil.CSMP csmp = mAtSmsUtil.getCSMPconfig();
            mCsmpSettings[FO] = csmp.fo;
            mCsmpSettings[VP] = csmp.vp;
            mCsmpSettings[PID] = csmp.pid;
            mCsmpSettings[DCS] = csmp.dcs;

            // An error return inside this loop leaves the stored config untouched, because nothing
            // is written before the call to updateCSMPconfig.
            for (i = 0; i < args.length; i++) {
                // An empty middle parameter, as in AT+CSMP=17,,0, is rejected rather than keeping
                // the stored value.
                if (args[i].toString().length() == 0) {
                    // omitted parameter: return error
                    AtCommandLogUtil.logv(TAG,
                            "AtCSMP: handleSetCommand() parameter #" + (i+1) +
                            " is omitted");
                    return createInvalidParameterResponce();
                } else if (args[i].toString().matches("0*\\d{1,9}")) {
                    // Any parameter is a single number, that an int holds
                    int arg = Integer.parseInt(args[i].toString());
                    // Each value must fit in one octet, 0 to 255.
                    if (arg >= 0 && arg < 256) {
                        mCsmpSettings[i] = arg;
                    } else {
                        // parameter value out of range: return error
                        AtCommandLogUtil.loge(TAG,
                                "AtCSMP: handleSetCommand() parameter #" + (i+1) +
                                " is invalid: " + args[i].toString());
                        return createInvalidParameterResponce();
                    }
                }else {
                // parameter is not a dedicated number: return error
                AtCommandLogUtil.loge(TAG,
                        "AtCSMP: handleSetCommand() parameter #" + (i+1) +
                        " is invalid: " + args[i].toString());
                return createInvalidParameterResponce();
                }

            }

            /*
             * Only the relative and the not-present validity period formats
             * are supported; other formats return error.
             */
            if (!isVpFormatValid(mCsmpSettings[FO])) {
                AtCommandLogUtil.loge(TAG,
                        "AtCSMP: handleSetCommand() fo parameter is not supported" + mCsmpSettings[FO]);
                return createInvalidParameterResponce();
            }

            /*
             * The compressed bit of the data coding scheme is not supported -
             * return error if it is set.
             */
            if (!isDcsValid(mCsmpSettings[DCS])) {
                AtCommandLogUtil.loge(TAG,
                        "AtCSMP: handleSetCommand() dcs parameter is not supported" + mCsmpSettings[DCS]);
                return createInvalidParameterResponce();
            }

            // The fo and dcs checks above run on the merged values, so a stored fo or dcs that was
            // not resent is checked too. The config is written only after every check has passed.
            AtSmsUtil.CSMP csmp_new = new AtSmsUtil.CSMP(mCsmpSettings[FO],
                    mCsmpSettings[VP], mCsmpSettings[PID], mCsmpSettings[DCS]);

            mAtSmsUtil.updateCSMPconfig(modembase, csmp_new);
            result = new AtCommandResult(0);
        } else {
            AtCommandLogUtil.loge(TAG,
                    "AtCSMP: handleSetCommand() too many parameters");
            result = createInvalidParameterResponce();
        }
        return result;
    }

    /**
     * Checks whether the DCS value received from the command is supported:
     * the compressed bit must not be set.
     *
     * @param dcs data coding scheme value
     * @return TRUE if dcs parameter is valid, FALSE otherwise.
     */
    private boolean isDcsValid(int dcs) {
        // 0x20 is bit 5. For example, dcs 36 (0x24) is rejected and dcs 8 is accepted.
        return (dcs & 0x20) == 0;
    }

    /**
     * Checks whether the validity period format in the FO value received from
     * the command is supported (bits 3 and 4).
     *
     * Value 00 - TP-VP field not present, 10 - TP-VP field present, relative
     * format. Other values are not supported.
     *
     * @param fo first octet value
     * @return TRUE if the validity period format is valid, FALSE otherwise.
     */

    private boolean isVpFormatValid(int fo) {
        // 0x18 keeps bits 3 and 4. For example, fo 17 (0x11) gives 0x10, the relative format, and
        // passes; fo 25 (0x19) gives 0x18 and fails.
        int tpVPF = fo & MASK_TP_VPF;
        return ((tpVPF == TP_VPF_RELATIVE) || (tpVPF == TP_VPF_NOT_PRESENT));
    }

    /**
     * Creates an invalid parameter responce, depending on the sms mode.
     *
     * @return CMS error for an invalid PDU or text mode parameter.
     */
    private AtCommandResult createInvalidParameterResponce() {
        // Format type 0 is treated as PDU mode, and any other value as text mode.
        return mAtSmsUtil.getSmsFormatType() == 0 ?
                new AtCommandResult(AtErrorCode.CMS_INVALID_PDU_MODE_PARAMETER) :
                new AtCommandResult(AtErrorCode.CMS_INVALID_TEXT_MODE_PARAMETER);
    }


    /**
     * Handles the test command of AT+CSMP. This is: AT+CSMP=?
     */
    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandLogUtil.logv(TAG, "AtCSMP: handleTestCommand()");
        // Answers with a bare OK and lists no value ranges.
        return new AtCommandResult(0);
    }

    @Override
    public void reset(boolean nvm_too) {
        AtCommandLogUtil.logv(TAG, "AtCSMP: set to default values");
        // Used both by reset and by AT+CSMP without parameters. All four values go back to 0.
        AtSmsUtil.CSMP csmp = new AtSmsUtil.CSMP(
            CSMP_FO_DEFAULT, CSMP_VP_DEFAULT, CSMP_PID_DEFAULT, CSMP_DCS_DEFAULT);
        mAtSmsUtil.updateCSMPconfig(modembase, csmp);
    }
}
