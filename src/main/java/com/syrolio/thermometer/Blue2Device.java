/*
 * A mutable holder for one Bluetooth device: its name, address, platform device object and a
 * source tag, plus the connection objects attached to it later (GATT handle, characteristic lists,
 * serial output manager, callback context, executor and GATT callback). The constructor fills only
 * the four identity fields, and every other field reads as null until its setter runs.
 * Blue2DeviceList finds a device by its address and attaches connection objects through these
 * setters.
 */
package com.syrolio.thermometer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;

import com.syrolio.thermometer.cooper_atkins_thermometer.Blue2SerialOutputManager;

public class Blue2Device {

    private String name;
    /**
     * Acts as the lookup key: Blue2DeviceList matches devices with address.equals(getAddress()),
     * so changing it through setAddress changes which lookups find this device.
     */
    private String address;
    private BluetoothDevice bluetoothDevice;
    private String source;
    /**
     * Stays null until setBluetoothGatt is called, for example through Blue2DeviceList.updateGatt,
     * so callers of getBluetoothGatt must handle null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Stored by reference: the getter hands back the same list the setter received, so changes the
     * caller makes later show up here too.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bluetoothGattCharacteristics;
    private Blue2SerialOutputManager blue2SerialOutputManager;
    private CallbackContext callbackContext;
    private ExecutorService executor;
    private BluetoothGattCallback bluetoothGattCallback;


    /**
     * Only the identity fields are set here; the GATT handle, characteristics, manager, callback
     * context, executor and GATT callback keep their default null.
     */
    public Blue2Device(String deviceName, String deviceAddress, BluetoothDevice deviceBluetoothDevice, String deviceSource) {
        name = deviceName;
        address = deviceAddress;
        bluetoothDevice = deviceBluetoothDevice;
        source = deviceSource;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getSource() {
        return source;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getBluetoothGattCharacteristics() {
        return bluetoothGattCharacteristics;
    }

    public Blue2SerialOutputManager getBlue2SerialOutputManager() {
        return this.blue2SerialOutputManager;
    }

    public CallbackContext getCallbackContext(){
        return  this.callbackContext;
    }

    public ExecutorService getExecutorService(){
        return this.executor;
    }

    public BluetoothGattCallback getBluetoothGattCallback(){
        return this.bluetoothGattCallback;
    }

    public void setName(String deviceName){
        name = deviceName;
    }

    public void setAddress(String deviceAddress){
        address = deviceAddress;
    }

    public void setBluetoothDevice(BluetoothDevice deviceBluetoothDevice){
        bluetoothDevice = deviceBluetoothDevice;
    }

    public void setBluetoothGatt(BluetoothGatt deviceBluetoothGatt){
        bluetoothGatt = deviceBluetoothGatt;
    }

    /**
     * Replaces the whole nested list at once.
     */
    public void setBluetoothGattCharacteristics(ArrayList<ArrayList<BluetoothGattCharacteristic>> deviceGattCharacteristics){
        bluetoothGattCharacteristics = deviceGattCharacteristics;
    }

    public void setBlue2SerialOutputManager(Blue2SerialOutputManager blue2SerialOutputManager){
        this.blue2SerialOutputManager = blue2SerialOutputManager;
    }

    public void setCallbackContext(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }

    public void setExecutorService(ExecutorService executor){
        this.executor = executor;
    }

    public void setBluetoothGattCallback(BluetoothGattCallback bluetoothGattCallback){
        this.bluetoothGattCallback = bluetoothGattCallback;
    }

}
