/*
 * Holds the numeric vocabulary of the ALPAR exchange. It defines command codes for a frame's
 * command byte, parameter byte values, and the frame size limits that ALPARFrame and
 * ALPARTransport use to build, parse and size buffers. It also defines the ACK and NACK values of
 * a frame's first byte, small fixed payloads, and a table of error-code texts. Every member is
 * static, so the class has no instance state. The package-private members can be seen only inside
 * com.cyvanor.secommunication.
 */
package com.cyvanor.secommunication;

import java.util.HashMap;
import java.util.Map;

public class ALPARProtocol {

    /**
     * Command codes go in byte 3 of a frame. ALPARTransport matches an answer to its request by
     * this byte, and it accepts a COMMAND_GET_READER_STATUS answer whatever was sent.
     */
    public static final byte COMMAND_CARD_COMMAND       = 0x00;
    public static final byte COMMAND_PROCESS_T1         = 0x01;
    public static final byte COMMAND_WRITE_I2C          = 0x02;
    public static final byte COMMAND_READ_S9            = 0x03;
    public static final byte COMMAND_READ_S9_PROTECTION = 0x04;
    public static final byte COMMAND_WRITE_S9_PROTECTED = 0x05;
    public static final byte COMMAND_WRITE_S9_UNPROTECTED = 0x06;
    public static final byte COMMAND_VERIFY_PIN_S9        = 0x07;
    public static final byte COMMAND_COMPARE_S9           = 0x08;
    public static final byte COMMAND_CHECK_CARD_PRESENCE  = 0x09;
    public static final byte COMMAND_SEND_NUM_MASK        = 0x0A;
    public static final byte COMMAND_SET_CARD_BAUD_RATE   = 0x0B;
    public static final byte COMMAND_IFSD_REQUEST         = 0x0C;
    public static final byte COMMAND_SET_SERIAL_BAUD_RATE = 0x0D;
    public static final byte COMMAND_NEGOTIATE            = 0x10;
    public static final byte COMMAND_SET_CLOCK_CARD       = 0x11;
    public static final byte COMMAND_READ_I2C             = 0x12;
    public static final byte COMMAND_READ_I2C_EXTENDED    = 0x13;
    public static final byte COMMAND_READ_CURRENT_I2C     = 0x23;
    public static final byte COMMAND_POWER_OFF            = (byte) 0x4D;
    public static final byte COMMAND_POWER_UP_ISO         = (byte) 0x69;
    public static final byte COMMAND_POWER_UP_S9          = (byte) 0x6B;
    public static final byte COMMAND_POWER_UP_I2C         = (byte) 0x6C;
    public static final byte COMMAND_POWER_UP_1_8V        = (byte) 0x68;
    public static final byte COMMAND_POWER_UP_3V          = (byte) 0x6D;
    public static final byte COMMAND_POWER_UP_5V          = (byte) 0x6E;
    /**
     * From here on the values are above 0x7F, so the cast is required to fit a signed Java byte;
     * 0xA2 is stored as -94.
     */
    public static final byte COMMAND_IDLE_MODE_CLOCK_LOW  = (byte) 0xA2;
    public static final byte COMMAND_POWER_DOWN_MODE      = (byte) 0xA3;
    public static final byte COMMAND_IDLE_MODE_CLOCK_HIGH = (byte) 0xA4;
    public static final byte COMMAND_SET_NAD              = (byte) 0xA5;
    public static final byte COMMAND_GET_CARD_PARAM       = (byte) 0xA6;
    public static final byte COMMAND_GET_READER_STATUS    = (byte) 0xAA;
    public static final byte COMMAND_POWER_UP_S10         = (byte) 0xC1;
    public static final byte COMMAND_PROCESS_S10          = (byte) 0xC2;
    public static final byte COMMAND_READ_IO              = (byte) 0xCE;
    public static final byte COMMAND_SET_IO               = (byte) 0xCF;

