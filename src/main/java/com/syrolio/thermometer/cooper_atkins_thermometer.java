package com.syrolio.thermometer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-plugin reply channels and scan state, while discovered devices live in the static
 * mLeDeviceList; GATT callbacks, scan callbacks, the handler and the thread pool all touch these
 * fields from different threads.
 */
public class cooper_atkins_thermometer extends CordovaPlugin {

	/**
	 * Set in CheckBtService; until then scanDevices returns without doing anything, so init must
	 * have finished before startScan.
	 */
	BluetoothAdapter btAdapter;
	/**
	 * Stored by checkPermission; the single init answer (Initialized or a permissions error) is
	 * sent with keepCallback false, which closes it.
	 */
	private CallbackContext initCallbackContext;
	/**
	 * Receives scanState Started and Stopped, every device-list update and scan errors, always
	 * with keepCallback true so one JavaScript callback sees the whole scan.
	 */
	private CallbackContext scanCallbackContext;
	/**
	 * Shared by every device: it gets the Connecting, Connected and Disconnected messages and the
	 * not-found error, so the most recent connect call receives all of them.
	 */
	private CallbackContext connectCallbackContext;
	/**
	 * Only set by the disconnect action; a disconnection reported before any disconnect call finds
	 * it null, and sendPluginResults then drops that message.
	 */
	private CallbackContext disconnectCallbackContext;
	/**
	 * Subscription for connected-device lists; it is refreshed after each connection state change,
	 * each adapter state broadcast and each failed connect, and set back to null on unsubscribe.
	 */
	private CallbackContext connectedDevicesCallbackContext;
	/**
	 * Receives the Transmitting message once service discovery finishes for any device.
	 */
	private CallbackContext activateCallbackContext;
	private CallbackContext writeCallbackContext;
	/**
	 * Reassigned from the system service on every getConnectedDevices call.
	 */
	public BluetoothManager btManager;
	BluetoothGattCallback mBluetoothGattCallback;

	/**
	 * Static, so the device entries and their GATT clients, executors and feed managers are shared
	 * by every plugin instance; entries are looked up by device address throughout.
	 */
	private static Blue2DeviceList mLeDeviceList = new Blue2DeviceList();
	private final String TAG = "Blue2Test";
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the plugin; the delayed connect and the scan timeout run there.
	 */
	private Handler mHandler = new Handler();
	CordovaInterfaceImpl cordovaInterface;

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionResult.
	 */
	static final int Bluetooth_Permission_Code = 1;
	private boolean mScanning = false;
	/**
	 * In seconds; used when startScan is given 0, giving a 30000 ms timeout.
	 */
	private int DEFAULT_SCAN_TIMEOUT = 30;
	int cnt = 0;
	/**
	 * Used by ReadTemperatureData only as a first guess for the degree position, which its byte
	 * loop replaces whenever a 0xB0 byte is found.
	 */
	final String degree = new String(new byte[176], StandardCharsets.UTF_8);

	/**
	 * Polling task for one device's temperature feed: its state moves STOPPED to RUNNING in run,
	 * RUNNING to STOPPING in stop, and back to STOPPED when the loop ends, with every change made
	 * under this object's monitor.
	 */
	public class Blue2SerialOutputManager implements Runnable {
		private static final String TAG = "Blue2 Serial Output";
		private static final boolean DEBUG = true;
		private State mState = State.STOPPED;
		/**
		 * Written by startASCIITemperatureFeed before the task is submitted and read on each loop
		 * pass, so it is the address every read is requested for.
		 */
		public String deviceAddress = "";

		public Blue2SerialOutputManager() {

		}

