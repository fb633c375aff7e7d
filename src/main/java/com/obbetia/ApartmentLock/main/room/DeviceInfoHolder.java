/*
 * Binds one device row of a RecyclerView: the constructor looks up the row's text views once and
 * registers the holder as the row's click and long-click listener. Taps are then forwarded to the
 * ShortClick or LongClick callback together with the holder's position.
 */
package com.obbetia.ApartmentLock.main.room;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;

public class DeviceInfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
	public TextView name;
	public ImageView state;
	public TextView time;
	public TextView electric;
	public TextView signal;
	public TextView gatewayNo;
	public TextView onlinestatus;

	private ShortClick shortClick;
	private LongClick longClick;

	public DeviceInfoHolder(View itemView, LongClick longClick, ShortClick shortClick)
	{
		super(itemView);
		this.longClick = longClick;
		this.shortClick = shortClick;
		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);

		name = itemView.findViewById(R.id.tx_name);
		gatewayNo = itemView.findViewById(R.id.tx_gateway_no);
		time = itemView.findViewById(R.id.tx_time);
		electric = itemView.findViewById(R.id.tx_electric);
		signal = itemView.findViewById(R.id.tx_signal);
		onlinestatus = itemView.findViewById(R.id.tx_onlinestatus);
	}

	@Override
	public void onClick(View v)
	{
		if (shortClick != null)
		{
			// Either callback may be null, in which case the tap is simply ignored.
			shortClick.onItemClick(v, getPosition());
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (longClick != null)
		{
			longClick.onItemClick(v, getPosition());
		}
		// Returns true even when no LongClick callback is set, so a long press is always consumed
		// and does not also trigger the short-click listener.
		return true;
	}
}
