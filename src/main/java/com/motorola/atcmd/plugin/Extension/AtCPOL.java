/*
 * Serves the AT+CPOL command by reading and rewriting the SIM's PLMN selector file (id 0x6F60)
 * through asynchronous SIM I/O. Each AT entry point records the active CPOL variant in mCpolCmd.
 * CpolSimUtil then sends one SIM request and returns an intermediate result. The SIM listener
 * parses the reply and posts a success or failure code to mHandler, which routes it to the event
 * method for the active variant. Set commands first read the whole file, edit the cached list of
 * PlmnEntry records, then write the list back, and the final answer goes out through modembase.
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
 * Handler for the AT+CPOL command.
 *
 */
public class AtCPOL extends AtCommandHandler implements
        AtCommandHandlerExtApi {
    private static final String TAG = "ATCMD";

    /*
     * ------------------------- CMD status Flag --------------------------
     */
    private boolean depReady = false;

    /*
     * ------------------------- CPOL format Constants -------------------------
     */
    private final static int CPOL_FORMAT_ALPHA_LONG_NUMERIC = 0;

    private final static int CPOL_FORMAT_ALPHA_SHORT_NUMERIC = 1;

    /**
     * Only this numeric format makes parseArgsAndSaveCmd build mInputPlmn and makes isNewEntry
     * compare entries; printPlmnEntryInfo also prints format 0, using operatorAlphaLong.
     */
    private final static int CPOL_FORMAT_NUMERIC = 2;

    /*
     * ------------------------- ASCII Constants -------------------------
     */
    private static final int CPOL_ASCII_0 = 0x30;

    /**
     * Decoded nibbles above '9' (values 10-15, such as the 0xF filler) are replaced by a space in
     * toChar.
     */
    private static final int CPOL_ASCII_9 = 0x39;

    /*
     * ------------------------- Private Data -------------------------
     */
    private int mCpolFormat;

    /**
     * Set just before each simIO call and cleared by the first listener callback that sees it, so
     * callbacks arriving while no request from this handler is pending are dropped.
     */
    private boolean mSimReq = false;

    /**
     * Receives the event codes posted by the SIM listener and routes them by the CPOL variant
     * currently stored in mCpolCmd, so an event is read by whichever command last called
     * setActiveCmd.
     */
    private Handler mHandler = new Handler(){

        public void handleMessage(Message msg) {
            switch(mCpolCmd.getActiveCmd()){
                case CPOL_SET_CMD_ADD_ELEM:
                case CPOL_SET_CMD_ADD_ELEM_WITH_INDEX:
                case CPOL_SET_CMD_DEL_ELEM:
                    handleSimEventForSetCommand(msg.what);
                    break;
                case CPOL_TEST_CMD:
                    handleSimEventForTestCommand(msg.what);
                    break;
                case CPOL_READ_CMD:
                    handleSimEventForReadCommand(msg.what);
                    break;
                default:
                    break;
            }
        }
            
    };

    /**
     * Event codes carried in Message.what from the listener to mHandler; each SIM operation has
     * one success code and one failure code.
     */
    private static final int GET_PLMN_SELECTOR_SIZE_SUCCESS = 0;
    private static final int GET_PLMN_SELECTOR_SIZE_FAIL = 1;
    private static final int READ_PLMN_SELECTOR_SUCCESS = 2;
    private static final int READ_PLMN_SELECTOR_FAIL = 3;
    private static final int WRITE_PLMN_SELECTOR_SUCCESS = 4;
    private static final int WRITE_PLMN_SELECTOR_FAIL = 5;

    /*
     * ------------------------- State Related -------------------------
     */
    enum CpolCmdType{
        /**
         * Set variants are chosen by parseArgsAndSaveCmd from the argument count and from whether
         * the first argument is an Integer.
         */
        CPOL_SET_CMD_DEL_ELEM, CPOL_SET_CMD_ADD_ELEM_WITH_INDEX, CPOL_SET_CMD_ADD_ELEM, 
            CPOL_TEST_CMD, CPOL_READ_CMD; 
    }

    private CpolCmd mCpolCmd;

    /**
     * The three SIM operations; getCpolSimCmdId maps each one to the command byte sent to simIO.
     */
    enum cPolSimCmdType{
        GET_PLMN_SELECTOR_SIZE, READ_PLMN_SELECTOR, WRITE_PLMN_SELECTOR;
    }

    private CpolSimUtil mSimUtil;

    public AtCPOL(ModemBase currModem) {
        super(currModem);
        // regular expression for the command
        mArgRegularExpr = "([1-9][0-9]*)?(,[2](,(\"([^,]{1,16})|(\".*\")\")(,[01],[01],[01],[01])?)?)?";

        // The pattern above accepts an optional positive index, then format 2 only, a quoted
        // operator, and optionally four 0/1 access-technology flags, e.g. 1,2,"00101",1,0,1,0; the
        // SIM helper is given mHandler so its results come back to this object.
        mSimUtil = new CpolSimUtil(mHandler);
        mCpolCmd = new CpolCmd();
    }

    // ****** extended class methods

    @Override
    public void handlerDepsChanged() {
        // Registration depends on both services. Losing either one unregisters +CPOL once; when
        // both are present and nothing is registered yet, the SIM callback is registered before
        // the command so that replies can be received.
        if (modembase.telephonyAtCmdService == null || modembase.simCardService == null) {
            if (depReady) {
                // unregister if we are registered

                modembase.getAtParser().unregister("+CPOL");
                AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
                depReady = false;
            }
       } else if(!depReady){
                // If callback registration throws, the method returns before registering +CPOL and
                // leaves depReady false, so the next call tries again.
                try {
                    modembase.telephonyAtCmdService.registerCallback (
                        0, mSimUtil.mSIMIOListener.callback);
                    mSimUtil.mRegistered = true;
                    AtCommandLogUtil.logd(TAG, " registerCallback for the telephonyAtCmdService service!" );
                } catch (RemoteException e) {
                    e.printStackTrace();
                    AtCommandLogUtil.loge(TAG, " RemoteException created in registerCallback for the telephonyAtCmdService service!" );
                    return;
                }

            // register ourselves to AT Command manager
            modembase.getAtParser().register("+CPOL", this);
            depReady = true;
        }       
    }

    @Override
    public AtCommandResult handleTestCommand() {
        // The test response needs the number of records, so only the file-size query is sent here;
        // its reply is handled later in handleSimEventForTestCommand.
        AtCommandLogUtil.logd(TAG, "handleTestCommand");

        // For Read SIM
        mCpolCmd.setActiveCmd(CpolCmdType.CPOL_TEST_CMD);

        // The returned result (code 100 when the request was sent, SIM failure otherwise) is the
        // immediate answer; the final line is sent by the event handler.
        return mSimUtil.cPolSimIO(cPolSimCmdType.GET_PLMN_SELECTOR_SIZE,
                                  0, null);
    }

    /**
     * The range comes from the record count stored by the listener, e.g. a 40-byte file gives 8
     * records and the reply +CPOL: (1-8),(2).
     */
    public void handleSimEventForTestCommand(int event) {
        AtCommandLogUtil.logd(TAG, "handleSimEventForTestCommand" + event);
        switch (event) {
            case GET_PLMN_SELECTOR_SIZE_SUCCESS:
                modembase.sendAtCommandResult(new AtCommandResult ("+CPOL: (1-" + mSimUtil.getNumOfPlmnEntry() + "),(2)"));
            break;
            case GET_PLMN_SELECTOR_SIZE_FAIL:
                modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_OPERATION_NOT_SUPPORTED));
            break;
            default:
                // This should not happen so ignore this event = event
                AtCommandLogUtil.loge(
                    TAG,
                    "This should not happen so SimEventForTestCommand ignores this event=" + event);
            break;
        }
    }

    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd(TAG, "handleReadCommand");

        // For Read SIM
        mCpolCmd.setActiveCmd(CpolCmdType.CPOL_READ_CMD);

        // Reading the whole selector file gives the listener the data that
        // handleSimEventForReadCommand formats once the reply arrives.
        return mSimUtil.cPolSimIO(cPolSimCmdType.READ_PLMN_SELECTOR,
                                  0, null);


    }

    public void handleSimEventForReadCommand(int event) {
        AtCommandLogUtil.logd(TAG, "handleSimEventForReadCommand" + event);
        switch (event) {
            case READ_PLMN_SELECTOR_SUCCESS:
            {
				StringBuffer response = new StringBuffer();
                ArrayList<PlmnEntry> plmnSelector = mSimUtil.getInformativePlmnSelector();
                AtCommandLogUtil.logd(TAG, "sizeOfPlmnSelector" + plmnSelector.size());
                for(int index = 0; index < plmnSelector.size(); index++) {
                    PlmnEntry entry = plmnSelector.get(index);
                    // Unused records, and in-use records when the stored format is 1, yield null
                    // and are skipped. The index still counts them, so each line carries the
                    // record's 1-based position in the file. mFormat is whatever the last set
                    // command stored, 2 by default.
                    String informativePlmn = entry.printPlmnEntryInfo(mCpolCmd.mFormat);
                    if(null != informativePlmn) {
                            // E.g. record 3 holding 0x00 0xF1 0x10 0x00 0x00 appends +CPOL: 3,2,
                            // "00101 ",0,0,0,0 followed by \n\r, the closing quote and flags
                            // coming from printPlmnEntryInfo.
                            response.append("+CPOL: " + (index + 1) + ",2, \""+informativePlmn);
                    }
                }
				// send the collected entries
				modembase.sendAtCommandResult(new AtCommandResult(response.toString()));
            }
            break;
            case READ_PLMN_SELECTOR_FAIL:
                modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_OPERATION_NOT_SUPPORTED));
            break;
            default:
                // This should not happen so ignore this event = event
                AtCommandLogUtil.loge(
                    TAG,
                    "This should not happen so SimEventForReadCommand ignores this event=" + event);
            break;
        }
    }

    /**
     * Chooses the set variant from the argument count and stores the index, the format and the
     * encoded operator in mCpolCmd. It returns false only when the quoted operator is too short.
     * With no arguments nothing is stored and true is returned, so the active command stays as it
     * was.
     */
    private boolean parseArgsAndSaveCmd(Object[] objs) {
        boolean parsing = true;
        
        AtCommandLogUtil.loge(TAG, "NumOfArgs = " + objs.length);

        // One or two arguments (index, optional format) mean deleting the record at that index.
        if (1 == objs.length) {
            mCpolCmd.mIndex = ((Integer) objs[0]).intValue();
            mCpolCmd.setActiveCmd(CpolCmdType.CPOL_SET_CMD_DEL_ELEM);
        }
        else if (2 == objs.length) {
            mCpolCmd.mIndex = ((Integer) objs[0]).intValue();
            mCpolCmd.mFormat= ((Integer) objs[1]).intValue();
            mCpolCmd.setActiveCmd(CpolCmdType.CPOL_SET_CMD_DEL_ELEM);
        }
        else if(objs.length >= 3){
            // A non-Integer first argument (index omitted) throws ClassCastException, which
            // selects adding at the first free record.
            try {
                mCpolCmd.mIndex = ((Integer) objs[0]).intValue();
                mCpolCmd.setActiveCmd(CpolCmdType.CPOL_SET_CMD_ADD_ELEM_WITH_INDEX);
            } catch (ClassCastException e) {
                // if index is not specified, then add the formatted PLMN to
                // the first free location in the MT SIM PLMN list
                mCpolCmd.setActiveCmd(CpolCmdType.CPOL_SET_CMD_ADD_ELEM);
            }

            // We don't support long alpha yet.
            mCpolCmd.mFormat = ((Integer) objs[1]).intValue();
			// The operator arrives with its quotes. Stripping the first and last character needs
			// at least two characters, and at least five digits (MCC plus a two-digit MNC) must
			// remain.
			String plmnInfo =  ((String)objs[2]);
			if (plmnInfo.length() < 2) {
				return false;
			}
			byte[] input = plmnInfo.substring(1,plmnInfo.length()-1).getBytes();
			if (input.length < 5) {
				return false;
			}
			
            // Convert the array to the real numbers
			for ( int i = 0; i < input.length; i++) {
				// Subtracting '0' turns each ASCII digit into its value 0-9 before the digits are
				// packed two per byte.
				input[i] -= CPOL_ASCII_0;
			}
			
            // construct the 5-bytes raw data
			byte[] PlmnEntryRawData = new byte[5];       
            // For "310260" the digits 3,1,0,2,6,0 give byte0 0x13, byte1 (0<<4)+0 = 0x00 and byte2
            // (6<<4)+2 = 0x62. For the five digits "00101", byte1 becomes 0xF1, where the 0xF
            // filler marks a two-digit MNC.
            PlmnEntryRawData[0] = (byte) ((input[1] << 4) + (input[0]));
            PlmnEntryRawData[1] = input.length > 5 ? (byte)((input[5] << 4) + input[2])  : (byte)(input[2] + 0xf0);
            PlmnEntryRawData[2] = (byte) ((input[4] << 4) + input[3]);

            // With only index, format and operator, all access-technology bits are cleared.
            // Otherwise arguments 3-6 are the four flags: 3 and 4 go into byte 4, and 5 and 6 into
            // byte 3, at bits 7 and 6. E.g. flags 1,0,1,0 give byte 4 0x80 and byte 3 0x80.
            if(3 == objs.length) {
                PlmnEntryRawData[3] = 0x00;
                PlmnEntryRawData[4] = 0x00;
            }
            else {
                PlmnEntryRawData[3] = (byte) ((((Integer)objs[5]).intValue() << 7)
                                             + (((Integer)objs[6]).intValue() << 6));
                PlmnEntryRawData[4] = (byte) ((((Integer)objs[3]).intValue() << 7)
                                              + (((Integer)objs[4]).intValue() << 6));
            }

            // construct a new Plmn Entry input Plmn Entry
            if(mCpolCmd.mFormat == 2) 
                mCpolCmd.mInputPlmn = new PlmnEntry(PlmnEntryRawData);
        }
        return parsing;
    }

    /**
     * Every accepted set variant starts by reading the whole selector, and the edit happens in
     * handleSimEventForSetCommand once the read reply arrives. A parse failure answers
     * operation-not-allowed at once.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logd(TAG, "handleSetCommand");

        // For Read SIM
        return parseArgsAndSaveCmd(args)?
                  mSimUtil.cPolSimIO(cPolSimCmdType.READ_PLMN_SELECTOR,
                                     0, null): new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED);
    }

    /**
     * A successful read dispatches to the variant's edit step, which issues the write, and the
     * write outcome ends the command with OK or SIM failure. Size events are ignored, because the
     * set path only issues reads and writes.
     */
    public void handleSimEventForSetCommand(int event) {
        AtCommandLogUtil.logd(TAG, "handleSimEventForSetCommand with event="
                              + event);
        switch (event) {
            case GET_PLMN_SELECTOR_SIZE_SUCCESS:
            break;
            case GET_PLMN_SELECTOR_SIZE_FAIL:
            break;
            case READ_PLMN_SELECTOR_SUCCESS:
                switch(mCpolCmd.getActiveCmd()) {
                    case CPOL_SET_CMD_ADD_ELEM:
                        handleSimEventForSetAddElemFree();
                    break;
                    case CPOL_SET_CMD_ADD_ELEM_WITH_INDEX:
                        handleSimEventForSetAddElemIndex();
                    break;
                    case CPOL_SET_CMD_DEL_ELEM:
                        handleSimEventForSetDelElemCommand();
                    break;
                }
            break;
            case READ_PLMN_SELECTOR_FAIL:
                modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_SIM_FAILURE));
            break;
            case WRITE_PLMN_SELECTOR_SUCCESS:
                modembase.sendAtCommandResult(new AtCommandResult (0));	// OK
            break;
            case WRITE_PLMN_SELECTOR_FAIL:
                modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_SIM_FAILURE));
            break;
            default:
            break;
        }
    }

    /**
     * Deletion replaces the record at the 1-based index with an all-0xFF PlmnEntry, keeping the
     * list length and the file size unchanged, then writes the whole list back. The bound is the
     * record count set by the preceding read, e.g. index 9 in an 8-record file gives
     * invalid-index.
     */
    public void handleSimEventForSetDelElemCommand() {
        AtCommandLogUtil.logd(TAG, "handleSimEventForSetDelElemCommand");
        if(mCpolCmd.mIndex >= 1 && mCpolCmd.mIndex <= mSimUtil.getNumOfPlmnEntry()) {
            ArrayList<PlmnEntry> plmnSelector = mSimUtil.getInformativePlmnSelector();

            // remove current item
            plmnSelector.remove(mCpolCmd.mIndex-1);
            
            // add new item
            plmnSelector.add(mCpolCmd.mIndex-1, new PlmnEntry());
            
            // convert to raw byte array 
            byte [] newPlmnSelector = mSimUtil.getRawPlmnSelector();
            
            // send it back to the SIM card
            mSimUtil.cPolSimIO(cPolSimCmdType.WRITE_PLMN_SELECTOR,
                                     newPlmnSelector.length, newPlmnSelector);
        }
        // the requested index is out of range 	
        else{
            AtCommandLogUtil.loge(
                    TAG,
                    "out of range index = " + mCpolCmd.mIndex);
            modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_INVALID_INDEX));
        }
    }

    /**
     * The duplicate check runs first, in numeric format only. Then the first record whose first
     * byte is not in use is replaced by mInputPlmn and the list is written back; with no free
     * record the answer is memory-full.
     */
    public void handleSimEventForSetAddElemFree() {
        AtCommandLogUtil.logd(TAG, "handleSimEventForSetAddElemFree");
        ArrayList<PlmnEntry> plmnSelector = mSimUtil.getInformativePlmnSelector();

        if(mSimUtil.isNewEntry(mCpolCmd.mInputPlmn ,mCpolCmd.mFormat)){
            // no entry exists yet, so add new entry into first empty place
            for(int index = 0; index < mSimUtil.getNumOfPlmnEntry(); index++) {
                PlmnEntry entry = plmnSelector.get(index);
                // Returning right after the write request fills only one free record and keeps
                // memory-full from being sent as well.
                if(!entry.isInUse()) { 		// find empty!
                    AtCommandLogUtil.logd(TAG, "Find Empty index=" + index);
                   plmnSelector.remove(index);
                   plmnSelector.add(index, mCpolCmd.mInputPlmn);
                   byte [] newPlmnSelector = mSimUtil.getRawPlmnSelector();
                   mSimUtil.cPolSimIO(cPolSimCmdType.WRITE_PLMN_SELECTOR,
                                             newPlmnSelector.length, newPlmnSelector);
                    return;
                }
            }
            // no empty place left
            AtCommandLogUtil.logd(TAG, "No empty place");
            modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_MEMORY_FULL));
        }
        else {
            // duplicate entry exists, not allowed
            AtCommandLogUtil.logd(TAG, "Entry already exists!");
            modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_OPERATION_NOT_ALLOWED));
        }
    }

    /**
     * Unlike the free-record variant, the record at the given index is overwritten whether or not
     * it is in use, after the same duplicate check; an index outside 1 to the record count gives
     * invalid-index.
     */
    public void handleSimEventForSetAddElemIndex() {
        AtCommandLogUtil.logd(TAG, "handleSimEventForSetAddElemIndex");
        if(mCpolCmd.mIndex >= 1 && mCpolCmd.mIndex <= mSimUtil.getNumOfPlmnEntry()) {
            // user specifies index command
            if(!mSimUtil.isNewEntry(mCpolCmd.mInputPlmn, mCpolCmd.mFormat)) {
                AtCommandLogUtil.logd(TAG, "Entry already exists!");
                modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_OPERATION_NOT_ALLOWED));
                return;
            }

            // modify current item
            ArrayList<PlmnEntry> plmnSelector = mSimUtil.getInformativePlmnSelector();
			plmnSelector.remove(mCpolCmd.mIndex-1);
			plmnSelector.add(mCpolCmd.mIndex-1, mCpolCmd.mInputPlmn);

            byte [] newPlmnSelector = mSimUtil.getRawPlmnSelector();
            
            // send it back to the SIM card
            mSimUtil.cPolSimIO(cPolSimCmdType.WRITE_PLMN_SELECTOR,
                                     newPlmnSelector.length, newPlmnSelector);
            
        }
        else{
            modembase.sendAtCommandResult(new AtCommandResult ( AtErrorCode.CME_INVALID_INDEX));
        }
    }

    @Override
    public void cleanUp() {
        // Unregisters the SIM callback only if handlerDepsChanged registered it and the service is
        // still present; mRegistered is cleared even when the remote call throws.
        if (mSimUtil.mRegistered && modembase.telephonyAtCmdService != null) {
            try {
                modembase.telephonyAtCmdService.unRegisterCallback (
                    mSimUtil.mSIMIOListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mSimUtil.mRegistered = false;
        }
    }

    /*****************************************************************************************
     *** Util classes
     *****************************************************************************************/
    /**
     * One 5-byte PLMN selector record:
     * byte 0: MCC digit 2 | MCC digit 1
     * byte 1: MNC digit 3 (or 0xF) | MCC digit 3
     * byte 2: MNC digit 2 | MNC digit 1
     * byte 3: UTRAN bit 7, E-UTRAN bit 6
     * byte 4: GSM bit 7, GSM compact bit 6
     * where the high nibble is written first, then the low nibble.
     */
    class PlmnEntry {
        // Raw plmn data	
        byte[] mRawPlmn = new byte[5];

        // Key valiables from the Raw PLMN
        String operatorNumeric;           // The decoded PLMN <mccmnc>
        String operatorAlphaLong;         //  MNO NAME Alpha mode
        boolean mInUse;                 // false when the first raw byte is 0xFF
        
        /**
         * Copies rec into the 5-byte buffer, so rec must hold at most five bytes, then decodes the
         * digits in order MCC 1-3 and MNC 1-3. E.g. 0x13 0x00 0x62 decode to "310260", and 0x00
         * 0xF1 0x10 to "00101 " with the filler shown as a space.
         */
        public PlmnEntry (byte [] rec) {
            System.arraycopy(rec, 0, mRawPlmn, 0, rec.length);

		 	// Decode the BCD digits, low nibble first
		    byte[] plmn = {toChar(mRawPlmn[0], false),
				     	 toChar(mRawPlmn[0], true),
				     	 toChar(mRawPlmn[1], false),
				     	 toChar(mRawPlmn[2], false),
				     	 toChar(mRawPlmn[2], true),
				     	 toChar(mRawPlmn[1], true)};
			operatorNumeric = new String(plmn);
			// Only the first byte decides use; an erased record starts with 0xFF.
			mInUse = (mRawPlmn[0] != (byte)0xFF);
        }

        /**
         * Builds an erased record (all five bytes 0xFF, not in use), which is what deletion puts
         * in place; operatorNumeric stays null.
         */
        public PlmnEntry () {
            for(int i = 0; i <5; i++) {
                mRawPlmn[i] = (byte)0xFF;
            }
            mInUse = false;
        }

		/**
		 * Lifts a negative byte into 0-255, takes the high or low nibble and offsets it from '0'.
		 * E.g. for 0xF1 the low nibble gives '1', and the high nibble gives 0x3F, which is above
		 * '9' and becomes a space.
		 */
		public byte toChar(byte value,boolean high) {
			int newValue = 0;
			if ( value >= 0 )
			{
				newValue = value;
			}
			else
			{
				newValue = value + 256;
			}				
			byte result = high? (byte)(CPOL_ASCII_0 + newValue/16) : (byte)(CPOL_ASCII_0 + newValue%16);
			if( result > CPOL_ASCII_9)
				result = 0x20; // filler nibble becomes a space
			return result;
		}

		/**
		 * Maps 0-15 to one uppercase hexadecimal digit; 0-9 become '0'-'9' through the ASCII
		 * offset 48.
		 */
		public char hex(int i) {
			switch (i) {
				case 10:
					return 'A';
				case 11:
					return 'B';
				case 12:
					return 'C';
				case 13:
					return 'D';
				case 14:
					return 'E';
				case 15:
					return 'F';
			}
			return (char)(i + 48);
		}
        
		/**
		 * Writes two hex characters per byte, high nibble first, e.g. {0x13, 0xF1} gives "13F1";
		 * negative bytes are lifted by 256 before splitting.
		 */
		public String bytesAsString(byte[] b) {
			StringBuffer md = new StringBuffer(32);
			
			for (int i = 0; i < b.length; i++) {
				int j = b[i];
				if (j < 0) {
					j += 256; // to make hex printable
				}
				md.append(hex(j / 16));
				md.append(hex(j % 16));
			}
			return md.toString();
		}
		
        /**
         * E.g. an erased record prints "FFFFFFFFFF".
         */
        public String printRawData() {
            return bytesAsString(mRawPlmn);
        }

		public String getOperatorNumeric() {
			return operatorNumeric;
		}
		public boolean isInUse() {
			return mInUse;
		}
		public byte[] getRawPlmn() {
			return mRawPlmn;
		}

		/**
		 * Returns null for an unused record or a format other than 0 and 2. Otherwise it returns
		 * the operator text, a closing quote and the four access-technology flags as 0 or 1,
		 * ending with \n\r so read responses join one line per entry.
		 */
		public String printPlmnEntryInfo(int format) {
			StringBuffer response = null;
			if(isInUse()) {
				if(format == CPOL_FORMAT_ALPHA_LONG_NUMERIC) {
					response = new StringBuffer(operatorAlphaLong);
				}			
				else if(format == CPOL_FORMAT_NUMERIC) {
					response = new StringBuffer(operatorNumeric);
				}

				// Masking keeps one bit and the shift moves it down to 0 or 1, e.g. mRawPlmn[4] =
				// 0x80 gives 128 >> 7 = 1 for gsmAcT.
				int gsmAcT = (isInUse()? (mRawPlmn[4] & 0x80):0) >> CpolSimUtil.CPOL_GSM_BIT_OFFSET;
				int gsmCompactAcT = (isInUse()? (mRawPlmn[4] & 0x40):0) >> CpolSimUtil.CPOL_GSM_COM_BIT_OFFSET;
				int utranAcT = (isInUse()? (mRawPlmn[3] & 0x80):0) >> CpolSimUtil.CPOL_UTRAN_BIT_OFFSET;
				int eUtranAcT = (isInUse()? (mRawPlmn[3] & 0x40):0) >> CpolSimUtil.CPOL_EUTRAN_BIT_OFFSET;

				// Put the AcT info into the response
				if(null!=response) {
					 response.append("\"," + gsmAcT +
					                 "," + gsmCompactAcT +
					                 "," + utranAcT +
					                 ","  + eUtranAcT +
					                 "\n\r");
				}
			}
			return (null!=response)? response.toString(): null;
		}	
  }

    /**
     * Holds the parameters of the command in progress. The single instance is reused, so each
     * command overwrites the previous values, and mFormat keeps its last set value for later read
     * commands.
     */
    class CpolCmd{

        private CpolCmdType mActiveCmd;

        // needed in set command
        private PlmnEntry mInputPlmn;

        // needed in Both SET and Read commands
        private int mIndex = 0;
        private int mFormat = 2;

        public void setActiveCmd(CpolCmdType cmd){
            mActiveCmd = cmd;
        }
       
        public CpolCmdType getActiveCmd(){
            return mActiveCmd;
        }
    }
    
    /**
     * Sends SIM I/O for the selector file and keeps the last read copy of the file as a list of
     * PlmnEntry with its record count. Its listener turns SIM replies into handler messages.
     */
    class CpolSimUtil{
        /**
         * The SIM operation the pending reply belongs to; cPolSimIO sets it before the request so
         * the listener can interpret the response.
         */
        private cPolSimCmdType mActiveCmd;
        /**
         * Offsets in the GET RESPONSE data: bytes 2 and 3 hold the file size, high byte first.
         */
        private final static int RESPONSE_DATA_FILE_SIZE_1 = 0x02;
        private final static int RESPONSE_DATA_FILE_SIZE_2 = 0x03;
        
        private static final short SIM_CMD_GET_RESPONSE = 192; // 0xC0 value mean that command should get file info.
        private static final short SIM_CMD_READ_BINARY_FILE = 176; // READ BINARY
        private static final short SIM_CMD_WRITE_BINARY_FILE = 214; // WRITE BINARY command
        private static final int CPOL_FILEID = 0x6F60;
        /**
         * Record count, taken from the size reply or from the length of the last read.
         */
        private int mNumOfPlmnEntry;
        private int mSizeOfPlmnSelector;
        private ArrayList<PlmnEntry> mPlmnSelector;
        boolean mRegistered = false;
        
        // Handler to perform callback, so no blocking the thread
        Handler mHandler; 

        // bit index in each byte
        private final static int CPOL_GSM_BIT_OFFSET = 7;
        private final static int CPOL_UTRAN_BIT_OFFSET = 7;
        private final static int CPOL_GSM_COM_BIT_OFFSET = 6;
        private final static int CPOL_EUTRAN_BIT_OFFSET = 6;

        // define the offset for array index
        private final static int CPOL_RECORD_SIZE = 5; // 5 bytes for each plmn entry


        public CpolSimUtil(Handler handler) {
            mPlmnSelector = new ArrayList<PlmnEntry>();
            mHandler = handler;
        }
        
        /**
         * Maps each operation to the SIM command byte passed to simIO; an unmatched value falls
         * through to WRITE BINARY.
         */
        public int getCpolSimCmdId(cPolSimCmdType cmd) {
            switch(cmd) {
                case GET_PLMN_SELECTOR_SIZE:
                    return SIM_CMD_GET_RESPONSE;
                case READ_PLMN_SELECTOR:
                    return SIM_CMD_READ_BINARY_FILE;
                case WRITE_PLMN_SELECTOR:
                default:
                    return SIM_CMD_WRITE_BINARY_FILE;
            }
        }

        public void setActiveCpolSimCmd(cPolSimCmdType cmd) {
            mActiveCmd = cmd;
        }

        public cPolSimCmdType getActivecPolSimCmdType() {
            return this.mActiveCmd;
        }
        
        /**
         * Both callbacks act only while mSimReq is set and clear it first, so at most one callback
         * is handled per request. Status 0x90 0x00 counts as success, and the response is stored
         * before the message is posted so the handler reads the new data.
         */
        AtCmdCallbackListener mSIMIOListener = new AtCmdCallbackListener() {
            // Callback function that is passed to telephony so that handleSimEvent can be called later
            @Override
            public void onSIMIOComplete(
                int sw1, int sw2, byte[] response)
            {
                if(mSimReq) {
                    mSimReq = false;
                    AtCommandLogUtil.logd(TAG, "+CPOL, onSIMIOComplete got called" + sw1+sw2+ response);
                    // For the size query the reply's file size becomes the record count; for a
                    // read the data replaces the cached list; a write only needs its outcome.
                    if (0x90 == sw1 && 0x00 == sw2) {
                        switch(getActivecPolSimCmdType()) {
                            case GET_PLMN_SELECTOR_SIZE:
                                setNumOfPlmnEntry(response);
                                mHandler.sendMessage(mHandler.obtainMessage(GET_PLMN_SELECTOR_SIZE_SUCCESS));
                            break;
                            case READ_PLMN_SELECTOR:
                                setPlmnSelector(response);
                                mHandler.sendMessage(mHandler.obtainMessage(READ_PLMN_SELECTOR_SUCCESS));
                            break;
                            case WRITE_PLMN_SELECTOR:
                                mHandler.sendMessage(mHandler.obtainMessage(WRITE_PLMN_SELECTOR_SUCCESS));
                            break;
                            default: 
                                AtCommandLogUtil.logd(TAG, "Nothing we need to process");
                            break;
                        }
                    }
                    else{
                        // Any other status word becomes the failure event of the pending
                        // operation.
                        switch(getActivecPolSimCmdType()) {
                            case GET_PLMN_SELECTOR_SIZE:
                                mHandler.sendMessage(mHandler.obtainMessage(GET_PLMN_SELECTOR_SIZE_FAIL));
                            break;
                            case READ_PLMN_SELECTOR:
                                mHandler.sendMessage(mHandler.obtainMessage(READ_PLMN_SELECTOR_FAIL));
                            break;
                            case WRITE_PLMN_SELECTOR:
                                mHandler.sendMessage(mHandler.obtainMessage(WRITE_PLMN_SELECTOR_FAIL));
                            break;
                            default: 
                                AtCommandLogUtil.logd(TAG, "Nothing we need to process");
                            break;
                        }
    	            }
                }
            }

            // Handles completion notices for request code 12000: a negative result ends the AT
            // command with result 4, and a non-negative one is only logged. Because mSimReq is
            // cleared here too, an onSIMIOComplete arriving after this callback is ignored.
            @Override
            public void onComplete(int what, int operation, int result) {
                AtCommandLogUtil.logd(TAG, "+CPOL, enter onComplete()!");
                if(mSimReq) {
                    mSimReq = false;
                    if (what == 12000) { // SIM IO request
                        AtCommandLogUtil.logd(TAG, "what = AtCmdConstants.TT_SIMIO");
                        AtCommandLogUtil.logd(TAG, "result = "+result);
                        if(result >= 0) {
                            AtCommandLogUtil.loge(TAG, "wrong callback called from telephony");
                        } else {
                            modembase.sendAtCommandResult(new AtCommandResult(4));
                        }
                    }
                }
            }
        };
        
        /*
         * Sim IO 
         */
        public AtCommandResult cPolSimIO(cPolSimCmdType cmd, int sizeOfData, byte[] data) { 
            // Issues one SIM I/O on file 0x6F60 at offset 0 with no path and no PIN2; length is
            // the byte count to write, and 0 for the size and read requests.
            int fileid = 0x6F60;
            String path = null;
            int offsetHigh = 0, offsetLow = 0; 
            String pin2 = null;
            int length = sizeOfData;

            AtCommandLogUtil.logd(TAG, "cpolSimIO" + "cmd=" + cmd + "fileId = " + fileid);
            try {
                // The operation and mSimReq are set before the call so the listener can match the
                // reply to this operation.
                setActiveCpolSimCmd(cmd);
                mSimReq = true;
                modembase.simCardService.simIO (getCpolSimCmdId(cmd),
                                    fileid, path, offsetHigh, offsetLow, length, data, pin2);
            } catch (Exception e) {
                e.printStackTrace();
                return new AtCommandResult(AtErrorCode.CME_SIM_FAILURE);
            }
            // A sent request returns result code 100, and the final answer comes later from the
            // handler.
            return new AtCommandResult(100);
        }
        
        /**
         * set Number of Plmn Entry in the PLMN selector file
         */
        public void setNumOfPlmnEntry(byte[] resp) {
            // high byte and low byte
            mNumOfPlmnEntry = ((0xFF & resp[RESPONSE_DATA_FILE_SIZE_2 - 1]) << 8);
            // E.g. size bytes 0x00 0x28 give 40 bytes, which is 8 five-byte records; a partial
            // trailing record is dropped by the integer division.
            mNumOfPlmnEntry += (0xFF & resp[RESPONSE_DATA_FILE_SIZE_2]);
            mNumOfPlmnEntry /= CPOL_RECORD_SIZE;
            
            AtCommandLogUtil.logd(TAG, " sizeOfPlmn = " + mNumOfPlmnEntry);
        }

        /**
         * set Number of Plmn Entry directly, instead of buffer
         */
        public void setNumOfPlmnEntry(int num) {
            mNumOfPlmnEntry = num;
            AtCommandLogUtil.logd(TAG, " sizeOfPlmn = " + mNumOfPlmnEntry);
        }
        
        /**
         * get Number of Plmn Entry in the PLMN selector file
         */
        public int getNumOfPlmnEntry() {
            return mNumOfPlmnEntry;
        }

        /**
         * set ArrayList<PlmnEntry> of PlmnSelector
         * @param resp
         */
        public void setPlmnSelector(byte[] resp) {
            
            // update num of Plmn Entry, size of PlmnSelector
            AtCommandLogUtil.logd(TAG, "setPlmnSelector size="+resp.length);
            // The record count follows the data actually read and replaces any count from an
            // earlier size query. The cached list is rebuilt from scratch, one PlmnEntry per whole
            // 5-byte record, so trailing bytes short of five are ignored.
            setSizeOfPlmnSelector(resp.length);
            setNumOfPlmnEntry(resp.length/CPOL_RECORD_SIZE);

            // copy from buffer
            mPlmnSelector.clear();
            for(int index = 0; index < resp.length/CPOL_RECORD_SIZE; index++){
                byte[] plmn = new byte[5];
                  System.arraycopy(resp, index*CPOL_RECORD_SIZE, plmn, 0, CPOL_RECORD_SIZE);
                  PlmnEntry entry = new PlmnEntry(plmn);
                  mPlmnSelector.add(index, entry);
            }
        }

        public void setSizeOfPlmnSelector(int size) {
            mSizeOfPlmnSelector = size;
        }
        
        public int getSizeOfPlmnSelector() {
            return mSizeOfPlmnSelector;
        }

        /**
         * return the informative, easy-to-understand ArrayList<PlmnEntry>
         * @return
         */
        public ArrayList<PlmnEntry> getInformativePlmnSelector() {
            // Returns the cached list itself, so the set handlers edit it in place and
            // getRawPlmnSelector sees their changes.
            return mPlmnSelector;
        }

        /**
         * return the raw plmn selector
         */
        public byte[] getRawPlmnSelector() {
            // Joins each entry's hex text and returns those characters as bytes in the platform
            // default charset, so every record adds ten ASCII hex characters, e.g. "FFFFFFFFFF"
            // for an erased one.
            StringBuffer rawData = new StringBuffer();
            for(int i = 0; i < mPlmnSelector.size(); i++) {
                PlmnEntry entry = mPlmnSelector.get(i);
                AtCommandLogUtil.logd(TAG, "getRawPlmnSelector"+ entry.printRawData());
                rawData.append(new String(entry.printRawData()));
            }
            return rawData.toString().getBytes();
        }

        /**
         * judge if the Plmn Entry is Dup or New
         */
        public boolean isNewEntry(PlmnEntry newEntry, int format) {
            // Entries are compared only in format 2: an in-use entry whose decoded digits equal
            // the new entry's marks a duplicate, and any other format treats the entry as new.
            // Both sides are decoded the same way from raw bytes, so a five-digit operator
            // compares as its digits plus a trailing space.
            if(format == CPOL_FORMAT_NUMERIC) {
                for(int i= 0; i < mPlmnSelector.size(); i++) {
                    PlmnEntry entry = mPlmnSelector.get(i);
                    if(entry.isInUse()) {
                        // check the compare result
                        int isSame = entry.getOperatorNumeric().compareTo(newEntry.getOperatorNumeric());
                        if(isSame == 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

}