    // BYTE[0] : Clock frequency
    public static final byte PARAM_CLOCK_FREQUENCY_14_745MHz    = (byte) 0x00;
    /**
     * Each halving of the frequency in the name doubles the code value: 0x02, 0x04, 0x08.
     */
    public static final byte PARAM_CLOCK_FREQUENCY_7_37MHz      = (byte) 0x02;
    public static final byte PARAM_CLOCK_FREQUENCY_3_68MHz      = (byte) 0x04;
    public static final byte PARAM_CLOCK_FREQUENCY_1_84MHz      = (byte) 0x08;
    // BYTE[1] : protocol
    public static final byte PARAM_PROTOCOL_T0 = (byte) 0x00;
    /**
     * The protocol value is a single byte, either 0x00 or 0x01.
     */
    public static final byte PARAM_PROTOCOL_T1 = (byte) 0x01;
    // BYTE[2]: baud rate
    public static final byte PARAM_FIDI_CKU = (byte) 0x00;
    /**
     * The baud-rate setting is also a single byte, either 0x00 or 0x01.
     */
    public static final byte PARAM_TWICE_FIDI_CKU = (byte) 0x01;

    /**
     * The header is ack, two length bytes and command. ALPARFrame.toBytes writes data starting at
     * this offset, and fromBytes copies it back from the same offset.
     */
    static final int LEN_HEADER_SIZE = 4;
    static final int MIN_NUM_DATA_CHAR = 0;
    /**
     * The upper bound on data bytes per frame. fromBytes returns null for any declared length
     * above it, even though the two length bytes could express up to 65535.
     */
    static final int MAX_NUM_DATA_CHAR  = 506;
    static final int LEN_LRC = 1;

    /**
     * The smallest frame is 4 + 0 + 1 = 5 bytes, a frame with no data. fromBytes refuses any
     * buffer shorter than this before it reads the header.
     */
    static final int MIN_FRAME_SIZE = LEN_HEADER_SIZE + MIN_NUM_DATA_CHAR + LEN_LRC;
    /**
     * The largest frame is 4 + 506 + 1 = 511 bytes. ALPARTransport sizes both its read buffer and
     * its parsing buffer to this, so one complete maximum-size frame fits in the parsing buffer.
     */
    static final int MAX_FRAME_SIZE = LEN_HEADER_SIZE + MAX_NUM_DATA_CHAR + LEN_LRC;

    // acknowledge byte
    static final byte ACK = (byte) 0x60;
    // non acknowledge byte
    static final byte NACK = (byte) 0xE0;

    static final byte CHECK_CARD_PRESENCE_YES = 1;
    static final byte CHECK_CARD_PRESENCE_NO = 0;

    /**
     * One-byte power-up payloads. They are shared static arrays, so writing into one changes it
     * for every later use.
     */
    static final byte[] POWER_UP_ISO7816_3 = new byte[] { 0 };
    static final byte[] POWER_UP_EMV = new byte[] { 1 };
    /**
     * An empty payload. It produces the same frame as passing null to ALPARFrame, which
     * substitutes a zero-length array.
     */
    static final byte[] NO_DATA = new byte[] {};

