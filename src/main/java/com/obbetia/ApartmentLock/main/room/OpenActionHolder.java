/*
 * Holds the four views of one row, found by id once when the row is created, and passes taps and
 * long presses on the whole row to the ShortClick and LongClick callbacks, together with the row's
 * adapter position. Either callback may be null, and then that gesture does nothing.
 */
package com.obbetia.ApartmentLock.main.room;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

public class OpenActionHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener
{

    private LongClick longClick;
    private ShortClick shortClick;

    public TextView name;
    public TextView time;
    public ImageView state;
    public TextView user;


    public OpenActionHolder(View itemView, LongClick longClick,
                            ShortClick shortClick) {
        super(itemView);
        this.longClick = longClick;
        this.shortClick = shortClick;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        name = (TextView) itemView.findViewById(R.id.tx_name);
        time = (TextView) itemView.findViewById(R.id.tx_time);
        state = (ImageView) itemView.findViewById(R.id.img_state);
        user = (TextView) itemView.findViewById(R.id.tx_user);
    }

    @Override
    public void onClick(View view) {
        if (shortClick != null) {
            shortClick.onItemClick(view, getPosition());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (longClick != null) {
            longClick.onItemClick(view, getPosition());
        }
        // Returning true marks the long press as consumed, so the same press never also fires
        // onClick, even when no LongClick was given.
        return true;
    }

}
