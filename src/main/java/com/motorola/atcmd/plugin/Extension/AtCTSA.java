package com.motorola.atcmd.plugin.Extension;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * +CTSA=<action>,<x>,<y>, touch screen action (3GPP TS 27.007): 0 release, 1 depress, 2 single
 * tap, 3 double tap at x,y, injected through the platform. The injection may not run on the main
 * thread, so the final result follows once it is done.
 */
public class AtCTSA extends AtCommandHandler {
    private static final String TAG = "ATCMD";

    public AtCTSA(ModemBase mb) {
        super(mb);
        mArgRegularExpr = "[0-3],\\d+,\\d+";
        modembase.getAtParser().register("+CTSA", this);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        final int action = (Integer) args[0];
        final float x = (Integer) args[1];
        final float y = (Integer) args[2];
        new Thread(new Runnable() {
            public void run() {
                int result = 0;
                try {
                    Instrumentation instrumentation = new Instrumentation();
                    // release, depress, tap (down and up), double tap (two taps)
                    int[][] actions = {{MotionEvent.ACTION_UP}, {MotionEvent.ACTION_DOWN},
                        {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP},
                        {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                            MotionEvent.ACTION_UP}};
                    for (int motion : actions[action]) {
                        long now = SystemClock.uptimeMillis();
                        instrumentation.sendPointerSync(MotionEvent.obtain(now, now, motion, x, y, 0));
                    }
                } catch (RuntimeException e) {
                    AtCommandLogUtil.loge(TAG, "touch injection failed", e);
                    result = 4;
                }
                modembase.sendAtCommandResult(new AtCommandResult(result));
            }
        }).start();
        return new AtCommandResult(100);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CTSA: (0-3)");
    }
}
