package com.valdanix.kungfupig.ble;

import android.bluetooth.BluetoothDevice;

// SKELETON: to be written by the sensor-link work
public class BLEControl {
	public interface onBleListener {
		void onStateChanged(int state, String address);
		void onDeviceInfo(BluetoothDevice device);
		void onBattery(String address, int battery);
		void onPower(int sensor, int power);
		void onTest(String data);
	}
}
