/*
 * Implements +CMSS, which sends a message already held in the storage that AtSmsUtil names as
 * memory 2, optionally to another destination. handleSetCommand parses the index and address into
 * a CMSS holder and starts the send, returning code 100 when it starts. mIntentReceiver later
 * reports the final result with the reference number once the last part has been sent.
 * handlerDepsChanged must run first to register the receiver and the command, and cleanUp
 * unregisters the receiver.
 */
package com.motorola.atcmd.plugin.Extension;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtCMSS extends AtCommandHandler implements AtCommandHandlerExtApi {
    private static final String TAG = "ATCMD";
    private static final String CMDNAME ="+CMSS";
    private boolean mReady = false;
    /**
     * Handles the final result the same way as for +CMGS. Broadcasts tagged for another command
     * are ignored, and the status is relayed to another application's receiver. Only the part
     * flagged as last completes the command, with OK and "+CMSS: <ref>" or with CMS ERROR 500.
     */
    private final BroadcastReceiver mIntentReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
           String cmdname =  intent.getStringExtra("SendCmdName");
           if (!CMDNAME.equals(cmdname)) {
              return;
           }
           String action=intent.getAction();
           int result = getResultCode();
           Uri messageuri = intent.getData();
           
           if("com.mot.atcmd.Sms.MESSAGE_SENT".equals(action)){
              Intent i = new Intent("com.android.mms.transaction.MESSAGE_SENT");
              i.setData(messageuri);
              i.setClassName("com.motorola.blur.conversations", "com.motorola.blur.conversations.transaction.SmsReceiver");
              PendingIntent pendingintent = PendingIntent.getBroadcast(modembase.appcontext, 0, i, 0);
              if (null != pendingintent) {
                 try {
                    pendingintent.send(result);
                 } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                 }
              }
              // A missing flag counts as not last, so earlier parts send nothing to the modem.
              boolean isLastPackageOfSMS = false;
              String islastpackage = intent.getStringExtra("IsLastPackageOfSMS");
              if (islastpackage != null) {
                 AtCommandLogUtil.logd(TAG,"AtCMMS: get IsLastPackageOfSMS flag "+islastpackage);
                 isLastPackageOfSMS = islastpackage.equals("yes");
              }
              AtCommandLogUtil.logd(TAG, "AtCMMS: isLastPackageOfSms  is  "+ isLastPackageOfSMS);
              if(isLastPackageOfSMS) {
                 AtCommandResult atResult;
                 if(result != Activity.RESULT_OK){
                    atResult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    modembase.sendAtCommandResult(atResult);
                 }else{
                    int refnumber;
                    try{
                       refnumber = intent.getIntExtra("refNumber", -1);
                       AtCommandLogUtil.logd(TAG, "AtCMMS: get refNumber "+ refnumber);
                       // The default -1 comes back when no refNumber extra is present.
                       if(refnumber == -1){
                          atResult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                          modembase.sendAtCommandResult(atResult);
                          return;
                       }
                    }catch(NumberFormatException e){
                       AtCommandLogUtil.loge(TAG, "AtCMMS: get refNumber NumberFormatException");
                       atResult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                       modembase.sendAtCommandResult(atResult);
                       return;
                    }
                    AtCommandLogUtil.logd(TAG,"AtCMMS: get refNumber is: "+refnumber);
                    atResult = new AtCommandResult(0);
                    atResult.addResponse(CMDNAME+": "+refnumber);
                    modembase.sendAtCommandResult(atResult);
                 }
              }
           }
        }
     };
    
    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();
    public AtCMSS(ModemBase mb){
       super(mb);
       // Accepts an index alone, or an index with a quoted number and an optional type. Type 145
       // is allowed only after a number with a leading plus and 129 only after one without, e.g.
       // 3,"+4412",145 or 3,"12",129.
       mArgRegularExpr = "\\d+(,\"(\\+)(\\d+)\"(,145)?|,\"(\\d+)\"(,129)?)?";
    }
    
    public void handlerDepsChanged() {
       if(!mReady){
          IntentFilter filter = new IntentFilter();
          filter.addAction("com.mot.atcmd.Sms.MESSAGE_SENT");
          filter.addAction("com.mot.atcmd.Sms.MESSAGE_STATUS_RECEIVED");
          try {
             filter.addDataType("vnd.android.cursor.item/sms");
          } catch (IntentFilter.MalformedMimeTypeException e) {
             e.printStackTrace();
          }
          modembase.appcontext.registerReceiver(mIntentReceiver, filter);
          modembase.getAtParser().register(CMDNAME, this);
          mReady = true;
       }
    }
    /**
     * Holds one set command's arguments; a null address and an address_type of -1 mark values that
     * were left out.
     */
    private static class CMSS{
       public int index;
       public String address;
       public int address_type;
    }
    /**
     * Relies on the argument pattern for the number formats and strips the address quotes, e.g.
     * "\"+4412\"" becomes "+4412"; any argument count other than 1 to 3 returns false.
     */
    private boolean parse(Object[] args,CMSS cmss){
       boolean result = true;
       switch(args.length){
       case 1:
          cmss.index = Integer.parseInt(args[0].toString());
          cmss.address = null;
          cmss.address_type = -1;
          break;
       case 2:
          cmss.index = Integer.parseInt(args[0].toString());
          cmss.address = args[1].toString().substring(1, args[1].toString().length()-1);
          cmss.address_type = -1;
          break;
       case 3:
          cmss.index = Integer.parseInt(args[0].toString());
          cmss.address = args[1].toString().substring(1, args[1].toString().length()-1);
          cmss.address_type = Integer.parseInt(args[2].toString());
          break;
       default:
          result = false;
       }
       return result;
    }
    
    public AtCommandResult handleSetCommand(Object[] args) {
       
       CMSS cmss = new CMSS();
       int errorcode = -1;
       AtCommandResult atResult;
       if(!parse(args, cmss)){
          atResult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,errorcode));
       }else{
          // If no storage name is available the command fails with CMS ERROR 500 before any send
          // is tried.
          String mem2 = mSmsUtilApi.getSmsMessageStorageName(2);
          if(mem2 == null){
             atResult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
          }else{
             errorcode = mSmsUtilApi.sendMessageFromMem(modembase,mem2,cmss.index,cmss.address,CMDNAME);
             // In keep-enabled mode the reset timer restarts after every send attempt, whether or
             // not the send started.
             if(mSmsUtilApi.getCMMSvalue() == AtCMMS.CMMS_KEEP_ENABLED){
                AtCMMS.startCMMSResetTimer(modembase);
            }
             // A return of -1 means the send started, so code 100 is returned and mIntentReceiver
             // sends the final result later; any other value is the CMS error reported now.
             atResult = (-1 != errorcode)?new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,errorcode)):
                new AtCommandResult(100);
          }
       }
       return atResult;
    }
    
    /**
     * Unregisters only when handlerDepsChanged has registered the receiver.
     */
    public void cleanUp(){
       if(mReady){
          modembase.appcontext.unregisterReceiver(mIntentReceiver);
       }
    }
}
