/*
 * Checks that ATR parses interface bytes into TA1, the Fi and Di factors and the protocols
 * offered. It also checks that bad input, including null, throws ParseATRException.
 */
package com.cyvanor.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ATRTest {

    @Test
    public void cardATR() {
        // T0 0x92 announces TA1 and TD1 plus 2 historical bytes. TA1 0x96 gives FI 9 → Fi 512 and
        // DI 6 → Di 32. TD1 0x81 and TD2 0x31 name only T=1.
        ATR atr = new ATR(new byte[] { 0x3B, (byte) 0x92, (byte) 0x96, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x12, 0x34, 0x29 });
        assertEquals(Byte.valueOf((byte) 0x96), atr.getTA1());
        assertEquals(512, atr.getFi());
        assertEquals(32, atr.getDi());
        assertTrue(atr.isT1Supported());
        assertFalse(atr.isT0Supported());
    }

    @Test
    public void atrWithoutTA1() {
        // T0 0x02 has no interface bytes, so Fi 372, Di 1 and T=0 are the defaults.
        ATR atr = new ATR(new byte[] { 0x3B, 0x02, 0x14, 0x50 });
        assertNull(atr.getTA1());
        assertEquals(372, atr.getFi());
        assertEquals(1, atr.getDi());
        assertFalse(atr.isT1Supported());
        assertTrue(atr.isT0Supported());
    }

    @Test
    public void badATRs() {
        // 0x3A is not a valid TS. The second ATR announces TA1 and TD1 but ends after TA1.
        byte[][] atrs = { { 0x3A, 0x00 }, { 0x3B, (byte) 0x92, (byte) 0x96 }, null };
        for (byte[] bytes : atrs) {
            try {
                new ATR(bytes);
                fail();
            } catch (ParseATRException expected) {
            }
        }
    }
}
