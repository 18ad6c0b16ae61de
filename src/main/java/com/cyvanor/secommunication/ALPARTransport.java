/*
 * Owns the serial link to the card reader through one lazily created instance. openReader resolves
 * the device path through SerialPortHelper and opens the port. sendReceiveFrame and
 * sendWakeupFrame write bytes, then receiveFrame blocks until it can parse an acceptable
 * ALPARFrame, and closeReader releases the streams and the port. Received bytes collect in a
 * parsing buffer that persists between calls, so bytes left after one answer are parsed at the
 * start of the next receive. openReader must succeed before any send, because the streams are only
 * assigned there.
 */
package com.cyvanor.secommunication;

import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortHelper;

import com.cyvanor.smartcard.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ALPARTransport {
    private static final String TAG = "ALPARTransport";
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Holds received bytes that have not yet been consumed as frames. frameParsingBufferOffset
     * counts the valid bytes at its start, and the contents carry over from one call to the next.
     */
    private byte[] frameParsingBuffer= new byte[ALPARProtocol.MAX_FRAME_SIZE];
    /**
     * Scratch buffer for each raw read before its bytes are appended to the parsing buffer.
     */
    private byte[] dataBuffer= new byte[ALPARProtocol.MAX_FRAME_SIZE];
    private int frameParsingBufferOffset = 0;

    private static ALPARTransport instance;
    private static final boolean DEBUG = false;

    private ALPARTransport() {}

    /**
     * Method which return the instance of the ALPARTransport.
     * @return ALPARTransport
     */
    public static ALPARTransport getIntance() {
        // Created on first call; every caller then shares the same streams and buffers.
        if (instance == null)
            instance = new ALPARTransport();

        return instance;
    }
    
    /**
     * Open serial port line to the smartcard reader.
     * @param baudrate
     * @return true if the serial port was opened
     */
    public boolean openReader(int baudrate) {
        
        Log.d(TAG, "openReader: baudrate = " + baudrate);
        
        // get the smartcard reader serial port for the hardware
        String smartcardReaderSerialPortPath = SerialPortHelper.getSerialPortPath();
        // Null when Build.HARDWARE is not a key in SerialPortHelper's table, so the port is not
        // opened on such hardware.
        if (smartcardReaderSerialPortPath == null) {
            Log.e(TAG, "No smartcard reader serial port configured, is it a Cyvanor device?");
            return false;
        }
        
        try {
            mSerialPort = new SerialPort(new File(smartcardReaderSerialPortPath), baudrate, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            return true;
        }
        catch (Exception e) {
            // Any exception while opening, including one from a stream getter, is logged and
            // reported as false.
            Log.e(TAG,e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Close serial port line to the smartcard reader.
     */
    public void closeReader() {
        Log.d(TAG, "closeReader");
        // Close errors on the streams are swallowed so the port itself still gets closed. The
        // fields keep their references afterwards.
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
            }
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
        }
        if (mSerialPort != null) {
            mSerialPort.close();
        }
    }
    
    public ALPARFrame sendWakeupFrame() {
        try {
            // Writes one raw byte, the reader-status command code, with no ALPAR header or LRC.
            byte[] commandFrameBytes = new byte[1];
            commandFrameBytes[0] = ALPARProtocol.COMMAND_GET_READER_STATUS;
            if (SmartcardReader.DEBUG)
                Log.d(TAG, " => " + Utils.bytesToHexString(commandFrameBytes));
            long start, finish;
            start = System.currentTimeMillis();
            mOutputStream.write(commandFrameBytes);

            // without a command frame, the first valid frame received is returned
            ALPARFrame answerFrame = receiveFrame(null);
            finish = System.currentTimeMillis();
            // receiveFrame only returns with a frame. This toBytes call only rebuilds bytes for
            // the log, so its LRC is recomputed rather than the byte that was received.
            byte[] answerFrameBytes = answerFrame.toBytes();
            if (SmartcardReader.DEBUG)
                Log.d(TAG, " <= " + Utils.bytesToHexString(answerFrameBytes));
            
            // The round-trip time is logged on every call, whatever the DEBUG setting.
            Log.d(TAG, "Time = " + (finish-start));
            
            return answerFrame;
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public ALPARFrame sendReceiveFrame(byte command) {
        return sendReceiveFrame(command, null);
    }

    public ALPARFrame sendReceiveFrame(byte command, byte[] data) {
        return sendReceiveFrame(new ALPARFrame(command, data));
    }

    public ALPARFrame sendReceiveFrame(ALPARFrame commandFrame) {
        // Returns null when building, writing or reading throws. There is no timeout: the wait
        // ends only when a matching frame arrives.
        try {
            byte[] commandFrameBytes = commandFrame.toBytes();
            if (SmartcardReader.DEBUG)
                Log.d(TAG, " => " + Utils.bytesToHexString(commandFrameBytes));
            long start, finish;
            start = System.currentTimeMillis();
            mOutputStream.write(commandFrameBytes);
            ALPARFrame answerFrame = receiveFrame(commandFrame);
            finish = System.currentTimeMillis();
            byte[] answerFrameBytes = answerFrame.toBytes();
            if (SmartcardReader.DEBUG)
                Log.d(TAG, " <= " + Utils.bytesToHexString(answerFrameBytes));
            
            Log.d(TAG, "Time = " + (finish-start));
            
            return answerFrame;
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
    
    /**
     * Reads and appends bytes until the parsing buffer starts with a frame that matches
     * commandFrame. It returns that frame after removing it from the buffer, and any bytes after
     * it stay for the next call.
     */
    private ALPARFrame receiveFrame(ALPARFrame commandFrame) throws IOException {
        
        while (true) {
            
            int size;
            
            DEBUG("read ... ");
            // A read may deliver part of a frame or pieces of several frames, so bytes are
            // gathered across iterations.
            size = mInputStream.read(dataBuffer);
            
            // A count of zero or -1 is not treated as an error; the read is simply repeated.
            if (size <= 0)
                continue;
            
            // keep the most recent data if the parsing buffer would overflow
            int overflow = frameParsingBufferOffset + size - frameParsingBuffer.length;
            if (overflow > 0) {
                System.arraycopy(frameParsingBuffer, overflow, frameParsingBuffer, 0, frameParsingBufferOffset - overflow);
                frameParsingBufferOffset -= overflow;
            }
            
            // copy the new data
            System.arraycopy(dataBuffer, 0, frameParsingBuffer, frameParsingBufferOffset, size);
            frameParsingBufferOffset += size;
            
            DEBUG("frameParsingBufferOffset = " + frameParsingBufferOffset);
            
            // try to extract a frame
            ALPARFrame frame;
            // Loops so that several complete frames from one read are all consumed. It stops when
            // fromBytes returns null because the bytes at the front do not yet form a complete
            // valid frame.
            while ((frame = ALPARFrame.fromBytes(frameParsingBuffer, frameParsingBufferOffset)) != null) {
                // remove frame from parsing buff
                int frameLength = frame.getLength();
                // Shifts the leftover bytes to index 0. For example, 12 bytes buffered with an
                // 8-byte frame leaves 4 bytes moved to the start.
                if (frameParsingBufferOffset > frameLength) {
                    System.arraycopy(frameParsingBuffer, frameLength, frameParsingBuffer, 0, frameParsingBufferOffset - frameLength);
                    frameParsingBufferOffset -= frameLength;
                }
                else {
                    frameParsingBufferOffset = 0;
                }
                
                byte frameCommand = frame.getCommand();
                // Accepts any reader-status frame, any frame when no command was sent, or a frame
                // whose command byte equals the request's. Any other frame has already been
                // removed from the buffer and is dropped.
                if (frameCommand == ALPARProtocol.COMMAND_GET_READER_STATUS || commandFrame == null ||
                    (commandFrame != null && frameCommand == commandFrame.getCommand())) {
                    return frame;
                }
                
                // unexpected frame: it is not given to the caller
                if (SmartcardReader.DEBUG)
                    Log.d(TAG, " <= " + Utils.bytesToHexString(frame.toBytes()));
                
                // and loop again
            }
        }
    }
    
    /**
     * Logs only when this module's BuildConfig.DEBUG is true; the generated class sets it to
     * false, so these messages are off.
     */
    private void DEBUG(String message) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, message);
    }
}
