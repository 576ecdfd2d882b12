/*
 * Implementers get each call from BLEService's GATT callback, before its next queued operation
 * starts; disconnectPeripheral follows a dropped link.
 */
package com.caltalor.ipsapp.backgroundservices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * What BLEService reports to the screens: the results of reads and writes, and a lost connection.
 */
public interface CharacteristicManagerListener {
    void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor);

    void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor);

    void disconnectPeripheral();
}
