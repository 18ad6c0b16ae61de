/*
 * JUnit 3 checks that PCB.decode splits I-block control bytes into sequence, type and chaining,
 * and that encode places the R-block sequence bit.
 */
package com.cyvanor.secommunication.t1;

import junit.framework.TestCase;

public class PCBTest extends TestCase {
	
	public void testDecode() {
		PCB pcb = PCB.decode((byte) 0x40);
		assertEquals(false, pcb.chained);
		assertEquals(1, pcb.sequenceNumber);
		assertEquals((byte) 0x00, pcb.type);
		
		// 0x60 is an I-block with sequence 1 and the chain bit set, so type keeps 0x20.
		pcb = PCB.decode((byte) 0x60);
		assertEquals(true, pcb.chained);
		assertEquals(1, pcb.sequenceNumber);
		assertEquals((byte) 0x20, pcb.type);
	}

	public void testEncode() {
		
		PCB pcb = new PCB();
		
		// Each R-block type gains bit 4 for sequence 1, so 0x80 encodes as 0x90.
		pcb.type = (byte) 0x80;
		pcb.chained = false;
		pcb.sequenceNumber = 1;
		byte pcbEnc1 = pcb.encode();
		assertEquals((byte)0x90, pcbEnc1);

		pcb.type = (byte) 0x81;
		pcb.chained = false;
		pcb.sequenceNumber = 1;
		pcbEnc1 = pcb.encode();
		assertEquals((byte)0x91, pcbEnc1);
		
		pcb.type = (byte) 0x82;
		pcb.chained = false;
		pcb.sequenceNumber = 1;
		pcbEnc1 = pcb.encode();
		assertEquals((byte)0x92, pcbEnc1);
	}
}
