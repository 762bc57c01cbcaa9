package com.valdanix.kungfupig.ble;

import android.content.Context;

// SKELETON: to be written by the sensor-link work
public class BLEControl2 extends BLEControl {
	public BLEControl2(Context context) {}
	public static boolean validateBLEAndBluetooth(Context context) { return false; }
	public void init(boolean enable) {}
	public void initService() {}
	public void register() {}
	public void unRegister() {}
	public void term() {}
	public void scanLeDevice(boolean enable) {}
	public boolean connect(String address) { return false; }
	public void disconnect(String address) {}
	public void disconnect() {}
	public void showServiceStatusLog() {}
	public void setBLEListener(onBleListener listener) {}
}
