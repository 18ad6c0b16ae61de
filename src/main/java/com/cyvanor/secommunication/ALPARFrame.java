/*
 * Holds one ALPAR frame as an ack byte, a command byte and a data array, and converts it to and
 * from the wire layout. That layout is ack, a two-byte big-endian data length, command, data, then
 * one LRC byte. toBytes builds the layout and makes the last byte the XOR of all bytes before it.
 * fromBytes parses the frame at the start of a buffer and returns null when the buffer is too
 * short, the declared length is above the protocol maximum, or the first byte is neither ACK nor
 * NACK.
 */
package com.cyvanor.secommunication;

import com.cyvanor.smartcard.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Used to build an alpar frame ready to send or extract information from an alpar frame received from the alpar device.
 */
public class ALPARFrame {

    /** Ack / nack */
    private byte ack;

    /** Frame command*/
    private byte command;

    /** Frame data */
    private byte[] data;

    /**
     * Constructor d'une frame
     * @param ack
     * @param command
     * @param data
     */
    public ALPARFrame(byte ack, byte command, byte[] data) {
        this.ack = ack;
        this.command = command;

        // A null data argument becomes an empty array, so getDataLength, toBytes and toString
        // never dereference null.
        if (data != null)
            this.data = data;
        else
            this.data = new byte[0];
    }

    public ALPARFrame(byte ack, byte command) {
        this(ack, command, null);
    }

    /**
     * Defaults the ack byte to ALPARProtocol.ACK; ALPARTransport builds its outgoing command
     * frames through this constructor.
     */
    public ALPARFrame(byte command, byte[] data) {
        this(ALPARProtocol.ACK, command, data);
    }

    public ALPARFrame(byte command) {
        this(ALPARProtocol.ACK, command, null);
    }

    public byte getAck() {
        return this.ack;
    }

    public int getDataLength() {
        return this.data.length;
    }

    /**
     * Total wire size: for 3 data bytes it is 3 + 4 header + 1 LRC = 8.
     */
    public int getLength() {
        return this.getDataLength() + ALPARProtocol.LEN_HEADER_SIZE + ALPARProtocol.LEN_LRC;
    }

    public byte getCommand() {
        return this.command;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] toBytes() {
        byte[] frameBytes = new byte[getLength()];

        frameBytes[0] = ack;
        // The data length is written high byte first: 300 bytes gives 0x01 then 0x2C. Only the low
        // 16 bits of the length are kept.
        frameBytes[1] = (byte)((data.length >> 8) & 0xFF);
        frameBytes[2] = (byte)(data.length & 0xFF);
        frameBytes[3] = command;

        if (data.length != 0)
            System.arraycopy(data, 0, frameBytes, ALPARProtocol.LEN_HEADER_SIZE, data.length);

        // The last slot is still zero while the loop runs, so XOR over the whole array equals the
        // XOR of every byte before it. For ack 0x60, length 0x00 0x00 and command 0xAA, the LRC is
        // 0xCA.
        byte lrc = 0;
        for (byte frameByte : frameBytes)
            lrc ^= frameByte;
        frameBytes[frameBytes.length - 1] = lrc;

        return frameBytes;
    }

    /**
     * Only the frame at index 0 is parsed, and bytesLength counts the valid leading bytes. Bytes
     * after the frame are ignored, so a caller can strip getLength() bytes and parse again.
     */
    public static ALPARFrame fromBytes(byte[] bytes, int bytesLength) {
        // check frame length
        if (bytesLength < ALPARProtocol.MIN_FRAME_SIZE)
            return null;

        byte ack = bytes[0];
        
        int length;
        // The mask turns the signed short into 0..65535, so 0xFF 0xFF reads as 65535 rather than
        // -1 and the maximum check below then rejects it.
        length  = ByteBuffer.wrap(bytes, 1, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        byte command = bytes[3];
        
        if (length > ALPARProtocol.MAX_NUM_DATA_CHAR)
            return null;
        
        int frameLength = ALPARProtocol.LEN_HEADER_SIZE + length + ALPARProtocol.LEN_LRC;
        // A header that announces more data than has arrived yields null; ALPARTransport then
        // reads more bytes and retries.
        if (bytesLength < frameLength)
            return null;
        
        // check the ack / nack byte
        if (ack != ALPARProtocol.ACK && ack != ALPARProtocol.NACK) 
            return null;
        
        // create data
        byte[] data = new byte[length];
        System.arraycopy(bytes, ALPARProtocol.LEN_HEADER_SIZE, data,  0, length);
        
        // return the new frame
        return new ALPARFrame(ack, command, data);
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(String.format("ACK = %02X, ", ack));
        sb.append(String.format("LEN = %d, ", this.getDataLength()));
        sb.append(String.format("CMD = %02X, ", command));
        sb.append(String.format("DATA = %s", Utils.bytesToHexString(data)));

        return sb.toString();
    }
}
