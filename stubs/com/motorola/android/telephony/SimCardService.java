// Stand-in for the SIM card: an in-memory SIM whose elementary files come from the settings
// atcmd.sim.<EF id in hex>, in hex (atcmd.sim.6F60=32F4108000...). It answers GET RESPONSE (0xC0),
// READ BINARY (0xB0) and UPDATE BINARY (0xD6) on its own thread through the registered callbacks.
// Its message store holds atcmd.simsms.capacity messages (default 10), first those of the setting
// atcmd.simsms: "<status>,<address>,<text>;..." from index 1 (status 1 read, 3 unread, 5 sent,
// 7 unsent).
package com.motorola.android.telephony;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SimCardService {
    private final AtCmdService mAtCmdService;
    private final Map<Integer, byte[]> mFiles = new HashMap<Integer, byte[]>();
    private final TreeMap<Integer, ContentValues> mMessages = new TreeMap<Integer, ContentValues>();
    public final int messageCapacity = Integer.getInteger("atcmd.simsms.capacity", 10);

    public SimCardService(AtCmdService atCmdService) {
        mAtCmdService = atCmdService;
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("atcmd.sim.")) {
                mFiles.put(Integer.parseInt(key.substring(10), 16), hex(System.getProperty(key)));
            }
        }
        String stored = System.getProperty("atcmd.simsms", "");
        for (String record : stored.isEmpty() ? new String[0] : stored.split(";")) {
            String[] fields = record.split(",", 3);
            ContentValues message = new ContentValues();
            message.put("status", Integer.parseInt(fields[0]));
            message.put("address", fields[1]);
            message.put("body", fields[2]);
            message.put("date", System.currentTimeMillis());
            mMessages.put(mMessages.size() + 1, message);
        }
    }

    /** The SIM's message store, by index; callers lock the SIM while they use it. */
    public TreeMap<Integer, ContentValues> getMessages() {
        return mMessages;
    }

    /** The file's contents now, or null when the SIM lacks it. */
    public synchronized byte[] getFile(int fileId) {
        return mFiles.get(fileId);
    }

    public int simIO(int command, int fileId, String path, int p1, int p2, int length, byte[] data,
                     String pin2) {
        new Thread(() -> answer(command, fileId, (p1 << 8) | p2, length, data), "SIM").start();
        return 0;
    }

    private void answer(int command, int fileId, int offset, int length, byte[] data) {
        int sw1 = 0x90;
        int sw2 = 0x00;
        byte[] response = null;
        synchronized (this) {
            byte[] file = mFiles.get(fileId);
            if (file == null) {
                sw1 = 0x94;  // file not found
                sw2 = 0x04;
            } else if (command == 0xC0) {
                response = new byte[15];
                response[2] = (byte) (file.length >> 8);
                response[3] = (byte) file.length;
                response[4] = (byte) (fileId >> 8);
                response[5] = (byte) fileId;
                response[6] = 0x04;  // an EF
            } else if (command == 0xB0 && offset <= file.length) {
                int end = length == 0 ? file.length : Math.min(file.length, offset + length);
                response = Arrays.copyOfRange(file, offset, end);
            } else if (command == 0xD6 && data != null && offset + data.length / 2 <= file.length) {
                // The data comes as hex text, as the radio interface carries it.
                byte[] bytes = hex(new String(data));
                System.arraycopy(bytes, 0, file, offset, bytes.length);
            } else {
                sw1 = 0x6B;  // wrong parameters
            }
        }
        for (AtCmdCallbackListener callback : mAtCmdService.mCallbacks) {
            callback.onSIMIOComplete(sw1, sw2, response);
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
