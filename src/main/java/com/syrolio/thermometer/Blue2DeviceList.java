/*
 * Keeps a list of Blue2Device entries in which each address appears at most once, and lets callers
 * attach connection objects to an entry by address. Both add overloads first call get(address) and
 * skip any address already present. Each update* method walks the list in order, sets one field on
 * the first device whose address equals the argument, and returns that device, or null when
 * nothing matches. The list is held in a static field, so every instance reads and writes the same
 * list, and each new instance replaces it with an empty one.
 */
package com.syrolio.thermometer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;

import com.syrolio.thermometer.cooper_atkins_thermometer.Blue2SerialOutputManager;

public class Blue2DeviceList {

    private final String TAG = "Blue2DeviceList";

    /**
     * Static, so it is shared by all instances, and any instance's clear or remove affects every
     * other instance.
     */
    private static ArrayList<Blue2Device> deviceList;

    /**
     * Assigns a fresh empty list to the shared static field, discarding any devices already added
     * through another instance.
     */
    public Blue2DeviceList() {
        deviceList = new ArrayList<Blue2Device>();
    }

    public ArrayList<Blue2Device> getDeviceList(){
        return deviceList;
    }

    public Blue2Device get(int index){return deviceList.get(index);}

    /**
     * Compares with address.equals, so a null argument throws NullPointerException, while entries
     * whose address is null simply never match. Returns the same answer as get(address) != null.
     */
    public boolean IsAlreadyOnList(String address) {
        boolean isAdded = false;

        for (Blue2Device blue2Device : deviceList) {

            //Check MacAddress
            if (address.equals(blue2Device.getAddress())) {
                isAdded = true;
                break;
            }

        }

        return isAdded;
    }

    /**
     * Linear search that returns the first match or null. Because add refuses duplicate addresses,
     * there is at most one match anyway.
     */
    public Blue2Device get(String address){
        Blue2Device deviceFound = null;

        for(Blue2Device device: deviceList) {
            if (address.equals(device.getAddress())) {
                deviceFound = device;
                break;
            }

        }

        return deviceFound;
    }

    /**
     * A duplicate is dropped rather than replacing the entry already stored, so any GATT or
     * callback objects already attached to the old entry are kept. The logged total is the size
     * before the add.
     */
    public void add(Blue2Device device){
        if (this.get(device.getAddress()) == null) {
            Log.v(TAG, "Adding device to list, total:" + deviceList.size());
            deviceList.add(device);
        } else{
            Log.v(TAG, "Device already added to list, total:" + deviceList.size());
        }
    }

    /**
     * Checks the address here and again inside add(Blue2Device), so a duplicate never builds a
     * Blue2Device that gets stored. Example: adding X, then Y, then X again leaves size() at 2.
     */
    public void add(String deviceName, String deviceAddress, BluetoothDevice deviceBluetoothDevice, String deviceSource){
        Log.v(TAG, "Adding device to list, name:" + deviceName + " Address:" + deviceAddress);
        if (this.get(deviceAddress) == null) {
            Log.v(TAG, "Adding address to list, total:" + deviceList.size());
            add(new Blue2Device(deviceName, deviceAddress, deviceBluetoothDevice, deviceSource));
        } else{
            Log.v(TAG, "address already added to list, total:" + deviceList.size());
        }
    }

    /**
     * Removal shifts later entries down one place, so indexes held from before this call can point
     * at a different device afterwards.
     */
    public Blue2Device remove(int index){
        return deviceList.remove(index);
    }

    /**
     * Blue2Device does not override equals, so this removes only the identical object, not another
     * instance with the same address.
     */
    public boolean remove(Blue2Device device){
        return deviceList.remove(device);
    }

    /**
     * Returns null when no entry has this address; in that case the GATT handle is not stored
     * anywhere, so callers should check the result.
     */
    public Blue2Device updateGatt(String deviceAddress, BluetoothGatt gatt) {

        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "updateGatt is saved, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setBluetoothGatt(gatt);

                deviceList.set(i, deviceFound);

                break;
            }

        }

        return deviceFound;

    }


    /**
     * Same search as updateGatt. The nested list is stored by reference, so later changes the
     * caller makes to it are seen through the device.
     */
    public Blue2Device updateGattCharacteristics(String deviceAddress, ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics) {

        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "getSource is saved, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setBluetoothGattCharacteristics(gattCharacteristics);

                deviceList.set(i, deviceFound);

                break;
            }

        }

        return deviceFound;

    }

    /**
     * Attaches the manager only to the first entry with a matching address and returns that entry,
     * or null when nothing matches.
     */
    public Blue2Device updateBlue2SerialOutputManager(String deviceAddress, Blue2SerialOutputManager blue2SerialOutputManager) {

        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "updateBlue2SerialOutputManager: Devices is saved?, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setBlue2SerialOutputManager(blue2SerialOutputManager);

                deviceList.set(i, deviceFound);

                break;
            }

        }


        return deviceFound;

    }

    /**
     * Replaces any callback context already held by the matching device; the old one is no longer
     * reachable from the list.
     */
    public Blue2Device updateCallbackContext(String deviceAddress, CallbackContext callbackContext) {

        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "updateCallbackContext: Devices is saved?, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setCallbackContext(callbackContext);

                deviceList.set(i, deviceFound);

                break;
            }

        }

        return deviceFound;

    }

    /**
     * Stores the executor on the matching device; this method does not shut down any executor it
     * replaces.
     */
    public Blue2Device updateExecutorService(String deviceAddress, ExecutorService executor){
        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "updateBlue2SerialOutputManager: Devices is saved?, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setExecutorService(executor);

                deviceList.set(i, deviceFound);

                break;
            }

        }


        return deviceFound;
    }

    /**
     * Like the other update methods, a null deviceAddress throws NullPointerException once the
     * list has at least one entry, while an empty list returns null without comparing anything.
     */
    public Blue2Device updateBluetoothGattCallback(String deviceAddress, BluetoothGattCallback bluetoothGattCallback){

        Blue2Device deviceFound = null;

        for(int i = 0; i < deviceList.size(); i++) {

            Blue2Device device        = deviceList.get(i);

            Log.v(TAG, "updateBlue2SerialOutputManager: Devices is saved?, deviceAddress:" + deviceAddress + " =" + device.getAddress() + ", result:" +  deviceAddress.equals(device.getAddress()));

            if (deviceAddress.equals(device.getAddress())) {
                deviceFound = device;

                deviceFound.setBluetoothGattCallback(bluetoothGattCallback);

                deviceList.set(i, deviceFound);

                break;
            }

        }


        return deviceFound;

    }

    /**
     * Empties the shared static list, so every instance sees zero devices afterwards.
     */
    public void clear(){
        deviceList.clear();
    }
    public int size(){return deviceList.size();}
}
