/*
 * Drives the internal AT command channel to the modem and interprets each response line. The
 * static sCurrent and sInternalCommand fields record which command is awaiting a reply. In online
 * data mode, processResponse runs a chain in which each OK or parsed reply triggers the next
 * command: authenticate, activate, read the address, read DNS, read the interface, then hand the
 * result to PppLink. Outside that mode, replies to internal CNMI commands go to AtCNMI, and other
 * lines are forwarded to the modem as unsolicited results, with text-mode cell broadcasts
 * converted to PDU first.
 */
package com.motorola.atcmd.plugin.psd;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.CModem;
import com.motorola.atcmd.plugin.Extension.AtCNMI;

public class PsdAtManager {
    public static final int CGACT = 2;
    public static final int CGDEACT = 3;
    public static final int CGPADDR = 4;
    public static final int CGPADDR2 = 5;
    public static final int CGTAUP = 1;
    public static final int CGTDNS = 6;
    public static final int CGTDNS2 = 7;
    public static final int CGTNIN = 8;
    public static final int CMAX = 11;
    public static final int CMEE = 9;
    public static final int CNMI = 11;
    private static final String CR = "\r";
    private static final String TAG = "ATCMD";
    public static final int UNSOL = 10;
    /**
     * The command whose reply is expected next; processResponse switches on it, and it is replaced
     * each time the chain sends a new command.
     */
    private static int sCurrent = 0;
    private static int sDns1;
    private static int sDns2;
    private static String sInterface;
    private static int sIpAddr;
    /**
     * True while a reply to an internal command is expected; in non-online mode it sends the next
     * line to the CNMI handler instead of out as an unsolicited result.
     */
    private static boolean sInternalCommand = false;
    public static boolean online_data_mode = false;
    /**
     * Set the first time sendAtCommand opens the TTY, which puts the PPP auth handling on its AT
     * activation path.
     */
    public static boolean engine_test_mode = false;
    public static boolean recv_sighup = false;
    private static CModem sCModem = null;
    /**
     * Target for terminateConn and sendURC; only sendAtCommand and the three-argument
     * sendInternalAtCommand set it.
     */
    private static ModemBase mb = null;

    /** As below, with the modem that unsolicited results go to. */
    public static void sendInternalAtCommand(ModemBase mbase, int cmd, String cs) {
        mb = mbase;
        sendInternalAtCommand(cmd, cs);
    }

    /**
     * Opens the TTY and starts the CModem reader thread on first use, then records cmd and sends
     * cs with a carriage return.
     */
    public static void sendInternalAtCommand(int cmd, String cs) {
        // Codes 1 to 11 are accepted, including CMEE and UNSOL; other codes send nothing and just
        // clear the pending-command state.
        if (CGTAUP <= cmd && cmd <= CNMI) {
            if (sCModem == null) {
                sCModem = new CModem();
            }
            if (!sCModem.mTtyOpen) {
                // If the TTY cannot be opened the command is dropped and the pending state stays
                // as it was.
                if (!sCModem.openTTY()) {
                    return;
                }
                new Thread(sCModem).start();
            }
            sInternalCommand = true;
            sCurrent = cmd;
            sCModem.sendCommand(cs + CR);
            return;
        }
        sInternalCommand = false;
        sCurrent = 0;
    }

    /**
     * Unlike the internal path, this clears sCurrent, so a later reply in non-online mode is
     * forwarded as an unsolicited result.
     */
    public static AtCommandResult sendAtCommand(ModemBase mbase, String c) {
        if (sCModem == null) {
            sCModem = new CModem();
        }
        if (!sCModem.mTtyOpen) {
            if (!sCModem.openTTY()) {
                return new AtCommandResult(4);
            }
            engine_test_mode = true;
            new Thread(sCModem).start();
        }
        mb = mbase;
        sCurrent = 0;
        sInternalCommand = false;
        sCModem.sendCommand(c + CR);
        return new AtCommandResult(100);
    }

    public static void getAddrInfo() {
        sendInternalAtCommand(CGPADDR, "AT+CGPADDR=1");
    }

    public static void sendActReq(String userName, String password) {
        sendInternalAtCommand(CGTAUP, "AT+CGTAUP=1,0," + userName + "," + password);
    }

    public static void sendDeactReq() {
        sendInternalAtCommand(CGDEACT, "AT+CGACT=0,1");
    }

