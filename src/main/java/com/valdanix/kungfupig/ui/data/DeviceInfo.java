/*
 * Serializable record of a Bluetooth device, its battery level and its connection state, plus two
 * flags that tell which side ended the connection.
 */
package com.valdanix.kungfupig.ui.data;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	public BluetoothDevice device;
	public int battery;
	public boolean connect;
	public boolean disconnectedBySelf = false;
	public boolean disconnectedByUser = false;
	
	/**
	 * Leaves device null and every flag false.
	 */
	public DeviceInfo() {
	}

	public DeviceInfo(BluetoothDevice device, int battery, boolean connect) {
		this.device = device;
		this.battery = battery;
		this.connect = connect;
	}
}
