/*
 * Lets a screen use the sensors. The caller binds the service with initService, registers for its
 * broadcasts with register and sets a listener, then scans and connects; term stops the scan and
 * unbinds. Connection calls reach BLEService through the local binder once it is bound, and
 * mReceiver turns the service's ACTION_STATE, ACTION_BATTERY and ACTION_POWER intents into
 * listener calls. A main-thread handler ends each scan after SCAN_PERIOD, and mFound keeps one
 * scan from reporting a device twice.
 */
package com.valdanix.kungfupig.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.valdanix.kungfupig.BaseSetting;
import com.valdanix.kungfupig.ui.MainActivity;

import java.util.Collections;
import java.util.HashSet;

/**
 * One client of the sensor link: binds BLEService (which holds the links), scans for sensors and
 * passes the service's broadcasts to its listener while registered.
 */
public class BLEControl2 extends BLEControl {
	private static final long SCAN_PERIOD = 10000;

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Addresses already reported in the current scan; cleared when a new scan starts.
	 */
	private final HashSet<String> mFound = new HashSet<String>();
	private onBleListener mListener;
	private BLEService mService;
	/**
	 * mBound and mRegistered let initService, register, unRegister and term be called repeatedly
	 * without binding or registering twice.
	 */
	private boolean mBound, mRegistered, mScanning;

	public BLEControl2(Context context) {
		mContext = context;
		mAdapter = adapter(context);
	}

	private static BluetoothAdapter adapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the device has no Bluetooth service or adapter; the methods that use mAdapter
		// check it first.
		return manager == null ? null : manager.getAdapter();
	}

	/**
	 * True when the device has BLE, the permissions are granted and Bluetooth is on. Asks an activity
	 * for missing permissions, and to switch Bluetooth on (or switches it on when forced in the settings).
	 */
	public static boolean validateBLEAndBluetooth(Context context) {
		BluetoothAdapter adapter = adapter(context);
		if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 12, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
			// on Android 6 to 11 a BLE scan needs fine location instead.
			String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
					: new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					if (context instanceof Activity)
						((Activity) context).requestPermissions(permissions, MainActivity.REQUEST_BLUETOOTH_ACTIVITY);
					// Returns false after asking, so the caller has to call again once the request
					// has been answered. A context that is not an activity is not asked at all.
					return false;
				}
			}
		}
		if (!adapter.isEnabled()) {
			if (BaseSetting.isBtOnForce(context))
				adapter.enable();
			else if (context instanceof Activity)
				((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.REQUEST_BLUETOOTH_ACTIVITY);
		}
		// Can still be false right after enable(), which switches the adapter on asynchronously,
		// or while the user is answering the enable request.
		return adapter.isEnabled();
	}

	public void init(boolean enable) {
		if (enable && mAdapter != null && !mAdapter.isEnabled()) mAdapter.enable();
	}

	public void initService() {
		// Binding is asynchronous: mService stays null, and connect returns false, until
		// onServiceConnected runs.
		if (!mBound) mBound = mContext.bindService(new Intent(mContext, BLEService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void register() {
		if (mRegistered) return;
		IntentFilter filter = new IntentFilter(BLEService.ACTION_STATE);
		filter.addAction(BLEService.ACTION_BATTERY);
		filter.addAction(BLEService.ACTION_POWER);
		// From API 33 the receiver is registered as not exported, so only broadcasts sent within
		// the app reach it; BLEService addresses its intents to this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(mReceiver, filter);
		mRegistered = true;
	}

	public void unRegister() {
		// The flag is reset even when nothing was registered, so a later register works again.
		if (mRegistered) mContext.unregisterReceiver(mReceiver);
		mRegistered = false;
	}

	public void term() {
		// Unbinding does not end the links here; BLEService closes them in its onDestroy.
		scanLeDevice(false);
		if (mBound) mContext.unbindService(mConnection);
		mBound = false;
		mService = null;
	}

	/** Scans for SCAN_PERIOD ms, reporting each sensor found once through onDeviceInfo. */
	public void scanLeDevice(boolean enable) {
		BluetoothLeScanner scanner = mAdapter == null ? null : mAdapter.getBluetoothLeScanner();
		if (scanner == null) return;
		// Cancels a pending stop so that an old timer cannot end a scan started now. A running
		// scan is stopped before it is restarted or ended.
		mHandler.removeCallbacks(mStopScan);
		if (mScanning) scanner.stopScan(mScanCallback);
		mScanning = enable;
		if (!enable) return;
		mFound.clear();
		// Only devices advertising the power service are reported.
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID_POWER_SERVICE)).build();
		scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
		mHandler.postDelayed(mStopScan, SCAN_PERIOD);
	}

	public boolean connect(String address) {
		// False until the service is bound. Also false when BLEService.connect refuses the address
		// because it is invalid or already linked, or when the link cannot be created.
		return mService != null && mService.connect(address);
	}

	public void disconnect(String address) {
		if (mService != null && address != null) mService.disconnect(address);
	}

	public void disconnect() {
		// A null address makes BLEService end every link.
		if (mService != null) mService.disconnect(null);
	}

	public void showServiceStatusLog() {
		// Sends the service's list of linked addresses, or a not-bound note, to onTest.
		if (mListener != null) mListener.onTest(mService == null ? "BLE service not bound" : mService.status());
	}

	public void setBLEListener(onBleListener listener) {
		mListener = listener;
	}

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// Set.add is false for an address already seen, so a device's repeated advertisements
			// reach onDeviceInfo only once per scan.
			if (mFound.add(device.getAddress()) && mListener != null) mListener.onDeviceInfo(device);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((BLEService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events that arrive while no listener is set are dropped, not queued.
			if (mListener == null) return;
			String address = intent.getStringExtra(BLEService.EXTRA_ADDRESS);
			// EXTRA_VALUE holds the state, the battery level or the power, depending on the
			// action; a missing extra reads as 0.
			int value = intent.getIntExtra(BLEService.EXTRA_VALUE, 0);
			String action = intent.getAction();
			if (BLEService.ACTION_STATE.equals(action)) mListener.onStateChanged(value, address);
			else if (BLEService.ACTION_BATTERY.equals(action)) mListener.onBattery(address, value);
			else if (BLEService.ACTION_POWER.equals(action)) mListener.onPower(intent.getIntExtra(BLEService.EXTRA_SENSOR, 0), value);
		}
	};
}
