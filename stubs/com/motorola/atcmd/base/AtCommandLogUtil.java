// Stand-in for the AT command host's log helper: every line goes to standard error.
package com.motorola.atcmd.base;

public class AtCommandLogUtil {
    private static void log(String level, String tag, String msg, Throwable t) {
        System.err.println(level + "/" + tag + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void logd(String tag, String msg) { log("D", tag, msg, null); }
    public static void logi(String tag, String msg) { log("I", tag, msg, null); }
    public static void logv(String tag, String msg) { log("V", tag, msg, null); }
    public static void logw(String tag, String msg) { log("W", tag, msg, null); }
    public static void loge(String tag, String msg) { log("E", tag, msg, null); }
    public static void loge(String tag, String msg, Throwable t) { log("E", tag, msg, t); }
}
