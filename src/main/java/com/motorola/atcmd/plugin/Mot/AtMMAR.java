/*
 * Marks one stored SMS as read or unread for AT+MMAR=<index>[,<status>]. The set command parses
 * the arguments into mIndex and mStatus and asks AtSmsUtil for the preferred storage name. It then
 * loads every message from the phone store or the SIM, finds the one whose id or SIM index equals
 * the requested index, and writes the new state back. A bad argument count, missing storage name,
 * null list or unmatched index each yield CMS ERROR 500.
 */
package com.motorola.atcmd.plugin.Mot;

import android.content.ContentValues;
import android.telephony.SmsManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

public class AtMMAR extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+MMAR";

    private AtSmsUtil  mSmsUtilApi  = AtSmsUtil.getInstance();

    /**
     * Shared between parse and handleSetCommand. mStatus starts at 0 and keeps its last value when
     * a later command gives only an index.
     */
    private int mIndex;
    private int mStatus;

    public AtMMAR(ModemBase mb) {
        super(mb);
        // Takes an index that an int holds, optionally followed by status 0 (read) or 1 (unread).
        mArgRegularExpr = "0*\\d{1,9}|0*\\d{1,9}(,0|,1)";
        modembase.getAtParser().register(CMDNAME, this);
    }

    /**
     * Returns false for any argument count other than one or two, which the caller turns into CMS
     * ERROR 500.
     */
    private boolean parse(Object[] args) {
        boolean result = true;

        // The argument pattern lets only an index that an int holds through.
        switch (args.length) {
            case 1:
                // message index only
                mIndex = Integer.parseInt(args[0].toString());
                break;
            case 2:
                // message index and read status
                mIndex = Integer.parseInt(args[0].toString());
                mStatus = Integer.parseInt(args[1].toString());
                break;
            default:
               result = false;
               break;
        }
        return result;
    }

    public AtCommandResult handleSetCommand(Object[] args) {

        AtCommandLogUtil.logd(TAG, "enter MMAR set Command");
 
        AtCommandResult result;
        
        if(!parse(args)){
            result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
            return result;
        }
        
        // get pre-store sms storage name
        String mem1 = mSmsUtilApi.getSmsMessageStorageName(1);

        // Without a storage name neither store can be chosen, so the command fails before any
        // lookup.
        if (mem1 == null) {
            result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
            return result;
        }

        // The name comes back quoted, so the comparison includes the quotes. Any other name, not
        // only SIM, takes the SIM branch.
        if (mem1.equals("\"ME\"")) {  // ME

            // Status 0 marks the message read. Any other stored status, which the pattern limits
            // to 1, takes the unread branch.
            if(mStatus == 0) {
                // as read

                ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase,4);

                if (SmsList == null) {
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
                }

                // Linear search by id. The first match is updated and ends the command with OK.
                // Leaving the loop means no message had that id.
                for (int i = 0; i < SmsList.size(); i++) {
                    if (SmsList.get(i).id == mIndex) {
                        ContentValues values = new ContentValues();
                        values.put("read", Integer.valueOf(1));
                        values.put("type", Integer.valueOf(1));
                        mSmsUtilApi.updateSmsOnME(modembase,SmsList.get(i).id, values);
                        result = new AtCommandResult(0);
                        return result;
                    }
                }
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
            }
            else {  //as unread

                ArrayList<AtSmsUtil.SmsMessageOnME> SmsList = mSmsUtilApi.getAllMessagesFromME(modembase,4);

                if (SmsList == null) {
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
                }

                for (int i = 0; i < SmsList.size(); i++) {
                    if (SmsList.get(i).id == mIndex) {
                        ContentValues values = new ContentValues();
                        // Same as the read branch except that read is written as 0. Both branches
                        // also write type 1.
                        values.put("read", Integer.valueOf(0));
                        values.put("type", Integer.valueOf(1));
                        mSmsUtilApi.updateSmsOnME(modembase,SmsList.get(i).id, values);
                        result = new AtCommandResult(0);
                        return result;
                    }
                }
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
            }
        }
        else {  // on sim

            if(mStatus == 0){

                ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase,4);

                if (SmsList == null) {
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
                }

                for (int i = 0; i < SmsList.size(); i++) {
                    // On the SIM the match is by index_on_sim. The new state goes into the status
                    // column as the platform's ICC read or unread constant rather than a read
                    // flag.
                    if (SmsList.get(i).index_on_sim == mIndex) {
                        ContentValues values = new ContentValues();
                        values.put("status", Integer.valueOf(SmsManager.STATUS_ON_ICC_READ));
                        mSmsUtilApi.updateSmsOnSM(modembase, SmsList.get(i).index_on_sim, values);
                        result = new AtCommandResult(0);
                        return result;
                    }
                }
                  result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                  return result;
            }
            else {

                ArrayList<AtSmsUtil.SmsMessageOnSM> SmsList = mSmsUtilApi.getAllMessagesFromSM(modembase,4);

                if (SmsList == null) {
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    return result;
                }

                for (int i = 0; i < SmsList.size(); i++) {
                    if (SmsList.get(i).index_on_sim == mIndex) {
                        ContentValues values = new ContentValues();
                        // Unread counterpart of the SIM read branch above, with the same search
                        // and the same failure when nothing matches.
                        values.put("status", Integer.valueOf(SmsManager.STATUS_ON_ICC_UNREAD));
                        mSmsUtilApi.updateSmsOnSM(modembase, SmsList.get(i).index_on_sim, values);
                        result = new AtCommandResult(0);
                        return result;
                    }
                }
                  result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                  return result;
            }
        }
    }
}
