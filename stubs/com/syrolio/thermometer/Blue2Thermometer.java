/*
 * STAND-IN, not the device: a Blue2 thermometer is hardware and is not rebuilt here. This plain
 * stand-in plays one on Robolectric's Bluetooth shadows so that the plugin's code can run: it
 * advertises, accepts a GATT connection, offers the services and characteristics that
 * Blue2GattAttributes names, and answers reads with the values it holds, which writes replace.
 */
package com.syrolio.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

public class Blue2Thermometer {

    /** Bluetooth SIG company id kept for tests, used in the advertised manufacturer data. */
    private static final int TEST_COMPANY_ID = 0xFFFF;

    public final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private final BluetoothGattCharacteristic asciiTemperature;

    public Blue2Thermometer(String address, String name, boolean paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (paired) {
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }

        BluetoothGattCharacteristic floatTemperature = characteristic(Blue2GattAttributes.FLOAT_TEMPERATURE, new byte[4]);
        floatTemperature.setValue(725, -1, BluetoothGattCharacteristic.FORMAT_FLOAT, 0);
        asciiTemperature = characteristic(Blue2GattAttributes.ASCII_TEMPERATURE, new byte[0]);
        setProbe("72.5°F");
        services = new BluetoothGattService[] {
            service(Blue2GattAttributes.GENERIC_ACCESS_SERVICE,
                    characteristic(Blue2GattAttributes.DEVICE_NAME, text(name)),
                    characteristic(Blue2GattAttributes.APPEARANCE, new byte[] {0x00, 0x03})),
            service(Blue2GattAttributes.DEVICE_INFORMATION_SERVICE,
                    characteristic(Blue2GattAttributes.MANUFACTURER_NAME, text("Stand-in Instruments")),
                    characteristic(Blue2GattAttributes.MODEL_NUMBER, text("BLUE2-STANDIN")),
                    characteristic(Blue2GattAttributes.SERIAL_NUMBER, text("SN" + address.replace(":", ""))),
                    characteristic(Blue2GattAttributes.FIRMWARE_REVISION, text("1.0.0"))),
            service(Blue2GattAttributes.TEMPERATURE_SERVICE,
                    asciiTemperature,
                    floatTemperature,
                    characteristic(Blue2GattAttributes.MEASUREMENT_SCALE, text("F")),
                    characteristic(Blue2GattAttributes.MEASUREMENT_TIMING, new byte[] {1}),
                    characteristic(Blue2GattAttributes.AUTO_OFF_INTERVAL, new byte[] {10}),
                    characteristic(Blue2GattAttributes.DISCONNECT, new byte[] {0}),
                    characteristic(Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION, text("Probe 1")),
                    characteristic(Blue2GattAttributes.RESET_AUTO_OFF, new byte[] {0}),
                    characteristic(Blue2GattAttributes.FORCE_SLEEP, new byte[] {0}),
                    characteristic(Blue2GattAttributes.SLEEP_TIME, new byte[] {5})),
            service(Blue2GattAttributes.BATTERY_SERVICE,
                    characteristic(Blue2GattAttributes.BATTERY, new byte[] {87}))
        };

        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertise(name);
    }

    /** What the probe sends from now on as its ASCII temperature; "°" goes as the byte 0xB0. */
    public void setProbe(String reading) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : reading.toCharArray()) {
            out.write(c == '°' ? 0xB0 : c);
        }
        asciiTemperature.setValue(out.toByteArray());
    }

    /** One advertisement: the complete local name and manufacturer data, as AD structures. */
    private void advertise(String name) {
        byte[] nameBytes = text(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(5);
        record.write(0xFF);
        record.write(TEST_COMPANY_ID & 0xFF);
        record.write(TEST_COMPANY_ID >> 8);
        record.write(0xB2);
        record.write(0x01);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** A new connection: offer the services, and report the connection as the radio would, later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /**
     * Stands between the link and the plugin's callback, so that BluetoothManager lists the device
     * as connected exactly while the link is up, before the plugin hears of a change.
     */
    private class Link extends BluetoothGattCallback {
        /**
         * Only the four overridden callbacks reach the plugin's callback. Any other event, such as
         * characteristic notifications or descriptor writes, ends in BluetoothGattCallback's empty
         * defaults here. On a real link, Android delivers every event to the callback the app
         * registered.
         */
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            List<BluetoothDevice> connected = manager.getConnectedDevices(BluetoothProfile.GATT);
            ShadowBluetoothManager shadowManager = shadowOf(manager);
            ShadowBluetoothManager.reset();
            for (BluetoothDevice other : connected) {
                if (!other.getAddress().equals(device.getAddress())) {
                    shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, other);
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
