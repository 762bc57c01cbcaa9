/*
 * Drives MainActivity against a StandInSensor that is in range from the start. After a search, the
 * sensor's advertisement becomes a row in the sliding menu's Bluetooth list. The first test takes
 * that row through connect, the connected-devices dialog, disconnect, an unplanned drop and reset.
 * At each step it checks the row buttons, the activity's connection flag and the title-bar icon.
 * The second test starts with the adapter off and checks that the activity asks for it to be
 * switched on before it scans.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.sensor.StandInSensor;
import com.valdanix.kungfupig.ui.data.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sensor rows of the sliding menu, the title bar's sensor button and its dialogs. */
public class SensorTest extends AppTest {
	static final String A = "AA:BB:CC:DD:EE:01";
	StandInSensor sensor;
	MainActivity main;

	/**
	 * Runs before each test, so each test starts with a stored current user and one sensor the
	 * scanner can find; StandInSensor.on also enables the adapter, which the second test switches
	 * off again.
	 */
	@Before
	public void sensorInRange() {
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		sensor = StandInSensor.on(app);
		sensor.add("KFP Sensor", A);
	}

	/**
	 * The container that the menu fills with one row per found device; every helper below reads
	 * only its first child, so they all assume a single sensor.
	 */
	private ViewGroup rows() {
		return (ViewGroup) main.findViewById(R.id.layout_Mbluetooth);
	}

	/**
	 * Idles after the click so that posted work, such as the connection callbacks, has run before
	 * the caller asserts.
	 */
	private void clickRow(int id) {
		rows().getChildAt(0).findViewById(id).performClick();
		idle();
	}

	/**
	 * Checks the four places that must agree on the link state: which one of the row's connect and
	 * disconnect buttons is visible, MainActivity.isBLEConnected, and the drawable that the
	 * title-bar button's background was created from.
	 */
	private void assertConnected(boolean connected) {
		View row = rows().getChildAt(0);
		assertEquals(connected, row.findViewById(R.id.btnDisConnect).getVisibility() == View.VISIBLE);
		assertEquals(!connected, row.findViewById(R.id.btnConnect).getVisibility() == View.VISIBLE);
		assertEquals(connected, main.isBLEConnected());
		assertEquals(connected ? R.drawable.bluetooth_on : R.drawable.bluetooth_off,
				shadowOf(main.findViewById(R.id.btnBluetooth).getBackground()).getCreatedFromResId());
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
	}

	@Test
	public void searchConnectListDisconnectAndReset() {
		main = start(MainActivity.class, intent(MainActivity.class));
		idleFor(3000);
		click(main, R.id.btnSearch);
		idleFor(1000);
		// The sensor's scan result was registered in setup, but only advertise delivers it to the
		// scans the search started, so the row appears only after this call.
		sensor.advertise();
		idle();
		assertEquals(1, rows().getChildCount());
		assertEquals("KFP Sensor", ((TextView) rows().getChildAt(0).findViewById(R.id.txtDevice)).getText().toString());
		assertConnected(false);

		clickRow(R.id.btnConnect);
		assertConnected(true);
		TextView battery = rows().getChildAt(0).findViewById(R.id.txtBattery);
		// 80 is StandInSensor.BATTERY, served by the sensor's battery level characteristic.
		assertEquals("80", battery.getText().toString());
		assertEquals(View.VISIBLE, battery.getVisibility());

		// While a sensor is connected, the Bluetooth button shows a list dialog whose adapter
		// holds a DeviceInfo for each connected sensor.
		click(main, R.id.btnBluetooth);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertEquals(A, ((DeviceInfo) list.getListView().getAdapter().getItem(0)).device.getAddress());
		list.dismiss();

		clickRow(R.id.btnDisConnect);
		assertConnected(false);
		// A disconnect from the row must raise no dialog, so the latest dialog is still the
		// dismissed list.
		assertSame(list, latestDialog());
		click(main, R.id.btnBluetooth);
		assertEquals(main.getString(R.string.message_disconnect), message(latestDialog()));
		answer(R.id.btn_ok);

		clickRow(R.id.btnConnect);
		assertConnected(true);
		// An unplanned drop, unlike the row's disconnect button, must raise the disconnection
		// message.
		sensor.drop(A);
		idle();
		assertConnected(false);
		assertEquals(MainActivity.getMsgBluetoothDisconnection(main), message(latestDialog()));
		answer(R.id.btn_ok);

		clickRow(R.id.btnConnect);
		assertConnected(true);
		// Reset empties both the row list and the static MenuFragment.mDevices and leaves nothing
		// connected, so the Bluetooth button shows the disconnected message again.
		click(main, R.id.btnReset);
		assertEquals(0, rows().getChildCount());
		assertTrue(MenuFragment.mDevices.isEmpty());
		click(main, R.id.btnBluetooth);
		assertEquals(main.getString(R.string.message_disconnect), message(latestDialog()));
	}

	@Test
	public void asksToSwitchBluetoothOnThenScans() {
		// StandInSensor.on enabled this adapter in setup; switching it off before start makes the
		// activity request ACTION_REQUEST_ENABLE with its own request code.
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(false);
		main = start(MainActivity.class, intent(MainActivity.class));
		idleFor(3000);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(MainActivity.REQUEST_BLUETOOTH_ACTIVITY, request.requestCode);

		// The shadow adapter is enabled before the result is delivered, because receiveResult only
		// calls back into the activity and does not switch the adapter on.
		shadowOf(adapter).setEnabled(true);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		idle();
		sensor.advertise();
		idle();
		assertEquals(1, rows().getChildCount());
	}
}
