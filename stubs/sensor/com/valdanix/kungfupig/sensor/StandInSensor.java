/*
 * Stand-in for the Bluetooth LE power sensor (test scope). It plays one or more sensors through
 * Robolectric's Bluetooth shadows, speaking the protocol defined in BLEControl: it advertises the
 * power service with its name, accepts the GATT connection, serves the battery level, notifies the
 * power of a strike once notifications are switched on, and drops the link.
 */
package com.valdanix.kungfupig.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.valdanix.kungfupig.ble.BLEControl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInSensor {
	/**
	 * Fixed at 80 here, whereas a real sensor's Battery Level characteristic reports its current
	 * charge as a percentage.
	 */
	public static final int BATTERY = 80;

	private final BluetoothAdapter adapter;
	private final List<ScanResult> adverts = new ArrayList<>();

	private StandInSensor(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	/** Switches on BLE and the adapter and grants the app the Bluetooth permissions. */
	public static StandInSensor on(Application app) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return new StandInSensor(adapter);
	}

	/** A sensor in range: scans started from now on find it. */
	public BluetoothDevice add(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt, address));
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(17);
		record.write(0x07); // complete list of 128-bit service UUIDs
		record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(BLEControl.UUID_POWER_SERVICE.getLeastSignificantBits())
				.putLong(BLEControl.UUID_POWER_SERVICE.getMostSignificantBits()).array());
		record.write(name.length() + 1);
		record.write(0x09); // complete local name
		record.writeBytes(name.getBytes());
		// The signal strength is fixed at -50 dBm and the timestamp at 0, whereas a real scan
		// result carries measured values.
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
		adverts.add(result);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
		return device;
	}

	/** One more advertisement of every sensor, heard by the running scans whose filters match. */
	public void advertise() {
		for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
			for (ScanResult result : adverts)
				if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
					scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	private void accept(BluetoothGatt gatt, String address) {
		BluetoothGattService power = new BluetoothGattService(BLEControl.UUID_POWER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic hits = new BluetoothGattCharacteristic(BLEControl.UUID_POWER,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		hits.addDescriptor(new BluetoothGattDescriptor(BLEControl.UUID_CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		power.addCharacteristic(hits);
		BluetoothGattService battery = new BluetoothGattService(BLEControl.UUID_BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BLEControl.UUID_BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(BATTERY, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		battery.addCharacteristic(level);
		shadowOf(gatt).addDiscoverableService(power);
		shadowOf(gatt).addDiscoverableService(battery);
		shadowOf(gatt).allowCharacteristicNotification(hits);
		shadowOf(gatt).notifyConnection(address);
	}

	private BluetoothGatt link(String address) {
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
		BluetoothGatt gatt = gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
		return gatt != null && shadowOf(gatt).isConnected() ? gatt : null;
	}

	/** A strike of the given power, notified only when the app switched notifications on. */
	public void strike(String address, int power) {
		BluetoothGatt gatt = link(address);
		if (gatt == null || !Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
		BluetoothGattCharacteristic hits = gatt.getService(BLEControl.UUID_POWER_SERVICE).getCharacteristic(BLEControl.UUID_POWER);
		byte[] value = { (byte) power, (byte) (power >> 8) };
		hits.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hits, value);
	}

	/** The sensor goes out of range. */
	public void drop(String address) {
		BluetoothGatt gatt = link(address);
		if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
	}
}
