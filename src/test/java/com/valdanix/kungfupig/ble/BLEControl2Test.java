/*
 * Runs BLEControl2 against StandInSensor on Robolectric's Bluetooth shadows. The first test sets
 * up a scanning control and a second control, advertises a sensor, connects, strikes and drops it.
 * It checks that both listeners see the same link events and that no scan is active ten seconds
 * later. The second test checks the enable-Bluetooth request and the forced switch-on from
 * BaseSetting.
 */
package com.valdanix.kungfupig.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.valdanix.kungfupig.BaseSetting;
import com.valdanix.kungfupig.sensor.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEControl2Test {
	static final String A = "AA:BB:CC:DD:EE:01";

	StandInSensor sensor = StandInSensor.on(RuntimeEnvironment.getApplication());
	BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Turns each callback into one line of text, so a whole event sequence can be compared with a
	 * single equals; onTest is ignored.
	 */
	static BLEControl.onBleListener log(final List<String> events) {
		return new BLEControl.onBleListener() {
			public void onStateChanged(int state, String address) { events.add("state " + state + " " + address); }
			public void onDeviceInfo(BluetoothDevice device) { events.add("found " + device.getName() + " " + device.getAddress()); }
			public void onBattery(String address, int battery) { events.add("battery " + battery + " " + address); }
			public void onPower(int sensor, int power) { events.add("power " + power + " from " + sensor); }
			public void onTest(String data) {}
		};
	}

	@Test
	public void sensorEventsReachEveryRegisteredControl() {
		sensor.add("KFP Sensor", A);
		Activity main = activity();
		assertTrue(BLEControl2.validateBLEAndBluetooth(main));
		List<String> menu = new ArrayList<>(), play = new ArrayList<>();
		BLEControl2 scanner = new BLEControl2(main);
		scanner.register();
		scanner.setBLEListener(log(menu));
		scanner.init(false);
		scanner.initService();
		scanner.scanLeDevice(true);
		// This control calls the same setup methods in a different order from the first, so
		// delivery is shown not to depend on registering before or after setting the listener.
		BLEControl2 screen = new BLEControl2(activity());
		screen.initService();
		screen.setBLEListener(log(play));
		screen.register();
		shadowOf(Looper.getMainLooper()).idle();
		sensor.advertise();
		// Only the scanning control reports found devices; the second control's list holds no
		// found line.
		assertEquals(Arrays.asList("found KFP Sensor " + A), menu);

		assertTrue(scanner.connect(A));
		sensor.strike(A, 300);
		sensor.drop(A);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> link = Arrays.asList("state 2 " + A, "battery 80 " + A, "power 300 from 0", "state 4 " + A);
		// The same four events, in this order, follow the found line for the scanner and make up
		// the second control's whole list.
		assertEquals(link, menu.subList(1, menu.size()));
		assertEquals(link, play);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten seconds of looper time later no LE scan is active, so the scan started at the top
		// has stopped by then.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
	}

	@Test
	public void bluetoothOffAsksToSwitchItOnUnlessForced() {
		shadowOf(adapter).setEnabled(false);
		Activity activity = activity();
		assertFalse(BLEControl2.validateBLEAndBluetooth(activity));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The request code 13 is what validateBLEAndBluetooth passes to startActivityForResult.
		assertEquals(13, request.requestCode);

		BaseSetting.setBtOnForce(activity, true);
		// With the force flag set, validation switches the adapter on itself and starts no
		// request.
		assertTrue(BLEControl2.validateBLEAndBluetooth(activity));
		assertTrue(adapter.isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
