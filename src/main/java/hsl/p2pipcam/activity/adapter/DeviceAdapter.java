/*
 * Binds each Device in the given list to a device_item row. A row shows the snapshot, the name and
 * a status word chosen from the status code. It also has a state line that shows battery and
 * arming values only when the device has reported them. The adapter keeps a reference to the
 * caller's list rather than its own copy, so changes to that list appear after
 * notifyDataSetChanged.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;

import java.util.List;

import kean.p2pipcam.R;

/**
 * A row per device: snapshot, name, status, and battery and arming once reported.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context context;
    private List<Device> listData;

    public DeviceAdapter(Context context, List<Device> listData) {
        this.context = context;
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when devices are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. Every view in the row is set again below, so
        // nothing from the previous device stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
        }
        Device device = listData.get(position);
        ((ImageView) convertView.findViewById(R.id.device_img)).setImageBitmap(device.getBitmap());
        ((TextView) convertView.findViewById(R.id.device_name)).setText(device.getDeviceModel().getDevName());
        // Status 0 shows connecting, 100 shows online, and any other value shows offline. For
        // example, a device that reports 5 is listed as offline.
        int status = device.getStatus();
        ((TextView) convertView.findViewById(R.id.device_status)).setText(status == 0 ? R.string.status_connecting
                : status == 100 ? R.string.status_online : R.string.status_offline);
        // Starts empty, so a recycled row loses the previous device's state line when this device
        // has reported nothing.
        String state = "";
        // Values of -1 or below mean not yet reported. Device starts both batcapacity and
        // zoneArming at -1.
        if (device.getBatcapacity() >= 0) {
            state = context.getString(R.string.battery, device.getBatcapacity(), device.getBatstatus());
        }
        if (device.getZoneArming() >= 0) {
            // Adds a space before the arming text. With no battery report, the line begins with
            // that space, for example " " plus the arming string.
            state += " " + context.getString(R.string.arming, device.getZoneArming());
        }
        ((TextView) convertView.findViewById(R.id.device_state)).setText(state);
        return convertView;
    }
}
