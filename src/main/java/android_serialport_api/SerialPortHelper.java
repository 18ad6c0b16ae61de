/*
 * Looks up the device's Build.HARDWARE value in a fixed table and returns the serial device path
 * or the second string paired with it. Both getters return null on hardware that is not in the
 * table.
 */
package android_serialport_api;

import android.os.Build;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class SerialPortHelper {
    
    /**
     * Each key is a Build.HARDWARE value. The pair's first element is a device node path, and its
     * second is the value that getLocalSerialPortLibrary returns.
     */
    private static Map<String,Pair<String,String>> hardwareSerialPortMap;
    
    static {
        hardwareSerialPortMap = new HashMap<String, Pair<String,String>>();
        
        // add all the known hardware serial port
        hardwareSerialPortMap.put("mt6575", new Pair<String, String>("/dev/ttyMT3", "serial_port_fx100"));
        hardwareSerialPortMap.put("mt6572", new Pair<String, String>("/dev/ttyMT0", "serial_port_fx110"));
        hardwareSerialPortMap.put("mt6582", new Pair<String, String>("/dev/ttyMT1", "serial_port_fx200"));
    }
    
    public static String getLocalSerialPortLibrary() {
        // The match is an exact HashMap key lookup, so any hardware string other than the three
        // listed keys yields null.
        Pair<String,String> serialPortInfo = hardwareSerialPortMap.get(Build.HARDWARE);
        return serialPortInfo == null ? null : serialPortInfo.second;
    }
    
    public static String getSerialPortPath() {
        Pair<String,String> serialPortInfo = hardwareSerialPortMap.get(Build.HARDWARE);
        return serialPortInfo == null ? null : serialPortInfo.first;
    }
}
