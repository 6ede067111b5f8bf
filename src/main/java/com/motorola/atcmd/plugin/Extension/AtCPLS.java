/*
 * Serves the +CPLS AT command by asking the SIM about four elementary files and using which of
 * them answer to check a set value or build the test response. Set and test claim a single
 * resource flag, reset the per-list flags and start one worker thread per SIM query, returning
 * result code 100 at once. Workers take turns through a wait/notify lock; each SIM reply is posted
 * to a Handler whose handleSimEventCommand records the list flag and calls handleCmdDone, which
 * marks the query done and frees the lock. When every query in mCurrentCmd is done, the set or
 * test completion sends the final result through modembase and releases the resource flag. Read
 * answers straight from modembase's shared data without touching the SIM.
 */
package com.motorola.atcmd.plugin.Extension;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * Registers itself as the +CPLS handler only while both the AT-command and SIM card services are
 * present; the fields below are shared by the handler thread, the worker threads and the SIM
 * callback.
 */
public class AtCPLS extends AtCommandHandler implements
        AtCommandHandlerExtApi {
    private static final String TAG = "AtCPLS";

    /**
     * True once both the SIM callback and the parser registration have succeeded; it keeps
     * handlerDepsChanged from registering twice and tells it when to unregister.
     */
    private boolean depReady = false; //plugin is ready

    /**
     * The one request in progress; set and test overwrite its type, value and list, and
     * handleCmdDone reads them later from the handler thread or a worker thread.
     */
    private CplsCmd mCurrentCmd = new CplsCmd();

    /**
     * Owns the SIM query machinery and the resource flag that makes set and test requests run one
     * at a time.
     */
    private CplsSimUtil mSimUtil = new CplsSimUtil();

    /**
     * Per-list outcome of the current request: 1 when that list's query succeeded, 0 when it
     * failed or could not be sent.
     */
    private Plmn_list mPlmnlists = new Plmn_list();

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates AtCPLS; success and fail events from the SIM callback are moved onto that thread
     * here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            handleSimEventCommand(msg.what);
        }
    };

    public AtCPLS(ModemBase mb) {
        super(mb);
        // The three accepted values match the three cases handleSetCommandReqestComplete checks;
        // any other value would fall to its default and be rejected.
        mArgRegularExpr = "0|1|2";
    }

    /**
     * Called whenever the services change; it registers when both services exist and it is not yet
     * ready, and unregisters when either is gone while ready.
     */
    public void handlerDepsChanged() {
        if (modembase.telephonyAtCmdService != null
                && modembase.simCardService != null && !depReady) {
            try {
                // Callback id 0 with the listener whose onSIMIOComplete turns SIM replies into
                // handler events.
                modembase.telephonyAtCmdService.registerCallback(
                        0,
                        mSimUtil.mSIMIOListener.callback);
                AtCommandLogUtil.logd(TAG, " registerCallback for the "
                        + "telephonyAtCmdService service!");
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.loge(TAG, " RemoteException created in "
                        + "registerCallback for the telephonyAtCmdService "
                        + "service!");
                // Leaves depReady false and +CPLS unregistered, so the next call tries the whole
                // registration again.
                return;
            }
            // Registered only after the SIM callback is in place, so no +CPLS request can start a
            // query whose reply would have no listener.
            modembase.getAtParser().register("+CPLS", this);
            depReady = true;
        } else if ((modembase.telephonyAtCmdService == null || modembase.simCardService == null)
                && depReady) {
            // Losing either service drops +CPLS from the parser, and clearing depReady lets a
            // later call register again once both return.
            modembase.getAtParser().unregister("+CPLS");
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
            depReady = false;
        }
    }

    /**
     * Claims the resource before building the request, so a second set or test arriving meanwhile
     * gets CME_SIM_BUSY; the set path differs from the test path only in type and value.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;
        if (mSimUtil.CanStartNewSimIORequest()) {
            mSimUtil.holdSimIOResource();
            // The value is only stored here; it is checked against the SIM results after all four
            // queries finish.
            int listSet = Integer.parseInt(args[0].toString());
            mCurrentCmd.type = CplsCmdType.CPLS_SET_CMD;
            mCurrentCmd.value = listSet;
            mCurrentCmd.cmdList = new ArrayList<CplsSimCmd>();
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE));
            // Reset before any worker starts, because a query that cannot be sent completes with
            // its flag left untouched and relies on it being 0.
            mPlmnlists.initialize();
            // Returns result code 100 right away; the final OK or error is sent later by
            // handleSetCommandReqestComplete through modembase.
            result = mSimUtil.handleSimIoRequest(mCurrentCmd.cmdList);
        } else {
            // Another set or test still owns the SIM queries, so this one is refused instead of
            // queued.
            result = new AtCommandResult(AtErrorCode.CME_SIM_BUSY);
        }

        return result;
    }

    /**
     * Answers from the shared value, with a default of 0, without touching the SIM or the resource
     * flag. A read can therefore run while a set or test is in progress, whose type it keeps.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        synchronized (mCurrentCmd) {
            if (mSimUtil.CanStartNewSimIORequest()) {
                mCurrentCmd.type = CplsCmdType.CPLS_READ_CMD;
            }
        }

        // Result code 0 with the stored selection; within this class only a successful set writes
        // KEY_CPLS, so a read shows the last accepted value.
        AtCommandResult result = new AtCommandResult(0);
        // read cpls from share data
        int listSet = (Integer) modembase.getShareData(
                ModemBase.ShareDataKey.KEY_CPLS, 0);
        result.addResponse("+CPLS: " + listSet);
        return result;
    }

    /**
     * Runs the same four queries as set; value -1 is never read on this path, since the test
     * completion answers from the flags alone.
     */
    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = null;
        if (mSimUtil.CanStartNewSimIORequest()) {
            mSimUtil.holdSimIOResource();
            mCurrentCmd.type = CplsCmdType.CPLS_TEST_CMD;
            mCurrentCmd.value = -1;
            mCurrentCmd.cmdList = new ArrayList<CplsSimCmd>();
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE));
            mCurrentCmd.cmdList.add(new CplsSimCmd(
                    CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE));
            mPlmnlists.initialize();
            result = mSimUtil.handleSimIoRequest(mCurrentCmd.cmdList);
        } else {
            result = new AtCommandResult(AtErrorCode.CME_SIM_BUSY);
        }

        return result;
    }

    /**
     * Runs the SIM queries: a flag held for a whole set or test request, a lock allowing one
     * outstanding query, the callback that turns status words into handler events, and one thread
     * per query.
     */
    class CplsSimUtil {
        /**
         * Query codes 0 to 3 name the file a worker asks about and the cmdList entry it completes.
         */
        public static final int CMD_GET_PLMNwAct_SELECTOR_SIZE = 0;

        public static final int CMD_GET_PLMNsel_SELECTOR_SIZE = 1;

        public static final int CMD_GET_OPLMNwAct_SELECTOR_SIZE = 2;

        public static final int CMD_GET_HPLMNwAct_SELECTOR_SIZE = 3;

        /**
         * Event codes sent to the handler: success reuses the query code and failure adds 4, so
         * for the OPLMNwAct query (2) success is 2 and failure is 6.
         */
        public static final int GET_PLMNwAct_SELECTOR_SIZE_SUCCESS = 0;

        public static final int GET_PLMNsel_SELECTOR_SIZE_SUCCESS = 1;

        public static final int GET_OPLMNwAct_SELECTOR_SIZE_SUCCESS = 2;

        public static final int GET_HPLMNwAct_SELECTOR_SIZE_SUCCESS = 3;

        public static final int GET_PLMNwAct_SELECTOR_SIZE_FAIL = 4;

        public static final int GET_PLMNsel_SELECTOR_SIZE_FAIL = 5;

        public static final int GET_OPLMNwAct_SELECTOR_SIZE_FAIL = 6;

        public static final int GET_HPLMNwAct_SELECTOR_SIZE_FAIL = 7;

        /**
         * Bounds handleSimIoRequest uses to decide which codes it starts.
         */
        private static final int CMD_MIN_NUMBER = CMD_GET_PLMNwAct_SELECTOR_SIZE;

        private static final int CMD_MAX_NUMBER = CMD_GET_HPLMNwAct_SELECTOR_SIZE;

        /**
         * File identifiers passed to simIO, one for each query code.
         */
        private static final int EF_PLMNwAct = 0x6F60;

        private static final int EF_PLMNsel = 0x6F30;

        private static final int EF_OPLMNwAct = 0x6F61;

        private static final int EF_HPLMNwAct = 0x6F62;

        /**
         * Command byte sent with every query; the requests pass no path, parameters or data.
         */
        private static final short SIM_CMD_GET_RESPONSE = (short) 0xC0;

        /**
         * Code of the query that holds the lock, set after acquiring it; -1 until the first query,
         * which the callback's default branch treats as nothing to process.
         */
        private int mActiveCmd = -1;

        /**
         * 1 while idle, 0 while a set or test request owns the queries; the array gives a fixed
         * object to lock on while its element changes.
         */
        public Integer[] canStartNewRequest = {
            1
        };

        /**
         * 1 when no SIM query is outstanding, 0 while one is; waited on and notified through this
         * same array.
         */
        private Integer[] mSynclock = {
            1
        };

        /**
         * Registered with the AT-command service in handlerDepsChanged; it only classifies the
         * reply and posts an event, leaving state changes to the handler thread.
         */
        private AtCmdCallbackListener mSIMIOListener = new AtCmdCallbackListener() {

            @Override
            public void onSIMIOComplete(int sw1, int sw2, byte[] resp) {
                AtCommandLogUtil.logd(TAG,
                        "onSIMIOComplete got called sw1= " + sw1 + ",sw2= "
                                + sw2 + ",resp= " + resp);
                // Replies arriving while no set or test holds the resource are dropped.
                if (isholdSimIOResource()) {
                    // status words 0x90 0x00: command completed normally
                    if (sw1 == 144 && sw2 == 0) {
                        // mActiveCmd is the only link between this reply and its query, which is
                        // why queries run one at a time under simIORequest_lock.
                        switch (mActiveCmd) {
                        case CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_PLMNwAct_SELECTOR_SIZE_SUCCESS");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_PLMNwAct_SELECTOR_SIZE_SUCCESS));
                            break;
                        case CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_PLMNsel_SELECTOR_SIZE_SUCCESS");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_PLMNsel_SELECTOR_SIZE_SUCCESS));
                            break;
                        case CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_OPLMNwAct_SELECTOR_SIZE_SUCCESS");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_OPLMNwAct_SELECTOR_SIZE_SUCCESS));
                            break;
                        case CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_HPLMNwAct_SELECTOR_SIZE_SUCCESS");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_HPLMNwAct_SELECTOR_SIZE_SUCCESS));
                            break;
                        default:
                            AtCommandLogUtil.logd(TAG,
                                    "Nothing we need to process");
                            break;
                        }
                    } else {
                        // Any other status word pair counts as failure for the active query.
                        switch (mActiveCmd) {
                        case CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE:

                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_PLMNwAct_SELECTOR_SIZE_FAIL");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_PLMNwAct_SELECTOR_SIZE_FAIL));

                            break;
                        case CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_PLMNsel_SELECTOR_SIZE_FAIL");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_PLMNsel_SELECTOR_SIZE_FAIL));
                            break;
                        case CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_OPLMNwAct_SELECTOR_SIZE_FAIL");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_OPLMNwAct_SELECTOR_SIZE_FAIL));
                            break;
                        case CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE:
                            AtCommandLogUtil
                                    .logd(
                                            TAG,
                                            "mSIMIOListener GET_HPLMNwAct_SELECTOR_SIZE_FAIL");
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(CplsSimUtil.GET_HPLMNwAct_SELECTOR_SIZE_FAIL));
                            break;
                        default:
                            AtCommandLogUtil.logd(TAG,
                                    "Nothing we need to process");
                            break;
                        }
                    }
                }
            }
        };

        /**
         * Blocks until no query is outstanding, then claims the slot; an interrupt is logged and
         * the wait resumes, so a worker never goes on without the slot. Waiting workers may win in
         * any order, so queries do not run in list order.
         */
        private void simIORequest_lock() {
            synchronized (mSynclock) {
                while (mSynclock[0] == 0) {
                    try {
                        mSynclock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSynclock[0] = 0;
            }
        }

        /**
         * Frees the slot and wakes all waiting workers; called from handleCmdDone after each query
         * is marked, and from run for an unknown code.
         */
        private void simIORequest_unlock() {
            synchronized (mSynclock) {
                mSynclock[0] = 1;
                mSynclock.notifyAll();
            }
        }

        /**
         * Starts the query on its own thread and returns true without waiting; that thread may
         * block on the lock behind earlier queries.
         */
        private boolean simIO(int cmd) {
            AtCommandLogUtil.logd(TAG, "start request cmd: " + cmd);
            Thread mRequestThread = new Thread(new simIORequest(cmd));
            mRequestThread.start();
            return true;
        }

        /**
         * True when no set or test request is in progress.
         */
        public boolean CanStartNewSimIORequest() {
            return canStartNewRequest[0] == 1;
        }

        public void holdSimIOResource() {
            synchronized (canStartNewRequest) {
                canStartNewRequest[0] = 0;
            }
        }

        public void releaseSimIOResource() {
            synchronized (canStartNewRequest) {
                canStartNewRequest[0] = 1;
            }
        }

        /**
         * Lets the callback tell a reply inside a request from one outside it.
         */
        private boolean isholdSimIOResource() {
            return canStartNewRequest[0] == 0;
        }

        /**
         * Only codes 0 to 3 are started; the lists built by set and test hold exactly these four
         * codes.
         */
        public AtCommandResult handleSimIoRequest(
                ArrayList<CplsSimCmd> cmdlist) {

            for (int i = 0; i < cmdlist.size(); i++) {
                if (cmdlist.get(i).getCmd() <= CMD_MAX_NUMBER
                        && cmdlist.get(i).getCmd() >= CMD_MIN_NUMBER) {
                    simIO(cmdlist.get(i).getCmd());
                }
            }

            // Result code 100 goes back before any query has finished; completion is reported
            // separately.
            AtCommandResult pr = new AtCommandResult(100);
            return pr;
        }

        /**
         * One query per instance; run takes the lock, records its code and sends the request,
         * leaving the lock held until handleCmdDone frees it.
         */
        class simIORequest implements Runnable {
            int mCmd;

            simIORequest(int cmd) {
                mCmd = cmd;
            }

            @Override
            public void run() {
                AtCommandLogUtil.logd(TAG, "command " + mCmd + " running");
                simIORequest_lock();
                // Set only after the lock is held, so the callback attributes the reply to this
                // query.
                mActiveCmd = mCmd;
                switch (mCmd) {
                case CMD_GET_PLMNwAct_SELECTOR_SIZE:
                    try {
                        // A return of 0 means the request was accepted and its reply will come
                        // through onSIMIOComplete; this thread then ends with the lock still held.
                        int result = modembase.simCardService.simIO(
                                SIM_CMD_GET_RESPONSE, EF_PLMNwAct, null, 0, 0,
                                0, null, null);

                        if (result != 0) {
                            AtCommandLogUtil.logd(TAG,
                                    "requry EF_PLMNwAct command error");
                            // A rejected request gets no callback, so the query is completed here
                            // on this worker thread with its flag still 0 from initialize, and
                            // that call frees the lock.
                            handleCmdDone(CMD_GET_PLMNwAct_SELECTOR_SIZE);
                        }
                    } catch (Exception e) {
                        // An exception, including one from calling a null simCardService, is
                        // handled like a rejected request.
                        e.printStackTrace();
                        handleCmdDone(CMD_GET_PLMNwAct_SELECTOR_SIZE);
                    }
                    break;
                case CMD_GET_PLMNsel_SELECTOR_SIZE:
                    try {
                        int result = modembase.simCardService.simIO(
                                SIM_CMD_GET_RESPONSE, EF_PLMNsel, null, 0, 0, 0,
                                null, null);

                        if (result != 0) {
                            AtCommandLogUtil.logd(TAG,
                                    "requry EF_PLMNsel command error");
                            handleCmdDone(CMD_GET_PLMNsel_SELECTOR_SIZE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleCmdDone(CMD_GET_PLMNsel_SELECTOR_SIZE);
                    }
                    break;
                case CMD_GET_OPLMNwAct_SELECTOR_SIZE:
                    try {
                        int result = modembase.simCardService.simIO(
                                SIM_CMD_GET_RESPONSE, EF_OPLMNwAct, null, 0, 0,
                                0, null, null);

                        if (result != 0) {
                            AtCommandLogUtil.logd(TAG,
                                    "requry EF_OPLMNwAct command error");
                            handleCmdDone(CMD_GET_OPLMNwAct_SELECTOR_SIZE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleCmdDone(CMD_GET_OPLMNwAct_SELECTOR_SIZE);
                    }
                    break;
                case CMD_GET_HPLMNwAct_SELECTOR_SIZE:
                    try {
                        int result = modembase.simCardService.simIO(
                                SIM_CMD_GET_RESPONSE, EF_HPLMNwAct, null, 0, 0,
                                0, null, null);

                        if (result != 0) {
                            AtCommandLogUtil.logd(TAG,
                                    "requry EF_HPLMNwAct command error");
                            handleCmdDone(CMD_GET_HPLMNwAct_SELECTOR_SIZE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleCmdDone(CMD_GET_HPLMNwAct_SELECTOR_SIZE);
                    }
                    break;
                default:
                    // An unknown code never gets a reply, so the lock is freed at once.
                    simIORequest_unlock();
                    break;
                }

            }
        }
    }

    /**
     * Runs on the handler thread for both set and test requests: a success event sets that list's
     * flag to 1, a fail event sets it to 0, and either completes the matching query.
     */
    private void handleSimEventCommand(int event) {

        AtCommandLogUtil.logd(TAG, "Enter handleSimEventForSetCommand ");

        switch (event) {
        case CplsSimUtil.GET_PLMNwAct_SELECTOR_SIZE_SUCCESS:
            AtCommandLogUtil.logd(TAG, "GET_PLMNwAct_SELECTOR_SIZE_SUCCESS");
            mPlmnlists.user_controlled_list = 1;
            handleCmdDone(CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_PLMNsel_SELECTOR_SIZE_SUCCESS:
            AtCommandLogUtil.logd(TAG, "GET_PLMNsel_SELECTOR_SIZE_SUCCESS");
            mPlmnlists.plmnsel_list = 1;
            handleCmdDone(CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_OPLMNwAct_SELECTOR_SIZE_SUCCESS:
            AtCommandLogUtil.logd(TAG, "GET_OPLMNwAct_SELECTOR_SIZE_SUCCESS");
            mPlmnlists.operater_controlled_list = 1;
            handleCmdDone(CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_HPLMNwAct_SELECTOR_SIZE_SUCCESS:
            AtCommandLogUtil.logd(TAG, "GET_HPLMNwAct_SELECTOR_SIZE_SUCCESS");
            mPlmnlists.hlplm_list = 1;
            handleCmdDone(CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_PLMNwAct_SELECTOR_SIZE_FAIL:
            AtCommandLogUtil.logd(TAG, "GET_PLMNwAct_SELECTOR_SIZE_FAIL");
            mPlmnlists.user_controlled_list = 0;
            handleCmdDone(CplsSimUtil.CMD_GET_PLMNwAct_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_PLMNsel_SELECTOR_SIZE_FAIL:
            AtCommandLogUtil.logd(TAG, "GET_PLMNsel_SELECTOR_SIZE_FAIL");
            mPlmnlists.plmnsel_list = 0;
            handleCmdDone(CplsSimUtil.CMD_GET_PLMNsel_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_OPLMNwAct_SELECTOR_SIZE_FAIL:
            AtCommandLogUtil.logd(TAG, "GET_OPLMNwAct_SELECTOR_SIZE_FAIL");
            mPlmnlists.operater_controlled_list = 0;
            handleCmdDone(CplsSimUtil.CMD_GET_OPLMNwAct_SELECTOR_SIZE);
            break;
        case CplsSimUtil.GET_HPLMNwAct_SELECTOR_SIZE_FAIL:
            AtCommandLogUtil.logd(TAG, "GET_HPLMNwAct_SELECTOR_SIZE_FAIL");
            mPlmnlists.hlplm_list = 0;
            handleCmdDone(CplsSimUtil.CMD_GET_HPLMNwAct_SELECTOR_SIZE);
            break;
        default:
            // Unknown events complete no query and leave the lock held.
            AtCommandLogUtil.logd(TAG, "handleSimEventCommand unknown sim event");
        }
    }

    // marks a SIM command as done and replies once all commands are done
    private void handleCmdDone(int cmd) {
        // Starts true and is ANDed with each entry's done flag, so any unfinished query keeps it
        // false.
        boolean reqCompleted = true;
        int i;
        StringBuffer listCmd = new StringBuffer();
        for (i = 0; i < mCurrentCmd.cmdList.size(); i++) {
            listCmd.append(mCurrentCmd.cmdList.get(i));
            listCmd.append(" ");
        }

        //set the completed status
        for (i = 0; i < mCurrentCmd.cmdList.size(); i++) {
            // Only the first entry with this code is marked; the lists built by set and test hold
            // each code once.
            if (mCurrentCmd.cmdList.get(i).getCmd() == cmd) {
                mCurrentCmd.cmdList.get(i).setCmdStatus(true);
                break;
            }
        }

        //check the status of the request
        for (i = 0; i < mCurrentCmd.cmdList.size(); i++) {
            // With list [0,1,2,3] and queries 0 and 2 done, this gives true & true & false & true
            // & false = false, so nothing is sent yet.
            reqCompleted = reqCompleted
                    & mCurrentCmd.cmdList.get(i).getCmdStatus();
        }
        // The next query may start only once this one is marked, so two never mark at once.
        mSimUtil.simIORequest_unlock();

        // handle completed queue
        if (reqCompleted) {
            // A READ type only logs here; read never starts queries.
            switch (mCurrentCmd.type) {
            case CPLS_SET_CMD:
                handleSetCommandReqestComplete();
                break;
            case CPLS_TEST_CMD:
                handleTestCommandReqestComplete();
                break;
            default:
                AtCommandLogUtil.logd(TAG, "handleEventDone error status");
                break;
            }
        }

    }

    /**
     * Decides from the flags whether the requested list exists: 0 needs the PLMNwAct or PLMNsel
     * query to succeed, 1 the OPLMNwAct one, 2 the HPLMNwAct one. For AT+CPLS=0 with only PLMNsel
     * succeeding, isValid is true, 0 is stored and OK sent; for AT+CPLS=1 with OPLMNwAct failing,
     * CME_OPERATION_NOT_SUPPORTED is sent.
     */
    private void handleSetCommandReqestComplete() {
        AtCommandResult result;

        boolean isValid = false;
        switch (mCurrentCmd.value) {
        case 0:
            if (mPlmnlists.user_controlled_list == 1
                    || mPlmnlists.plmnsel_list == 1) {
                isValid = true;
            }
            break;
        case 1:
            if (mPlmnlists.operater_controlled_list == 1) {
                isValid = true;
            }
            break;
        case 2:
            if (mPlmnlists.hlplm_list == 1) {
                isValid = true;
            }
            break;
        default:
            break;
        }

        if (isValid) {
            // The shared value changes only on success, so after a rejected set a read still shows
            // the previous selection.
            modembase.setShareData(ModemBase.ShareDataKey.KEY_CPLS,
                    mCurrentCmd.value);
            result = new AtCommandResult(0);
            modembase.sendAtCommandResult(result);
        } else {
            result = new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            modembase.sendAtCommandResult(result);
        }

        // Released only after the result is sent, so a new set or test cannot start before this
        // one has answered.
        mSimUtil.releaseSimIOResource();
    }

    /**
     * Builds a bit mask: bit 0 when the PLMNwAct or PLMNsel query succeeded, bit 1 for OPLMNwAct,
     * bit 2 for HPLMNwAct, then lists the supported values.
     */
    private void handleTestCommandReqestComplete() {
        AtCommandResult result;
        int mask = 0;

        if (mPlmnlists.user_controlled_list == 1
                || mPlmnlists.plmnsel_list == 1) {
            mask |= 0x1;
        }
        if (mPlmnlists.operater_controlled_list == 1) {
            mask |= 0x2;
        }
        if (mPlmnlists.hlplm_list == 1) {
            mask |= 0x4;
        }

        // For example PLMNsel and HPLMNwAct succeeding with the rest failing gives 0x1 | 0x4 = 5
        // and "+CPLS: 0,2"; all three bits give 7, printed as the range 0-2.
        switch (mask) {
        case 1:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 0");
            modembase.sendAtCommandResult(result);
            break;
        case 2:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 1");
            modembase.sendAtCommandResult(result);
            break;
        case 3:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 0,1");
            modembase.sendAtCommandResult(result);
            break;
        case 4:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 2");
            modembase.sendAtCommandResult(result);
            break;
        case 5:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 0,2");
            modembase.sendAtCommandResult(result);
            break;
        case 6:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 1,2");
            modembase.sendAtCommandResult(result);
            break;
        case 7:
            result = new AtCommandResult(0);
            result.addResponse("+CPLS: 0-2");
            modembase.sendAtCommandResult(result);
            break;
        // Mask 0, when no query succeeded, is reported as unsupported instead of an empty list.
        default: {
            result = new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
            modembase.sendAtCommandResult(result);
            break;
        }
        }

        mSimUtil.releaseSimIOResource();
    }

    /**
     * One query of a request: its code and whether its result has been handled, false until
     * handleCmdDone marks it.
     */
    class CplsSimCmd {
        int command;

        boolean done;

        CplsSimCmd(int cmd) {
            command = cmd;
            done = false;
        }

        void setCmdStatus(boolean status) {
            done = status;
        }

        boolean getCmdStatus() {
            return done;
        }

        int getCmd() {
            return command;
        }
    }

    /**
     * user_controlled_list and plmnsel_list together decide list 0; the other two decide lists 1
     * and 2.
     */
    class Plmn_list {
        public int user_controlled_list;

        public int plmnsel_list;

        public int operater_controlled_list;

        public int hlplm_list;

        void initialize() {
            user_controlled_list = 0;
            plmnsel_list = 0;
            operater_controlled_list = 0;
            hlplm_list = 0;
        }
    }

    /**
     * Chooses which completion handleCmdDone runs; READ is set only by a read while no request is
     * in progress.
     */
    enum CplsCmdType {
        CPLS_SET_CMD, CPLS_READ_CMD, CPLS_TEST_CMD;
    }

    /**
     * value is the requested list for set and -1 for test; cmdList holds the queries that must all
     * be done before the reply is sent.
     */
    class CplsCmd {
        CplsCmdType type;

        int value;

        ArrayList<CplsSimCmd> cmdList;
    }

}
