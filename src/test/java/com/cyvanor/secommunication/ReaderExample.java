/*
 * Runs one reader session in the order an app needs: set the board, open, query, power on, send
 * two APDUs, power off, close. It prints results and asserts nothing.
 */
package com.cyvanor.secommunication;

import com.cyvanor.smartcard.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * What an app does with the reader, run under Robolectric against the stand-in of stubs/:
 * mvn -B test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() {
        // Must come before openReader. SmartcardReaderTest shows openReader returning false after
        // ShadowBuild.reset().
        ShadowBuild.setHardware("mt6582");
        SmartcardReader reader = SmartcardReader.getInstance();
        System.out.println("Open reader: " + reader.openReader());
        System.out.println("Firmware: " + reader.getFirmwareVersion());
        System.out.println("Card present: " + reader.isCardPresent());
        System.out.println("ATR: " + Utils.bytesToHexString(reader.powerOn()));
        // The TDA8029Reader loopback card answers with the 5 bytes after the header plus 90 00, so
        // this prints "A0000000039000".
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03 };
        System.out.println("SELECT answer: " + Utils.bytesToHexString(reader.sendApdu(select)));
        // Only 0x12 0x34 follow the header, so the answer printed is "12349000".
        byte[] getData = { (byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x7F, 0x02, 0x12, 0x34 };
        System.out.println("GET DATA answer: " + Utils.bytesToHexString(reader.sendApdu(getData)));
        reader.powerOff();
        reader.closeReader();
    }
}
