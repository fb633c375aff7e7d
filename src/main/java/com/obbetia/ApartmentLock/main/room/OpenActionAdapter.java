/*
 * Binds each DoorOpenLog to an OpenActionHolder. The name shows red alarm text for type 7 entries
 * and black open-method text otherwise, followed by the time and user. Click callbacks stored by
 * the two setters are handed to each holder only when it is created, so they must be set before
 * rows are created to reach them.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.DoorOpenLog;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

import java.util.List;

/**
 * @function： 开锁方式Adapter
 */

public class OpenActionAdapter extends RecyclerView.Adapter<OpenActionHolder> {

    private List<DoorOpenLog> data;
    private Context context;
    private LongClick longClick;
    private ShortClick shortClick;
    /**
     * Indexed by pattern - 1: pattern 1 gives room_open_pwd and pattern 5 gives room_open_dynamic;
     * 0, which the locks upload, reads like 1. Patterns 8 and 9 are handled separately,
     * and any other value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    private int[] patterns = {R.string.room_open_pwd, R.string.room_open_finger, R.string.room_open_card,
            R.string.room_open_remote, R.string.room_open_dynamic};


    public OpenActionAdapter(Context context, List<DoorOpenLog> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public OpenActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_open_action, parent, false);
        // The holder keeps the callbacks current at creation time. Later setter calls do not reach
        // holders that already exist.
        OpenActionHolder holder = new OpenActionHolder(view, longClick, shortClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(OpenActionHolder holder, int position) {
        // A type 7 entry is an alarm: codes "1" to "4" map to pw1 to pw4, and other codes leave
        // the text as the recycled holder had it. The alarm code must not be null, because
        // switching on a null String throws NullPointerException.
        if (data.get(position).getType() == 7) {
            holder.name.setTextColor(Color.parseColor("#FF5053"));
            switch (data.get(position).getAlarmCode()) {
                case "1":
                    holder.name.setText(R.string.pw1);
                    break;
                case "2":
                    holder.name.setText(R.string.pw2);
                    break;
                case "3":
                    holder.name.setText(R.string.pw3);
                    break;
                case "4":
                    holder.name.setText(R.string.pw4);
                    break;
            }
        } else {
            // The color is set back to black because a recycled holder may still be red from an
            // alarm row.
            holder.name.setTextColor(Color.parseColor("#000000"));
            if (data.get(position).getPattern() == 8) {
                holder.name.setText(R.string.room_open_ble);
            } else if (data.get(position).getPattern() == 9) {
                holder.name.setText(R.string.room_open_ID);
            } else {
                // For example, pattern 3 reads patterns[2], which is room_open_card.
                holder.name.setText(patterns[Math.max(data.get(position).getPattern(), 1) - 1]);
            }
        }
        holder.time.setText(data.get(position).getCreateTime());
        holder.user.setText(data.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(ShortClick shortClick) {
        this.shortClick = shortClick;
    }

    /**
     * Stores the long-click callback. Only holders created after this call receive it.
     */
    public void serOnItemLongClickListener(LongClick longClick) {
        this.longClick = longClick;
    }
}
