/*
 * Exercises SmartcardReader as an app uses it, against TDA8029Reader under stubs. The jobs covered
 * are open and close, status, power-on, APDUs in T=0 and T=1, parameter setting, raw commands and
 * debug logging. @Before sets the board hardware and opens the reader. @After puts TDA8029Reader's
 * card back, restores auto negotiation and the static debugging flag, then powers off and closes.
 * That cleanup matters because TDA8029Reader keeps one device for the process, so a card left out
 * would make the next test's powerOn fail.
 */
package com.cyvanor.secommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android_serialport_api.SerialPortHelper;
import android_serialport_api.TDA8029Reader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the reader, as an app reaches it, against the reader stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartcardReaderTest {

    /**
     * The same bytes TDA8029Reader gives as ATR, so powerOn must hand them back unchanged.
     */
    private static final byte[] CARD_ATR = { 0x3B, (byte) 0x92, (byte) 0x96, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x12, 0x34, 0x29 };
    private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
    /**
     * The loopback card returns SELECT's bytes after its 5-byte header (3F 00), then 90 00.
     */
    private static final byte[] SELECT_ANSWER = { 0x3F, 0x00, (byte) 0x90, 0x00 };

    private SmartcardReader reader;

    @Before
    public void openReader() {
        ShadowBuild.setHardware("mt6582");
        reader = SmartcardReader.getInstance();
        assertTrue(reader.openReader());
    }

    @After
    public void closeReader() {
        TDA8029Reader.setCardInserted(true);
        reader.setAutoNegotiate(true);
        SmartcardReader.setDebuggingEnabled(false);
        reader.powerOff();
        reader.closeReader();
    }

    /**
     * Passes only if the command throws UnsuccessfulCommandException with a message starting with
     * error. The AssertionError from fail is not caught, and any other exception propagates.
     */
    private static void assertFails(String error, Runnable command) {
        try {
            command.run();
            fail("no " + error);
        } catch (UnsuccessfulCommandException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(error));
        }
    }

    /**
     * Searches only messages logged under SmartcardReader.TAG, matching by prefix;
     * ShadowLog.clear() empties what it sees.
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SmartcardReader.TAG))
            if (item.msg.startsWith(start))
                return true;
        return false;
    }

    @Test
    public void openAndCloseReader() {
        reader.closeReader();
        ShadowBuild.reset();
        // Without the board hardware, SerialPortHelper finds no port (see boardLookup), so opening
        // fails.
        assertFalse(reader.openReader());
        ShadowBuild.setHardware("mt6582");
        assertTrue(reader.openReader());
        assertTrue(reader.isCardPresent());
    }

    @Test
    public void readerInformation() {
        assertEquals(TDA8029Reader.FIRMWARE_VERSION, reader.getFirmwareVersion());
        assertTrue(reader.isCardPresent());
        // The expected statuses match TDA8029Reader's status byte: 1 for a card inserted, plus 2
        // once powered, and 0 with no card.
        assertEquals(1, reader.getReaderStatus());
        reader.powerOn();
        assertEquals(3, reader.getReaderStatus());
        TDA8029Reader.setCardInserted(false);
        assertFalse(reader.isCardPresent());
        assertEquals(0, reader.getReaderStatus());
    }

    @Test
    public void powerOnNegotiatesT1() {
        assertArrayEquals(CARD_ATR, reader.powerOn());
        // getCardParam gives clock, protocol and FiDi in that order, as negotiateClockAndBaudRate
        // checks.
        assertEquals(ALPARProtocol.PARAM_PROTOCOL_T1, reader.getCardParam()[1]);
        reader.powerOff();
        TDA8029Reader.setCardInserted(false);
        // With no card, TDA8029Reader NACKs power-on with 0xC0, which reaches the app as "Card
        // absent".
        assertFails("Card absent", reader::powerOn);
        TDA8029Reader.setCardInserted(true);
        assertArrayEquals(CARD_ATR, reader.powerOn());
    }

    @Test
    public void emvPowerOnSendsNoIFSRequest() {
        reader.powerOn_5V_ISO();
        assertTrue(logged("SEND_T1_IFS_REQUEST"));
        reader.powerOff();
        ShadowLog.clear();
        reader.powerOn_5V_EMV();
        // The EMV power-on still ends in T=1, yet no IFS request may be logged.
        assertEquals(ALPARProtocol.PARAM_PROTOCOL_T1, reader.getCardParam()[1]);
        assertFalse(logged("SEND_T1_IFS_REQUEST"));
    }

    @Test
    public void apdusInT1() {
        reader.powerOn();
        assertArrayEquals(SELECT_ANSWER, reader.sendApdu(SELECT));
        // 605 bytes go out in three chained blocks, and the 602 of the answer come back in three
        byte[] apdu = new byte[605];
        for (int i = 0; i < apdu.length; i++)
            apdu[i] = (byte) i;
        // copyOfRange pads two zero bytes past the end, so setting the next-to-last byte to 0x90
        // leaves the answer ending in 90 00. With 254-byte blocks, 605 = 254+254+97 and 602 =
        // 254+254+94.
        byte[] answer = Arrays.copyOfRange(apdu, 5, apdu.length + 2);
        answer[answer.length - 2] = (byte) 0x90;
        assertArrayEquals(answer, reader.sendApdu(apdu));
        // TDA8029Reader answers an I-block out of sequence with an error R-block, so this SELECT
        // fails unless the sequence numbers stayed in step through the chains.
        assertArrayEquals(SELECT_ANSWER, reader.sendApdu(SELECT));
    }

    @Test
    public void apdusInT0() {
        reader.setAutoNegotiate(false);
        reader.powerOn();
        // Power-on in TDA8029Reader resets the protocol to 0, and nothing negotiates T=1 here.
        assertEquals(ALPARProtocol.PARAM_PROTOCOL_T0, reader.getCardParam()[1]);
        assertArrayEquals(SELECT_ANSWER, reader.sendApdu(SELECT));
    }

    @Test
    public void negotiateClockAndBaudRate() {
        reader.setAutoNegotiate(false);
        reader.powerOn();
        // Sets the protocol to 1 and FiDi to 0x95, which getCardParam must then report alongside
        // the new clock.
        reader.negotiate((byte) 1, (byte) 0x95);
        reader.setClockCard(ALPARProtocol.PARAM_CLOCK_FREQUENCY_3_68MHz);
        assertArrayEquals(new byte[] { ALPARProtocol.PARAM_CLOCK_FREQUENCY_3_68MHz, 1, (byte) 0x95 }, reader.getCardParam());
        reader.setCardBaudRate((byte) 0x13, ALPARProtocol.PARAM_FIDI_CKU);
        assertEquals(0x13, reader.getCardParam()[2]);
        // TDA8029Reader NACKs protocol 2 with 0x31 and leaves its state alone, so the following
        // SELECT still runs in T=1.
        assertFails("Protocol is neither T=0 nor T=1", () -> reader.negotiate((byte) 2, (byte) 0x11));
        assertArrayEquals(SELECT_ANSWER, reader.sendApdu(SELECT));
    }

    @Test
    public void rawCommands() {
        // TDA8029Reader answers this command with its firmware string as data.
        assertEquals(TDA8029Reader.FIRMWARE_VERSION, new String(reader.sendRawCommand(ALPARProtocol.COMMAND_SEND_NUM_MASK, null)));
        // 0x7F has no case in TDA8029Reader and gets the 0x55 NACK.
        assertFails("Unknown command", () -> reader.sendRawCommand((byte) 0x7F, null));
    }

    @Test
    public void ifsSizes() {
        reader.powerOn();
        reader.ifsdRequest(254);
        // 254 is the largest IFS ISO/IEC 7816-3 allows, and both requests must accept it;
        // ifsdRequest must reject 10 with IllegalArgumentException.
        reader.send_T1_IFSRequest(254);
        try {
            reader.ifsdRequest(10);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void debugDumpsOfT1Blocks() {
        reader.powerOn();
        SmartcardReader.setDebuggingEnabled(true);
        reader.sendApdu(SELECT);
        // This expects the block NAD 00, PCB 00 (first I-block, sequence 0) and LEN 07, followed
        // by the SELECT bytes.
        assertTrue(logged("T1 => 00000700A404"));
        assertTrue(logged("T1 <= 00"));
        SmartcardReader.setDebuggingEnabled(false);
        ShadowLog.clear();
        reader.sendApdu(SELECT);
        // With debugging off, no block dumps may appear.
        assertFalse(logged("T1 "));
    }

    @Test
    public void wakeupGetsReaderStatus() {
        ALPARFrame status = ALPARTransport.getIntance().sendWakeupFrame();
        assertEquals(ALPARProtocol.COMMAND_GET_READER_STATUS, status.getCommand());
        // The device answers the lone wake-up byte with status 1: card inserted, not powered.
        assertArrayEquals(new byte[] { 1 }, status.getData());
    }

    @Test
    public void boardLookup() {
        // Hardware "mt6582" maps to this port and library name; after ShadowBuild.reset() both
        // lookups give null.
        assertEquals("/dev/ttyMT1", SerialPortHelper.getSerialPortPath());
        assertEquals("serial_port_fx200", SerialPortHelper.getLocalSerialPortLibrary());
        ShadowBuild.reset();
        assertNull(SerialPortHelper.getSerialPortPath());
        assertNull(SerialPortHelper.getLocalSerialPortLibrary());
    }
}
