/*
 * Backs the scan-result ListView. Scan callbacks feed devices in through addDevice, which merges
 * repeats by MAC, and getView draws each one as a name and MAC row. Position doubles as index and
 * ID.
 */
package com.vellenia.imotornew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.bean.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索到的设备列表, one row per MAC.
 */
public class BluetoothListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Rows appear in the order devices were first seen; a later report of the same MAC keeps its
     * place.
     */
    private final List<Device> devices = new ArrayList<Device>();

    public BluetoothListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A scan reports the same device again and again: a MAC already listed only takes the new
     * name.
     */
    public void addDevice(Device device) {
        // A linear search by MAC with equals. Every listed device needs a non-null deviceMac, or
        // the comparison throws.
        for (Device d : devices) {
            if (d.deviceMac.equals(device.deviceMac)) {
                d.deviceName = device.deviceName;
                return;
            }
        }
        devices.add(device);
    }

    public void cleanDevice() {
        // Notifying here empties the on-screen list at once, before the next scan adds anything.
        devices.clear();
        notifyDataSetChanged();
    }

    public Device getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are just positions, so they change after cleanDevice and must not be kept as a
        // device's identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its two text fields are rewritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.devices_list_view_row, parent, false);
        }
        Device device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.deviceName)).setText(device.deviceName);
        ((TextView) convertView.findViewById(R.id.deviceMacAddress)).setText(device.deviceMac);
        return convertView;
    }
}
