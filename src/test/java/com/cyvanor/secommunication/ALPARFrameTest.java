/*
 * Checks ALPARFrame's byte layout: ack byte, a two-byte big-endian length, the command, the data
 * and a last byte that is the XOR of all bytes before it. It also checks that fromBytes gives null
 * for short or malformed input.
 */
package com.cyvanor.secommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ALPARFrameTest {

    @Test
    public void toBytes() {
        // The LRC works out as 0x60^0x00^0x00^0xAA = 0xCA, and in the second frame as
        // 0x60^0x02^0x10^0x01^0x11 = 0x62.
        assertArrayEquals(new byte[] { 0x60, 0x00, 0x00, (byte) 0xAA, (byte) 0xCA }, new ALPARFrame((byte) 0xAA).toBytes());
        byte[] bytes = new ALPARFrame((byte) 0x10, new byte[] { 0x01, 0x11 }).toBytes();
        assertArrayEquals(new byte[] { 0x60, 0x00, 0x02, 0x10, 0x01, 0x11, 0x62 }, bytes);
    }

    @Test
    public void fromBytes() {
        byte[] data = new byte[300];
        data[299] = 0x7F;
        byte[] bytes = new ALPARFrame((byte) 0xE0, (byte) 0x01, data).toBytes();
        // A length of 300 splits into 0x01 and 0x2C.
        assertEquals(0x01, bytes[1]);
        assertEquals(0x2C, bytes[2]);
        ALPARFrame frame = ALPARFrame.fromBytes(bytes, bytes.length);
        assertEquals((byte) 0xE0, frame.getAck());
        assertEquals(0x01, frame.getCommand());
        assertArrayEquals(data, frame.getData());

        assertNull(ALPARFrame.fromBytes(bytes, bytes.length - 1));
        // This frame declares 0x01FB = 507 data bytes but is only 5 bytes long.
        assertNull(ALPARFrame.fromBytes(new byte[] { 0x60, 0x01, (byte) 0xFB, 0x00, 0x00 }, 5));
        // Its LRC fits (0x61^0x0A = 0x6B), so only the 0x61 ack byte can make it null.
        assertNull(ALPARFrame.fromBytes(new byte[] { 0x61, 0x00, 0x00, 0x0A, 0x6B }, 5));
    }
}
