/*
 * Row holder that looks up the name and time text views once and forwards taps to optional
 * callbacks. The constructor registers the holder as the row's click and long-click listener, so
 * the callbacks are fixed when the holder is created. Each tap reports the holder's current
 * position.
 */
package com.obbetia.ApartmentLock.main.contract;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

public class ContractHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

    public TextView name, time;

    private ShortClick shortClick;
    private LongClick longClick;

    public ContractHolder(View itemView, LongClick longClick, ShortClick shortClick) {
        super(itemView);

        this.longClick = longClick;
        this.shortClick = shortClick;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        name = (TextView) itemView.findViewById(R.id.tx_name);
        time = (TextView) itemView.findViewById(R.id.tx_time);
    }

    @Override
    public void onClick(View v) {
        // With a null callback a tap is simply ignored.
        if(shortClick != null){
            shortClick.onItemClick(v,getPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(longClick != null){
            longClick.onItemClick(v,getPosition());
        }
        // Always consumes the long press, even when no callback is set, so no short click follows.
        return true;
    }
}
