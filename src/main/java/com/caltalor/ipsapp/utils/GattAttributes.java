package com.caltalor.ipsapp.utils;

/**
 * UUIDs of the wheel's GATT services, characteristics and descriptors, in the lower-case form of
 * UUID.toString().
 */
public class GattAttributes {
    /** The wheel's own service, holding the 0000900x and 0000903x characteristics. */
    public static final String EWHEEL_SERVICE = "00009000-0000-1000-8000-00805f9b34fb";
    /** Device name of the Generic Access service (0x1800). */
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    /** Descriptor of 900f that starts (0x00, program) and ends (0x01, checksum) a BMS upgrade. */
    public static final String CLIENT_UPGRADE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
