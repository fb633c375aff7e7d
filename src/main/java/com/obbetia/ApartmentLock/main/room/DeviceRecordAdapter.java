/*
 * Turns each record in Mdevice into a list row showing the day's usage, the record date and the
 * running total. The list is the same instance the activity changes, so the activity calls
 * notifyDataSetChanged after each change. The parent Device passed in, not each record, decides
 * which labels and units are used.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.utils.AESUtil;

import java.util.List;

public class DeviceRecordAdapter extends BaseAdapter {
    private List<Device> Mdevice;
    private Device datas;
    private Context context;

    public DeviceRecordAdapter(Context context, List<Device> mdevice, Device datas) {
        this.context = context;
        Mdevice = mdevice;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // This always equals Mdevice.size(), so an empty list gives zero rows.
        return Mdevice.size() > 0 ? Mdevice.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null only when the list is empty. An index out of range on a non-empty list
        // throws.
        return Mdevice.size() > 0 ? Mdevice.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Row recycling: a holder is created once for each inflated row and stored in the row's
        // tag, and reused rows read it back.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.activity_device_show_more_record_item, viewGroup, false);
            holder.item1 = (TextView) view.findViewById(R.id.device_item1);
            holder.item2 = (TextView) view.findViewById(R.id.device_item2);
            holder.item3 = (TextView) view.findViewById(R.id.device_item3);
            holder.item4 = (TextView) view.findViewById(R.id.device_item4);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The branch depends on the parent device's type. For a type other than 119 or 121, none
        // of the four TextViews are written.
        if (datas.getDeviceType() == 119) {
            holder.item1.setText(context.getResources().getText(R.string.room_device_electricity_on_the_day));
            holder.item2.setText(AESUtil.getvalue(Mdevice.get(i).getUseDeviceData()) + context.getResources().getText(R.string.room_device_degree));
            // substring(0, 10) keeps the first ten characters of createTime, so every record's
            // createTime must be at least ten characters long.
            String time = Mdevice.get(i).getCreateTime().substring(0, 10);
            holder.item3.setText(time);
            holder.item4.setText(context.getResources().getText(R.string.room_device_alluse_energy) + AESUtil.getvalue(Mdevice.get(i).getUseTotalDeviceData()) + context.getResources().getText(R.string.room_device_degree));
        } else if (datas.getDeviceType() == 121) {
            holder.item1.setText(context.getResources().getText(R.string.room_device_water_on_the_day));
            holder.item2.setText(AESUtil.getvalue(Mdevice.get(i).getUseDeviceData()) + context.getResources().getText(R.string.room_device_ton));
            String time = Mdevice.get(i).getCreateTime().substring(0, 10);
            holder.item3.setText(time);
            holder.item4.setText(context.getResources().getText(R.string.room_device_alluse_water) + AESUtil.getvalue(Mdevice.get(i).getUseTotalDeviceData()) + context.getResources().getText(R.string.room_device_ton));
        }
        return view;
    }

    /**
     * Caches the four TextViews of one row so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView item1;
        TextView item2;
        TextView item3;
        TextView item4;
    }
}