		/**
		 * Only a RUNNING task is moved to STOPPING; the loop sees this at its next state check.
		 * The FeedStopped reply is sent even when no feed was running, and without
		 * setKeepCallback, so that callback closes.
		 */
		public synchronized void stop(CallbackContext deviceCallbackContext) {
			if (DEBUG)
				Log.i(TAG, "Stop called");
			if (getState() == State.RUNNING) {
				if (DEBUG)
					Log.i(TAG, "Stop requested");
				mState = State.STOPPING;
			}
			if(deviceCallbackContext != null){
				JSONObject jo = new JSONObject();
				try {
					jo.put("state", "FeedStopped");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
				deviceCallbackContext.sendPluginResult(pluginResult);
			}
		}

		public synchronized State getState() {
			return mState;
		}

		/**
		 * Marks itself RUNNING even if the state was not STOPPED, since the check only logs. Any
		 * exception, InterruptedException from executor shutdown included, ends the loop and still
		 * reaches the finally block.
		 */
		@Override
		public void run() {
			synchronized (this) {
				if (getState() != State.STOPPED) {
					Log.v("Task State", "Already running");
				}
				mState = State.RUNNING;
			}
			try {
				// Each pass sleeps before reading, so the first read is requested about 400 ms
				// after start. If stop lands during the sleep, say at 200 ms, one more read is
				// still requested at 400 ms before the next check breaks out.
				while (true) {
					if (getState() != State.RUNNING) {
						if (DEBUG)
							Log.i(TAG, "Stopping mState=" + getState());
						break;
					}
					Thread.sleep(400);
					readASCIITemperature(deviceAddress);

				}
			} catch (Exception e) {
				Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
			} finally {
				// The 3000 ms sleep runs while holding this object's monitor, so stop and getState
				// calls from other threads block until it ends, and a task queued behind this one
				// on the same executor starts only afterwards.
				synchronized (this) { 
					mState = State.STOPPED; 
					Log.i(TAG, "Stopped");
					try {
						Thread.sleep( 3000 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public enum State {
		STOPPED, RUNNING, STOPPING
	}

	/**
	 * Most actions take the device address from args[0]. A missing or non-string first argument
	 * leaves it as the empty string, which later address lookups then have to handle.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		String address = "";
		try {
			if(args.length() > 0){
				address = args.getString(0);
			}			
		} catch (Exception e) {
			address = "";
		}
		
		// Every branch replies asynchronously through the given callback and returns true;
		// returning false for an unknown action tells Cordova the action was not handled.
		if (action.equals("init")) {
			init(callbackContext);
			return true;
		}else if (action.equals("startScan")) {
			// The scan callback is stored before the scan starts so the Started message can reach
			// it; args[0] is the timeout in seconds, where 0 selects DEFAULT_SCAN_TIMEOUT.
			scanCallbackContext = callbackContext;
			startScan(args.getInt(0));
			return true;
		}else if (action.equals("stopScan")) {
			stopScan();
			return true;
		}else if (action.equals("connect")) {
			connectCallbackContext = callbackContext;
			
			// args[0] is the address and args[1] the autoConnect flag passed to connectGatt.
			final String deviceAddress = args.getString(0);
			final boolean autoConnect = args.getBoolean(1);

			// StopScan also sends Stopped to the scan callback, so a connect ends any running scan
			// before the delayed connect runs on mHandler's thread.
			StopScan();

			// Executes after one second
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						connect(deviceAddress, autoConnect);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, 1000);

			return true;
		}else if(action.equals("activate")){
			activateCallbackContext = callbackContext;
			activate(address);
			return true;
		}else if(action.equals("connectedDevices")){
			getConnectedDevices(callbackContext, false);
			return true;
		}else if(action.equals("subscribeConnectedDevices")){
			subscribeConnectedDevices(callbackContext);
			return true;
		}else if(action.equals("unsubscribeConnectedDevices")){
			unsubscribeConnectedDevices(callbackContext);
			return true;
		}else if (action.equals("disconnect")) {
			disconnectCallbackContext = callbackContext;
			disconnect(address);
			return true;
		}else if(action.equals("getDeviceName")) {
			// The callback is handed over before the read starts because the answer arrives later
			// in onCharacteristicRead or onCharacteristicChanged, which fetches it back through
			// characteristicLookup by the same UUID.
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.DEVICE_NAME, callbackContext);
			getDeviceName(address);
			return true;
		} else if (action.equals("getManufacturerName")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MANUFACTURER_NAME, callbackContext);
			getManufacturerName(address);
			return true;
		} else if (action.equals("getModelNumber")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MODEL_NUMBER, callbackContext);
			getModelNumber(address);
			return true;
		} else if (action.equals("getSerialNumber")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.SERIAL_NUMBER, callbackContext);
			getSerialNumber(address);
			return true;
		} else if (action.equals("getFirmwareVersion")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.FIRMWARE_REVISION, callbackContext);
			getFirmwareVersion(address);
			return true;
		} else if (action.equals("readASCIITemperature")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.ASCII_TEMPERATURE, callbackContext);
			readASCIITemperature(address);
			return true;
		} else if (action.equals("startASCIITemperatureFeed")) {
			// The feed keeps its callback on the device entry instead of the UUID registration;
			// dispatchData prefers this one for ASCII temperature data, so single reads and feed
			// data can go to different callbacks.
			mLeDeviceList.updateCallbackContext(address, callbackContext);
			startASCIITemperatureFeed(address);
			return true;
		} else if (action.equals("stopASCIITemperatureFeed")) {
			// The device's feed callback is cleared first, so results still arriving while the
			// task stops go to the UUID-registered callback; FeedStopped is sent to the callback
			// of this stop call.
			mLeDeviceList.updateCallbackContext(address, null);
			stopASCIITemperatureFeed(address, callbackContext);
			return true;
		} else if (action.equals("readFloatTemperature")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.FLOAT_TEMPERATURE, callbackContext);
			readFloatTemperature(address);
			return true;
		} else if (action.equals("getMeasurementScale")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MEASUREMENT_SCALE, callbackContext);
			getMeasurementScale(address);
			return true;
		} else if (action.equals("setMeasurementScale")) {
			// Setter actions take the address from args[0] and the new value from args[1].
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MEASUREMENT_SCALE, callbackContext);
			setMeasurementScale(address, args.getString(1));
			return true;
		} else if (action.equals("getMeasurementTiming")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MEASUREMENT_TIMING, callbackContext);
			getMeasurementTiming(address);
			return true;
		} else if (action.equals("setMeasurementTiming")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.MEASUREMENT_TIMING, callbackContext);
			setMeasurementTiming(address, args.getInt(1));
			return true;
		} else if (action.equals("getAutoOffInterval")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.AUTO_OFF_INTERVAL, callbackContext);
			getAutoOffInterval(address);
			return true;
		} else if (action.equals("setAutoOffInterval")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.AUTO_OFF_INTERVAL, callbackContext);
			setAutoOffInterval(address, args.getInt(1));
			return true;
		} else if (action.equals("resetAutoOff")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.RESET_AUTO_OFF, callbackContext);
			resetAutoOff(address);
			return true;
		} else if (action.equals("forceSleep")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.FORCE_SLEEP, callbackContext);
			forceSleep(address);
			return true;
		} else if (action.equals("awake")) {
			// awake writes raw bytes parsed from a hex string in args[1] to the FORCE_SLEEP
			// characteristic, so its reply shares the FORCE_SLEEP registration with forceSleep.
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.FORCE_SLEEP, callbackContext);
			awake(address, args.getString(1));
			return true;
		} else if (action.equals("getSleepTime")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.SLEEP_TIME, callbackContext);
			getSleepTime(address);
			return true;
		}else if (action.equals("setSleepTime")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.SLEEP_TIME, callbackContext);
			setSleepTime(address, args.getInt(1));
			return true;
		}else if (action.equals("getBatteryStatus")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.BATTERY, callbackContext);
			getBatteryStatus(address);
			return true;
		}else if (action.equals("getCustomProbeDescription")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION, callbackContext);
			getCustomProbeDescription(address);
			return true;
		}else if (action.equals("setCustomProbeDescription")) {
			Blue2GattAttributes.setCordovaCallback(Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION, callbackContext);
			setCustomProbeDescription(address, args.getString(1));
			return true;
		}
		
		return false;
	}

	/**
	 * A null callback is skipped without error, which is how optional channels such as
	 * connectedDevicesCallbackContext are switched off; keepCallback true lets the same callback
	 * receive further results.
	 */
	private void sendPluginResults(CallbackContext callbackContext, PluginResult.Status pluginResultStatus, JSONObject jo, boolean keepCallback) {
		if(callbackContext != null){
			PluginResult pluginResult = new PluginResult(pluginResultStatus, jo);
			pluginResult.setKeepCallback(keepCallback);
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * The permission check runs on Cordova's thread pool rather than the calling thread; if it
	 * throws, the exception is only printed and the init callback is never answered.
	 */
	private void init(final CallbackContext callbackContext){
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					checkPermission(callbackContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void startScan(final int timeoutInSeconds) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				scanDevices(timeoutInSeconds);
			}
		});
	}
	

	/**
	 * Connected means present in the system's current list of GATT-connected devices. If that
	 * lookup fails it returns null and the address counts as not connected; for example, an
	 * address held only in mLeDeviceList after its link dropped returns false.
	 */
	private boolean isDeviceConnected(String deviceAddress){
		boolean isConnected = false;
		
		List<BluetoothDevice> devices = getConnectedDevices(null, false);
		
		if(devices != null){
			for(BluetoothDevice device: devices){
				if(deviceAddress.equals(device.getAddress())){
					isConnected = true;
				}
			}
		}
		
		return isConnected;
	}
	
	/**
	 * Works in two modes: with a callback it sends a JSON object and returns null, without one it
	 * returns the system's GATT-connected device list. Any exception ends with a null return and
	 * no message sent.
	 */
	private List<BluetoothDevice> getConnectedDevices(CallbackContext callbackContext, boolean keepCallback) {
		try {
			btManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			List<BluetoothDevice> devices;

			try {
				devices = btManager.getConnectedDevices(BluetoothProfile.GATT);
				Log.v("TAG BluetoothDevice", "Connected devices list size:"+ devices.size());

				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					Log.v("TAG BluetoothDevice", "Connected:"+ device.getName()+"---"+device.getAddress());
				}	
				
				if(callbackContext != null){
					JSONObject jo = new JSONObject();
					JSONArray connectedDevices = new JSONArray();
					JSONArray availableDevices = new JSONArray();
					
					try {

						// "devices" lists system-connected GATT devices with the expected name,
						// while "availableDevices" lists mLeDeviceList entries with that name plus
						// the source tag each was added with: PairedDevice, OnScan or OnConnect.
						for (BluetoothDevice btDevice : devices) {
							if (btDevice.getName().equals("Blue2")){
								JSONObject deviceInfo = new JSONObject();
								deviceInfo.put("deviceName", btDevice.getName());
								deviceInfo.put("address", btDevice.getAddress());
								connectedDevices.put(deviceInfo);
							}
						}

						
						 List<Blue2Device> availableBlue2Devices = mLeDeviceList.getDeviceList();
						 
						 for(Blue2Device device: availableBlue2Devices ){
							 if (device.getName().equals("Blue2")){
									JSONObject deviceInfo = new JSONObject();
									deviceInfo.put("deviceName", device.getName());
									deviceInfo.put("address", device.getAddress());
									deviceInfo.put("source", device.getSource());
									availableDevices.put(deviceInfo);
							 }							
						 }
						 
						jo.put("devices", connectedDevices);
						jo.put("availableDevices", availableDevices);
						
						sendPluginResults(callbackContext, PluginResult.Status.OK, jo, keepCallback);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					return devices;
				}				
			} catch (Exception e) {
				Log.v("TAG BluetoothDevice", e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends one list at once with keepCallback true; later refreshes reuse the stored callback
	 * until unsubscribeConnectedDevices clears it.
	 */
	private void subscribeConnectedDevices(CallbackContext callbackContext) {
		connectedDevicesCallbackContext = callbackContext;
		getConnectedDevices(callbackContext, true);
	}

	/**
	 * Only the stored subscription is dropped; the unsubscribe call itself is answered with
	 * success and closed.
	 */
	private void unsubscribeConnectedDevices(CallbackContext callbackContext) {
		connectedDevicesCallbackContext = null;
		callbackContext.success("unsubscribed");
	}

	private void stopScan() {
		StopScan();
	}

	private JSONObject createDeviceJSON(BluetoothDevice device){
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("deviceName", device.getName());
			deviceInfo.put("address", device.getAddress());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceInfo;
	}
	
	/**
	 * Runs from the handler one second after the connect action. An address missing from
	 * mLeDeviceList gets an error plus a connected-devices refresh; otherwise Connecting is sent,
	 * the previous GATT client is closed, a new one is opened and stored for the address.
	 */
	private void connect(String deviceAddress, boolean autoConnect) throws JSONException {
		Blue2Device device = mLeDeviceList.get(deviceAddress);
		JSONObject jo = new JSONObject();

		if (device == null) {
			jo.put("error", "device not connected");
			sendPluginResults(connectCallbackContext, PluginResult.Status.ERROR, jo,
					true);
			getConnectedDevices(connectedDevicesCallbackContext, true);
		} else {
			BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
			// The cached UUIDs and the adapter state below are only used for the log line.
			ParcelUuid[] deviceUUIDS = bluetoothDevice.getUuids();

			BluetoothGatt bluetoothGatt = null;

			String state = GetAdapterStateInfo(BluetoothAdapter.getDefaultAdapter().getState());

			Log.v(TAG, "Device Found \n Name: " + bluetoothDevice.getName() 
					+ " Mac:" + bluetoothDevice.getAddress()
					+ " UUIDs:"+ ((deviceUUIDS == null) ? 0 : deviceUUIDS.length) 
					+ " State: "+ state);

			 JSONObject deviceInfo = createDeviceJSON(device.getBluetoothDevice());

			 deviceInfo.put("state", "Connecting");

			sendPluginResults(connectCallbackContext, PluginResult.Status.OK, deviceInfo, true);

			BluetoothGattCallback bluetoothGattCallback = device.getBluetoothGattCallback();

			// A device entry that already carries a callback reuses it; otherwise a new callback
			// is built that routes this device's GATT events back into the plugin's callbacks.
			if(bluetoothGattCallback == null){
				bluetoothGattCallback = new BluetoothGattCallback() {

					@Override
					public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
						super.onConnectionStateChange(gatt, status, newState);
						try {
							BluetoothDevice connectedDevice =  gatt.getDevice();
							if(newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED){
								JSONObject deviceInfo = createDeviceJSON(gatt.getDevice());
								if(newState == BluetoothProfile.STATE_CONNECTED){
									// A device that connects without having been scanned, such as
									// through autoConnect, is added here with source OnConnect so
									// later lookups by address succeed.
									if ("Blue2".equals(connectedDevice.getName())) {
										Blue2Device device = mLeDeviceList.get(connectedDevice.getAddress());
										if (device == null) {
											mLeDeviceList.add(connectedDevice.getName(), connectedDevice.getAddress(), connectedDevice,"OnConnect");
										}
									}
									
									// The GATT handed to the callback is recorded so activate,
									// reads and writes use the connected client.
									mLeDeviceList.updateGatt(connectedDevice.getAddress(), gatt);
									
									try {
										deviceInfo.put("state", GetAdapterStateInfo(newState));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									sendPluginResults(connectCallbackContext, PluginResult.Status.OK, deviceInfo, true);
								}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
									try {
										deviceInfo.put("state", GetAdapterStateInfo(newState));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									sendPluginResults(connectCallbackContext,PluginResult.Status.OK, deviceInfo,true);

									sendPluginResults(disconnectCallbackContext,PluginResult.Status.OK, deviceInfo,true);

									// Clearing the device's feed callback sends any later ASCII
									// temperature results to the UUID-registered callback instead.
									mLeDeviceList.updateCallbackContext(connectedDevice.getAddress(), null);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Runs after every state change, even when the handling above threw.
						getConnectedDevices(connectedDevicesCallbackContext, true);
					}

					@Override
					public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
						super.onCharacteristicRead(gatt, characteristic, status);

						Log.v(TAG, "read Data:"+ ReadCharacteristicData(characteristic)+",dt:"+characteristic.getStringValue(0));

						if (status == BluetoothGatt.GATT_SUCCESS) {
							byte[] data = characteristic.getValue();

							if (data != null && data.length > 0) {
								String uuid = characteristic.getUuid().toString();
								CallbackContext deviceCallbackContext = null;
								Blue2GattCharacteristic aChar = Blue2GattAttributes.characteristicLookup(uuid, null);

								if (aChar != null) {
									deviceCallbackContext = aChar.getCallbackContext();
									dispatchData(deviceCallbackContext, gatt, characteristic);
								}
							}
						}
					}

					@Override
					public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
						super.onCharacteristicWrite(gatt, characteristic, status);
						Log.v(TAG, "write Data:"+ ReadCharacteristicData(characteristic)+",dt:"+characteristic.getStringValue(0));

						if (status == BluetoothGatt.GATT_SUCCESS) {
							byte[] data = characteristic.getValue();

							if (data != null && data.length > 0) {
								String uuid = characteristic.getUuid().toString();

								Blue2GattCharacteristic aChar = Blue2GattAttributes.characteristicLookup(uuid, null);
								CallbackContext deviceCallbackContext = aChar.getCallbackContext();

								JSONObject jo = new JSONObject();
								try {
									jo.put("response",ReadCharacteristicData(characteristic));
									jo.put("message","updated");
									jo.put("deviceName",gatt.getDevice().getName());
									jo.put("address",gatt.getDevice().getAddress());

								} catch (JSONException e) {
									e.printStackTrace();
								}
								sendPluginResults(deviceCallbackContext,PluginResult.Status.OK, jo, true);

							}
						}
					}

					@Override
					public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
						super.onCharacteristicChanged(gatt, characteristic);
						byte[] data = characteristic.getValue();
						if (data != null && data.length > 0) {
							String uuid = characteristic.getUuid().toString();
							CallbackContext deviceCallbackContext = null;
							Blue2GattCharacteristic aChar = Blue2GattAttributes.characteristicLookup(uuid, null);
							deviceCallbackContext = aChar.getCallbackContext();	
							Log.v(TAG, "service onCharacteristicChanged:"+ReadCharacteristicData(characteristic)+" Property:"+characteristic.getProperties());

							dispatchData(deviceCallbackContext, gatt, characteristic);
						}
					}

					@Override
					public void onServicesDiscovered(BluetoothGatt gatt, int status) {
						super.onServicesDiscovered(gatt, status);
						List<BluetoothGattService> discoveredservices = gatt.getServices();

						Log.v(TAG, "service onServicesDiscovered:" + discoveredservices.size() 
									+ " for Device:"+ gatt.getDevice().getAddress() 
									+ " name:"+ gatt.getDevice().getName());

						if(discoveredservices == null){
							return;
						}

						ArrayList<HashMap<String,String>> serviceAttrib = new ArrayList<HashMap<String,String>>();
						ArrayList<ArrayList<HashMap<String,String>>> charaAttrib = new ArrayList<ArrayList<HashMap<String,String>>>();
						ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicData = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

						if(gatt != null){
							try {
								List<BluetoothDevice> devices = gatt.getConnectedDevices();
								Log.v("TAG BluetoothDevice", "Connected devices list size:"+ devices.size());

								for (int i = 0; i < devices.size(); i++) {
									BluetoothDevice device = devices.get(i);
									Log.v("TAG BluetoothDevice", "Connected:"+ device.getName()+"---"+device.getAddress());
								}
							} catch (Exception e) {
								Log.v("TAG BluetoothDevice", e.getMessage());
							}
						}

						// characteristicData grows by one list per service and is stored after
						// each service, so the last store holds every service's characteristics;
						// for three services it holds three lists.
						for(BluetoothGattService s: discoveredservices){
							HashMap<String,String> service = new HashMap<String,String>();
							String uuid = s.getUuid().toString();
							String name = Blue2GattAttributes.nameLookup(uuid, "unknown_service");
							service.put("Name", name);
							service.put("UUID", uuid);
							serviceAttrib.add(service);

							ArrayList<HashMap<String,String>> chars = new ArrayList<HashMap<String,String>>();
							List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
							ArrayList<BluetoothGattCharacteristic> listCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

							for(BluetoothGattCharacteristic c: characteristics){
								listCharacteristics.add(c);
								HashMap<String,String> attrib = new HashMap<String,String>();

								String cuuid = c.getUuid().toString();
								String cname = Blue2GattAttributes.nameLookup(cuuid, "unknown_characteristic");
								attrib.put("Name", cname);
								attrib.put("UUID", cuuid);

								chars.add(attrib);

								// "unknown_characteristic" is the default passed to nameLookup, so
								// it marks UUIDs the lookup does not know, and those stay
								// unregistered.
								if(!cname.equals("unknown_characteristic")){
									Blue2GattAttributes.setCharacteristic(cuuid, c);
								}
							}

							characteristicData.add(listCharacteristics);
							charaAttrib.add(chars);

							mLeDeviceList.updateGattCharacteristics(gatt.getDevice().getAddress(), characteristicData);
						}

						JSONObject jo = new JSONObject();
						try {
							jo.put("state", "Transmitting");
							jo.put("deviceName",gatt.getDevice().getName());
							jo.put("address",gatt.getDevice().getAddress());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendPluginResults(activateCallbackContext,PluginResult.Status.OK, jo, true);
					}

					
				};
			}else{
				bluetoothGattCallback = device.getBluetoothGattCallback();
			}

			// The client of an earlier connect is closed, so each device holds one client slot.
			if (device.getBluetoothGatt() != null) {
				device.getBluetoothGatt().close();
			}

			// On API 23 and later TRANSPORT_LE forces a low-energy link; the older three-argument
			// overload leaves the transport choice to the system.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				bluetoothGatt = bluetoothDevice.connectGatt(cordova.getContext(), autoConnect, bluetoothGattCallback);
			} else {
				bluetoothGatt = bluetoothDevice.connectGatt(cordova.getContext(), autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
			}


			// Stored under the requested address, replacing the client closed above;
			// onConnectionStateChange stores the connected client again once the link is up.
			mLeDeviceList.updateGatt(deviceAddress, bluetoothGatt);
		}
	}

	/**
	 * The address must be in mLeDeviceList with a GATT client from connect, or the call throws;
	 * the reply comes later through onServicesDiscovered.
	 */
	private void activate(String deviceAddress) throws JSONException {
		Blue2Device device = mLeDeviceList.get(deviceAddress);
		BluetoothGatt bluetoothGatt = device.getBluetoothGatt();

		bluetoothGatt.discoverServices();
	}

	/**
	 * Only asks the stack to disconnect; the result is reported from onConnectionStateChange to
	 * both the connect and disconnect callbacks.
	 */
	private void disconnect(String deviceAddress) {
		Blue2Device device = mLeDeviceList.get(deviceAddress);
		device.getBluetoothGatt().disconnect();
	}

	/**
	 * Each getter below only starts a read of one characteristic; the reply comes through
	 * onCharacteristicRead and the callback registered for that UUID in execute.
	 */
	private void getDeviceName(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.DEVICE_NAME);
	}

	private void getManufacturerName(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.MANUFACTURER_NAME);
	}

	private void getModelNumber(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.MODEL_NUMBER);
	}

	private void getSerialNumber(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.SERIAL_NUMBER);
	}

	private void getFirmwareVersion(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.FIRMWARE_REVISION);
	}

	private void readASCIITemperature(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.ASCII_TEMPERATURE);
	}

	/**
	 * The address must already be in mLeDeviceList, or the call throws. A device's manager and
	 * single-thread executor are reused, so a feed restarted while the last one is still stopping
	 * runs after it ends. The manager is submitted only when it is not RUNNING.
	 */
	private void startASCIITemperatureFeed(String deviceAddress) {
		Blue2Device device = mLeDeviceList.get(deviceAddress);

		Blue2SerialOutputManager serialOutput = null;

		if (device.getBlue2SerialOutputManager() == null) {
			serialOutput = new Blue2SerialOutputManager();
		} else {
			serialOutput = device.getBlue2SerialOutputManager();
		}

		serialOutput.deviceAddress = deviceAddress;

		if (device.getExecutorService() == null) {
			mLeDeviceList.updateExecutorService(deviceAddress, Executors.newSingleThreadExecutor());
		}
		device = mLeDeviceList.updateBlue2SerialOutputManager(deviceAddress, serialOutput);

		State state = device.getBlue2SerialOutputManager().getState();
		if (state != State.RUNNING) {

			device.getExecutorService().submit(device.getBlue2SerialOutputManager());
		}
	}

	/**
	 * A feed must have been started for this address before, since the device's manager is used
	 * directly to request the stop.
	 */
	private void stopASCIITemperatureFeed(String deviceAddress, CallbackContext callbackContext) {
		Blue2Device device = mLeDeviceList.get(deviceAddress);
		Blue2SerialOutputManager serialOutput = device.getBlue2SerialOutputManager();
		serialOutput.stop(callbackContext);
	}

	private void readFloatTemperature(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.FLOAT_TEMPERATURE);
	}

	private void getMeasurementScale(String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.MEASUREMENT_SCALE);
	}

	/**
	 * The scale is matched without regard to case: "c" writes 0x43 and "f" writes 0x46. Any other
	 * value, or null, writes nothing, so no reply is ever sent for it.
	 */
	private void setMeasurementScale(String deviceAddress, String scale) {
		if (scale != null && scale.toLowerCase().equals("c")) {
			writeCharacteristic(deviceAddress, Blue2GattAttributes.MEASUREMENT_SCALE, 0x43);
		} else if (scale != null && scale.toLowerCase().equals("f")) {
			writeCharacteristic(deviceAddress, Blue2GattAttributes.MEASUREMENT_SCALE, 0x46);
		}

	}
	
	private void getMeasurementTiming (String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.MEASUREMENT_TIMING);
	}
	
	/**
	 * Integer setters go through the int overload, which turns the value into a hex string with
	 * HexDump and parses it back into bytes.
	 */
	private void setMeasurementTiming (String deviceAddress, int timing) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.MEASUREMENT_TIMING, timing);
	}
	
