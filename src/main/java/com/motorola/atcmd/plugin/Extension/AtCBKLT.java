/*
 * Serves the AT+CBKLT command, which keeps the display lit by holding a screen wake lock. The
 * constructor registers the handler with the modem's AT parser and starts in mode 3 with 60
 * seconds. A set command maps the mode to a CbkltState and takes or drops the lock through
 * CbkltWakeLock. For a timed mode it also posts an expiry message to mHandler, which drops the
 * lock when it fires. The read command reports the stored mode and duration, and the test command
 * reports the mode range.
 */
package com.motorola.atcmd.plugin.Extension;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/****************************************************************************************************
 * FEATURE                    : Set display illumination state
 * Syntax                     : AT+CBKLT=<display_driver_mode>
 *                                      [,<duration_in_seconds>]
 *
 *                              parameter<display_driver_mode>
 *                                      0=Disable
 *                                      1=Keep the screen on
 *                                        for a given duration
 *                                      2=Keep the screen on indefinitely
 *                                      3=Use default settings
 *                              parameter<duration_in_seconds>
 *                                      Used only when
 *                                      display_driver_mode = 1
 *                              test command (AT+CBKLT=?)
 *                                      shall return supported values
 *                              read command (AT+CBKLT?)
 *                                      shall return display_driver_mode
 *                                        and duration_in_seconds if set
 ***************************************************************************************************** 
 */
public class AtCBKLT extends AtCommandHandler {

    private static final String TAG = "ATCMD";

    private int mUserScreenTimeout;
    private static final int CBKLT_DURATION_ENABLE_DEFAULT = 60;
    private static final int CBKLT_DURATION_ENABLE_INDEFINITE = -1;
    private static final int CBKLT_DURATION_SLEEP = 6000 ;
    private static final boolean SCREEN_ON = false;
    private static final int CBKLT_EVENT_EXPIRE = 0;
    

    /**
     * Duration from the last set, in seconds. It is 0 when that mode had no timer (modes 0 and 2),
     * and then the read reply leaves it out.
     */
    private int mDuration;
    private CbkltWakeLock mWakeLock;
    /**
     * Mode stored by the last set that succeeded; a set refused for a missing duration leaves it
     * unchanged.
     */
    private CbkltState mState;

    
    public AtCBKLT(ModemBase currModem) {
        super(currModem);

        modembase.getAtParser().register("+CBKLT", this);
        // Argument pattern: a mode digit from 0 to 3, then optionally a comma and a duration whose
        // first digit is 1 to 9, so the duration has no leading zero.
        mArgRegularExpr = "[0-3](\\,[1-9][0-9]*)?";
        mWakeLock = new CbkltWakeLock();
        // Until a set command runs, the read command reports mode 3 with 60 seconds, although no
        // lock is held yet.
        mState = CbkltState.ENABLE_DEFAULT;
        mDuration = CBKLT_DURATION_ENABLE_DEFAULT;
    }
   
    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd(TAG, "Enter handleReadCommand");
        // Only a positive duration is shown: mode 1 with 30 gives "+CBKLT: 1, 30", while mode 2
        // gives "+CBKLT: 2".
        return mDuration > 0 ? 
        	new AtCommandResult("+CBKLT: " + CbkltState.toInt(mState) + ", " + mDuration) :
	        new AtCommandResult("+CBKLT: " + CbkltState.toInt(mState));
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        // fromInt turns any mode outside 0 to 3 into ENABLE_DEFAULT, so the default branch below
        // is not reached through it.
        CbkltState blktState = CbkltState.fromInt((Integer) args[0]);
        // Stays 0 for modes 0 and 2, so afterwards the read command shows no duration.
        int blktDuration = 0;

        switch(blktState) {    
            case DISABLE:            
		  turnBlktOff();
                break;
            case ENABLE_DURATION:
            	if(args.length == 2) {
                    blktDuration = (Integer) args[1];
                    tunBkltOn(blktDuration);
              	} else {
                    // Mode 1 without a duration is refused here, before the stored mode or
                    // duration changes.
                    return new AtCommandResult(4);
                }
                break;    
            case ENABLE_INDEFINITE:
            	// -1 is not positive, so tunBkltOn posts no expiry and the lock stays until the
            	// next set call.
            	tunBkltOn(CBKLT_DURATION_ENABLE_INDEFINITE);
                break;    
            case ENABLE_DEFAULT:
            	blktDuration = CBKLT_DURATION_ENABLE_DEFAULT;
                tunBkltOn(blktDuration);
                break;    
            default :
                AtCommandLogUtil.loge(TAG, "This can not happen : " + blktState);
                break;
        }

