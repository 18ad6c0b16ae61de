/*
 * Builds and parses T=1 blocks laid out as a three-byte prologue (NAD, PCB, LEN), an optional
 * information field and a one-byte XOR checksum. The public constructors fill the prologue, encode
 * the PCB through PCB.encode and compute the checksum once through calcLRC. toBytes then lays the
 * parts out in order. parse goes the other way, copying a received buffer into a block made by the
 * private constructor. getPCB and isIBlock then read its control byte.
 */
package com.cyvanor.secommunication.t1;

import com.cyvanor.smartcard.Utils;

import java.security.InvalidParameterException;

public class T1Block {

    private byte[] prologue;
    private byte[] informationField;
    /**
     * This is where the block's data starts within informationField; parse leaves it at 0.
     */
    private int informationFieldOffset;
    private int informationFieldLength;
    private byte[] epilogue;


    private static final int LEN_PROLOGUE = 3;
    private static final int LEN_LRC = 1;
    public static final int MAX_LEN_INFORMATION_FIELD = 254;


    /**
     * Gives parse fixed-size prologue and epilogue arrays to copy into; the public constructors
     * reach it through this().
     */
    private T1Block() {
        prologue = new byte[LEN_PROLOGUE];
        epilogue = new byte[LEN_LRC];
        informationField = new byte[0];
    }

    private static final byte[] NULL_INFORMATION_FIELD = {};

    public T1Block(byte type, int seq, boolean chained, byte[] informationField, int off, int len) {
        this();
        
        // Blocks built by these constructors always carry NAD 0x00.
        prologue[0] = 0x00;

        PCB pcb = new PCB();
        pcb.type = type;
        pcb.sequenceNumber = seq;
        pcb.chained = chained;
        prologue[1] = pcb.encode();

        // LEN keeps only the low eight bits of len, so 16 becomes 0x10.
        prologue[2] = (byte) (len & ((1 << Byte.SIZE) - 1));

        // The caller's array is kept, not copied. Changing it later alters what toBytes sends,
        // while the checksum computed below stays as it was.
        this.informationField = informationField;
        this.informationFieldOffset = off;
        this.informationFieldLength = len;
        this.calcLRC();
    }

    public T1Block(byte type, int seq, boolean chained, byte[] informationField) {
        this(type, seq, chained, informationField, 0, informationField.length);
    }

    public T1Block(byte type, int seq, boolean chained) {
        this(type, seq, chained, NULL_INFORMATION_FIELD);
    }

    public T1Block(byte type, byte[] informationField) {
        this(type, 0, false, informationField);
    }

    public T1Block(byte type, int seq, byte[] informationField) {
        this(type, seq, false, informationField);
    }


    public PCB getPCB() {
        return PCB.decode(prologue[1]);
    }

    public byte[] toBytes() {
        byte[] txBuffer;
        int idx = 0;

        int totalLength = getTotalLength();
        txBuffer = new byte[totalLength];

        System.arraycopy(prologue, 0, txBuffer, idx, prologue.length);

        idx += prologue.length;

        if (informationFieldLength != 0) {
            System.arraycopy(informationField, informationFieldOffset, txBuffer, idx, informationFieldLength);
            idx += informationFieldLength;
        }

        System.arraycopy(epilogue, 0, txBuffer, idx, epilogue.length);

        return txBuffer;

    }


    /**
     * XORs every prologue byte with the used slice of the information field. For example, NAD
     * 0x00, PCB 0x90, LEN 0x00 and no data give an LRC of 0x90.
     */
    private void calcLRC() {
        int i;
        byte lrc = 0;

        for (i = 0; i < prologue.length; i++) {
            lrc ^= prologue[i];
        }

        for (i = 0; i < informationFieldLength; i++) {
            lrc ^= informationField[informationFieldOffset + i];
        }

        this.epilogue[0] = lrc;
    }

    public int getTotalLength() {
        return prologue.length + this.informationFieldLength + epilogue.length;
    }


    /**
     * DATA shows the whole backing array, including any bytes outside the offset and length that
     * toBytes uses.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(String.format("NAD = %02X, ", prologue[0]));
        buffer.append(String.format("PCB = %s, ", Integer.toBinaryString(prologue[1] & 0x000000FF)));
        buffer.append(String.format("LEN = %02X, ", prologue[2]));
        buffer.append(String.format("DATA = %s, ", Utils.bytesToHexString(informationField)));
        buffer.append(String.format("EDC = %s", Utils.bytesToHexString(epilogue)));

        return buffer.toString();
    }

    public byte[] getInformationField() {
        return informationField;
    }


    /**
     * Bytes past the announced data and the checksum are ignored, and the received checksum is
     * stored in the epilogue as read.
     */
    public static T1Block parse(byte[] readBuff) {
        if (readBuff == null || readBuff.length < LEN_PROLOGUE + LEN_LRC) {
            throw new InvalidParameterException("Length must be >= "
                    + (LEN_PROLOGUE + LEN_LRC));
        }

        T1Block block = new T1Block();
        int offset = 0;

        System.arraycopy(readBuff, offset, block.prologue, 0, LEN_PROLOGUE);
        offset += LEN_PROLOGUE;

        // LEN is read unsigned, so 0xFE means 254 data bytes and needs a buffer of at least 258.
        int currentLength = 0xFF & block.prologue[2];

        if (readBuff.length < LEN_PROLOGUE + currentLength + LEN_LRC) {
            throw new InvalidParameterException("Length must be >= "
                    + (LEN_PROLOGUE + currentLength + LEN_LRC));
        }

        block.informationField = new byte[currentLength];
        block.informationFieldLength = currentLength;
        System.arraycopy(readBuff, offset, block.informationField, 0, currentLength);
        offset += currentLength;

        System.arraycopy(readBuff, offset, block.epilogue, 0, LEN_LRC);

        return block;
    }

    /**
     * Bit 7 is clear only for I-blocks, since R-blocks start with bits 10 and S-blocks with 11.
     */
    public boolean isIBlock() {
        return (prologue[1] & PCB.TYPE_R) == 0;
    }
}