	private void getAutoOffInterval (String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.AUTO_OFF_INTERVAL);
	}
	
	private void setAutoOffInterval (String deviceAddress, int interval) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.AUTO_OFF_INTERVAL, interval);
	}
	
	/**
	 * resetAutoOff and forceSleep write the fixed value 0xff through the int overload.
	 */
	private void resetAutoOff (String deviceAddress) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.RESET_AUTO_OFF, 0xff);
	}
	
	private void forceSleep (String deviceAddress) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.FORCE_SLEEP, 0xff);
	}
	
	/**
	 * Uses HexDump's own hexStringToByteArray, not the method of the same name in this class.
	 */
	private void awake (String deviceAddress, String hex) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.FORCE_SLEEP, HexDump.hexStringToByteArray(hex));
	}
	
	private void getSleepTime (String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.SLEEP_TIME);
	}
	
	private void setSleepTime (String deviceAddress, int sleepTime) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.SLEEP_TIME, sleepTime);
	}
	
	private void getCustomProbeDescription (String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION);
	}
	
	/**
	 * The description goes through the String overload, which encodes it with the platform default
	 * charset before writing.
	 */
	private void setCustomProbeDescription (String deviceAddress, String probeDescr) {		
		writeCharacteristic(deviceAddress, Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION, probeDescr);
	}
	
	private void getBatteryStatus (String deviceAddress) {
		readCharacteristic(deviceAddress, Blue2GattAttributes.BATTERY);
	}
	
	/**
	 * The state receiver is registered on the application context once, until onDestroy. With
	 * Bluetooth off, enable() is called, and mBluetoothStateReceiver sends Initialized when
	 * STATE_ON arrives. Otherwise Initialized is sent at once.
	 */
	private void CheckBtService() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (!mBluetoothStateReceiverRegistered) {
			this.cordova.getActivity().getApplicationContext().registerReceiver(mBluetoothStateReceiver, filter);
			mBluetoothStateReceiverRegistered = true;
		}

		// enable() returns before the adapter is on, so in that case the Initialized reply comes
		// from mBluetoothStateReceiver when STATE_ON arrives.
		if (!btAdapter.isEnabled())
			btAdapter.enable();
		else {
			JSONObject jo = new JSONObject();
			try {
				jo.put("message", "Initialized");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendPluginResults(initCallbackContext,PluginResult.Status.OK, jo, false);
		}
	}

	/**
	 * Unregisters from the same application context used for registering, and resets the flag so a
	 * later CheckBtService registers again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBluetoothStateReceiverRegistered) {
			this.cordova.getActivity().getApplicationContext().unregisterReceiver(mBluetoothStateReceiver);
			mBluetoothStateReceiverRegistered = false;
		}
	}

	private boolean mBluetoothStateReceiverRegistered = false;
	/**
	 * Every adapter state broadcast refreshes the connected-device subscription; only STATE_ON
	 * also sends Initialized to the init callback.
	 */
	private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra is treated as STATE_OFF.
			int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			switch (currentState) {

				case BluetoothAdapter.STATE_ON:
						JSONObject jo = new JSONObject();
						try {
							jo.put("message", "Initialized");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendPluginResults(initCallbackContext,PluginResult.Status.OK, jo, false);
						
						break;
			}
			
			getConnectedDevices(connectedDevicesCallbackContext, true);
		}
	};
        
        /**
         * Fills jo from the raw bytes and returns the same object. The trimmed lowercase text
         * "low", "high" or "sleeping" becomes a state; otherwise the text must contain a degree
         * byte after position 0, or nothing is added.
         */
        private JSONObject ReadTemperatureData(BluetoothGattCharacteristic characteristic, JSONObject jo) {
            
            String rawString = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            
            // The comparison text is trimmed and lowercased, so " LOW " also gives state "low".
            String temperatureString = rawString.trim().toLowerCase(); 
            
            
            try {
                if(temperatureString.equals("low") || temperatureString.equals("high") || temperatureString.equals("sleeping") ){
                    jo.put("state", temperatureString);
                }else{
                    byte[] data = characteristic.getValue();
                                                            
                    if (data != null && data.length > 0) {

                            int size = data.length;
                            // The byte position found in the loop below is used as a string index.
                            // UTF-8 decoding turns the lone 0xB0 byte into one replacement
                            // character, so indexes match when every other byte is a single-byte
                            // character.
                            int degreeIndex = rawString.indexOf(degree);
                            
                            // Any "s" after the first character marks a recorded reading and is
                            // cut off the end of the scale.
                            int sIndex = rawString.toLowerCase().indexOf("s");

                            final StringBuilder stringBuilder = new StringBuilder(data.length);
                            for (int i = 0; i < data.length; i++) {
                                byte byteChar = data[i];
                                // 0xB0 is the degree sign
                                if(byteChar == (byte)0xb0){
                                    degreeIndex = i;
                                }
                                stringBuilder.append(String.format("%02X ", byteChar));
                            }

                            // Example: bytes '7','2','.','5',0xB0,'F','s' give size 7, degree
                            // position 4 and an "s" at 6, so temperature is "72.5", the scale runs
                            // from 5 to 6 giving "F", and state is "record"; without the "s" it is
                            // "read".
                            if (degreeIndex > 0 ) {									
                                    String temperature = rawString.substring(0,degreeIndex);

                                    String scale = rawString.substring(degreeIndex + 1, size - ((sIndex > 0) ? 1 : 0));

                                    jo.put("temperature", temperature.trim());
                                    jo.put("scale", scale);

                                    if(sIndex > 0){
                                            jo.put("state", "record");
                                    }else{
                                            jo.put("state", "read");
                                    }
                                }
                    }
                }
            } catch (JSONException e) {
		e.printStackTrace();
            }
            
            return jo;
        }
        
        /**
         * Reads two hex digits per byte, so "0AFF" gives {0x0A, 0xFF}; for an odd length such as
         * "ABC" the array has one byte and the last digit is ignored.
         */
        public byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len - 1; i += 2) {
                    data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                                             + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }
        
        
    /**
     * For the ASCII temperature UUID, the device's feed callback, when set, replaces the one
     * passed in. Every result keeps the callback open.
     */
    private void dispatchData(CallbackContext deviceCallbackContext, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

        JSONObject jo = new JSONObject();
        try {

            String data = ReadCharacteristicData(characteristic);
            String uuid = characteristic.getUuid().toString();
            // The JSON key is chosen by UUID; any UUID without a case is reported under
            // "unknownResponse".
            switch (uuid) {
                case Blue2GattAttributes.DEVICE_NAME:
                    jo.put("name", data);
                    break;
                case Blue2GattAttributes.APPEARANCE:
                    jo.put("appearance", data);
                    break;
                case Blue2GattAttributes.MANUFACTURER_NAME:
                    jo.put("manufacturer", data);
                    break;
                case Blue2GattAttributes.MODEL_NUMBER:
                    jo.put("model", data);
                    break;
                case Blue2GattAttributes.SERIAL_NUMBER:
                    jo.put("serial", data);
                    break;
                case Blue2GattAttributes.FIRMWARE_REVISION:
                    jo.put("firmware", data);
                    break;
                case Blue2GattAttributes.ASCII_TEMPERATURE:
                    Blue2Device deviceObj = mLeDeviceList.get(gatt.getDevice().getAddress());
                    if (deviceObj != null) {
                        if (deviceObj.getCallbackContext() != null) {
                            deviceCallbackContext = deviceObj.getCallbackContext();
                        }
                    }
                    // ReadTemperatureData writes into the same jo and returns it, so the device
                    // name and address are still appended below.
                    jo = ReadTemperatureData(characteristic, jo);
                    break;
                case Blue2GattAttributes.FLOAT_TEMPERATURE:
                    jo.put("temperature", data);
                    break;
                case Blue2GattAttributes.MEASUREMENT_SCALE:
                    jo.put("scale", data);
                    break;
                case Blue2GattAttributes.MEASUREMENT_TIMING:
                    jo.put("measurementInterval", data);
                    break;
                case Blue2GattAttributes.DISCONNECT:
                    jo.put("response", data);
                    break;
                case Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION:
                    jo.put("customProbeDescription", data);
                    break;
                case Blue2GattAttributes.RESET_AUTO_OFF:
                    jo.put("resetAutoOff", data);
                    break;
                case Blue2GattAttributes.FORCE_SLEEP:
                    jo.put("forceSleep", data);
                    break;
                case Blue2GattAttributes.SLEEP_TIME:
                    jo.put("sleepTime", data);
                    break;
                case Blue2GattAttributes.AUTO_OFF_INTERVAL:
                    jo.put("autoOffInterval", data);
                    break;
                case Blue2GattAttributes.BATTERY:
                    jo.put("status", data);
                    break;
                default:
                    jo.put("unknownResponse", data);
                    break;
            }
            
            
            // Every reply carries the device name and address, which lets one callback tell
            // several thermometers apart.
            jo.put("deviceName", gatt.getDevice().getName());
            jo.put("address", gatt.getDevice().getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPluginResults(deviceCallbackContext, PluginResult.Status.OK, jo, true);
    }
    
        /**
         * Formats a characteristic value by UUID: text characteristics become trimmed strings, the
         * float temperature becomes its decimal text, and the numeric settings become one signed
         * byte, so a battery byte of 0xC8 reads as "-56".
         */
        private String ReadCharacteristicData(BluetoothGattCharacteristic characteristic) {
            switch (characteristic.getUuid().toString()) {
                case Blue2GattAttributes.DEVICE_NAME:
                case Blue2GattAttributes.APPEARANCE:
                case Blue2GattAttributes.MANUFACTURER_NAME:
                case Blue2GattAttributes.MODEL_NUMBER:
                case Blue2GattAttributes.SERIAL_NUMBER:
                case Blue2GattAttributes.FIRMWARE_REVISION:
                case Blue2GattAttributes.ASCII_TEMPERATURE:
                case Blue2GattAttributes.MEASUREMENT_SCALE:
                case Blue2GattAttributes.DISCONNECT:
                case Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION:
                case Blue2GattAttributes.RESET_AUTO_OFF:
                case Blue2GattAttributes.FORCE_SLEEP:
                    // UUIDs not listed in this switch fall through to the empty string, so their
                    // reads and write confirmations report "" as data.
                    byte[] data = characteristic.getValue();
                    if(data == null || data.length <= 0) {
                        return "";
                    }
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    int n = 0;
                    while (n > data.length) {
                        stringBuilder.append(String.format("%02X ", data[n]));
                        ++n;
                    }
                    // The bytes are decoded with the platform default charset before trimming
                    // surrounding whitespace.
                    return new String(data).trim();
                case Blue2GattAttributes.FLOAT_TEMPERATURE:
                    // FORMAT_FLOAT reads an IEEE-11073 32-bit float at offset 0.
                    return String.format("%1$s", characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0));
                case Blue2GattAttributes.MEASUREMENT_TIMING:
                case Blue2GattAttributes.SLEEP_TIME:
                case Blue2GattAttributes.AUTO_OFF_INTERVAL:
                case Blue2GattAttributes.BATTERY:
                    // FORMAT_SINT8 reads one signed byte at offset 0, so only the first byte
                    // of measurement timing, sleep time, auto-off interval or battery level is used.
                    return String.format("%1$s", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
            }
            return "";
        }

	/**
	 * The address must have a GATT client in mLeDeviceList, or the call throws. A characteristic
	 * not registered by service discovery is skipped, so the JavaScript callback gets no reply
	 * until activate has run.
	 */
	private void readCharacteristic(String deviceAddress, String uuid) {
		Blue2Device device = mLeDeviceList.get(deviceAddress);

		BluetoothGatt bluetoothGatt = device.getBluetoothGatt();

		Blue2GattCharacteristic aCharObj = Blue2GattAttributes.characteristicLookup(uuid, null);

		if (aCharObj != null) {
			BluetoothGattCharacteristic aChar = aCharObj.getCharacteristic();

			// choice only picks between the two branches below; both start the same read.
			int choice = -1;

			switch (uuid) {
				case Blue2GattAttributes.DEVICE_NAME:
					choice = 2;
					break;
				case Blue2GattAttributes.APPEARANCE:
					choice = 3;
					break;
				case Blue2GattAttributes.MANUFACTURER_NAME:
					choice = 4;
					break;
				case Blue2GattAttributes.MODEL_NUMBER:
					choice = 5;
					break;
				case Blue2GattAttributes.SERIAL_NUMBER:
					choice = 6;
					break;
				case Blue2GattAttributes.FIRMWARE_REVISION:
					choice = 7;
					break;
				case Blue2GattAttributes.ASCII_TEMPERATURE:
					choice = 0;
					break;
				case Blue2GattAttributes.FLOAT_TEMPERATURE:
					choice = 1;
					break;
				case Blue2GattAttributes.MEASUREMENT_SCALE:
					choice = 8;
					break;
				case Blue2GattAttributes.MEASUREMENT_TIMING:
					choice = 9;
					break;
				case Blue2GattAttributes.AUTO_OFF_INTERVAL:
					choice = 14;
					break;
				case Blue2GattAttributes.DISCONNECT:
					choice = 10;
					break;
				case Blue2GattAttributes.CUSTOM_PROBE_DESCRIPTION:
					choice = 11;
					break;
				case Blue2GattAttributes.RESET_AUTO_OFF:
					choice = 12;
					break;
				case Blue2GattAttributes.FORCE_SLEEP:
					choice = 13;
					break;
				case Blue2GattAttributes.SLEEP_TIME:
					choice = 15;
					break;
				case Blue2GattAttributes.BATTERY:
					choice = 16;
					break;
			}

			// Only the temperature characteristics are read without a log entry
			if (choice != 0 && choice != 1) {
				Log.v(TAG, "Default Characteristic");
				bluetoothGatt.readCharacteristic(aChar);
			} else {
				bluetoothGatt.readCharacteristic(aChar);
			}
		}
	}

	/**
	 * The int is turned into hex text by HexDump and then back into bytes by this class's parser
	 * before the byte-array overload writes it.
	 */
	private boolean writeCharacteristic(final String deviceAddress, final String uuid,  final int data){
		String hexStr = HexDump.toHexString(data);
		Log.v(TAG, "Write Int:"+data);

		return writeCharacteristic(deviceAddress, uuid, hexStringToByteArray(hexStr));
	}

	/**
	 * The string's default-charset bytes are sent through a hex round trip, which leaves the byte
	 * values as they were if the hex text has two digits per byte.
	 */
	private boolean writeCharacteristic(final String deviceAddress, final String uuid,  final String data){
		String hexStr = HexDump.toHexString(data.getBytes());	
		Log.v(TAG, "Write Int:"+data);

		return writeCharacteristic(deviceAddress, uuid, hexStringToByteArray(hexStr));
	}

	/**
	 * Wraps a single byte in a one-element array for the byte-array overload.
	 */
	private boolean writeCharacteristic(final String deviceAddress, final String uuid, final byte data) {
		byte[] dataArray = { data };
		return writeCharacteristic(deviceAddress, uuid, dataArray);
	}

	/**
	 * The value is set on the characteristic object registered at discovery and then written;
	 * false means the characteristic is unknown or the stack refused the write. Confirmation
	 * arrives in onCharacteristicWrite.
	 */
	private boolean writeCharacteristic(final String deviceAddress, final String uuid, final byte[] data) {
		Blue2Device device = mLeDeviceList.get(deviceAddress);
		BluetoothGatt bluetoothGatt = device.getBluetoothGatt();

		Blue2GattCharacteristic aCharObj = Blue2GattAttributes.characteristicLookup(uuid, null);
		
		if (aCharObj != null) {
			BluetoothGattCharacteristic aChar = aCharObj.getCharacteristic();
			aChar.setValue(data);
			return bluetoothGatt.writeCharacteristic(aChar);
		}
		
		return false;
	}


	/**
	 * Each entry is checked against the system's connected GATT list; entries that are not
	 * connected have their client disconnected and are removed. An exception stops the pass and
	 * the list is returned as it stands.
	 */
	private Blue2DeviceList clearDisconnectedDevices(Blue2DeviceList list) {
		
		ArrayList<Blue2Device> devices = list.getDeviceList();

		
		try {
			for (Blue2Device device:devices) {
				
				Log.v(TAG, "device:"+device.getAddress()+", isDeviceConnected:"+isDeviceConnected(device.getAddress()));
				if (!isDeviceConnected(device.getAddress())) {
					if (device.getBluetoothGatt() != null) {
						device.getBluetoothGatt().disconnect();
					}
					list.remove(device);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Order matters: stale entries are cleared, bonded devices with the expected name are added,
	 * the scan starts, Started is sent and a stop is scheduled. For example, 0 seconds becomes 30
	 * and a stop 30000 ms later, while 10 gives 10000 ms.
	 */
	public void scanDevices(int timeoutInSeconds) {
		// Nothing is sent when init has not set the adapter, so the scan callback gets no reply.
		if (btAdapter == null) {
			return;
		}
		
		ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();

        mScanning = true;
 
        // clear previously discovered disconnected devices
        clearDisconnectedDevices(mLeDeviceList);
        
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        
        for(BluetoothDevice pd: pairedDevices){
        	if ("Blue2".equals(pd.getName())) {
    			Blue2Device deviceObj = mLeDeviceList.get(pd.getAddress());
    			if (deviceObj == null) {
    				mLeDeviceList.add(pd.getName(), pd.getAddress(), pd,"PairedDevice");
    			}
    		}	
        }

		// The scan runs with no filters; mScanCallback keeps only devices with the expected name.
		btAdapter.getBluetoothLeScanner().startScan(mScanCallback);
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("scanState", "Started");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPluginResults(scanCallbackContext, PluginResult.Status.OK, jo,true);


		if (timeoutInSeconds == 0) {
			timeoutInSeconds = DEFAULT_SCAN_TIMEOUT;
		}

		// Executes after n seconds
		int millisecondTimeout = timeoutInSeconds * 1000;
		// Each scan posts its own stop, and an earlier scan's timer still fires and stops whatever
		// scan is running then.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				StopScan();
			}
		}, millisecondTimeout);

	}

	/**
	 * Stopped is sent before the scanner is stopped; this runs from the stopScan action, from
	 * connect and from the scan timeout.
	 */
	private void  StopScan() {
				
		JSONObject jo = new JSONObject();
		try {
			jo.put("scanState", "Stopped");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPluginResults(scanCallbackContext, PluginResult.Status.OK, jo,true);

		btAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		mScanning = false;

	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] scanRecord) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					Log.v(TAG, "onLeScan onScanResult callbackType:");	
				}
			});
		}

		
	};

	/**
	 * Each result adds an unknown device with the expected name to mLeDeviceList and then sends
	 * the whole list, not only the new device; other devices are only logged.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			
			Log.v(TAG, "onScanResult callbackType:"+callbackType);
			
			BluetoothDevice leDevice = result.getDevice();

			if ("Blue2".equals(leDevice.getName())) {
				Blue2Device deviceObj = mLeDeviceList.get(leDevice.getAddress());
				if (deviceObj == null) {
					mLeDeviceList.add(leDevice.getName(), leDevice.getAddress(), leDevice,"OnScan");
				}
			}else{
				Log.v(TAG, "Skip adding not Blue2; device name:"+leDevice.getName()+", list size:"+mLeDeviceList.size());
			}

			// Manufacturer data is only logged in hex and plays no part in which devices are kept.
			SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();

			for(int i=0; i < manufacturerData.size(); i++)
			{
				byte[] mData = manufacturerData.valueAt(i);

				if(mData != null){
					Log.v(TAG, "Device manufacturer Data:" + HexDump.createString(mData));
				}

			}

			if(scanCallbackContext != null){
				JSONObject jo = new JSONObject();
				JSONArray devices = new JSONArray();
				try {

					for (Blue2Device device: mLeDeviceList.getDeviceList()) {
						JSONObject deviceInfo = new JSONObject();
						deviceInfo.put("deviceName", device.getName());
						deviceInfo.put("address", device.getAddress());
						devices.put(deviceInfo);
					}

					jo.put("devices",devices);

					Log.v(TAG, "scanCallbackContext sendPluginResults");
					sendPluginResults(scanCallbackContext, PluginResult.Status.OK, jo,true);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Log.v(TAG, "scanCallbackContext is null:");
			}

		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			
			Log.v(TAG, "Scan Failed:"+errorCode);

			JSONObject jo = new JSONObject();
			String error = "unknown error";
			try {
				switch(errorCode){
					case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
						error = "Scan already started";
						break;
					case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						error = "Application registration failed";
						break;
					case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
						error = "Feature not supported";
						break;
					case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
						error = "Internal error";
						break;
				}
					
				jo.put("error",error);
				jo.put("errorCode",errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendPluginResults(scanCallbackContext, PluginResult.Status.ERROR, jo,true);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			Log.v(TAG, "onBatchScanResults.size"+results.size());
		}
	};

	private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) {
		if (bluetoothAdapter == null) {
			Log.w(TAG, "Bluetooth is not supported");
			return false;
		}

		if (!this.cordova.getActivity().getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "Bluetooth LE is not supported");
			return false;
		}
		return true;
	}

	/**
	 * Other request codes are ignored. Success needs at least three results with the first and
	 * third granted; anything else answers the init callback with an error and closes it.
	 */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
			int[] grantResults) throws JSONException {
		super.onRequestPermissionResult(requestCode, permissions, grantResults);
		Log.v(TAG, "onRequestPermissionResult");

		switch (requestCode) {
		case Bluetooth_Permission_Code:
			Log.v(TAG, "permission data\n" + grantResults.length);
			Log.v(TAG,"permission data\n" + grantResults.toString()
					+ " grantResults[0] == PackageManager.PERMISSION_GRANTED"
					+ (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					+ " grantResults[1] == PackageManager.PERMISSION_GRANTED"
					+ (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED));
			
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults.length > 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults.length > 2
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED) {

				CheckBtService();

			} else {
				
				JSONObject jo = new JSONObject();
				try {
					jo.put("error", "Permissions not granted");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendPluginResults(initCallbackContext,PluginResult.Status.ERROR, jo, false);
			}
		}
	}

        
	/**
	 * Stores the init callback before anything else so the permission answer, CheckBtService or
	 * the state receiver can reply to it. On API 23 and later all four permissions are requested
	 * even when granted, and the answer arrives in onRequestPermissionResult.
	 */
	private void checkPermission(final CallbackContext callbackContext) {
		this.initCallbackContext = callbackContext;

		// This interface instance only logs permission results; the actual request below goes
		// through this.cordova with this plugin as the receiver.
		cordovaInterface = new CordovaInterfaceImpl(this.cordova.getActivity()) {
			@Override
			public void onRequestPermissionResult(int requestCode,
					String[] permissions, int[] grantResults)
							throws JSONException {
				super.onRequestPermissionResult(requestCode, permissions,
						grantResults);

				Log.v(TAG, "CordovaInterfaceImpl onRequestPermissionResult");
			}
		};

		// Below API 23 permissions are granted at install, so no request is made and
		// CheckBtService runs at once.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			Log.v(TAG, "Check permissions");
			String[] perms = { Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION };

			// The four permission checks only write log lines and do not change whether the
			// request is made.
			int permissionCheck = this.cordova.getContext()
					.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
			Log.v(TAG,"Check permissions: "+ ((permissionCheck == PackageManager.PERMISSION_GRANTED) ? "BLUETOOTH granted" : "BLUETOOTH Not granted"));

			permissionCheck = this.cordova
					.getContext()
					.checkCallingOrSelfPermission(
							Manifest.permission.BLUETOOTH_ADMIN);
			Log.v(TAG,"Check permissions: "+ ((permissionCheck == PackageManager.PERMISSION_GRANTED) ? "BLUETOOTH_ADMIN granted" : "BLUETOOTH_ADMIN Not granted"));

			permissionCheck = this.cordova
					.getContext()
					.checkCallingOrSelfPermission(
							Manifest.permission.ACCESS_COARSE_LOCATION);
			Log.v(TAG,"Check permissions: "+ ((permissionCheck == PackageManager.PERMISSION_GRANTED) ? "ACCESS_COARSE_LOCATION granted" : "ACCESS_COARSE_LOCATION Not granted"));

			permissionCheck = this.cordova
					.getContext()
					.checkCallingOrSelfPermission(
							Manifest.permission.ACCESS_FINE_LOCATION);
			Log.v(TAG,"Check permissions: "+ ((permissionCheck == PackageManager.PERMISSION_GRANTED) ? "ACCESS_FINE_LOCATION granted" : "ACCESS_FINE_LOCATION Not granted"));

			this.cordova.requestPermissions(this, Bluetooth_Permission_Code,
					perms);

		} else {
			Log.v(TAG, "Don't Check permissions");
			CheckBtService();
		}
	}

	/**
	 * Maps both adapter states and profile connection states to text in one switch, which works
	 * because the platform values do not overlap: profile states run from 0 to 3 and adapter
	 * states from 10 to 13, and anything else gives "Unknown".
	 */
	private String GetAdapterStateInfo(int adapterState){
		String stateInfo = "";
		switch (adapterState) {
			case BluetoothAdapter.STATE_OFF:
				stateInfo = "Off";
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				stateInfo = "Turning Off";
				break;
			case BluetoothAdapter.STATE_ON:
				stateInfo = "On";
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				stateInfo = "Turning On";
				break;	
			case BluetoothProfile.STATE_CONNECTED:
				stateInfo = "Connected";
				break;	
			case BluetoothProfile.STATE_CONNECTING:
				stateInfo = "Connecting";
				break;	
			case BluetoothProfile.STATE_DISCONNECTED:
				stateInfo = "Disconnected";
				break;	
			case BluetoothProfile.STATE_DISCONNECTING:
				stateInfo = "Disconnecting";
				break;	
			default:
				stateInfo = "Unknown";
				break; 	
		}
		
		return stateInfo;
	}
        
	public BluetoothGattCharacteristic availableGattCharacteristicLookUp(){
            return null;
        }
	
}
