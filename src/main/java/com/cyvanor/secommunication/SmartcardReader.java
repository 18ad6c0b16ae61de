package com.cyvanor.secommunication;

import android.util.Log;

import com.cyvanor.secommunication.t1.PCB;
import com.cyvanor.secommunication.t1.T1Block;
import com.cyvanor.smartcard.ATR;
import com.cyvanor.smartcard.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 
 * This class represents the Smartcard Reader, its goal is to implement the protocol between an Application and the SmartcardReader.
 * The SmartcardReader can be a separate daughter board like the TDA8029 or integrated in the device. 
 *  
 * A typical use case is:
 *  
 * First before transmitting any other commands, there is a mandatory sequence:
 * 1) Open reader
 * 2) power On   	==>>  return the ATR (Answer To Reset)
 * 3) negotiate		(done automatically after power on when auto negotiate is enabled)
 * <br/>
 * If the user wants to switch on the smartcard in T=1<br/>
 * 1)  send IFS Request (to indicate the T=1 block size)  
 * 2)  send APDUs<br/>
 * <br/>
 * In the T=0 case, the reader is transparent between the APDUs (Application) and the smartcard.
 * In the T=1 case, the reader manages the block and error detection.
 */
public class SmartcardReader {

	/**
	 * Version of the Android library.
	 */
	public static final String VERSION = "1.6.0";

	/**
	 * Tag shared by every log line of this class, so all reader traffic can be filtered together.
	 */
	static final String TAG = SmartcardReader.class.getSimpleName();
	/**
	 * Created lazily by getInstance, so every caller shares one reader state: opened flag, power
	 * flag, ATR, protocol and T=1 sequence number.
	 */
	private static SmartcardReader instance;

	private ALPARTransport	tdaTransport;
	private boolean 		readerOpened				= false;
	private boolean 		poweredOn					= false;

	public static final int TDA8029_SERIALPORT_BAUDRATE_38400  = 38400;
	public static final int TDA8029_SERIALPORT_BAUDRATE_115200 = 115200;

	private byte[] mATR;
	/**
	 * Always 0 or 1. Reset to 0 at each power on and flipped after every I-block exchange that
	 * succeeds.
	 */
	private int mAlternatingSequenceNumber = 0;
	/**
	 * 0 selects T=0 and 1 selects T=1 in sendApdu, and any other value makes sendApdu throw. It is
	 * reset to 0 at power on and set only by a successful negotiate.
	 */
	private byte mProtocol = ALPARProtocol.PARAM_PROTOCOL_T0;
	/**
	 * Compliancy of the last power on. negotiate compares it with POWER_UP_EMV to decide whether
	 * to send the IFS request.
	 */
	private byte[] mCompliancy = ALPARProtocol.NO_DATA;
	private boolean mAutoNegotiate = true;

	/**
	 * The Constructor of SmartcardReader
	 */
	private SmartcardReader(){
		Log.d(TAG, "SmartcardReader.init");
		tdaTransport = ALPARTransport.getIntance();
	}


	public static SmartcardReader getInstance() {
		if(instance == null){
			instance = new SmartcardReader();
		}

		return instance;
	}


	/**
	 * @see SmartcardReader#openReader(int)
	 * @return true if the reader is opened successfully
	 */
	public boolean openReader(){
		return openReader(TDA8029_SERIALPORT_BAUDRATE_38400);
	}

	/**
	 * Open the connection to the smartcard reader in the device.
	 * This is the first command to call before communicating with the Smartcard.
	 *
	 * @param baudrate the baudrate of the internal serial port.
	 * @return true if the reader is opened successfully
	 */
	public boolean openReader(int baudrate){

		// A second call does not reopen the port or change the baudrate. It only reports the
		// current state.
		if(readerOpened){
			Log.w(TAG, "openReader is called more than once.");
		}else {
			// On failure the flag stays false, so a later call tries to open again.
			readerOpened = tdaTransport.openReader(baudrate);
		}

		return readerOpened;
	}


