/*
 * Binds a list of Device objects to item_device_info rows, showing the type name, creation time,
 * online state, gateway SNID and battery level. Click handlers are handed to each DeviceInfoHolder
 * when it is created, so setOnItemClickListener and serOnItemLongClickListener must be called
 * before the RecyclerView builds its rows.
 */
package com.obbetia.ApartmentLock.main.room;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceType;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

import java.util.List;

public class DeviceInfoAdapter extends RecyclerView.Adapter<DeviceInfoHolder> {
    private List<Device> data;

    private ShortClick shortClick;
    private LongClick longClick;

    /**
     * Keeps the caller's list reference; changes to that list show only after the adapter is
     * notified.
     */
    public DeviceInfoAdapter(List<Device> data) {
        this.data = data;
    }

    @Override
    public DeviceInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_info, parent, false);

        // Passes the listeners that are set at this moment; holders built earlier keep the values
        // they got.
        DeviceInfoHolder holder = new DeviceInfoHolder(view, longClick, shortClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceInfoHolder holder, final int position) {
        holder.name.setText(DeviceType.getName(data.get(position).getDeviceType()));
        holder.time.setText(data.get(position).getCreateTime());

        // Same rule as DeviceInfoActivity: 1 means online and any other value offline.
        if (data.get(position).getOnlineStatus() == 1) {
            holder.onlinestatus.setText(R.string.room_device_online); //"在线"
        } else {
            holder.onlinestatus.setText(R.string.room_device_offline); // "不在线"
        }


        holder.gatewayNo.setText(data.get(position).getGatewaySnid());
        holder.electric.setText(data.get(position).getBatteryCapacity() + "%");
        holder.signal.setText("高");

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return data != null ? data.size() : 0;
    }

    public void setOnItemClickListener(ShortClick shortClick) {
        this.shortClick = shortClick;
    }

    public void serOnItemLongClickListener(LongClick longClick) {
        this.longClick = longClick;
    }
}
