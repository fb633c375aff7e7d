/*
 * Keeps the views of one password row, including its delete button, so the adapter can fill them
 * through fields instead of looking each one up by id on every bind. Taps and long presses on the
 * row go to the optional ShortClick and LongClick callbacks with the row's adapter position. The
 * delete button's own listener is set by the adapter, not here.
 */
package com.obbetia.ApartmentLock.main.room;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

public class PwdManagementHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {

    private LongClick longClick;
    private ShortClick shortClick;

    public TextView name;
    public TextView pwd;
    public TextView time;
    public ImageView state;
    public TextView tx_status;
    public TextView tx_realstatus;
    public Button btnDelete;

    /**
     * The callbacks are fixed here for the holder's whole life, so later changes to the adapter's
     * listeners never reach this holder.
     */
    public PwdManagementHolder(View itemView, LongClick longClick,
                               ShortClick shortClick) {
        super(itemView);
        this.longClick = longClick;
        this.shortClick = shortClick;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        name = (TextView) itemView.findViewById(R.id.tx_name);
        pwd = (TextView) itemView.findViewById(R.id.tx_pwd);
        time = (TextView) itemView.findViewById(R.id.tx_effective_time);
        state = (ImageView) itemView.findViewById(R.id.img_state);
        tx_status = (TextView)itemView.findViewById(R.id.tx_status);
        tx_realstatus = (TextView)itemView.findViewById(R.id.tx_realstatus);
        btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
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
        // Consuming the long press stops the same gesture from also firing onClick, whether or not
        // a LongClick is set.
        return true;
    }

}
