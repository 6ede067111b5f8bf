/*
 * Loads a native library once at class initialisation and records success in a static flag that
 * isLoad reports; readBpFlex runs in that library.
 */
package com.motorola.atcmd.plugin;

import com.motorola.atcmd.base.AtCommandLogUtil;

public class MotoMflex {
    private static String TAG = "Mflex";
    private static boolean mDllLoaded = false;
    
    // Native functions
    public native String readBpFlex();

    public MotoMflex() {
    }

    public boolean isLoad() {
        return mDllLoaded;
    }
    
    static {
        try {
            // If loading fails, the error is logged and mDllLoaded stays false.
            System.load("/system/lib/libmot_atcmd_mflex.so");
            AtCommandLogUtil.logd(TAG, "libmot_atcmd_mflex loaded success");
            mDllLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            AtCommandLogUtil.loge(TAG, "libmot_atcmd_mflex loaded failed");
        }
    }             
}