	/**
	 * Close the connection to the smartcard reader.
	 */
	public void closeReader(){
		if(readerOpened){
			tdaTransport.closeReader();
			readerOpened = false;
		}else {
			Log.w(TAG, "reader is already closed.");
		}
	}





	/**
	 * Set the auto negotiate mode.
	 * If true, after a power on call to intenal SE will do a negotiate too.
	 * By default set to TRUE.
	 * @param auto
	 */
	public void setAutoNegotiate(boolean auto){
		mAutoNegotiate = auto;
	}
	
	/**
	 * Returns true if auto negotiate enabled
	 */
	public boolean isAutoNegotiate(){
		return mAutoNegotiate;
	}

	/**
	 * 
	 * Perform a POWER ON command at 3 Volts with ISO compliancy.
	 * 
	 * @see ALPARProtocol#POWER_UP_ISO7816_3
	 * @return ATR the Answer To Reset
	 */
	public byte[] powerOn(){
		return powerOn_3V_ISO();
	}

	
	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 * 
	 * @see ALPARProtocol#NO_DATA
	 * @return ATR
	 */
	public byte[] powerOn_ISO(){
		Log.d(TAG, "POWER ON ISO");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_ISO, ALPARProtocol.NO_DATA);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 *
	 * @see ALPARProtocol#POWER_UP_ISO7816_3
	 * @return ATR
	 */
	public byte[] powerOn_5V_ISO(){
		Log.d(TAG, "POWER ON 5V ISO");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_5V, ALPARProtocol.POWER_UP_ISO7816_3);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 *
	 * @see ALPARProtocol#POWER_UP_EMV
	 * @return ATR
	 */
	public byte[] powerOn_5V_EMV(){
		Log.d(TAG, "POWER ON 5V EMV");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_5V, ALPARProtocol.POWER_UP_EMV);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 * 
	 * @see ALPARProtocol#POWER_UP_ISO7816_3
	 * @return ATR the Answer To Reset
	 */
	public byte[] powerOn_3V_ISO(){
		Log.d(TAG, "POWER ON 3V ISO");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_3V, ALPARProtocol.POWER_UP_ISO7816_3);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 * 
	 * @see ALPARProtocol#POWER_UP_EMV
	 * @return ATR the Answer To Reset
	 */
	public byte[] powerOn_3V_EMV(boolean autoNegotiate){
		Log.d(TAG, "POWER ON 3V EMV");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_3V, ALPARProtocol.POWER_UP_EMV);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 *
	 * @see ALPARProtocol#POWER_UP_ISO7816_3
	 * @return ATR the Answer To Reset
	 */
	public byte[] powerOn_1_8V_ISO(boolean autoNegotiate){
		Log.d(TAG, "POWER ON 1.8V ISO");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_1_8V, ALPARProtocol.POWER_UP_ISO7816_3);
	}

	/**
	 * Perform the same action as {@link #powerOn()} by using parameters 
	 * 
	 * @see ALPARProtocol#POWER_UP_EMV
	 * @return ATR the Answer To Reset
	 */
	public byte[] powerOn_1_8V_EMV(boolean autoNegotiate){
		Log.d(TAG, "POWER ON 1.8V EMV");
		return powerOn(ALPARProtocol.COMMAND_POWER_UP_1_8V, ALPARProtocol.POWER_UP_EMV);
	}

	/**
	 * A POWER ON command to switch the Smartcard On
	 * @param POWER_ON_CMD the power on command, selecting the voltage
	 * @param compliancy shall be either EMV or ISO
	 * @return ATR the Answer To Reset
	 */
	private byte[] powerOn(byte POWER_ON_CMD, byte[] compliancy){

		// A repeated power on returns the cached ATR without contacting the card and without
		// negotiating again.
		if (poweredOn) {
			Log.w(TAG, "powerOn is called more than once.");
			return mATR;
		}

		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(POWER_ON_CMD, compliancy);
		// Throws before any field changes, so a failed power on leaves the reader marked powered
		// off.
		validateCommandSuccessful(answerFrame);

		mATR = answerFrame.getData();
		poweredOn = true;
		mCompliancy = compliancy;
		// A new card session restarts T=1 numbering and falls back to T=0 until a negotiate
		// succeeds.
		mAlternatingSequenceNumber = 0;
		mProtocol = ALPARProtocol.PARAM_PROTOCOL_T0;

		// If negotiation throws, the card stays marked powered on and the ATR is kept.
		if (mAutoNegotiate) negotiate();

		return mATR;
	}

	/**
	 * NEGOTIATE command to define the protocol and the transmission parameters PPS.
	 * @param protocol
	 * @param FiDi
	 */
	public void negotiate(byte protocol, byte FiDi){
		Log.d(TAG, "NEGOTIATE");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_NEGOTIATE, new byte[]{protocol, FiDi});
		validateCommandSuccessful(answerFrame);
		// Recorded only after the reader acknowledged the command. A NACK leaves the previous
		// protocol in place.
		mProtocol = protocol;
	}

	/**
	 *  the {@link #negotiate(byte, byte)} by retrieving protocol and FiDi from ATR
	 */
	public void negotiate(){
		ATR atr = new ATR(mATR);
		
		Byte FiDi = atr.getTA1();
		// An absent TA1 falls back to 0x11, the value ISO 7816-3 assumes when TA1 is missing.
		if(FiDi == null){
			FiDi = 0b00010001;
		}
		
		byte protocol = ALPARProtocol.PARAM_PROTOCOL_T0;
		// T=1 is chosen whenever the ATR advertises it. Otherwise T=0 is used.
		if(atr.isT1Supported()) protocol = ALPARProtocol.PARAM_PROTOCOL_T1;
		
		
	    
		negotiate(protocol, FiDi);
		
		// EMV sessions never get the IFS request here, so the card keeps its own information field
		// size.
		if(protocol == ALPARProtocol.PARAM_PROTOCOL_T1 && !Arrays.equals(mCompliancy, ALPARProtocol.POWER_UP_EMV)){
			//in T=1 (non EMV), send to the card a S-Block IFS request
			//with a size FE (254)
			send_T1_IFSRequest(T1Block.MAX_LEN_INFORMATION_FIELD);
		}
	}

	/**
	 * Set the clock rate of the card
	 * @param FiDi
	 * @param CKU
	 */
	public void setCardBaudRate(byte FiDi, byte CKU){
		Log.d(TAG, "SET_CARD_BAUD_RATE");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_SET_CARD_BAUD_RATE, new byte[]{FiDi, CKU});
		validateCommandSuccessful(answerFrame);
	}


	/**
	 * send raw <b>pAbCommand</b>
	 * 
	 * @param CMD_COMMAND
	 * @param pAbCommand
	 * @return	the result of the command as byte array.
	 */
	public byte[] sendRawCommand(byte CMD_COMMAND, byte[] pAbCommand){
		Log.d(TAG, "RAW Command");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(CMD_COMMAND, pAbCommand);
		validateCommandSuccessful(answerFrame);
		return answerFrame.getData();
	}

	/**
	 * POWER OFF command to switch off the Smartcard.
	 */
	public void powerOff(){
		Log.d(TAG, "POWER OFF");
		if(poweredOn){
			ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_POWER_OFF);
			validateCommandSuccessful(answerFrame);

			poweredOn = false;
			mATR = null;
		}else {
			Log.w(TAG, "smartcard is already powered Off.");
		}
	}

	/**
	 * Command to retrieve the state of the Smartcard communication interfaces
	 * @return the reader status byte
	 */
	public byte getReaderStatus(){
		Log.d(TAG, "GET_READER_STATUS");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_GET_READER_STATUS);
		validateCommandSuccessful(answerFrame);
		return answerFrame.getData()[0];
	}

	/**
	 * Read the Smartcard parameters
	 */
	public byte[] getCardParam(){
		Log.d(TAG, "GET_CARD_PARAM");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_GET_CARD_PARAM);
		validateCommandSuccessful(answerFrame);
		return answerFrame.getData();
	}

	/**
	 * Change the clock frequency of the Smartcard through the Smartcard clock pin.
	 * @param frequency
	 */
	public void setClockCard(byte frequency){
		Log.d(TAG, "SET_CLOCK_CARD");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_SET_CLOCK_CARD, new byte[]{frequency});
		validateCommandSuccessful(answerFrame);
	}



	
	


	/**
	 * @return the firmware version of the reader
	 */
	public String getFirmwareVersion(){
		Log.d(TAG, "SEND_NUM_MASK");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_SEND_NUM_MASK);
		validateCommandSuccessful(answerFrame);
		// Decoded with the platform default charset.
		return new String(answerFrame.getData());
	}


	/**
	 * Performs the check card presence operation.
	 * The command checks if the smartcard is present.
	 * @return true if the card present false otherwise
	 */
	public boolean isCardPresent(){
		Log.d(TAG, "CHECK_CARD_PRESENCE");
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_CHECK_CARD_PRESENCE);
		validateCommandSuccessful(answerFrame);
		byte[] data = answerFrame.getData();
		// An empty answer counts as no card instead of throwing.
		if(data.length == 0) return false;
		return data[0] == ALPARProtocol.CHECK_CARD_PRESENCE_YES;
	}





	public byte[] sendApdu(byte[] apdu){
		Log.d(TAG, "CARD_COMMAND");

		ALPARFrame answerFrame = null;

		//Case T=0
		if(mProtocol == ALPARProtocol.PARAM_PROTOCOL_T0){
			// The card command passes the APDU through unchanged, and the card response is returned as
			// is.
			answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_CARD_COMMAND, apdu);
			
			validateCommandSuccessful(answerFrame);
			return answerFrame.getData();
		}
		//case T=1
		else if(mProtocol == ALPARProtocol.PARAM_PROTOCOL_T1){
			return doProcessT1Command(apdu);

		}else{
			throw new IllegalStateException(String.format("Invalid Protocol %02X: it has to either T=0 or T=1", mProtocol));
		}
	}


	/**
	 * Scratch space for one 254-byte information field. It is reused by every chained block and
	 * every call.
	 */
	private byte[] buffer = new byte[T1Block.MAX_LEN_INFORMATION_FIELD];
	/**
	 *  {@link #sendApdu(byte[])}
	 */
	@Deprecated
	public byte[] processT1Command(byte[] apdu){
		return doProcessT1Command(apdu);
	}
	
	/**
	 * Process or transmit the T=1 block to communicate with the underlying Smartcard.
	 *
	 * @param apdu APDU to transmit to the Smartcard.
	 * @return APDU RESPONSE.
	 */
	private byte[] doProcessT1Command(byte[] apdu){
		Log.d(TAG, "COMMAND_PROCESS_T1");

		ByteArrayInputStream bais = new ByteArrayInputStream(apdu);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int offset = 0;
		int count = 0;
		boolean chained = false;


		T1Block reqBlock = null;
		T1Block respBlock = null;
		// Splits the APDU into blocks of at most 254 bytes. For example, 600 bytes go out as 254,
		// 254 and 92, and the full blocks use PCB 0x20 with the chained flag set.
		while(offset < apdu.length){
			if(apdu.length - offset <= T1Block.MAX_LEN_INFORMATION_FIELD){
				count = apdu.length - offset;
				reqBlock = new T1Block(PCB.TYPE_I_STANDARD_I_BLOCK, mAlternatingSequenceNumber, chained, apdu, offset, count);
			}else{
				count = T1Block.MAX_LEN_INFORMATION_FIELD;
				chained = true;
				bais.read(buffer, 0, count);
				reqBlock = new T1Block(PCB.TYPE_I_CHAIN_BIT_SET, mAlternatingSequenceNumber, chained, buffer, 0, count);
			}

			respBlock = sendReceiveT1Block(reqBlock);
			offset += count;

			byte type = respBlock.getPCB().type;
			// An R-block 0x80 acknowledges a chained block and asks for the next one, so it has
			// nothing to collect.
			if (type == PCB.TYPE_R_NO_ERRORS) continue;

			// The error R-blocks 0x81 and 0x82 abort the whole exchange at once, with no
			// retransmission.
			if (type == PCB.TYPE_R_EDC_ERROR || type == PCB.TYPE_R_OTHER_ERRORS) {
				throw new UnsuccessfulCommandException("EDC Error or other errors.");
			}
			if (type == PCB.TYPE_I_STANDARD_I_BLOCK || type == PCB.TYPE_I_CHAIN_BIT_SET)
				writeQuitely(baos, respBlock.getInformationField());
		}


		// While the card chains its answer, each R-block acknowledges with the other sequence
		// number. For example, after a card block numbered 0 this sends 1, and it stops at the
		// first block without the chained bit.
		while(respBlock.getPCB().chained){
			int nextExpectedSequenceNumber = (respBlock.getPCB().sequenceNumber + 1) % 2;
			reqBlock = new T1Block(PCB.TYPE_R_NO_ERRORS, nextExpectedSequenceNumber, false);
			respBlock = sendReceiveT1Block(reqBlock);
			writeQuitely(baos, respBlock.getInformationField());
		}

		return baos.toByteArray();
	}

	/**
	 * Request the maximum size that the smartcard can send in byte length.
	 * The reader sends this value in the S block frame to simulate an IFSD Request.
	 * @param size
	 */
	public void ifsdRequest(int size){
		Log.d(TAG, "IFSD_REQUEST");
		// Only 33 to 254 inclusive is sent, so the size always fits in one unsigned byte.
		if(size > 32 && size <= T1Block.MAX_LEN_INFORMATION_FIELD){
			ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_IFSD_REQUEST, new byte[]{(byte) size});
			validateCommandSuccessful(answerFrame);
		}else {
			throw new IllegalArgumentException("Size must be >= 32 and < 254");
		}
	}




	/**
	 * WAKEUP command performed in the case of standby.
	 */
	private void wakeup(){
		ALPARFrame answerFrame = tdaTransport.sendWakeupFrame();
		validateCommandSuccessful(answerFrame);
	}

	/**
	 * It is a T=1 protocol command, it allows to reset the chain of blocks sent to the smart card.
	 */
	private void send_T1_ResynchRequest(){
		Log.d(TAG, "SEND_T1_RESYNCH_REQUEST");
		// Each S-block reply must carry the request PCB with bit 0x20 set, for example 0xC0 to
		// 0xE0 or 0xC1 to 0xE1. Any other reply throws.
		T1Block reqBlock = new T1Block(PCB.TYPE_S_RESYNCH_REQUEST, ALPARProtocol.NO_DATA);
		T1Block respBlock = sendReceiveT1Block(reqBlock);

		if(respBlock.getPCB().type != PCB.TYPE_S_RESYNCH_RESPONSE){
			throw new UnsuccessfulCommandException("T=1 S Block Error: " + respBlock.toString());
		}
	}

	/**
	 * This function informs the smart card that the ICC side wishes to change IFSC, i.e. the
	 * maximum information field size of its internal IFD for T=1 transmissions.
	 *
	 * @param size
	 */
	public void send_T1_IFSRequest(int size){
		Log.d(TAG, "SEND_T1_IFS_REQUEST");
		if(size > 32 && size <= T1Block.MAX_LEN_INFORMATION_FIELD){
			// The size is sent as one unsigned byte, so 254 goes out as 0xFE.
			T1Block reqBlock = new T1Block(PCB.TYPE_S_IFS_REQUEST, new byte[]{(byte) size});
			T1Block respBlock = sendReceiveT1Block(reqBlock);

			if(respBlock.getPCB().type != PCB.TYPE_S_IFS_RESPONSE){
				throw new UnsuccessfulCommandException("T=1 S Block Error: " + respBlock.toString());
			}
		}else {
			throw new IllegalArgumentException("Size must be >= 32 and < 254");
		}
	}
	

	private void send_T1_AbortRequest(){
		Log.d(TAG, "SEND_T1_ABORT_REQUEST");
		T1Block reqBlock = new T1Block(PCB.TYPE_S_ABORT_REQUEST, ALPARProtocol.NO_DATA);
		T1Block respBlock = sendReceiveT1Block(reqBlock);	

		if(respBlock.getPCB().type != PCB.TYPE_S_ABORT_RESPONSE){
			throw new UnsuccessfulCommandException("T=1 S Block Error: " + respBlock.toString());
		}
	}
	
	/**
	 * The smart card is asking for more time.
	 * @param wtx
	 */
	private void send_T1_WTXRequest(int wtx){
		Log.d(TAG, "SEND_T1_WTX_REQUEST");
		// The wtx value is truncated to its low byte.
		T1Block reqBlock = new T1Block(PCB.TYPE_S_WTX_REQUEST, new byte[]{(byte) wtx});
		T1Block respBlock = sendReceiveT1Block(reqBlock);
		
		if(respBlock.getPCB().type != PCB.TYPE_S_WTX_RESPONSE){
			throw new UnsuccessfulCommandException("T=1 S Block Error: " + respBlock.toString());
		}


	}



	/************************
	 *						*
	 * 		other Methods	*	
	 * 						*
	 * **********************/


	/**
	 * Helper to send T=1 blocks
	 * @param block
	 * @return the received block
	 */
	private T1Block sendReceiveT1Block(T1Block block){
		byte[] data = block.toBytes();
                // Hex dumps of every T=1 block are written only while debugging is enabled.
                if(DEBUG){
                    Log.d(TAG, "T1 => " + Utils.bytesToHexString(data));
                }
		// The process T=1 command wraps the encoded T=1 block in one reader frame.
		ALPARFrame answerFrame = tdaTransport.sendReceiveFrame(ALPARProtocol.COMMAND_PROCESS_T1, data);
		validateCommandSuccessful(answerFrame);

		// Only I-blocks consume a sequence number. It flips only after the reader acknowledged, so
		// a NACK leaves the number unchanged for a resend.
		if(block.isIBlock()){
			//switch to the other alternate sequence number 
			alternateSequenceNumber();
		}

		data = answerFrame.getData();
		T1Block respblock = T1Block.parse(data);
                if(DEBUG){
                        Log.d(TAG, "T1 <= " + Utils.bytesToHexString(data));
                    }
		return respblock;
	}


	/**
	 * Writing to a ByteArrayOutputStream never actually throws IOException, so the catch only
	 * satisfies the checked signature.
	 */
	private void writeQuitely(ByteArrayOutputStream baos, byte[] buffer){
		try {
			baos.write(buffer);
		} catch (IOException e) {
			//impossible
		}
	}

	private void alternateSequenceNumber(){
		mAlternatingSequenceNumber ++;
		// Keeps the value within 0 and 1.
		mAlternatingSequenceNumber %= 2;
	}

	private void validateCommandSuccessful(ALPARFrame answerFrame){
		// 0x60 is the only accepted acknowledgement. 0xE0 carries an error code in its first data
		// byte, which is looked up in ERROR_CODES, and any other value is rejected as neither.
		if(answerFrame.getAck() != ALPARProtocol.ACK){
			if(answerFrame.getAck() == ALPARProtocol.NACK){
				byte errorCode = answerFrame.getData()[0];
				String error = ALPARProtocol.ERROR_CODES.get(errorCode);
				if(error == null) error = "Unknown Error";
				error += "\n" + answerFrame.toString();
				throw new UnsuccessfulCommandException(error);
			}else{
				throw new UnsuccessfulCommandException("Frame has no ACK nor NACK"+answerFrame.toString());
			}
		}
	}

        
        
	@Deprecated
	public static SmartcardReader GetInstance() {
            return getInstance();
        }

        /**
         * Static, so the setting applies to the shared instance and to any later one.
         */
        static boolean DEBUG = false;
        public static void setDebuggingEnabled(boolean debugEnabled){
            DEBUG = debugEnabled;
        }
        
        public static boolean isDebuggingEnabled(){
            return DEBUG;
        }
}
