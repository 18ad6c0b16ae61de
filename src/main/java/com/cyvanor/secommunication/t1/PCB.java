/*
 * Converts a T=1 protocol control byte to and from its parts. decode splits one byte into a block
 * type, a sequence number and a chaining flag, and encode packs the type and sequence number back
 * into a byte. The top two bits, read through MASK_TYPE, decide how the rest is read: 10 means an
 * R-block, 11 an S-block, and anything else an I-block. T1Block builds its PCB byte with encode
 * and reads it back with decode.
 */
package com.cyvanor.secommunication.t1;

public class PCB {
    public static final byte TYPE_I_STANDARD_I_BLOCK = (byte) 0x00;
    public static final byte TYPE_I_CHAIN_BIT_SET = (byte) 0x20;
    public byte type;
    public int sequenceNumber;
    public boolean chained;

    
    public static final byte MASK_TYPE = (byte) 0xC0;
    public static final byte MASK_TYPE_I_SEQUENCE_NUMBER = (byte) 0x40;
    public static final byte TYPE_R = (byte) 0x80;
    
    public static final byte TYPE_R_NO_ERRORS = (byte) 0x80;
    public static final byte TYPE_R_EDC_ERROR = (byte) 0x81;
    public static final byte TYPE_R_OTHER_ERRORS = (byte) 0x82;
    public static final byte MASK_TYPE_R_SEQUENCE_NUMBER = (byte) 0x10;

    public static final byte TYPE_S = (byte) 0xC0;
    public static final byte TYPE_S_RESYNCH_REQUEST = TYPE_S;
    public static final byte TYPE_S_RESYNCH_RESPONSE = (byte) 0xE0;
    public static final byte TYPE_S_IFS_REQUEST = (byte) 0xC1;
    public static final byte TYPE_S_IFS_RESPONSE = (byte) 0xE1;
    public static final byte TYPE_S_ABORT_REQUEST = (byte) 0xC2;
    public static final byte TYPE_S_ABORT_RESPONSE = (byte) 0xE2;
    public static final byte TYPE_S_WTX_REQUEST = (byte) 0xC3;
    public static final byte TYPE_S_WTX_RESPONSE = (byte) 0xE3;
    
    public static PCB decode(byte pcb) {
        PCB block = new PCB();
        byte currentType = (byte) (pcb & PCB.MASK_TYPE);

        block.sequenceNumber = 0;
        block.chained = false;

        if (currentType == PCB.TYPE_R) {
            // The R-block sequence number sits in bit 4, so 0x91 gives sequence 1 and type 0x81.
            block.sequenceNumber = (pcb & PCB.MASK_TYPE_R_SEQUENCE_NUMBER) >> 4;
            block.type = (byte) (pcb & ~PCB.MASK_TYPE_R_SEQUENCE_NUMBER);
        } else if (currentType == PCB.TYPE_S) {
            block.type = pcb;
        } else {
            // This branch covers both top-bit patterns 00 and 01, because bit 6 is the I-block
            // sequence bit. chained is set only when the remaining bits equal 0x20 exactly, so
            // 0x60 is chained but 0x61 is not.
            block.sequenceNumber = (pcb & PCB.MASK_TYPE_I_SEQUENCE_NUMBER) >> 6;
            block.type = (byte) (pcb & ~PCB.MASK_TYPE_I_SEQUENCE_NUMBER);

            if (block.type == PCB.TYPE_I_CHAIN_BIT_SET) {
                block.chained = true;
            }
        }

        return block;
    }

    /**
     * The chained field is not read here, so the chain bit reaches the byte only if it is part of
     * type. sequenceNumber is shifted without a mask, so only 0 or 1 stays within its single bit.
     */
    public byte encode() {
        byte currentType;
        byte pcb = 0;

        pcb |= type;
        currentType = (byte) (type & PCB.MASK_TYPE);

        if (currentType == PCB.TYPE_R) {
            pcb |= (sequenceNumber << 4);
        } else if (currentType != PCB.TYPE_S) {
            pcb |= (sequenceNumber << 6);
        } 

        return pcb;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // %s on a byte prints its signed decimal value, so type 0x80 appears as -128.
        buffer.append(String.format("type = %s, ", type));
        buffer.append(String.format("seqNum = %d, ", sequenceNumber));
        buffer.append(String.format("chained = %s", chained));

        return buffer.toString();
    }
}
