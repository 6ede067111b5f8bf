// Stand-in for the AT command host's serial device. "/dev/modem", the baseband modem's port, is
// the file that the setting atcmd.modem names (a pty made with socat, whose other end plays the
// modem); unset or absent, open() fails. Any other name is the terminal's own port, which the
// console serves on standard input and output.
package com.motorola.atcmd.base;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AtDevice {
    private static final String TAG = "ATHOST";
    private final String mName;
    private FileInputStream mIn;
    private FileOutputStream mOut;

    public AtDevice(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** 1 for a USB port; the terminal is one. */
    public int getDeviceType() {
        return 1;
    }

    public boolean open() {
        String path = "/dev/modem".equals(mName) ? System.getProperty("atcmd.modem") : null;
        try {
            mIn = new FileInputStream(path);
            mOut = new FileOutputStream(path);
            return true;
        } catch (IOException | NullPointerException e) {
            AtCommandLogUtil.loge(TAG, "cannot open " + mName + " at " + path);
            return false;
        }
    }

    /** Blocks until the device has data, and returns what one read gives; null on failure. */
    public byte[] readTtyData() throws IOException {
        byte[] buffer = new byte[4096];
        int count = mIn.read(buffer);
        if (count < 0) {
            // The other end is gone: wait as a read with no data would.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return count <= 0 ? null : Arrays.copyOf(buffer, count);
    }

    public void writeData(String data) {
        try {
            mOut.write(data.getBytes());
            mOut.flush();
        } catch (IOException e) {
            AtCommandLogUtil.loge(TAG, "write to " + mName + " failed", e);
        }
    }

    public void close() {
        try {
            mIn.close();
            mOut.close();
        } catch (IOException e) {
            AtCommandLogUtil.loge(TAG, "close of " + mName + " failed", e);
        }
    }

    /** Back to command mode after data mode: the terminal's port has nothing to flush. */
    public void reset() throws AtDeviceException {
        AtCommandLogUtil.logd(TAG, "reset " + mName);
    }
}
