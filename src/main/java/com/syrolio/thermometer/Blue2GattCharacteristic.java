/*
 * A mutable record holding a characteristic's readable name, the platform characteristic object
 * and the callback context that should receive its results. Blue2GattAttributes keeps one such
 * record per UUID and fills the latter two fields in after creating it.
 */
package com.syrolio.thermometer;

import android.bluetooth.BluetoothGattCharacteristic;

import org.apache.cordova.CallbackContext;

public class Blue2GattCharacteristic {

    private String characteristicName;
    private BluetoothGattCharacteristic characteristic;
    private CallbackContext callbackContext;

    /**
     * The callback context is not assigned here, so it keeps its default null.
     */
    public Blue2GattCharacteristic(String characteristicName){
        this.characteristicName = characteristicName;
        this.characteristic = null;
    }

    /**
     * Sets the callback context to null explicitly, which has the same effect as the one-argument
     * constructor.
     */
    public Blue2GattCharacteristic(String characteristicName, BluetoothGattCharacteristic characteristic){
        this.characteristicName = characteristicName;
        this.characteristic = characteristic;
        this.callbackContext = null;
    }

    public Blue2GattCharacteristic(String characteristicName, BluetoothGattCharacteristic characteristic, CallbackContext callbackContext){
        this.characteristicName = characteristicName;
        this.characteristic = characteristic;
        this.callbackContext = callbackContext;
    }

    public String getCharacteristicName(){
        return this.characteristicName;
    }

    public void setCharacteristicName(String characteristicName){
        this.characteristicName = characteristicName;
    }

    public BluetoothGattCharacteristic getCharacteristic(){
        return this.characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic){
        this.characteristic = characteristic;
    }

    public CallbackContext getCallbackContext(){
        return this.callbackContext;
    }

    public void setCallbackContext(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }
}
