/*
 * Deletes stored SMS messages for +CMGD and lists the stored indexes for its test form. Both work
 * through the AtSmsUtil singleton, against the storage named by getSmsMessageStorageName(1). Set
 * either deletes one index after checking it against that storage's capacity or, with flag 4,
 * empties the whole storage. A storage named "\"SM\"" uses the SM calls; any other name uses the
 * ME calls. An AtSmsUtil return of -1 is treated as success, and any other value becomes the code
 * of a CMS error result.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

public class AtCMGD extends AtCommandHandler{

    private static final String CMDNAME = "+CMGD";
    
    private AtSmsUtil AtSmsUtilApi ;
    public AtCMGD(ModemBase modembase) {
        super(modembase);
        modembase.getAtParser().register(CMDNAME, this);
        // index with optional delete flag, or the delete flag alone
        mArgRegularExpr = "\\d+(,(0|4))?|,(0|4)";
        AtSmsUtilApi = AtSmsUtil.getInstance();
    }
    
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        int index = 0,flag = 0;
        AtCommandResult cancelled = null;
        // An empty first arg, as in the flag-only form, leaves index at 0.
        if(args[0].toString().length() > 0)
            index = Integer.parseInt(args[0].toString());
        // Without a second arg the flag stays 0, so "AT+CMGD=3" deletes index 3 alone.
        if( args.length == 2)
            flag = Integer.parseInt(args[1].toString());
        
        switch(flag){
        case 0:
            {
                String mem1 = AtSmsUtilApi.getSmsMessageStorageName(1);
                if( null == mem1){
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
                    break;
                }
                AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(mem1);
                int error = AtSmsUtilApi.getSmsMessageStorageCapacity(this.modembase, Mem1capacity);
                if( -1 != error){
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
                    break;
                }
                // Only indexes above the total are refused with 321. An index equal to total, or
                // 0, passes on to the delete call.
                if( index > Mem1capacity.total){
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 321));
                    break;
                }
                // The name is compared with its quotes included, so only exactly "\"SM\"" selects
                // the SM store; anything else goes to ME.
                if(mem1.equals("\"SM\"")){
                    error = this.AtSmsUtilApi.deleteMessageFromSM(this.modembase, index);
                }else{
                    error = this.AtSmsUtilApi.deleteMessageFromME(this.modembase, index);
                }   
                if( -1 != error)
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
                else
                    cancelled = new AtCommandResult(0);
            }
            break;
        case 4:
            {
                String mem1 = AtSmsUtilApi.getSmsMessageStorageName(1);
                if( null == mem1){
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
                    break;
                }
                int error;
                if(mem1.equals("\"SM\"")){
                    error = this.AtSmsUtilApi.deleteAllMessageOnSM(this.modembase);
                }else{
                    error = this.AtSmsUtilApi.deleteAllMessageOnME(this.modembase);
                }
                if( -1 != error)
                    cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
                else
                    cancelled = new AtCommandResult(0);
            }
            break;
        // Any flag other than 0 or 4 returns CMS error 500 without touching storage.
        default:
            cancelled = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
            break;
        }
        
        return cancelled;
    }


    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult alist = null;
        String mem1 = AtSmsUtilApi.getSmsMessageStorageName(1);
        if( null == mem1){
            alist = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
            return alist;
        }
        
        ArrayList<Integer> smslist = new ArrayList<Integer>();
        int error;
        if(mem1.equals("\"SM\"")){
            error = this.AtSmsUtilApi.getAllSmsIndexsFromSM(this.modembase, smslist);
        }else{
            error = this.AtSmsUtilApi.getAllSmsIndexsFromME(this.modembase, smslist);
        }        
        // On error, only the CMS error result is returned; the index list below is built only when
        // the lookup succeeded.
        if( -1 != error)
            alist = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
        else
            alist = new AtCommandResult(0);
            
        if (-1 == error){
            // list the stored indexes, collapsing consecutive runs into ranges
            StringBuffer buf=new StringBuffer();
            if(smslist.size() > 0){
                buf.append("(");
                int start = smslist.get(0);
                int last = smslist.get(0);
                int current = 0;
                buf.append(start);
                // The loop extends a run while each index is one above the last. It writes "-last"
                // when a run of two or more ends or the list ends, and otherwise starts a new
                // entry after a comma. For example, [1,2,3,5,7,8] gives "(1-3,5,7-8)".
                for( int i= 1 ; i < smslist.size(); i++){
                    current = smslist.get(i);
                    if( current == last + 1){
                        last += 1;
                        // This closes a run that reaches the final element, because the else
                        // branch never runs for it; [1,2] becomes "(1-2)".
                        if( i == smslist.size() - 1){
                            buf.append("-");
                            buf.append(last);
                        }
                    }else{
                        if( last > start){
                            buf.append("-");
                            buf.append(last);
                        }
                        start = last = current ;
                        buf.append(",");
                        buf.append(current);
                    }
                }
                buf.append(")");
            }
            else 
                buf.append("()");
            
            // The allowed flags follow the index list, as in "+CMGD: (1-3,5,7-8),(0,4)", or
            // "+CMGD: (),(0,4)" when the storage holds nothing.
            buf.append(",(0,4)");
            alist.addResponse(CMDNAME + ": " + buf.toString());
        }
        
        return alist;
    }

}
