/*
 * Shows paired Bluetooth devices as list rows, each with the device's name and address. The
 * adapter keeps the same list object it hands to ArrayAdapter and edits it directly, so `clear`,
 * `update` and `remove` change what is shown and then call `notifyDataSetChanged`. Address
 * equality is the identity rule: `update` adds a device only if no row has its address, and
 * `remove` drops the first row with a matching address.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norsato.core.bluetooth.PairedDevice;

import java.util.List;

public class PairedDevicesArrayAdapter extends ArrayAdapter<PairedDevice> {

    private final Context context;
    /**
     * The same list passed to the superclass, so edits made here change the adapter's contents
     * without going through ArrayAdapter's own add/remove methods.
     */
    private final List<PairedDevice> list;
    /**
     * Layout inflated for each new row; this one, not the layout given to the superclass, is what
     * `getView` uses.
     */
    private int resId;

    private LayoutInflater inflater;


    public PairedDevicesArrayAdapter(Context context, int resourceId, List<PairedDevice> pairedDeviceList) {

        super(context, R.layout.bluetooth_device_item, pairedDeviceList);
        inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        resId = resourceId;
        this.context = context;
        this.list = pairedDeviceList;
    }




    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Rows are recycled: a non-null `view` is reused and only its two text fields are
        // overwritten. The layout must contain `uiBluetoothDeviceName` and
        // `uiBluetoothDeviceAddress`.
        PairedDevice item = getItem(position);

        if (view == null) {
            view = inflater.inflate(resId, null);
        }

        ((TextView)view.findViewById(R.id.uiBluetoothDeviceName)).setText(item.getName());
        ((TextView)view.findViewById(R.id.uiBluetoothDeviceAddress)).setText(item.getAddress());
        return view;
    }

    public void clear() {

        list.clear();
        notifyDataSetChanged();
    }


    public void update(PairedDevice device) {

        // A null device or a device with no address is ignored, and no change notification is
        // sent.
        if (device == null || device.getAddress() == null) {
            return;
        }

        String address = device.getAddress();

        boolean found = false;
        for (PairedDevice change : list) {

            if (change.getAddress().equals(address)) {

                found = true;
                break;
            }
        }

        // A device whose address is already listed is not added again, though a refresh is still
        // signalled.
        if (!found) {
            list.add(device);
        }

        notifyDataSetChanged();
    }

    public void remove(String address) {

        for (PairedDevice device : list) {

            if (device.getAddress().equals(address)) {
                // The loop ends right after removing, because continuing a for-each over a list
                // just changed would fail on fail-fast lists. An unknown address changes nothing
                // and sends no notification.
                list.remove(device);
                notifyDataSetChanged();
                break;
            }
        }
    }

}
