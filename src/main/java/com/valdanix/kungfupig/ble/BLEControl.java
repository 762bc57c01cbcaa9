/*
 * Shared constants and the listener interface of the BLE layer. BLEService sends the STATE values
 * and works with these UUIDs, and BLEControl2 passes the service's broadcasts on through
 * onBleListener.
 */
package com.valdanix.kungfupig.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * The sensor link's listener and its GATT protocol: the power service notifies each strike's power
 * (unsigned, little-endian) on UUID_POWER; the battery level comes from the standard Battery service.
 */
public class BLEControl {
	/**
	 * Values carried as EXTRA_VALUE of BLEService.ACTION_STATE.
	 */
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_DISCONNECTED = 4;

	public static final UUID UUID_POWER_SERVICE = UUID.fromString("4b460001-4b46-5053-8000-000000000000");
	public static final UUID UUID_POWER = UUID.fromString("4b460002-4b46-5053-8000-000000000000");
	public static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * Client Characteristic Configuration descriptor, written to switch notifications on.
	 */
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface onBleListener {
		void onStateChanged(int state, String address);
		void onDeviceInfo(BluetoothDevice device);
		void onBattery(String address, int battery);
		/**
		 * sensor is the link's position in BLEService's connection order, starting at 0.
		 */
		void onPower(int sensor, int power);
		void onTest(String data);
	}
}
