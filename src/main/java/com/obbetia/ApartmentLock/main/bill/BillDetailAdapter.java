/*
 * Rows of the bill history: total price, apartment and room. Tapping a row opens
 * BillDetailActivity with the row's index as the "position" extra, which indexes
 * MainActivity.getBillHistoryData(); the list given here must hold that data in the same order.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.BillData;

import java.util.List;

public class BillDetailAdapter extends RecyclerView.Adapter<BillDetailAdapter.ViewHolder> {
    private Context context;
    private List<BillData> data;

    public BillDetailAdapter(Context context, List<BillData> data) {
        this.context = context;
        this.data = data;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView price, name, room;

        ViewHolder(View itemView) {
            super(itemView);
            price = (TextView) itemView.findViewById(R.id.bill_history_price);
            name = (TextView) itemView.findViewById(R.id.bill_history_name);
            room = (TextView) itemView.findViewById(R.id.bill_history_room);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bill_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        BillData bill = data.get(position);
        holder.price.setText("¥" + bill.getTotalPrice());
        holder.name.setText(bill.getApartmentName());
        holder.room.setText(bill.getRoomName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BillDetailActivity.class);
                intent.putExtra("position", String.valueOf(holder.getAdapterPosition()));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
