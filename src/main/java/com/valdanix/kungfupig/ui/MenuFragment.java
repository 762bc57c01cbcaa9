/*
 * Drives the side menu: it shows the user's profile and one row per Bluetooth device inside a
 * layout that it looks up in the hosting activity. addDevice builds each row, tags it with a
 * DeviceInfo and records that DeviceInfo in a static list. setBLEState and setBattery then find
 * rows by matching the tagged device's address and update the connect buttons and battery views.
 * The battery image's tag holds the row's last connection state, and isBLEConnected reads that
 * tag. A disconnect the user did not ask for makes MainActivity schedule a reconnect.
 */
package com.valdanix.kungfupig.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.ble.BLEControl;
import com.valdanix.kungfupig.ui.data.Config;
import com.valdanix.kungfupig.ui.data.DeviceInfo;

import java.util.ArrayList;

public class MenuFragment extends ListFragment {

    /**
     * Static, so it is shared by every instance and outlives the fragment. It stays null until the
     * first addDevice call, and findDevice and removeDevice(BluetoothDevice) iterate it without a
     * null check, so addDevice must run first.
     */
    public static ArrayList<DeviceInfo> mDevices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_list, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh needs getActivity(), which is attached by the time onActivityCreated runs.
        refresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The only case is default, so every click is passed to ListFragment's handler.
        switch (position) {

            default:
                super.onListItemClick(l, v, position, id);
                break;
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    public void refresh() {
        PersonalSetting u = PersonalSetting.getInstance(getActivity());

        Utils.settingTextView(getActivity(), R.id.txtMName, R.string.no_data, u.getName());

        BaseApplication app = BaseApplication.getInstance();
        // Grade and gender are stored as codes, and BaseApplication turns them into display text
        // before they are shown.
        Utils.settingTextView(getActivity(), R.id.txtMGrade, R.string.no_data, app.getGradeTxt_zh(u.getGrade()));
        Utils.settingTextView(getActivity(), R.id.txtMGender, R.string.no_data, app.getGenderTxt_zh(u.getGender()));
        Utils.settingProfile(getActivity(), R.id.imgMProfile, R.drawable.icon_camera02, u.getProfile());

    }

    /**
     * Returns true only when a new row was built. It returns false with no activity, a device
     * already in mDevices, a missing menu layout, a null device or a failed inflate.
     */
    public boolean addDevice(BluetoothDevice device, boolean connect) {
        boolean isAdd = false;
        if (getActivity() == null) return isAdd;
        if (mDevices == null) {
            mDevices = new ArrayList<>();
        }

        DeviceInfo di = findDevice(device);
        if (di == null) {
            di = new DeviceInfo(device, 0, false);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout menu = (LinearLayout) getActivity().findViewById(R.id.layout_Mbluetooth);
            if (menu == null) return isAdd;

            LinearLayout device_item = (LinearLayout) inflater.inflate(R.layout.device_item, null, false);
            // A null device is rejected only here, after findDevice. findDevice returns null for
            // it because equals(null) is false.
            if (device == null || device_item == null) return isAdd;
            // Recorded only once its row can be built, so a later call builds the row.
            mDevices.add(di);

            menu.addView(device_item);

            // The DeviceInfo tag is how setBLEState and setBattery map a row back to its device
            // address.
            device_item.setTag(di);

            TextView txtDevice = (TextView) device_item.findViewById(R.id.txtDevice);
            txtDevice.setText(device.getName());

            TextView txtAddress = (TextView) device_item.findViewById(R.id.txtAddress);
            txtAddress.setText(device.getAddress());

            View btnConnect = device_item.findViewById(R.id.btnConnect);
            // Both buttons carry the BluetoothDevice itself, so a click on either can tell which
            // device it belongs to.
            btnConnect.setTag(device);

            View btnDisConnect = device_item.findViewById(R.id.btnDisConnect);
            btnDisConnect.setTag(device);

            View imgBattery = device_item.findViewById(R.id.imgBattery);
            // isBLEConnected casts this tag to int, so every row must hold an Integer here before
            // it is queried; setBLEState later replaces it with a BLEControl state.
            imgBattery.setTag(-1);
            isAdd = true;

            // scroll the menu down so the new device is visible
            ((MainActivity) getActivity()).handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1.5 seconds later, when the fragment may already be detached.
                    if (getActivity() == null) return;
                    ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);
                    if (scrollView != null) scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 1500);
        }
        return isAdd;
    }

    /**
     * BluetoothDevice equality compares hardware addresses, so a fresh object for the same device
     * still matches.
     */
    public DeviceInfo findDevice(BluetoothDevice device) {
        for (DeviceInfo d : mDevices) {
            if (d.device.equals(device)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Drops only the list entry. The device's row stays in the menu layout.
     */
    public void removeDevice(BluetoothDevice device) {
        DeviceInfo u = findDevice(device);
        if (u != null) {
            mDevices.remove(u);
        }
    }

    /**
     * Clears both the rows and mDevices so the two stay in step; a device removed here can be
     * added again.
     */
    public void removeDevice() {
        LinearLayout menu = (LinearLayout) getActivity().findViewById(R.id.layout_Mbluetooth);
        if (menu != null) {
            for (int i = 0; i < menu.getChildCount(); i++) {
            }
            menu.removeAllViews();
        }
        if (mDevices != null) mDevices.clear();
    }

    public void showLog(String log) {
        // Logging to the mbluetooth view is skipped entirely while Config.enableBLS is true.
        if (Config.enableBLS) return;
        if (getActivity() == null) return;
        TextView mbluetooth = (TextView) getActivity().findViewById(R.id.mbluetooth);
        mbluetooth.setText(log);
    }

    /**
     * A null address applies the state to every row's views but leaves each DeviceInfo untouched.
     * A non-null address updates only rows whose device address matches, ignoring case, and also
     * updates their DeviceInfo flags.
     */
    public void setBLEState(int state, String address) {
        Log.e("kfpdebug", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!![setBLEState][" + state + "]!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Gathered across the loop so reserveConnect is called at most once, even when several
        // rows match.
        boolean needReserve = false;
        LinearLayout menu = (LinearLayout) getActivity().findViewById(R.id.layout_Mbluetooth);
        if (menu != null) {
            View child;
            for (int i = 0; i < menu.getChildCount(); i++) {
                child = menu.getChildAt(i);

                if (address == null) {
                    // STATE_CONNECTED counts as connected; any other state hides the battery views
                    // until setBattery shows them again.
                    if (state != BLEControl.STATE_CONNECTED)
                        child.findViewById(R.id.imgBattery).setVisibility(View.GONE);
                    if (state != BLEControl.STATE_CONNECTED)
                        child.findViewById(R.id.txtBattery).setVisibility(View.GONE);
                    child.findViewById(R.id.imgBattery).setTag(state);
                    if (state == BLEControl.STATE_CONNECTED) {
                        child.findViewById(R.id.btnConnect).setVisibility(View.GONE);
                        child.findViewById(R.id.btnDisConnect).setVisibility(View.VISIBLE);
                    } else {
                        child.findViewById(R.id.btnConnect).setVisibility(View.VISIBLE);
                        child.findViewById(R.id.btnDisConnect).setVisibility(View.GONE);
                    }
                } else {
                    DeviceInfo di = (DeviceInfo) child.getTag();
                    if (di != null && di.device != null) {
                        if (di.device.getAddress().equalsIgnoreCase(address)) {

                            // Only STATE_CONNECTED counts as connected; every other state,
                            // including intermediate ones, sets connect to false.
                            di.connect = state == BLEControl.STATE_CONNECTED;
                            if (state != BLEControl.STATE_CONNECTED)
                                child.findViewById(R.id.imgBattery).setVisibility(View.GONE);
                            if (state != BLEControl.STATE_CONNECTED)
                                child.findViewById(R.id.txtBattery).setVisibility(View.GONE);
                            child.findViewById(R.id.imgBattery).setTag(state);
                            if (state == BLEControl.STATE_CONNECTED) {
                                // A fresh connection clears both disconnect flags, so the next
                                // loss is judged from scratch.
                                di.disconnectedByUser = false;
                                di.disconnectedBySelf = false;
                                child.findViewById(R.id.btnConnect).setVisibility(View.GONE);
                                child.findViewById(R.id.btnDisConnect).setVisibility(View.VISIBLE);
                            } else {
                                child.findViewById(R.id.btnConnect).setVisibility(View.VISIBLE);
                                child.findViewById(R.id.btnDisConnect).setVisibility(View.GONE);
                            }

                            // lost without a user request: schedule a reconnect
                            if (state == BLEControl.STATE_DISCONNECTED) {
                            	// disconnectedByUser is read as it stood before this call. Only a
                            	// disconnect the user did not request marks the device as
                            	// self-disconnected and triggers a reconnect.
                            	if(di.disconnectedByUser == false){
                            		di.disconnectedBySelf = true;
                                    needReserve = true;
                            	}
                            }
                        }
                    }
                }
            }
            if (needReserve) {
                ((MainActivity) getActivity()).reserveConnect();
            }
        }
    }

    /**
     * Applies only when an address is given, to rows whose device matches it ignoring case. It
     * picks a five-step icon, for example 45 is not below 20 or 40 but is below 60, so
     * icon_battery_03 is used. Values of 80 or more use icon_battery_05, and negative values use
     * icon_battery_01.
     */
    public void setBattery(String address, int battery) {
        LinearLayout menu = (LinearLayout) getActivity().findViewById(R.id.layout_Mbluetooth);
        if (menu != null) {
            View child;
            for (int i = 0; i < menu.getChildCount(); i++) {
                child = menu.getChildAt(i);
                if (address != null) {
                    DeviceInfo di = (DeviceInfo) child.getTag();
                    if (di != null && di.device != null) {
                        if (di.device.getAddress().equalsIgnoreCase(address)) {
                            di.battery = battery;
                            int rid = R.drawable.icon_battery_05;
                            if (battery < 20) rid = R.drawable.icon_battery_01;
                            else if (battery < 40) rid = R.drawable.icon_battery_02;
                            else if (battery < 60) rid = R.drawable.icon_battery_03;
                            else if (battery < 80) rid = R.drawable.icon_battery_04;
                            else rid = R.drawable.icon_battery_05;

                            child.findViewById(R.id.imgBattery).setBackgroundResource(rid);
                            // Makes visible the battery views that setBLEState hides on any state
                            // other than connected.
                            child.findViewById(R.id.imgBattery).setVisibility(View.VISIBLE);
                            child.findViewById(R.id.txtBattery).setVisibility(View.VISIBLE);
                            ((TextView) child.findViewById(R.id.txtBattery)).setText("" + battery);
                            // Keeps the numeric level on the text view as well as in
                            // DeviceInfo.battery.
                            child.findViewById(R.id.txtBattery).setTag(battery);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any row's state tag equals STATE_CONNECTED. It returns false with no
     * activity, no menu layout or no rows.
     */
    public boolean isBLEConnected() {
        if (getActivity() == null) return false;
        LinearLayout menu = (LinearLayout) getActivity().findViewById(R.id.layout_Mbluetooth);
        if (menu != null) {
            View child;
            for (int i = 0; i < menu.getChildCount(); i++) {
                child = menu.getChildAt(i);
                // Reads the state tag set in addDevice and setBLEState.
                if ((int) child.findViewById(R.id.imgBattery).getTag() == BLEControl.STATE_CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Renders menu_item rows, taking the icon and title from each SampleItem. The 0 passed to the
     * superclass as the layout resource is never used for inflation, because getView inflates the
     * layout itself.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);

            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).tag);
            return convertView;
        }

    }

    /**
     * Pairs a title string with the drawable resource id that SampleAdapter shows beside it.
     */
    private class SampleItem {
        public String tag;
        public int iconRes;

        public SampleItem(String tag, int iconRes) {
            this.tag = tag;
            this.iconRes = iconRes;
        }
    }
}
