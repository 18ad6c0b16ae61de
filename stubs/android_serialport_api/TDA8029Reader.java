package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the board's TDA8029 smartcard reader and the card in it, reached through SerialPort.
 * It answers each ALPAR frame (ack lenHi lenLo command data... LRC) with a frame of the same
 * command, computed from what it received; a NACK (0xE0) carries one error byte. A lone 0xAA, the
 * wake-up, gets the reader-status frame. One device for the process: the card state stays across
 * close and reopen.
 * The card is a loopback card: its ATR advertises T=1 with TA1, and it answers each APDU with its
 * bytes after the 5-byte header followed by 90 00, through the card command in T=0 and in T=1
 * blocks (NAD PCB LEN INF LRC) through process T=1.
 */
public class TDA8029Reader {

    public static final String FIRMWARE_VERSION = "TDA8029 stand-in 1.0";

    private static final byte[] ATR = { 0x3B, (byte) 0x92, (byte) 0x96, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x12, 0x34, 0x29 };
    private static final byte[] NO_DATA = {};
    private static final int MAX_INFORMATION_FIELD = 254;
    private static final TDA8029Reader DEVICE = new TDA8029Reader();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<Byte> answers = new LinkedBlockingQueue<Byte>();
    private boolean cardInserted = true;
    private boolean powered = false;
    private byte clock = 0x00;
    private byte protocol = 0;
    private byte fiDi = 0x11;

    // T=1 state of the card: the chained APDU so far, its blocks still to send, its own sequence
    // number and the one it expects of the reader's next I-block
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> pendingBlocks = new ArrayDeque<byte[]>();
    private int cardSequenceNumber = 0;
    private int expectedSequenceNumber = 0;

    /** Takes the card out of the reader (false) or puts it back (true). */
    public static void setCardInserted(boolean inserted) {
        synchronized (DEVICE) {
            DEVICE.cardInserted = inserted;
            DEVICE.powered &= inserted;
        }
    }

