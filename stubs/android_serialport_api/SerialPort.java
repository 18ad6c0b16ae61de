package android_serialport_api;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for android_serialport_api's SerialPort, whose native library opens the board's UART.
 * Off the board there is no such port: its streams lead to the TDA8029Reader stand-in instead.
 */
public class SerialPort {

    private final TDA8029Reader mReader;

    /**
     * Ignores device, rate and flags, with which the library opens the UART.
     */
    public SerialPort(File device, int baudrate, int flags) {
        mReader = TDA8029Reader.open();
    }

    /** Gives the reader's answers, blocking like a port until one is there. */
    public InputStream getInputStream() {
        return mReader.in;
    }

    /** Carries what is written to the reader. */
    public OutputStream getOutputStream() {
        return mReader.out;
    }

    public void close() {
    }
}
