// Stand-in for the AT command host's result: response lines and a final result code.
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.List;

public class AtCommandResult {
    public static final int OK = 0;
    public static final int CONNECT = 1;
    public static final int NO_CARRIER = 3;
    public static final int ERROR = 4;
    /** No final result now: it comes later through ModemBase.sendAtCommandResult. */
    public static final int UNSOLICITED = 100;

    final List<String> responses = new ArrayList<String>();
    int code;
    AtErrorCode error;

    public AtCommandResult(int code) {
        this.code = code;
        this.error = null;
    }

    public AtCommandResult(String line) {
        this(OK);
        addResponse(line);
    }

    public AtCommandResult(AtErrorCode error) {
        this.code = ERROR;
        this.error = error;
    }

    public void addResponse(String line) {
        responses.add(line);
    }

    /** Adds the other result's responses; its final result code replaces this one's. */
    public void addResult(AtCommandResult other) {
        responses.addAll(other.responses);
        code = other.code;
        error = other.error;
    }

    /** The final result line as the host writes it, with +CMEE mode cmee; null for none. */
    String finalLine(int cmee) {
        switch (code) {
            case OK:
                return "OK";
            case CONNECT:
                return "CONNECT";
            case NO_CARRIER:
                return "NO CARRIER";
            case ERROR:
                return error == null || cmee == 0 ? "ERROR" : error.toString(cmee);
            default:
                return null;
        }
    }
}
