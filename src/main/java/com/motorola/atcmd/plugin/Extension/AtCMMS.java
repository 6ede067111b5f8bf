/*
 * Handles +CMMS, whose value is kept in AtSmsUtil and read by the +CMGS and +CMSS handlers after
 * they send. Read, test and set all go straight to that shared value. The static Timer is shared
 * with those handlers, which call startCMMSResetTimer while the value is CMMS_KEEP_ENABLED. The
 * constructor registers the command and creates the timer, so it must run before any call to
 * startCMMSResetTimer.
 */
package com.motorola.atcmd.plugin.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.Timer;

public class AtCMMS extends AtCommandHandler {

   private static final String TAG = "ATCMD";
   private static final String ARG_REG_EXPR;
   public  static final int CMMS_DISABLE = 0;
   public  static final int CMMS_KEEP_ENABLED = 1;
   public  static final int CMMS_ENABLE  = 2;
   private static final int NETWORK_TIMEOUT = 5000;
   public static Timer cmmsResetTimer;
   private AtSmsUtil mAtSmsUtil;
   
   static {
        // Builds the pattern "[012]?", an optional single digit from 0 to 2, so handleSetCommand
        // only ever parses one of the three values.
        String result = "[";
        result += Integer.toString(CMMS_DISABLE);
        result += Integer.toString(CMMS_KEEP_ENABLED);
        result += Integer.toString(CMMS_ENABLE);
        result += "]?";
        ARG_REG_EXPR = result;
    }
   public AtCMMS(ModemBase mb) {
       super(mb);
       mArgRegularExpr = ARG_REG_EXPR;
       modembase.getAtParser().register("+CMMS", this);
       mAtSmsUtil = AtSmsUtil.getInstance();
       cmmsResetTimer = new Timer();
       AtCommandLogUtil.logd(TAG, "AtCMMS: Construct a new CMMS handler");
   }
   
   public AtCommandResult handleReadCommand() {
      AtCommandLogUtil.logv(TAG, "AtCMMS: handleReadCommand(): ");
      
      int cmms = mAtSmsUtil.getCMMSvalue();
      
      return new AtCommandResult("+CMMS: " + cmms);
   }
   public AtCommandResult handleSetCommand(Object[] args) {
      int cmms;
      AtCommandResult result;
      int i;

      AtCommandLogUtil.logv(TAG, "AtCMMS: handleSetCommand()");
      // Log the command parameters:
      for (i = 0; i < args.length; i++) {
         AtCommandLogUtil.logv(TAG,
                  "AtCMMS: handleSetCommand() parameter #" + (i + 1) + " = " + args[i].toString());
      }

      // An empty argument list restores CMMS_DISABLE through reset.
      if (args.length == 0) {  /* Argument omitted */
         AtCommandLogUtil.logv(TAG, "AtCMMS: parameter ommitted - set to CMMS_DISABLE");
         reset(false);
         result = new AtCommandResult(0);
      } else {
         cmms = Integer.parseInt(args[0].toString());
         setCMMS(cmms);
         result = new AtCommandResult(0);
      }
      return result;
   }
   public AtCommandResult handleTestCommand() {
      AtCommandLogUtil.logv(TAG, "AtCMMS: handleTestCommand()");
      // Gives "+CMMS: (0-2)" from the lowest and highest constants.
      return new AtCommandResult("+CMMS: (" + Integer.toString(CMMS_DISABLE) + "-" + Integer.toString(CMMS_ENABLE) + ")");
   }
   public void reset(boolean nvm_too) {
      AtCommandLogUtil.logv(TAG, "AtCMMS: set to default values");
      setCMMS(CMMS_DISABLE);
   }
   /**
    * Cancels any pending reset and schedules a new one NETWORK_TIMEOUT (5000 ms) later, so each
    * further send pushes the reset back.
    */
   public static void startCMMSResetTimer(ModemBase modem){
      cmmsResetTimer.cancel();
      // a cancelled Timer cannot be reused
      cmmsResetTimer = new Timer();
      cmmsResetTimer.schedule(new CmmsResetTask(modem), NETWORK_TIMEOUT);
   }
   public int getCMMS(){
      return mAtSmsUtil.getCMMSvalue();
   }
   public void setCMMS(int cmms){
      AtCommandLogUtil.logv(TAG, "AtCMMS.setCMMS() begin");
      mAtSmsUtil.setCMMSvalue(modembase , cmms);
      AtCommandLogUtil.logv(TAG, "AtCMMS.setCMMS() end");
   }
}
