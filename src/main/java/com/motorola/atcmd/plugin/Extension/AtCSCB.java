package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.psd.PsdAtManager;

/**
 * Registers with the parser in its constructor and passes checked settings on to the modem through
 * PsdAtManager.
 */
public class AtCSCB extends AtCommandHandler {
    /**
                 * The set command selects allowed Cell Broadcast messages when +CNMI parameters indicate 
                 * that Cell Broadcast messages can be routed to DA/DB with buffering until the DA/DB is active. 
                 * When Cell Broadcast messages can be received, the set command selects individual message 
                 * IDs (<mids>) to be allowed by the TA for receiving. Messages with a message ID not appearing 
                 * in the list are omitted and not send to the AP/DB. The selection has no influence on Cell 
                 * Broadcast messages which are stored in the BM.
                 */
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+CSCB";

    /**
     * Holds the parsed mode, message id list and data coding scheme list, stored without their
     * quotes.
     */
    private class CSCB {
        public int mode;
        public String mids;
        public String dcss;
        CSCB(int _mode, String _mids, String _dcss) {
            mode = _mode;
            mids = _mids;
            dcss = _dcss;
        }
    }
    
    public AtCSCB(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(CMDNAME, this);
        AtCommandLogUtil.logd(TAG, "Construct a new CSCB handler");  
    }

    // returns -1 when the arguments are valid, 500 otherwise
    private int parse(Object[] args,CSCB cscb) {
        int errorCode = -1;

        if (args == null) {
            return 500;
        }

        switch (args.length) 
        {
            case 0:
                // AT+CSCB
                break;      
            case 1:
                // AT+CSCB=mod
                if(args[0].toString().matches("0|1")){
                    cscb.mode = Integer.parseInt(args[0].toString());
                }
                else {
                    errorCode = 500;
                }
                break;
                
            case 2:
                // AT+CSCB=mod,mids
                if(args[0].toString().matches("0|1") 
                    && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")){

                    cscb.mode = Integer.parseInt(args[0].toString());
                    cscb.mids = args[1].toString().substring(1, args[1].toString().length()-1);
                }
                else {
                    errorCode = 500;
                }
                break;

            case 3:
                // AT+CSCB=mod,mids,dcss
                if(args[0].toString().matches("0|1") 
                    && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")
                    && args[2].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")){

                    cscb.mode = Integer.parseInt(args[0].toString());
                    cscb.mids = args[1].toString().substring(1, args[1].toString().length()-1);
                    cscb.dcss = args[2].toString().substring(1, args[2].toString().length()-1);

                }
                else {
                    errorCode = 500;
                }
                break;
                
            default:
                errorCode = 500;
                break;

        }
        return errorCode;     
    }
    
    /*
    *  test  Command
    */
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(0);
        result.addResponse(CMDNAME+": (0-1)");
        return result;
    }

    /*
     *  set Command
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;
        // With no arguments the forwarded line is AT+CSCB=0,"","".
        CSCB cscb = new CSCB(0,"","");

        if(-1 != parse(args,cscb)) {
            result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
            return result;
        }

        // Empty lists are still sent as quoted empty strings.
        String CommandLine = "AT+CSCB="+cscb.mode+",\""+cscb.mids+"\",\""+cscb.dcss+"\"";
        AtCommandLogUtil.logd(TAG, "CommandLine is " + CommandLine);  
        result = PsdAtManager.sendAtCommand(modembase,CommandLine);
        
        return result;
    }

    /*
     *  read Command
     */
    public AtCommandResult handleReadCommand() {
        AtCommandResult result = null;
        String CommandLine = "AT"+CMDNAME+"?";
        AtCommandLogUtil.logd(TAG, "CommandLine is " + CommandLine);
        result = PsdAtManager.sendAtCommand(modembase,CommandLine);
        
        return result;
    }

}
