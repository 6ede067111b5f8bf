// Stand-in for the AT command host's device error.
package com.motorola.atcmd.base;

public class AtDeviceException extends Exception {
    public AtDeviceException(String message) {
        super(message);
    }
}