    static TDA8029Reader open() {
        synchronized (DEVICE) {
            DEVICE.received.reset();
            DEVICE.answers.clear();
        }
        return DEVICE;
    }

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            receive((byte) b);
        }
    };

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                return answers.take() & 0xFF;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            b[off] = (byte) read();
            int count = 1;
            Byte next;
            while (count < len && (next = answers.poll()) != null)
                b[off + count++] = next;
            return count;
        }
    };

    private synchronized void receive(byte b) {
        received.write(b);
        byte[] bytes = received.toByteArray();
        byte[] answer;
        if (bytes.length == 1 && b == (byte) 0xAA)
            answer = answer((byte) 0xAA, NO_DATA);
        else if (bytes.length >= 4 && bytes.length == 5 + ((bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF))
            answer = answer(bytes[3], Arrays.copyOfRange(bytes, 4, bytes.length - 1));
        else
            return;
        received.reset();
        for (byte a : answer)
            answers.add(a);
    }

    private byte[] answer(byte command, byte[] data) {
        switch (command) {
            case 0x0A:
                return ack(command, FIRMWARE_VERSION.getBytes());
            case 0x09:
                return ack(command, new byte[] { (byte) (cardInserted ? 1 : 0) });
            case (byte) 0xAA:
                return ack(command, new byte[] { (byte) ((cardInserted ? 1 : 0) | (powered ? 2 : 0)) });
            case 0x11:
                clock = data[0];
                return ack(command, NO_DATA);
            case 0x0B:
                fiDi = data[0];
                return ack(command, NO_DATA);
            case 0x0C:
                return ack(command, NO_DATA);
            case (byte) 0xA6:
                return ack(command, new byte[] { clock, protocol, fiDi });
            case 0x68:
            case 0x69:
            case 0x6D:
            case 0x6E:
                if (!cardInserted)
                    return nack(command, 0xC0); // Card absent
                powered = true;
                protocol = 0;
                fiDi = 0x11;
                cardSequenceNumber = 0;
                expectedSequenceNumber = 0;
                pendingBlocks.clear();
                apdu.reset();
                return ack(command, ATR);
            case 0x4D:
                powered = false;
                return ack(command, NO_DATA);
            case 0x10:
            case 0x00:
            case 0x01:
                if (!powered)
                    return nack(command, 0x40); // Card Deactivated
                if (command == 0x10) {
                    if (data[0] != 0 && data[0] != 1)
                        return nack(command, 0x31); // Protocol is neither T=0 nor T=1
                    protocol = data[0];
                    fiDi = data[1];
                    return ack(command, NO_DATA);
                }
                // the card command serves T=0 (0x00), process T=1 (0x01) serves T=1
                if (command != protocol)
                    return nack(command, 0x20); // Wrong APDU
                return ack(command, command == 0x00 ? response(data) : processT1(data));
            default:
                return nack(command, 0x55); // Unknown command
        }
    }

    /** The card's answer to one T=1 block. */
    private byte[] processT1(byte[] block) {
        // Neither the block's LRC nor an R-block's sequence number or error bits are checked. An
        // R-block always gets the next queued block, or an error R-block (0x82) when none is
        // queued. Under ISO/IEC 7816-3 a card instead answers a block with a bad checksum with an
        // error R-block, and resends its last block when the reader's R-block reports an error.
        int pcb = block[1] & 0xFF;
        byte[] informationField = Arrays.copyOfRange(block, 3, 3 + (block[2] & 0xFF));
        // S-block request: its response
        if ((pcb & 0xC0) == 0xC0)
            return block(pcb | 0x20, informationField);
        // R-block: the next block of the card's answer
        if ((pcb & 0xC0) == 0x80)
            return pendingBlocks.isEmpty() ? block(0x82, NO_DATA) : pendingBlocks.poll();
        // I-block out of sequence: an R-block with an error
        if ((pcb >> 6 & 1) != expectedSequenceNumber)
            return block(0x82 | expectedSequenceNumber << 4, NO_DATA);
        expectedSequenceNumber ^= 1;

        apdu.write(informationField, 0, informationField.length);
        // chained I-block: an R-block naming the next sequence number
        if ((pcb & 0x20) != 0)
            return block(0x80 | expectedSequenceNumber << 4, NO_DATA);

        byte[] response = response(apdu.toByteArray());
        apdu.reset();
        // Answers are cut into blocks of up to 254 bytes whatever IFSD the reader set with an
        // S(IFS) request. A 602-byte answer becomes 254+254+94. ISO/IEC 7816-3 has a card keep to
        // the IFSD, which is 32 until it is negotiated.
        for (int offset = 0; offset < response.length; offset += MAX_INFORMATION_FIELD) {
            int length = Math.min(MAX_INFORMATION_FIELD, response.length - offset);
            int chained = offset + length < response.length ? 0x20 : 0;
            pendingBlocks.add(block(cardSequenceNumber << 6 | chained, Arrays.copyOfRange(response, offset, offset + length)));
            cardSequenceNumber ^= 1;
        }
        return pendingBlocks.poll();
    }

    /** The loopback card: the APDU's bytes after its 5-byte header, then 90 00. */
    private static byte[] response(byte[] apdu) {
        byte[] response = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length + 2);
        response[response.length - 2] = (byte) 0x90;
        return response;
    }

    private static byte[] block(int pcb, byte[] informationField) {
        return withLRC(new byte[] { 0x00, (byte) pcb, (byte) informationField.length }, informationField);
    }

    private static byte[] ack(byte command, byte[] data) {
        return withLRC(new byte[] { 0x60, (byte) (data.length >> 8), (byte) data.length, command }, data);
    }

    private static byte[] nack(byte command, int errorCode) {
        return withLRC(new byte[] { (byte) 0xE0, 0x00, 0x01, command }, new byte[] { (byte) errorCode });
    }

    /** The header, the data, and the XOR of both. */
    private static byte[] withLRC(byte[] header, byte[] data) {
        byte[] bytes = Arrays.copyOf(header, header.length + data.length + 1);
        System.arraycopy(data, 0, bytes, header.length, data.length);
        for (int i = 0; i < bytes.length - 1; i++)
            bytes[bytes.length - 1] ^= bytes[i];
        return bytes;
    }
}
