// Stand-in for the AT command host's error codes: +CME ERROR numbers of 3GPP TS 27.007 and
// +CMS ERROR numbers of 3GPP TS 27.005.
package com.motorola.atcmd.base;

public final class AtErrorCode {
    public enum ErrorType { CME_ERROR, CMS_ERROR }

    /** Every code made: the named ones, and those that valueOf makes for other numbers. */
    private static final java.util.List<AtErrorCode> MADE = new java.util.ArrayList<AtErrorCode>();

    public static final AtErrorCode CME_PHONE_FAILURE = cme(0, "phone failure");
    public static final AtErrorCode CME_OPERATION_NOT_ALLOWED = cme(3, "operation not allowed");
    public static final AtErrorCode CME_OPERATION_NOT_SUPPORTED = cme(4, "operation not supported");
    public static final AtErrorCode CME_SIM_FAILURE = cme(13, "SIM failure");
    public static final AtErrorCode CME_SIM_BUSY = cme(14, "SIM busy");
    public static final AtErrorCode CME_MEMORY_FULL = cme(20, "memory full");
    public static final AtErrorCode CME_INVALID_INDEX = cme(21, "invalid index");
    public static final AtErrorCode CME_NOT_FOUND = cme(22, "not found");
    public static final AtErrorCode CME_INVALID_CHARACTERS_IN_DIAL_STRING =
        cme(25, "invalid characters in dial string");
    public static final AtErrorCode CME_NETWORK_TIMEOUT = cme(31, "network timeout");
    public static final AtErrorCode CMS_OPERATION_NOT_SUPPORTED =
        new AtErrorCode(ErrorType.CMS_ERROR, 303, "operation not supported");
    public static final AtErrorCode CMS_INVALID_PDU_MODE_PARAMETER =
        new AtErrorCode(ErrorType.CMS_ERROR, 304, "invalid PDU mode parameter");
    public static final AtErrorCode CMS_INVALID_TEXT_MODE_PARAMETER =
        new AtErrorCode(ErrorType.CMS_ERROR, 305, "invalid text mode parameter");
    // named only so that valueOf gives their text
    private static final AtErrorCode CMS_INVALID_MEMORY_INDEX =
        new AtErrorCode(ErrorType.CMS_ERROR, 321, "invalid memory index");
    private static final AtErrorCode CMS_UNKNOWN_ERROR =
        new AtErrorCode(ErrorType.CMS_ERROR, 500, "unknown error");

    private final ErrorType type;
    private final int number;
    private final String text;

    private AtErrorCode(ErrorType type, int number, String text) {
        this.type = type;
        this.number = number;
        this.text = text;
        MADE.add(this);
    }

    private static AtErrorCode cme(int number, String text) {
        return new AtErrorCode(ErrorType.CME_ERROR, number, text);
    }

    /** The code of that number, with its text; a number not named here has the text "unknown error". */
    public static AtErrorCode valueOf(ErrorType type, int number) {
        for (AtErrorCode code : MADE) {
            if (code.type == type && code.number == number) {
                return code;
            }
        }
        return new AtErrorCode(type, number, "unknown error");
    }

    /** The error line for +CMEE mode 1 (the number) or 2 (the text). */
    public String toString(int mode) {
        String prefix = type == ErrorType.CME_ERROR ? "+CME ERROR: " : "+CMS ERROR: ";
        return prefix + (mode == 2 ? text : String.valueOf(number));
    }
}
