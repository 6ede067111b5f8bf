/*
 * Implements the +CMGS send-message command in two phases. handleSetCommand checks the argument: a
 * PDU length in PDU mode, or a quoted destination number in text mode. It then turns modem input
 * over to SMS collection through the shared modembase.io2SmsParser flag, prints the "> " prompt
 * and returns code 100 instead of a final result. mSmsInputIntentReceiver gets the collected body,
 * sends it through AtSmsUtil and reports only errors, while mSmsSndIntentReceiver reports the
 * final result once the last part is sent. handlerDepsChanged must run first, since it registers
 * both receivers and the command; cleanUp unregisters the receivers.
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

public class AtCMGS extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Compared against AtSmsUtil.getSmsFormatType() to choose how both the set-command argument
     * and the input body are read.
     */
    public static final int MODE_PDU = 0;
    public static final int MODE_TEXT = 1;
    private static final String TAG = "ATCMD";
    private static final String CMDNAME = "+CMGS";
    /**
     * Written by parse in text mode with the surrounding quotes removed, and read only when the
     * body broadcast arrives.
     */
    private String mDestinationAddress;
    /**
     * Written by parse in PDU mode and checked against the decoded PDU once the body arrives.
     */
    private int mPduLengh;
    /**
     * Keeps handlerDepsChanged from registering twice and lets cleanUp unregister only what was
     * registered.
     */
    private boolean mReady = false;
    /**
     * Reports the final outcome of a send. The same actions are also broadcast for other commands,
     * so anything whose SendCmdName extra is not +CMGS is ignored.
     */
    private final BroadcastReceiver mSmsSndIntentReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
           String cmdname =  intent.getStringExtra("SendCmdName");
           if (!CMDNAME.equals(cmdname)) {
              return;
           }
           String action=intent.getAction();
           Uri messageuri = intent.getData();
           // Result code set by the broadcast's sender; it is forwarded unchanged below and
           // decides between OK and error.
           int result = getResultCode();
           
           if("com.mot.atcmd.Sms.MESSAGE_SENT".equals(action)){
              // Relays the sent status and message URI to a receiver in another application; if
              // that relay is cancelled the failure is only printed and the AT result is
              // unaffected.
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
              // A multi-part message gives one broadcast per part, and only the part flagged "yes"
              // completes the AT command; a missing flag counts as not last, so nothing is sent to
              // the modem for it.
              boolean isLastPackageOfSMS = false;
              String islastpackage = intent.getStringExtra("IsLastPackageOfSMS");
              if (islastpackage != null) {
                 AtCommandLogUtil.logd(TAG,"AtCMGS: get IsLastPackageOfSMS flag "+islastpackage);
                 isLastPackageOfSMS = islastpackage.equals("yes");
              }
              AtCommandLogUtil.logd(TAG, "AtCMGS: isLastPackageOfSMS  is  "+isLastPackageOfSMS);
              if(isLastPackageOfSMS){
                 AtCommandResult atresult;
                 if(result != Activity.RESULT_OK){
                    atresult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                    modembase.sendAtCommandResult(atresult);
                 }else{
                    int refnumber;
                    try{
                       refnumber = intent.getIntExtra("refNumber", -1);
                       AtCommandLogUtil.logd(TAG, "AtCMGS: get refNumber "+ refnumber);
                       // A missing refNumber extra comes back as the default -1 and is reported as
                       // CMS ERROR 500 instead of as a reference.
                       if(refnumber == -1){
                          atresult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                          modembase.sendAtCommandResult(atresult);
                          return;
                       }
                    }catch(NumberFormatException e){
                       AtCommandLogUtil.loge(TAG, "AtCMGS: get refNumber NumberFormatException");
                       atresult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                       modembase.sendAtCommandResult(atresult);
                       return;
                    }
                    AtCommandLogUtil.logd(TAG,"AtCMGS: get refNumber is: "+refnumber);
                    // Success is OK with one response line, e.g. refNumber 7 gives "+CMGS: 7".
                    atresult = new AtCommandResult(0);
                    atresult.addResponse(CMDNAME+": "+refnumber);
                    modembase.sendAtCommandResult(atresult);
                 }
              }
           }
        }
     };
     /**
      * Fires when body collection ends, either ready or cancelled. It acts only while this handler
      * holds modem input, so a repeated or stray broadcast is dropped.
      */
     private final BroadcastReceiver mSmsInputIntentReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
           if ( mIstakeOverModemInput == false) return;
           // Input goes back to the normal parser first, for both actions; on cancel nothing but
           // the line break below is sent.
           mIstakeOverModemInput = false;
           modembase.io2SmsParser = mIstakeOverModemInput;
           String action = intent.getAction();
           modembase.sendURC("\r\n");
           AtCommandLogUtil.logd(TAG, "AtCMGS: Received action:"+action);
           if ("com.mot.atcmd.Sms.MESSAGE_INPUT_READY".equals(action)) {
              String MessageBody = mSmsUtilApi.getInputMessageBody();
              AtCommandLogUtil.logd(TAG, "AtCMGS: Input is: "+ MessageBody);
              try {
                 if(mSmsUtilApi.getSmsFormatType() == MODE_PDU){
                    // strip whitespace from the hex input
                    int i = 0;
                    // Removes one character at a time and advances i only when nothing was
                    // removed, so runs of whitespace are fully stripped, e.g. "00 11\r\n" becomes
                    // "0011".
                    while (i < MessageBody.length()) {
                       if(MessageBody.charAt(i) == '\r'||MessageBody.charAt(i) == '\n'||
                            MessageBody.charAt(i) == ' '||MessageBody.charAt(i) == '\t'){
                          MessageBody = MessageBody.substring(0,i)+MessageBody.substring(i+1);
                       }else{
                          i++;
                       }
                    }
                    byte [] pdu = mSmsUtilApi.smsPduHexStr2Byte(MessageBody);
                    // the given length excludes the SMSC address octets
                    if(mPduLengh != pdu.length-pdu[0]-1){
                       throw new RuntimeException("pdu format error");
                    }
                    // A return of -1 means the send started, and the final result then comes from
                    // mSmsSndIntentReceiver; any other value is a CMS error code reported at once.
                    int errorcode = mSmsUtilApi.sendPduMessage(modembase,pdu,CMDNAME);
                    
                    if(errorcode != -1){
                       AtCommandResult result =new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,errorcode));
                       modembase.sendAtCommandResult(result);
                       return;
                    }
                 }else{
                    int errorcode = mSmsUtilApi.sendTextMessage(modembase, mDestinationAddress,null,MessageBody,CMDNAME);
                    if(errorcode != -1){
                       AtCommandResult result =new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,errorcode));
                       modembase.sendAtCommandResult(result);
                       return;
                    }
                 }
                 // In keep-enabled mode each send that starts restarts the CMMS reset timer.
                 if(mSmsUtilApi.getCMMSvalue() == AtCMMS.CMMS_KEEP_ENABLED){
                    AtCMMS.startCMMSResetTimer(modembase);
                 }
              }catch(RuntimeException e){  
                 AtCommandResult result =new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
                 modembase.sendAtCommandResult(result);
              }
           }
        }
     };

    /**
     * True from a successful set command until the next input broadcast; mirrored into
     * modembase.io2SmsParser.
     */
    private boolean mIstakeOverModemInput = false;
    
    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();
    
    /**
     * Accepts either a bare number or a quoted number with an optional leading plus; parse then
     * keeps only the form the current format allows.
     */
    public AtCMGS(ModemBase mb){
       super(mb);
       mArgRegularExpr = "\\d+|\"(\\+)?(\\d+)\"";
    }
   
    /**
     * The sent filter also requires the SMS item MIME type; a malformed type is only printed.
     */
    public void handlerDepsChanged() {
        if(!mReady){
           IntentFilter SmsInputfilter = new IntentFilter();
           SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_READY");
           SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_CANCEL");
           modembase.appcontext.registerReceiver(mSmsInputIntentReceiver, SmsInputfilter);
           IntentFilter SmsSndfilter = new IntentFilter();
           SmsSndfilter.addAction("com.mot.atcmd.Sms.MESSAGE_SENT");
           SmsSndfilter.addAction("com.mot.atcmd.Sms.MESSAGE_STATUS_RECEIVED");
           try {
              SmsSndfilter.addDataType("vnd.android.cursor.item/sms");
           } catch (IntentFilter.MalformedMimeTypeException e) {
              e.printStackTrace();
           }
           modembase.appcontext.registerReceiver(mSmsSndIntentReceiver, SmsSndfilter);
           modembase.getAtParser().register(CMDNAME, this);
           mReady = true;
        }
    }
    
    /**
     * Returns false when the argument has the wrong form for the current format, e.g. a quoted
     * number in PDU mode; fields are written only on success.
     */
    private boolean parse(Object[] args){
       boolean result = false;
       if(mSmsUtilApi.getSmsFormatType() == MODE_PDU){
          if(!args[0].toString().matches("\\d+"))return result;
          mPduLengh = Integer.parseInt(args[0].toString());
       }else{
          if(!args[0].toString().matches("\"(\\+)?(\\d+)\""))return result;
          mDestinationAddress = args[0].toString().substring(1,args[0].toString().length()-1);
       }
       return true;
    }
    
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult atresult;
        if(!parse(args)){
           atresult = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,500));
           return atresult;
        }
        // The flag is set and the body initialised before the prompt goes out, so input typed
        // after "> " is collected into the new body.
        mIstakeOverModemInput = true;
        mSmsUtilApi.initInputMessageBody();
        modembase.io2SmsParser = mIstakeOverModemInput;
        modembase.sendURC("\r\n> ");
        AtCommandLogUtil.logd(TAG, "AtCMGS: wait sms input");
        // Code 100 stands in for a final result while the body is awaited; the receivers send the
        // real one.
        atresult =new AtCommandResult(100);
        return atresult;
    }
    
    /**
     * Unregisters only after handlerDepsChanged has registered; mReady stays true afterwards.
     */
    public void cleanUp(){
       if(mReady ){
          modembase.appcontext.unregisterReceiver(mSmsInputIntentReceiver);
          modembase.appcontext.unregisterReceiver(mSmsSndIntentReceiver);
       }
    }
}
