/*
 * Parses an Answer To Reset byte array in the constructor and exposes the card's clock-rate
 * factor, bit-rate factor and offered protocols. initInstance walks TS, T0 and the chain of
 * interface bytes, filling the TA, TB, TC and TD arrays for each level and deriving Fi and Di from
 * TA1. initSupportedProtocols then reads the TD array, so it must run second. Malformed input ends
 * in ParseATRException.
 */
package com.cyvanor.smartcard;

import java.util.HashSet;
import java.util.Set;

public class ATR {
	/**
	 * This table is indexed by the high nibble of TA1, and reserved codes hold RFU.
	 */
	private final int[] CLOCK_RATE_CONVERSION = new int[] { 372, 372, 558, 744,
			1116, 1488, 1860, RFU, RFU, 512, 768, 1024, 1536, 2048, RFU, RFU, RFU };
	
	private final int[] BIT_RATE_FACTOR = new int[] { RFU, 1, 2, 4, 8, 16, 32,
			RFU, 12, 20, RFU, RFU, RFU, RFU, RFU, RFU };
	
	/**
	 * Marks a reserved code in the tables.
	 */
	public static final int RFU = Integer.MIN_VALUE;
	private final int[] CURRENT_TABLE = new int[] { 25, 50, 100, RFU };
	
	private byte[] bytes;
	
	private byte TS;
	
	private byte T0;
	
	/**
	 * Index 0 is never filled; levels 1 to 5 use slots 1 to 5.
	 */
	private Byte[] TA = new Byte[6];
	
	private Byte[] TB = new Byte[6];
	
	private Byte[] TC = new Byte[6];
	
	private Byte[] TD = new Byte[6];
	
	private int historicalBytesLength;
	
	private int interfaceBytesCount = 0;
	
	private Integer Fi;
	
	private Integer Di;
	
	public static final byte ATR_PROTOCOL_TYPE_T0 = 0x00;
	
	public static final byte ATR_PROTOCOL_TYPE_T1 = 0x01;
	
	private Set<Byte> supportedProtocols = new HashSet<Byte>();
	
	
	public ATR(byte[] bytes) {
		this.bytes = bytes;
		initInstance();
		initSupportedProtocols();
	}
	
	public Byte getTA1() {
		return TA[1];
	}
	
	/**
	 * Looks up the low nibble of TA1, so TA1 0x96 gives index 6 and factor 32. Without TA1 the
	 * value is 1, and a reserved code returns RFU.
	 */
	public int getDi() {
		if(Di != null){
			return BIT_RATE_FACTOR[Di];
		}else{
			return 1;
		}
	}

	/**
	 * The same TA1 0x96 gives index 9 and 512; without TA1 the value is 372.
	 */
	public int getFi() {
		if(Fi != null){
			return CLOCK_RATE_CONVERSION[Fi];
		} else {
			return 372;
		}
	}
	
	public boolean isT0Supported() {
		return supportedProtocols.contains(ATR_PROTOCOL_TYPE_T0);
	}

	public boolean isT1Supported() {
		return supportedProtocols.contains(ATR_PROTOCOL_TYPE_T1);
	}
	
	private void initInstance() {

		if (bytes==null) {
			throw new ParseATRException("Error: ATR cannot be null.");
		}
		if (bytes.length < 2) {
			throw new ParseATRException("Error: TS and T0 must always exist: "
					+ Utils.bytesToHexString(bytes));
		}
		int pointer = 0;
		TS = bytes[pointer++];
		
		// Accepts only the two TS values that ISO 7816-3 defines, 0x3B and 0x3F.
		if (0x3B != bytes[0] && 0x3F != bytes[0]) {
			throw new ParseATRException(String.format(
					"invalid TS 0x%02x", bytes[0]));
		}

		T0 = bytes[pointer++];
		
		byte TDi = T0;
		// The low nibble of T0 is the number of historical bytes. Its high nibble, like that of
		// each TDi, announces the interface bytes of the next level.
		historicalBytesLength = TDi & 0x0F; 
		// Levels are counted from 1. If the array holds only TS and T0, the loop below never runs,
		// so interface bytes announced by T0 are not required.
		int protocolNumber = 1;
		
		// Each TDi announces which of TA, TB, TC, TD follow for the next protocol level
		while(pointer < bytes.length) {
			if (protocolNumber >= TA.length) {
				throw new ParseATRException("Error: too many interface bytes: "
						+ Utils.bytesToHexString(bytes));
			}

			if ((TDi & 0x10) != 0) {
				checkAvailable(pointer);
				byte value = bytes[pointer++];
				interfaceBytesCount ++;
				TA[protocolNumber] = value;
			}

			if ((TDi & 0x20) != 0) {
				checkAvailable(pointer);
				byte value = bytes[pointer++];
				interfaceBytesCount ++;
				TB[protocolNumber] = value;
			}

			if ((TDi & 0x40) != 0) {
				checkAvailable(pointer);
				byte value = bytes[pointer++];
				interfaceBytesCount ++;
				TC[protocolNumber] = value;
			}

			// A missing TD ends the chain; otherwise its value becomes the TDi for the next level.
			if ((TDi & 0x80) != 0) {
				checkAvailable(pointer);
				byte value = bytes[pointer++];
				interfaceBytesCount ++;
				TD[protocolNumber] = value;
				TDi = value;
			} else {
				break;
			}
			
			protocolNumber++;
		}
		
		if (TA[1] != null ) {
			// The Byte is unboxed with sign extension, so the mask keeps Fi within 0 to 15.
			Fi = (TA[1] >> 4) & 0x0F;
			Di = TA[1] & 0x0F;
		} else {
			Fi = null;
			Di = null;
		}
		
	}
	
	private void checkAvailable(int pointer) {
		if (pointer >= bytes.length) {
			throw new ParseATRException("Error: ATR is truncated: "
					+ Utils.bytesToHexString(bytes));
		}
	}
	
	private void initSupportedProtocols()
	{
		for (Byte td : TD) {
			if (td != null ) {
				// The low nibble of each TDi names a protocol, so a TD1 of 0x81 adds T=1.
				supportedProtocols.add((byte)(td & 0x0F));
			}
		}
		// Without TD1, T=0 is the only protocol offered.
		if (TD[1] == null) {
			supportedProtocols.add(ATR.ATR_PROTOCOL_TYPE_T0);
		}
	}

}
