/*
 * Maps GATT service and characteristic UUID strings to Blue2GattCharacteristic records that hold a
 * readable name and, once set, the live characteristic and a callback context. The static block
 * registers one record per known UUID when the class loads. Lookups return that record or a
 * caller-supplied default, and the setCharacteristic and setCordovaCallback methods change the
 * registered record in place. The map is static and holds one record per UUID, so a later call for
 * a UUID overwrites what an earlier call stored, whichever device it came from.
 */
package com.syrolio.thermometer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;

public class Blue2GattAttributes {
    public static final String TAG = "Blue2GattAttributes";

    /**
     * Keys are compared as exact, case-sensitive strings, so callers must pass the lowercase form,
     * as java.util.UUID.toString() produces.
     */
    private static final HashMap<String, Blue2GattCharacteristic> attributes = new HashMap<>();

    /**
     * Bluetooth LE - GATT Services (SERVICE)
     */
    public static final String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    /**
     * Values of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit Bluetooth UUIDs written
     * out in full on the standard Bluetooth base UUID.
     */
    public static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * A full 128-bit value that is not on the Bluetooth base UUID. The characteristics listed
     * under the temperature heading use the same kind of value.
     */
    public static final String TEMPERATURE_SERVICE = "f2b32c77-ea68-464b-9cd7-a22cbffb98bd";
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";

    /**
     * Bluetooth LE -  GATT Generic Access Service (CHARACTERISTICS)
     */
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";

    /**
     * Bluetooth LE -  GATT Device Information Service (CHARACTERISTICS)
     */
    public static final String MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * Not registered in the map below, so nameLookup returns the caller's default for it and the
     * setter methods cannot be used with it.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Bluetooth Temperature Service
     */
    public static final String ASCII_TEMPERATURE = "78544003-4394-4fc2-8cfd-be6a00aa701b";
    public static final String FLOAT_TEMPERATURE = "fe50b198-5137-4b83-a266-6181e088d395";
    public static final String AUTO_OFF_INTERVAL = "7d53f0b7-33aa-4939-98c6-39fcd1fa9b06";
    public static final String DISCONNECT = "c717cbae-241c-4856-9829-a26351bae626";
    public static final String CUSTOM_PROBE_DESCRIPTION = "aa40faaa-8674-4b6f-8bda-f1d2a05fc081";
    public static final String RESET_AUTO_OFF = "67586205-9cde-4b5c-a565-57197e3b7319";
    public static final String FORCE_SLEEP = "00eac458-637e-4055-8860-37733af65548";
    public static final String SLEEP_TIME = "fb441c3a-87fc-477d-9f53-7f1c53f0bb03";
    public static final String MEASUREMENT_SCALE = "28ef0770-3640-4565-a99b-d07cf6a9103f";
    public static final String MEASUREMENT_TIMING = "4134a840-cbfa-455a-a3a9-6b78cc64dc72";

    /**
     * Registered below along with the temperature characteristics, although its value has the
     * 16-bit base UUID form.
     */
    public static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";

    static {
        // Services.
        attributes.put(GENERIC_ACCESS_SERVICE, createBlue2CharacteristicObject("Generic Access Service"));
        // Each record starts with only a name; its characteristic and callback context stay null
        // until a setter fills them.
        attributes.put(DEVICE_INFORMATION_SERVICE, createBlue2CharacteristicObject("Device Information Service"));
        attributes.put(TEMPERATURE_SERVICE, createBlue2CharacteristicObject("Temperature Service"));
        attributes.put(BATTERY_SERVICE, createBlue2CharacteristicObject("Battery Service"));

        // Generic Access Service Characteristics.
        attributes.put(DEVICE_NAME, createBlue2CharacteristicObject("Device Name"));
        attributes.put(APPEARANCE, createBlue2CharacteristicObject("Appearance"));

        // Device Information Services Characteristics.
        attributes.put(MANUFACTURER_NAME, createBlue2CharacteristicObject("Manufacturer Name"));
        attributes.put(MODEL_NUMBER, createBlue2CharacteristicObject("Model Number"));
        attributes.put(SERIAL_NUMBER, createBlue2CharacteristicObject("Serial Number"));
        attributes.put(FIRMWARE_REVISION, createBlue2CharacteristicObject("Firmware Revision"));



        // Temperature Services Characteristics.
        attributes.put(ASCII_TEMPERATURE, createBlue2CharacteristicObject("ASCII Temperature"));
        attributes.put(FLOAT_TEMPERATURE, createBlue2CharacteristicObject("Float Temperature"));
        attributes.put(MEASUREMENT_SCALE, createBlue2CharacteristicObject("Measurement Scale"));
        attributes.put(MEASUREMENT_TIMING, createBlue2CharacteristicObject("Measurement Timing"));
        attributes.put(AUTO_OFF_INTERVAL, createBlue2CharacteristicObject("Auto Off Interval"));
        attributes.put(DISCONNECT, createBlue2CharacteristicObject("Disconnect"));
        attributes.put(CUSTOM_PROBE_DESCRIPTION, createBlue2CharacteristicObject("Custom Probe Description"));
        attributes.put(RESET_AUTO_OFF, createBlue2CharacteristicObject("Reset Auto Off"));
        attributes.put(FORCE_SLEEP, createBlue2CharacteristicObject("Force Sleep "));
        attributes.put(SLEEP_TIME, createBlue2CharacteristicObject("Sleep Time"));
        attributes.put(BATTERY, createBlue2CharacteristicObject("Battery"));





    }

