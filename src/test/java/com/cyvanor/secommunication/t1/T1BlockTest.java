/*
 * Checks T1Block's serialisation as NAD, PCB, LEN, information field and XOR checksum. It also
 * checks that parse round-trips it, that parse throws InvalidParameterException when the bytes
 * fall short of LEN plus checksum, and that isIBlock classifies blocks.
 */
package com.cyvanor.secommunication.t1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;

import org.junit.Test;

public class T1BlockTest {

    @Test
    public void toBytesAndParse() {
        byte[] bytes = new T1Block((byte) 0x00, 1, false, new byte[] { 0x01, 0x02, 0x03 }).toBytes();
        // Sequence number 1 sets PCB bit 0x40, and the checksum works out as
        // 0x00^0x40^0x03^0x01^0x02^0x03 = 0x43.
        assertArrayEquals(new byte[] { 0x00, 0x40, 0x03, 0x01, 0x02, 0x03, 0x43 }, bytes);
        T1Block block = T1Block.parse(bytes);
        assertArrayEquals(new byte[] { 0x01, 0x02, 0x03 }, block.getInformationField());
        assertEquals(bytes.length, block.getTotalLength());
        assertArrayEquals(bytes, block.toBytes());
    }

    @Test
    public void parseOfTooFewBytes() {
        // The first block is a header without a checksum; the second declares 5 information bytes
        // but carries only 2.
        byte[][] blocks = { { 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x05, 0x01, 0x00 } };
        for (byte[] bytes : blocks) {
            try {
                T1Block.parse(bytes);
                fail();
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    public void isIBlock() {
        assertTrue(new T1Block((byte) 0x20, 1, true).isIBlock());
        assertFalse(new T1Block((byte) 0x80, 1, false).isIBlock());
        assertFalse(new T1Block((byte) 0xC1, new byte[] { (byte) 0xFE }).isIBlock());
    }
}
