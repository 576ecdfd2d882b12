/*
 * Keeps one GATT link and a queue of operations in static state for the whole process. connect
 * recalls or scans for the wheel and calls connectGatt; the callback then asks for service
 * discovery, and onServicesDiscovered sets ready and starts the queue. Each result callback tells
 * the listeners and then calls done, which clears busy and starts the next waiting operation, so
 * whatever a listener queues runs after what already waits. gatt, ready, busy and queue change
 * only under the class lock. disconnect resets all of it, and nothing queued runs until a later
 * connect reaches discovery.
 */
package com.caltalor.ipsapp.backgroundservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelUuid;

import com.caltalor.ipsapp.utils.GattAttributes;

import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one link to the wheel. Reads and writes wait in a queue until the services are
 * discovered and then run one at a time, as Android's GATT takes them; each result goes to every
 * registered listener before the next operation starts. Any thread may queue operations.
 */
public class BLEService {
    /**
     * Copy-on-write, so the callbacks can loop over it while screens register or unregister; each
     * loop sees a snapshot, so a listener removed mid-loop may still get that one call.
     */
    private static final CopyOnWriteArrayList<CharacteristicManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the class lock; operations leave it in the order queued.
     */
    private static final LinkedList<Operation> queue = new LinkedList<>();
    private static BluetoothGatt gatt;
    /**
     * True from service discovery until a disconnect; operations start only while it holds.
     */
    private static boolean ready;
    /**
     * True while a started operation waits for its GATT callback; done() and a disconnect clear
     * it.
     */
    private static boolean busy;

    /**
     * Connects to the wheel saved in the preferences "BLE_Device" under "DeviceAddress", or, when
     * none is saved, scans for one that advertises EWHEEL_SERVICE, saves it and connects to it.
     */
    public static void connect(Context context) {
        // From here on only the application context is used, so nothing kept here refers to the
        // calling activity.
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = app.getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String address = prefs.getString("DeviceAddress", "");
        if (!address.isEmpty()) {
            connectGatt(app, adapter.getRemoteDevice(address));
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(GattAttributes.EWHEEL_SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), new ScanCallback() {
            private boolean found;

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // found makes any later result from this same scan return early, so the wheel is
                // never saved or connected twice.
                if (found)
                    return;
                found = true;
                scanner.stopScan(this);
                BluetoothDevice device = result.getDevice();
                // commit writes synchronously, so the address is saved before connecting and the
                // next connect skips the scan.
                prefs.edit().putString("DeviceAddress", device.getAddress())
                        .putString("DeviceName", device.getName()).commit();
                connectGatt(app, device);
            }
        });
    }

    /**
     * autoConnect false asks for a direct connection; synchronized so next() sees the new gatt
     * under the same lock.
     */
    private static synchronized void connectGatt(Context context, BluetoothDevice device) {
        gatt = device.connectGatt(context, false, callback);
    }

    /** Ends the link and drops what waits, so that a restarted activity can connect again. */
    public static synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Cleared so a later connect starts with nothing counted as running and no stale
        // operations to replay.
        ready = false;
        busy = false;
        queue.clear();
    }

    public static void registerCharacteristicListener(CharacteristicManagerListener listener) {
        // addIfAbsent keeps a listener registered twice from getting each result twice.
        listeners.addIfAbsent(listener);
    }

    public static void unregisterCharacteristicListener(CharacteristicManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops only what waits; an operation already started still reports its result.
     */
    public static synchronized void clearQueue() {
        queue.clear();
    }

    public static void readCharacteristic(String service, String characteristic) {
        enqueue(new Operation(service, characteristic, null, null));
    }

    public static void writeCharacteristic(String service, String characteristic, byte[] value) {
        enqueue(new Operation(service, characteristic, null, value));
    }

    public static void writeCharacteristic(String service, String characteristic, byte value) {
        writeCharacteristic(service, characteristic, new byte[]{value});
    }

    public static void writeDescriptor(String service, String characteristic, String descriptor, byte[] value) {
        enqueue(new Operation(service, characteristic, descriptor, value));
    }

    /**
     * next() runs at once: the operation starts now if the link is ready and idle, and otherwise
     * waits.
     */
    private static synchronized void enqueue(Operation operation) {
        queue.add(operation);
        next();
    }

    /**
     * Runs after the listeners have had the result, so the next operation can't change a value
     * before they read it.
     */
    private static synchronized void done() {
        busy = false;
        next();
    }

    /** Starts waiting operations until one is under way; one that can't start is dropped. */
    private static synchronized void next() {
        // A false from start leaves busy false and the loop takes the next one: with a read of a
        // characteristic the wheel lacks followed by a write, the read is dropped and the write
        // starts.
        while (ready && !busy && !queue.isEmpty())
            busy = queue.poll().start(gatt);
    }

    private static final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // ready waits for discovery, because getService finds nothing until services are
            // discovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The queue is kept; what waits runs once a later discovery sets ready again.
                synchronized (BLEService.class) {
                    ready = false;
                    busy = false;
                }
                // Outside the lock, like the result callbacks, so no listener ever runs while the
                // class lock is held.
                for (CharacteristicManagerListener listener : listeners)
                    listener.disconnectPeripheral();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (BLEService.class) {
                ready = true;
            }
            next();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The characteristic passed here carries the value just read, for listeners to take
            // with getValue().
            for (CharacteristicManagerListener listener : listeners)
                listener.didUpdateValueForCharacteristic(characteristic);
            done();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            for (CharacteristicManagerListener listener : listeners)
                listener.didWriteValueForCharacteristic(characteristic);
            done();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            for (CharacteristicManagerListener listener : listeners)
                listener.didWriteValueForDescriptor(descriptor);
            done();
        }
    };

    /** A read (value null), a characteristic write, or a descriptor write. */
    private static class Operation {
        final String service;
        final String characteristic;
        final String descriptor;
        final byte[] value;

        Operation(String service, String characteristic, String descriptor, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        /**
         * True only when GATT took the request, so a callback will follow and busy must stay set;
         * false for a missing service, characteristic or descriptor or a refused request. A
         * malformed UUID string makes UUID.fromString throw, out through next() to whoever queued.
         */
        boolean start(BluetoothGatt gatt) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
            if (c == null)
                return false;
            if (descriptor != null) {
                BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString(descriptor));
                // Short-circuits: nothing is written when the descriptor is missing or setValue
                // fails.
                return d != null && d.setValue(value) && gatt.writeDescriptor(d);
            }
            if (value == null)
                return gatt.readCharacteristic(c);
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        }
    }
}