    /**
     * Example: nameLookup(BATTERY, "Unknown") gives "Battery", while an unregistered UUID gives
     * "Unknown". The default is returned only when the UUID has no record, never because a
     * record's fields are null.
     */
    public static String nameLookup(String uuid, String defaultName) {
        Blue2GattCharacteristic blue2GattCharacteristic = characteristicLookup(uuid, null);
        return blue2GattCharacteristic != null ? blue2GattCharacteristic.getCharacteristicName() : defaultName;
    }

    /**
     * Returns the shared record itself, so changing it through its setters changes what every
     * later lookup sees.
     */
    public static Blue2GattCharacteristic characteristicLookup(String uuid, Blue2GattCharacteristic defaultCharacteristic){
        Blue2GattCharacteristic blue2GattCharacteristic = attributes.get(uuid);
        return blue2GattCharacteristic!=null? blue2GattCharacteristic : defaultCharacteristic;
    }

    /**
     * Shorthand that passes null for both the characteristic and the callback context; the static
     * block uses it to build name-only records.
     */
    public static Blue2GattCharacteristic createBlue2CharacteristicObject(String characteristicName){
        return createBlue2CharacteristicObject(characteristicName, null);
    }

    /**
     * Leaves the callback context null.
     */
    public static Blue2GattCharacteristic createBlue2CharacteristicObject(String characteristicName, BluetoothGattCharacteristic characteristic){
        return createBlue2CharacteristicObject(characteristicName, characteristic, null);
    }

    /**
     * Builds a new record and does not touch the map; only the static block and put calls add
     * entries.
     */
    public static Blue2GattCharacteristic createBlue2CharacteristicObject(String characteristicName, BluetoothGattCharacteristic characteristic, CallbackContext callbackContext){
        return new Blue2GattCharacteristic(characteristicName, characteristic, callbackContext);
    }

    /**
     * The uuid must already be registered in the static block. Otherwise get returns null and the
     * logging call on the next step throws NullPointerException before anything is stored.
     */
    public static void setCharacteristic(String uuid, BluetoothGattCharacteristic characteristic){

        Log.v(TAG, "Set Characteristic uuid:" + uuid);
        Blue2GattCharacteristic blue2GattCharacteristic = attributes.get(uuid);

        // Fills in the live characteristic while keeping the registered name and any callback
        // context already set.
        Log.v(TAG, "Set Characteristic uuid:" + uuid + ", Saved UUID Name:" + blue2GattCharacteristic.getCharacteristicName());
        blue2GattCharacteristic.setCharacteristic(characteristic);

        attributes.put(uuid, blue2GattCharacteristic);
    }

    /**
     * Same precondition as the two-argument form: an unregistered uuid throws
     * NullPointerException, here at the first setter call. It sets both fields, and null arguments
     * clear them.
     */
    public static void setCharacteristic(String uuid, BluetoothGattCharacteristic characteristic, CallbackContext callbackContext){
        Blue2GattCharacteristic blue2GattCharacteristic = attributes.get(uuid);

        blue2GattCharacteristic.setCharacteristic(characteristic);
        blue2GattCharacteristic.setCallbackContext(callbackContext);

        attributes.put(uuid, blue2GattCharacteristic);

    }

    /**
     * Leaves the stored characteristic as it is and changes only the callback context; an
     * unregistered uuid throws NullPointerException.
     */
    public static void setCordovaCallback(String uuid, CallbackContext callbackContext){
        Blue2GattCharacteristic blue2GattCharacteristic = attributes.get(uuid);

        blue2GattCharacteristic.setCallbackContext(callbackContext);

        attributes.put(uuid, blue2GattCharacteristic);
    }


}