    /**
     * Each call handles one response; the uppercase copy is used for matching, and the original
     * text is kept where case matters.
     */
    public static void processResponse(String r) {
        String ur = r.toUpperCase();
        if (online_data_mode) {
            // A network deactivation event tears the connection down whatever command is pending.
            if (ur.contains("+CGEV: NW DEACT")) {
                PsdStateTracker.getInstance(mb).terminateConn(mb);
            } else {
                int bpos;
                int epos;
                String addr;
                switch (sCurrent) {
                    case CGTAUP:
                        // Only an exact "\r\nOK\r\n" reply counts as success at the steps that
                        // check it.
                        if (!ur.equals("\r\nOK\r\n")) {
                            PppLink.pdpActFailure();
                            break;
                        } else {
                            sendInternalAtCommand(CGACT, "AT+CGACT=1,1");
                            break;
                        }
                    case CGACT:
                        if (!ur.equals("\r\nOK\r\n")) {
                            PppLink.pdpActFailure();
                            break;
                        } else {
                            sendInternalAtCommand(CGPADDR, "AT+CGPADDR=1");
                            break;
                        }
                    case CGDEACT:
                        if (!ur.equals("\r\nOK\r\n")) {
                            AtCommandLogUtil.loge(TAG, "Deactivate the PDP context failure!");
                            break;
                        } else {
                            PsdStateTracker.getInstance(mb).terminateConn(mb);
                            break;
                        }
                    // Takes the first quoted string as the address; if "OK" follows in the same
                    // response the chain goes on to CGTDNS, otherwise CGPADDR2 waits for a
                    // separate OK line.
                    case CGPADDR:
                        bpos = ur.indexOf('"');
                        epos = ur.indexOf('"', bpos + 1);
                        if (bpos != -1 && epos != -1) {
                            addr = ur.substring(bpos + 1, epos);
                            sIpAddr = ipToInt(addr);
                            if (ur.indexOf("OK", epos + 1) != -1) {
                                sendInternalAtCommand(CGTDNS, "AT+CGTDNS=1");
                                break;
                            }
                            sCurrent = CGPADDR2;
                            break;
                        }
                        PppLink.pdpActFailure();
                        break;
                    case CGPADDR2:
                        if (!ur.equals("\r\nOK\r\n")) {
                            PppLink.pdpActFailure();
                            break;
                        } else {
                            sendInternalAtCommand(CGTDNS, "AT+CGTDNS=1");
                            break;
                        }
                    // A reply without two quotes is ignored and the state stays CGTDNS, waiting
                    // for the next line.
                    case CGTDNS:
                        bpos = ur.indexOf('"');
                        epos = ur.indexOf('"', bpos + 1);
                        if (bpos == -1 || epos == -1) {
                            return;
                        }
                        addr = ur.substring(bpos + 1, epos);
                        sDns1 = ipToInt(addr);
                        // If the second pair of quotes is missing, sDns2 stays 0 and epos stays
                        // -1, so the OK search starts at offset 0.
                        bpos = ur.indexOf('"', epos + 1);
                        epos = ur.indexOf('"', bpos + 1);
                        sDns2 = 0;
                        if (!(bpos == -1 || epos == -1)) {
                            sDns2 = ipToInt(ur.substring(bpos + 1, epos));
                        }
                        if (ur.indexOf("OK", epos + 1) != -1) {
                            sendInternalAtCommand(CGTNIN, "AT+CGTNIN=1");
                            break;
                        }
                        sCurrent = CGTDNS2;
                        break;
                    case CGTDNS2:
                        if (!ur.equals("\r\nOK\r\n")) {
                            sendInternalAtCommand(CGDEACT, "AT+CGACT=0,1");
                            PppLink.pdpActFailure();
                            break;
                        } else {
                            sendInternalAtCommand(CGTNIN, "AT+CGTNIN=1");
                            break;
                        }
                    case CGTNIN:
                        // Reads from the original-case text r, so the interface name keeps its
                        // case.
                        int bpos2 = r.indexOf('"');
                        int epos2 = r.indexOf('"', bpos2 + 1);
                        sInterface = epos2 == -1 ? "" : r.substring(bpos2 + 1, epos2);
                        if (sInterface.length() <= 0) {
                            sendDeactReq();
                            PppLink.pdpActFailure();
                            break;
                        } else {
                            PppLink.getInstance(mb).pdpActSuccess(sIpAddr, sDns1, sDns2, sInterface);
                            // From here only deactivation events are acted on; further lines are
                            // ignored.
                            sCurrent = UNSOL;
                            break;
                        }
                    case UNSOL:
                        if (ur.contains("+CGEV: NW DEACT")) {
                            AtCommandLogUtil.loge(TAG, "Network Deactivated Events");
                            break;
                        }
                        break;
                    default:
                        AtCommandLogUtil.loge(TAG, "unknown state");
                        break;
                }
            }
        } else if (ur.contains("+CGEV: NW DEACT")) {
            AtCommandLogUtil.loge(TAG, "Network Deactivated Event Received!");
        } else if (sInternalCommand) {
            switch (sCurrent) {
                case CNMI:
                    if (ur.equals("\r\nOK\r\n")) {
                        AtCNMI.CmodemResultOK();
                    } else {
                        AtCNMI.CmodemResultERROR();
                    }
                    break;
                default:
                    break;
            }
            // One reply clears the internal-command state, so later lines go out as unsolicited
            // results.
            sInternalCommand = false;
        } else if (!r.startsWith("\r\n+CBM:") || !r.endsWith("\r\n")) {
            mb.sendURC(r);
        } else if (AtSmsUtil.getInstance().getSmsFormatType() == 0) {
            // The leading and trailing CRLF are stripped before conversion, and a null result
            // drops the broadcast.
            String CellBroadcastMsgPdu = AtSmsUtil.getInstance().parseCellBroadcaseMessageText2PDU(r.substring(2, r.length() - 2));
            if (CellBroadcastMsgPdu != null) {
                mb.sendURC("+CBM: 88\r\n" + CellBroadcastMsgPdu + "\r\n");
            } else {
                AtCommandLogUtil.logd(TAG, "CellBroadcastMsgPdu is  null, discard the message");
            }
        } else {
            mb.sendURC(r);
        }
    }

    public static int activateGPRSCall(ModemBase mb) {
        return PsdStateTracker.getInstance(mb).activateGPRSCall(mb);
    }

    public static void cleanUp() {
        if (PsdStateTracker.getInstance() != null) {
            PsdStateTracker.getInstance().cleanUp();
        }
    }

    public static int ipToInt(String addr) {
        String[] addrArray = addr.split("\\.");
        int num = 0;
        for (int i = 0; i < addrArray.length; i++) {
            // Integer.parseInt throws NumberFormatException on any part that is not a decimal
            // number.
            num = (num * 256) + (Integer.parseInt(addrArray[i]) % 256);
        }
        return num;
    }
}
