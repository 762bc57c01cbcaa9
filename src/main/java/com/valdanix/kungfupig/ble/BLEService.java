/*
 * Keeps one GATT link per sensor address in an insertion-ordered map and turns GATT callbacks into
 * broadcasts for this app. connect opens a link and records it. After connection, mCallback
 * discovers services, switches power notifications on and then reads the battery level; each power
 * notification is decoded and sent with the sensor's position in the map. Links leave the map only
 * through drop, called on disconnect requests and on disconnection callbacks, which closes the
 * GATT and broadcasts STATE_DISCONNECTED once.
 */
package com.valdanix.kungfupig.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the GATT links to the sensors for every bound BLEControl2 and broadcasts their events
 * (ACTION_STATE, ACTION_BATTERY, ACTION_POWER) to this app only.
 */
public class BLEService extends Service {
	public static final String ACTION_STATE = "com.valdanix.kungfupig.ble.STATE";
	public static final String ACTION_BATTERY = "com.valdanix.kungfupig.ble.BATTERY";
	public static final String ACTION_POWER = "com.valdanix.kungfupig.ble.POWER";
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_SENSOR = "sensor";
	public static final String EXTRA_VALUE = "value";

	// Connection order gives the sensor number of onPower.
	private final Map<String, BluetoothGatt> mGatts = Collections.synchronizedMap(new LinkedHashMap<String, BluetoothGatt>());

	class LocalBinder extends Binder {
		BLEService getService() {
			return BLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every one returns this same service, so all clients
		// share the links.
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		for (BluetoothGatt gatt : links()) gatt.close();
		mGatts.clear();
		super.onDestroy();
	}

	boolean connect(String address) {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// An address already in the map is refused, so one sensor never gets two links.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address) || mGatts.containsKey(address)) return false;
		// autoConnect false asks for a direct connection; the outcome arrives later through
		// onConnectionStateChange.
		BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, mCallback);
		if (gatt == null) return false;
		mGatts.put(address, gatt);
		return true;
	}

	/** Ends the link to address, or every link when address is null. */
	void disconnect(String address) {
		for (BluetoothGatt gatt : links()) {
			if (address == null || address.equals(gatt.getDevice().getAddress())) {
				gatt.disconnect();
				// drop removes and closes the link at once, so a disconnect callback that follows
				// finds nothing left to drop.
				drop(gatt);
			}
		}
	}

	String status() {
		return "BLE service links: " + mGatts.keySet();
	}

	private ArrayList<BluetoothGatt> links() {
		synchronized (mGatts) {
			// Iterating a synchronized map's view needs its lock; the copy also lets disconnect
			// remove entries while it loops.
			return new ArrayList<BluetoothGatt>(mGatts.values());
		}
	}

	private void drop(BluetoothGatt gatt) {
		String address = gatt.getDevice().getAddress();
		// A null from remove means the link was already dropped, so it is not closed or reported
		// twice.
		if (mGatts.remove(address) == null) return;
		gatt.close();
		send(ACTION_STATE, address, 0, BLEControl.STATE_DISCONNECTED);
	}

	private void send(String action, String address, int sensor, int value) {
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_ADDRESS, address)
				.putExtra(EXTRA_SENSOR, sensor).putExtra(EXTRA_VALUE, value));
	}

	private void readBattery(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(BLEControl.UUID_BATTERY_SERVICE);
		if (service != null && service.getCharacteristic(BLEControl.UUID_BATTERY_LEVEL) != null)
			gatt.readCharacteristic(service.getCharacteristic(BLEControl.UUID_BATTERY_LEVEL));
	}

	private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				send(ACTION_STATE, gatt.getDevice().getAddress(), 0, BLEControl.STATE_CONNECTED);
				// Discovery starts the setup chain that continues in onServicesDiscovered.
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				drop(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Power notifications are switched on first; the battery is read once that write is done.
			BluetoothGattService service = gatt.getService(BLEControl.UUID_POWER_SERVICE);
			BluetoothGattCharacteristic power = service == null ? null : service.getCharacteristic(BLEControl.UUID_POWER);
			BluetoothGattDescriptor ccc = power == null ? null : power.getDescriptor(BLEControl.UUID_CCC);
			if (ccc != null && gatt.setCharacteristicNotification(power, true)) {
				ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// Android runs one GATT operation at a time, so while this write is pending the
				// battery read waits for onDescriptorWrite.
				if (gatt.writeDescriptor(ccc)) return;
			}
			// Reached when the sensor has no power characteristic or CCC, or when the write could
			// not start, so the battery is still read.
			readBattery(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Runs for any descriptor write and any status, so the battery is read even when
			// enabling notifications failed.
			readBattery(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// The battery level is one unsigned byte at offset 0.
			if (status == BluetoothGatt.GATT_SUCCESS && BLEControl.UUID_BATTERY_LEVEL.equals(c.getUuid()))
				send(ACTION_BATTERY, gatt.getDevice().getAddress(), 0, c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			if (!BLEControl.UUID_POWER.equals(c.getUuid())) return;
			byte[] value = c.getValue();
			int power = 0;
			// Little-endian: bytes are taken from the last to the first, so {0x10, 0x02} gives
			// 0x0210 = 528. An empty value gives 0.
			for (int i = value.length - 1; i >= 0; i--) power = power << 8 | (value[i] & 0xff);
			String address = gatt.getDevice().getAddress();
			int sensor;
			synchronized (mGatts) {
				// Position in connection order: dropping an earlier link moves later sensors down
				// by one, and an address no longer in the map gives -1.
				sensor = new ArrayList<String>(mGatts.keySet()).indexOf(address);
			}
			send(ACTION_POWER, address, sensor, power);
		}
	};
}
