/*
 * Keeps an append-only list of DeviceInfo entries and shows each one as a device_item row with the
 * device's name, address and battery. addDevice notifies observers so attached views redraw. The
 * row's connect and disconnect buttons are always hidden, so these rows only display data.
 */
package com.valdanix.kungfupig.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdanix.kungfupig.R;

import java.util.ArrayList;

/**
 * Rows of the connected sensors: name, address and battery level.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();

	public DeviceListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addDevice(DeviceInfo info) {
		mDevices.add(info);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; since the list only grows by appending, a row keeps its
		// id once added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, but every field below is set again, so it never shows
		// values from an earlier device.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.device_item, parent, false);
		DeviceInfo info = mDevices.get(position);
		((TextView) convertView.findViewById(R.id.txtDevice)).setText(info.device.getName());
		((TextView) convertView.findViewById(R.id.txtAddress)).setText(info.device.getAddress());
		((TextView) convertView.findViewById(R.id.txtBattery)).setText("" + info.battery);
		convertView.findViewById(R.id.txtBattery).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.btnConnect).setVisibility(View.GONE);
		convertView.findViewById(R.id.btnDisConnect).setVisibility(View.GONE);
		return convertView;
	}
}