    /**
     * Maps an error code byte to its description, and get returns null for codes not listed. Keys
     * are boxed Byte values, so a lookup must pass a byte such as (byte) 0xC0; an int argument
     * boxes to Integer and never matches.
     */
    static final Map<Byte, String> ERROR_CODES = new HashMap<Byte, String>();
    static {
        ERROR_CODES.put((byte) 0x08, "Length of the data buffer too short");
        ERROR_CODES.put((byte) 0x20, "Wrong APDU");
        ERROR_CODES.put((byte) 0x21, "Too short APDU");
        ERROR_CODES.put((byte) 0x22, "Card mute now (during T=1 exchange)");
        ERROR_CODES.put((byte) 0x24, "Bad NAD");
        ERROR_CODES.put((byte) 0x26, "Resynchronized");
        ERROR_CODES.put((byte) 0x27, "Chain aborted");
        ERROR_CODES.put((byte) 0x29, "Overflow from card");
        ERROR_CODES.put((byte) 0x30, "Non negotiable mode (TA2 present)");
        ERROR_CODES.put((byte) 0x31, "Protocol is neither T=0 nor T=1 (negotiate command)");
        ERROR_CODES.put((byte) 0x32, "T=1 is not accepted (negotiate command)");
        ERROR_CODES.put((byte) 0x33, "PPS answer is different from PPS request");
        ERROR_CODES.put((byte) 0x34, "Error on PCK (negotiate command)");
        ERROR_CODES.put((byte) 0x35, "Bad parameter in command");
        ERROR_CODES.put((byte) 0x38, "TB3 absent");
        ERROR_CODES.put((byte) 0x39, "PPS not accepted (no answer from card)");
        ERROR_CODES.put((byte) 0x3B, "Early answer of the card during the activation");
        ERROR_CODES.put((byte) 0x40, "Card Deactivated");
        ERROR_CODES.put((byte) 0x55, "Unknown command");
        // Keys from 0x80 upward are stored as negative bytes (0x80 becomes -128), and a lookup
        // with the same cast byte finds them.
        ERROR_CODES.put((byte) 0x80, "Card mute (after power on)");
        ERROR_CODES.put((byte) 0x81, "Time out (waiting time exceeded)");
        ERROR_CODES.put((byte) 0x83, "Too much parity errors in reception");
        ERROR_CODES.put((byte) 0x84, "Too much parity errors in transmission");
        ERROR_CODES.put((byte) 0x86, "Bad FiDi");
        ERROR_CODES.put((byte) 0x88, "ATR duration greater than 19200 etus (E.M.V.)");
        ERROR_CODES.put((byte) 0x89, "CWI not supported (E.M.V.)");
        ERROR_CODES.put((byte) 0x8A, "BWI not supported (E.M.V.)");
        ERROR_CODES.put((byte) 0x8B, "WI (Work waiting time) not supported (E.M.V.)");
        ERROR_CODES.put((byte) 0x8C, "TC3 not accepted (E.M.V.)");
        ERROR_CODES.put((byte) 0x8D, "Parity error during ATR");
        ERROR_CODES.put((byte) 0x92, "Specific mode byte TA2 with b5 byte=1");
        ERROR_CODES.put((byte) 0x93, "TB1 absent during a cold reset (E.M.V.)");
        ERROR_CODES.put((byte) 0x94, "TB1different from 00 during a cold reset (E.M.V.)");
        ERROR_CODES.put((byte) 0x95, "IFSC<10H or IFSC=FFH");
        ERROR_CODES.put((byte) 0x96, "Wrong TDi");
        ERROR_CODES.put((byte) 0x97, "TB2 is present in the ATR (E.M.V.)");
        ERROR_CODES.put((byte) 0x98, "TC1 is not compatible with CWT");
        ERROR_CODES.put((byte) 0x99, "IFSD not accepted");
        ERROR_CODES.put((byte) 0x9B, "Not T=1 card");
        ERROR_CODES.put((byte) 0xA0, "Procedure byte error");
        ERROR_CODES.put((byte) 0xB0, "Writing attempt in a protected byte (S9 cards)");
        ERROR_CODES.put((byte) 0xB1, "Pin Code error (S9 cards)");
        ERROR_CODES.put((byte) 0xB2, "Writing error (S9 cards)");
        ERROR_CODES.put((byte) 0xB3, "Too much data requested in a reading operation (S9 cards)");
        ERROR_CODES.put((byte) 0xB4, "Error counter protected (S9 cards)");
        ERROR_CODES.put((byte) 0xB5, "Writing attempt without Pin Code verification (S9 cards)");
        ERROR_CODES.put((byte) 0xB6, "Protected bit already set (S9 cards)");
        ERROR_CODES.put((byte) 0xB7, "Verify Pin Code error (S9 cards)");
        ERROR_CODES.put((byte) 0xC0, "Card absent");
        ERROR_CODES.put((byte) 0xC1, "I/O line locked while the TDA8029 attempts to access to an I2C or S10 card");
        ERROR_CODES.put((byte) 0xC3, "Checksum error");
        ERROR_CODES.put((byte) 0xC6, "ATR not supported");
        ERROR_CODES.put((byte) 0xCC, "No acknowledge from the I2C synchronous card");
        ERROR_CODES.put((byte) 0xCD, "Generic error during an exchange with an I2C synchronous card");
        ERROR_CODES.put((byte) 0xE1, "Card clock frequency not accepted (after a set_clock_card command)");
        ERROR_CODES.put((byte) 0xE2, "UART overflow");
        ERROR_CODES.put((byte) 0xE3, "Supply voltage drop-off");
        ERROR_CODES.put((byte) 0xE4, "Temperature alarm");
        ERROR_CODES.put((byte) 0xE5, "Card deactivated");
        ERROR_CODES.put((byte) 0xE9, "Framing error");
        ERROR_CODES.put((byte) 0xF0, "Serial LRC error");
        ERROR_CODES.put((byte) 0xF1, "At least one command frame has been lost");
        // The last entry, 0xFF, is stored as byte -1.
        ERROR_CODES.put((byte) 0xFF, "Serial time out");
    }
}
