/*
 * Stand-in for the wheel, a BLE device: Robolectric shadows (registered in robolectric.properties)
 * through which a BLE wheel appears to the app. It answers a scan, connects, offers its services,
 * answers reads with the values it holds and keeps what is written, always later, on the main
 * looper, as the device does. Tests and the launcher read and change its state here.
 */
package stubs;

import static com.caltalor.ipsapp.utils.GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG;
import static com.caltalor.ipsapp.utils.GattAttributes.EWHEEL_SERVICE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Wheel {
    public static final String ADDRESS = "5C:F8:21:00:5A:01";
    private static final String[] CHARACTERISTICS = {"9005", "9006", "9007", "900a", "900d", "900e", "900f", "903a", "903c"};

    public static String name;
    /** Characteristic values by their short UUID, such as "900a". */
    public static final Map<String, byte[]> values = new HashMap<>();
    /** Everything written to 900f, and each value written to its upgrade descriptor. */
    public static ByteArrayOutputStream upgrade;
    public static List<byte[]> upgradeDescriptor;
    private static final List<BluetoothGatt> connections = new ArrayList<>();

    /** One plausible S5 wheel, in the layouts that Utils and VehicleInfo read. */
    public static void reset() {
        name = "IPS-S5";
        values.clear();
        values.put("900d", bytes(32).put("S5".getBytes()).position(8).putFloat(518.7f)
                .put("0021A17B00342516".getBytes()).put(new byte[]{1, 0, 3, 0}).array());
        values.put("900a", new byte[]{25});
        values.put("9006", bytes(10).put((byte) 87).putFloat(83.54f).put((byte) 85).putFloat(83.21f).array());
        ByteBuffer cells = bytes(128);
        for (int i = 0; i < 32; i++)
            cells.putFloat(3.9f + i / 100f);
        values.put("9007", cells.array());
        values.put("900e", new byte[]{2, 1, 0, (byte) 205});
        values.put("903c", new byte[]{1, 4, 0, 2, 3, 0, 1, 0, 0, 1, 4, 0, 3});
        values.put("9005", bytes(4).putFloat(1234.5f).array());
        upgrade = new ByteArrayOutputStream();
        upgradeDescriptor = new ArrayList<>();
        connections.clear();
    }

    static {
        reset();
    }

    /** The wheel drops every connection. */
    public static void drop() {
        for (BluetoothGatt gatt : connections)
            gatt.disconnect();
    }

    private static ByteBuffer bytes(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static byte[] read(String key) {
        return key.equals("2a00") ? name.getBytes(StandardCharsets.US_ASCII) : values.get(key);
    }

    private static void write(String key, byte[] value) {
        if (key.equals("900f")) {
            upgrade.write(value, 0, value.length);
            return;
        }
        values.put(key, value);
        if (key.equals("903a"))
            name = new String(value, StandardCharsets.US_ASCII).replace("\0", "");
    }

    private static List<BluetoothGattService> services() {
        int access = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattService wheel = new BluetoothGattService(UUID.fromString(EWHEEL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : CHARACTERISTICS) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c), access, permissions);
            if (c.equals("900f"))
                characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_UPGRADE_CHARACTERISTIC_CONFIG), permissions));
            wheel.addCharacteristic(characteristic);
        }
        BluetoothGattService genericAccess = new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        genericAccess.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a00"), access, permissions));
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(wheel);
        services.add(genericAccess);
        return services;
    }

    @Implements(BluetoothLeScanner.class)
    public static class ShadowScanner extends ShadowBluetoothLeScanner {
        /** Reports the wheel, advertising EWHEEL_SERVICE and its name, to a scan whose filters match it. */
        @Implementation
        protected void startScan(final List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
            super.startScan(filters, settings, callback);
            // Each startScan call yields at most one result. A real scanner instead keeps
            // reporting a device's advertisements for as long as the scan runs.
            later(new Runnable() {
                @Override
                public void run() {
                    byte[] n = name.getBytes(StandardCharsets.US_ASCII);
                    UUID service = UUID.fromString(EWHEEL_SERVICE);
                    ByteBuffer advertisement = bytes(20 + n.length).put((byte) 17).put((byte) 0x07)
                            .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                            .put((byte) (n.length + 1)).put((byte) 0x09).put(n);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -60, 0);
                    boolean matches = filters == null || filters.isEmpty();
                    for (ScanFilter filter : filters == null ? new ArrayList<ScanFilter>() : filters)
                        matches |= filter.matches(result);
                    if (matches && getScanCallbacks().contains(callback))
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected String getName() {
            return ADDRESS.equals(device.getAddress()) ? name : super.getName();
        }

        /** Connects, later, when this device is the wheel. */
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
            if (ADDRESS.equals(device.getAddress())) {
                connections.add(gatt);
                later(new Runnable() {
                    @Override
                    public void run() {
                        gatt.connect();
                    }
                });
            }
            return gatt;
        }
    }

    /** The wheel's side of a connection: each answer comes later, and none once it is closed. */
    @Implements(BluetoothGatt.class)
    public static class ShadowGatt extends ShadowBluetoothGatt {
        private void whileConnected(final Runnable runnable) {
            later(new Runnable() {
                @Override
                public void run() {
                    if (isConnected())
                        runnable.run();
                }
            });
        }

        @Implementation
        protected boolean discoverServices() {
            whileConnected(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothGattService service : services())
                        addDiscoverableService(service);
                    ShadowGatt.super.discoverServices();
                }
            });
            return true;
        }

        @Implementation
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            whileConnected(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(read(characteristic.getUuid().toString().substring(4, 8)));
                    ShadowGatt.super.readCharacteristic(characteristic);
                }
            });
            // This always returns true, even while an earlier read or write is still waiting for
            // its callback, and the same holds for the writes below. Android returns false for
            // such a call until the earlier operation's callback has come.
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            whileConnected(new Runnable() {
                @Override
                public void run() {
                    write(characteristic.getUuid().toString().substring(4, 8), value);
                    ShadowGatt.super.writeCharacteristic(characteristic);
                }
            });
            return true;
        }

        @Implementation
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            final byte[] value = descriptor.getValue();
            whileConnected(new Runnable() {
                @Override
                public void run() {
                    upgradeDescriptor.add(value);
                    ShadowGatt.super.writeDescriptor(descriptor);
                }
            });
            return true;
        }

        @Implementation
        protected void disconnect() {
            // Android's disconnect also cancels a connection attempt still in progress. Here a
            // gatt that is not yet connected ignores the call, so the connect that connectGatt
            // posted still goes through.
            whileConnected(new Runnable() {
                @Override
                public void run() {
                    ShadowGatt.super.disconnect();
                }
            });
        }
    }
}
