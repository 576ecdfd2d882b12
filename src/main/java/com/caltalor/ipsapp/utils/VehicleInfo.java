/*
 * Decodes every field once in the constructor; the value must hold at least 32 bytes, or getFloat
 * and getVersion throw.
 */
package com.caltalor.ipsapp.utils;

import java.nio.charset.StandardCharsets;

/**
 * The vehicle information that characteristic 900d holds, 32 bytes:
 * bytes 0-7 the vehicle type and bytes 12-27 the serial number, ASCII padded with zeros; bytes
 * 8-11 the battery capacity in watt-hours, a float as Utils.getFloat reads it; bytes 28-31 the BLE
 * version, one byte a part. The first four characters of the serial number are the model code.
 */
public class VehicleInfo {
    public String VehicleType;
    public float BattaryWH;
    public String SN;
    public String BLEVersion;

    public VehicleInfo(byte[] value) {
        VehicleType = ascii(value, 0, 8);
        BattaryWH = Utils.getFloat(value, 8);
        SN = ascii(value, 12, 16);
        BLEVersion = Utils.getVersion(value, 28, 4);
    }

    /**
     * Stops at the first zero byte or after count bytes: "S5" padded with six zeros gives "S5",
     * and a 16-character serial with no zero gives all 16.
     */
    private static String ascii(byte[] value, int offset, int count) {
        int end = offset;
        while (end < offset + count && value[end] != 0)
            end++;
        return new String(value, offset, end - offset, StandardCharsets.US_ASCII);
    }
}
