/*
 * Turns a mutable list of ScannedDevice entries into rows that show each device's display name and
 * address. The list given to the constructor is shared with the ArrayAdapter superclass. update
 * and remove change that list directly, matching entries by address, and then notify the list view
 * so the rows redraw.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norsato.core.bluetooth.ScannedDevice;

import java.util.List;

/**
 * Class used to display the list of bluetooth devices found by scanning.
 */
public class BluetoothDevicesArrayAdapter extends ArrayAdapter<ScannedDevice> {
    /**
     * Row layout used by getView; the superclass was given a fixed layout instead, so only this
     * value shapes the rows.
     */
    private int resId;
    private LayoutInflater inflater;
    private final Context context;
    private final List<ScannedDevice> list;

    public BluetoothDevicesArrayAdapter(Context context, int resource, List<ScannedDevice> objects) {
        super(context, R.layout.bluetooth_device_item, objects);

        String serviceString = Context.LAYOUT_INFLATER_SERVICE;
        inflater = (LayoutInflater) context.getSystemService(serviceString);
        resId = resource;
        this.context = context;
        // This is the same list object the superclass holds, so the direct changes made here are
        // what getItem and getCount see once notifyDataSetChanged runs.
        this.list = objects;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // - get data item for this position
        ScannedDevice item = getItem(position);

        // Recycled rows are reused; a new row is inflated only when there is none to recycle.
        if (convertView == null)
            convertView = inflater.inflate(resId, null);


        // - get views
        TextView tvDeviceName = (TextView)convertView.findViewById(R.id.uiBluetoothDeviceName);
        TextView tvDeviceAddress = (TextView)convertView.findViewById(R.id.uiBluetoothDeviceAddress);

        // - update views with data
        tvDeviceName.setText(item.getDisplayName());
        // The address is read from the wrapped BluetoothDevice on each bind.
        tvDeviceAddress.setText(item.getDevice().getAddress());

        // return view
        return convertView;
    }

    @Override
    public void clear()  {
        list.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Null devices and null addresses are ignored. A device whose address is already listed only
     * gets its display name refreshed, so the same address reported twice gives one row named from
     * the latest report.
     */
    public void update(BluetoothDevice device) {
        if (device==null) return;
        if (device.getAddress() == null) return;

        boolean found = false;

        for (ScannedDevice listDevice:list){

            if (device.getAddress().equals(listDevice.getDevice().getAddress())) {
                found = true;
                listDevice.setDisplayName(device.getName());
                break;
            }
        }
        if (!found){
            list.add(new ScannedDevice(device));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returning right after the removal stops the for-each loop from going on over a list it just
     * changed, which would throw ConcurrentModificationException; an unknown address changes
     * nothing and sends no notification.
     */
    public void remove (String deviceAddress){
        for (ScannedDevice listDevice:list) {
            if (listDevice.getDeviceAddress().equals(deviceAddress)){
                list.remove(listDevice);
                this.notifyDataSetChanged();
                return;
            }
        }
    }
}