        // Stored after the lock work, for every mode that gets this far.
        mState = blktState;
        mDuration = blktDuration;
        AtCommandLogUtil.logd(TAG, "Enter handleSetCommand mState = " + mState + " mDuration = " + mDuration);
        return new AtCommandResult(0);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CBKLT: (0-3)");
    }
    
    private void turnBlktOff() {
        AtCommandLogUtil.loge(TAG, "Turn Backlight Off");
        mWakeLock.release();
    }
    /**
     * Every call replaces any held lock with a new one, and any pending release. A positive
     * duration schedules a release after duration*1000 ms, e.g. 30 becomes 30000. A non-positive
     * duration schedules no release.
     */
    private void tunBkltOn(int duration) {
        mHandler.removeMessages(CBKLT_EVENT_EXPIRE);
        mWakeLock.acquire();
        if( duration >0) {
            AtCommandLogUtil.logd(TAG, "backlight should be on during " + duration);
            Message msg = Message.obtain(mHandler, CBKLT_EVENT_EXPIRE);
            mHandler.sendMessageDelayed(msg, duration*1000);
        } else {
            AtCommandLogUtil.logd(TAG, "backlight should be on infinitely");
        }
    }

    /**
     * Created in a field initializer, so it binds to the Looper of the thread that builds this
     * handler object, and expiry messages run on that thread.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public synchronized void handleMessage(Message msg) {    
	    if(msg.what == CBKLT_EVENT_EXPIRE) {
                AtCommandLogUtil.logi(TAG, "the time of duration got expired"); 
                // Only the lock is dropped; mState and mDuration keep their values, so a read
                // after expiry still reports mode 1 and its duration.
                mWakeLock.release();
            }
        }
    };
    
    enum CbkltState {
    	DISABLE,
    	ENABLE_DURATION,
    	ENABLE_INDEFINITE,
    	ENABLE_DEFAULT;
        
        /**
         * Maps 0 to 3 to the constants in declaration order; any other value gives ENABLE_DEFAULT.
         */
        public static CbkltState fromInt(int input) {
            CbkltState state;
            switch(input) {
                case 0:
                    state = DISABLE;
                    break;
                case 1:
                    state = ENABLE_DURATION;
                    break;
                case 2:
                    state = ENABLE_INDEFINITE;
                    break;
                case 3:
                    state = ENABLE_DEFAULT;
                    break;
                default:
                    state = ENABLE_DEFAULT;
                    break;
            }
            return state;
        }

        /**
         * Inverse of fromInt for the four constants, e.g. ENABLE_INDEFINITE gives 2 and fromInt(2)
         * gives it back.
         */
        public static int toInt(CbkltState state) {
            int value = 0;
            switch(state) {
                case DISABLE:
                    value = 0;
                    break;
                case ENABLE_DURATION:
                    value = 1;
                    break;
                case ENABLE_INDEFINITE:
                    value = 2;
                    break;
                case ENABLE_DEFAULT:
                    value = 3;
                    break;
            }
            return value;
        }
    }

    /**
     * Holds at most one screen wake lock at a time.
     */
    class CbkltWakeLock {
    	private PowerManager.WakeLock mWakeLock;

	public void acquire() {
		PowerManager pm = (PowerManager) modembase.appcontext.getSystemService(Context.POWER_SERVICE);
		// The old lock is released before a new one is made, so a repeated acquire does not leave
		// the earlier lock held.
		if(mWakeLock != null) {
		    mWakeLock.release();
        }
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen at full brightness, and ACQUIRE_CAUSES_WAKEUP
        // turns it on when the lock is taken.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);

		mWakeLock.acquire();
        AtCommandLogUtil.logd(TAG, "Acquire Lock");
    }
    public void  release() {
        if(mWakeLock !=null) {
            mWakeLock.release();
            // Clearing the field makes later release calls do nothing, as when the expiry fires
            // after mode 0 has already released the lock.
            mWakeLock = null;
            AtCommandLogUtil.logd(TAG, "Release Lock");
        }
    }
    }
}
