/*
 * Binds a list of ContractsDetail records to RecyclerView rows, one inflated item_contract row per
 * record. onCreateViewHolder inflates the row and caches its four TextViews in the holder.
 * onBindViewHolder fills those views from the record at the given position, turning rent-status
 * codes and room-type codes into string resources. Click, long-click and focus listeners are
 * stored through the setters and attached to each row at bind time, so a listener set after a row
 * is bound only reaches rows bound later. The constructor keeps the caller's list itself, so items
 * the caller adds appear after notifyDataSetChanged.
 */
package com.obbetia.ApartmentLock.main.contract;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.bill.BillAdapter;
import com.obbetia.ApartmentLock.main.bill.BillDetailAdapter;
import com.obbetia.ApartmentLock.main.bill.RVLinearLayoutManager;
import com.obbetia.ApartmentLock.main.entity.ContractsDetail;

import java.util.List;

public class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.ViewHolder> {
    private List<ContractsDetail> data;
    private Context context;
    private LayoutInflater mInflater;
    private RecyclerView recyclerView;
    private BillDetailAdapter billDetailAdapter;
    /**
     * One listener serves both short and long clicks; rows get click handlers only when this is
     * non-null at bind time.
     */
    private BillAdapter.OnItemClickListener mListener;
    private RVLinearLayoutManager linearLayoutManager;
    /**
     * Written by the focus handler from the focused row's tag.
     */
    private int currentPosition;
    private BillAdapter.OnItemSelectListener mSelectListener;

    /**
     * Set this before any row can gain focus, because the focus handler calls the listener without
     * a null check.
     */
    public void setOnitemSelectListener(BillAdapter.OnItemSelectListener listener) {
        this.mSelectListener = listener;
    }

    public void setOnItemClickListener(BillAdapter.OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * The inflater is taken from the given context once and reused for every row.
     */
    public ContractAdapter(Context context, List<ContractsDetail> data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {//容纳所有布局
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row layout params suited to it.
        View view = mInflater.inflate(R.layout.item_contract, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.name = (TextView) view.findViewById(R.id.tx_name);
        holder.status=(TextView)view.findViewById(R.id.tx_state);
        holder.rent=(TextView)view.findViewById(R.id.tx_rent);
        holder.room=(TextView)view.findViewById(R.id.tx_room_title);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //在这里对数据和View进行结合
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        holder.itemView.setLayoutParams(params);

        holder.name.setText(data.get(position).getEstate());
        // The raw status text is set first, so a code outside "1" to "12" is shown as is. For
        // example, "3" becomes contracts_status_3 while "13" stays "13".
        holder.status.setText(data.get(position).getRentStatus());
        switch (data.get(position).getRentStatus())
        {
            case "1":
                holder.status.setText(R.string.contracts_status_1);
                break;
            case "2":
                holder.status.setText(R.string.contracts_status_2);
                break;
            case "3":
                holder.status.setText(R.string.contracts_status_3);
                break;
            case "4":
                holder.status.setText(R.string.contracts_status_4);
                break;
            case "5":
                holder.status.setText(R.string.contracts_status_5);
                break;
            case "6":
                holder.status.setText(R.string.contracts_status_6);
                break;
            case "7":
                holder.status.setText(R.string.contracts_status_7);
                break;
            case "8":
                holder.status.setText(R.string.contracts_status_8);
                break;
            case "9":
                holder.status.setText(R.string.contracts_status_9);
                break;
            case "10":
                holder.status.setText(R.string.contracts_status_10);
                break;
            case "11":
                holder.status.setText(R.string.contracts_status_11);
                break;
            case "12":
                holder.status.setText(R.string.contracts_status_12);
                break;
            default:
                break;
        }

        // Only "A" and "B" have a rent text; any other value clears what a record previously bound
        // to this recycled row left.
        switch(data.get(position).getRoomType())
        {
            case "A":
                holder.rent.setText(R.string.contracts_rent_A);
                break;
            case "B":
                holder.rent.setText(R.string.contracts_rent_B);
                break;
            default:
                holder.rent.setText("");
                break;
        }

        holder.room.setText(data.get(position).getRoomName());

        /****************解决焦点问题**********************************/
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {//onKey事件处理（遥控器事件）
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        holder.itemView.setTag(position);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {//焦点事件
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported; losing focus does nothing.
                if (hasFocus) {
                    currentPosition = (Integer) holder.itemView.getTag();
                    mSelectListener.onItemSelect(holder.itemView, currentPosition);
                }
            }
        });
        // Without a click listener at bind time, the row gets no click or long-click handler at
        // all.
        if (mListener != null) {//点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it reflects the row's
                    // current place rather than the position passed to this bind.
                    mListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {//长按事件
                @Override
                public boolean onLongClick(View v) {
                    mListener.onItemLongClick(v, holder.getLayoutPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both yield zero rows.
        if (data != null && data.size() > 0) {
            return data.size();
        }
        return 0;
    }

    /**
     * The four TextViews are filled in by onCreateViewHolder after construction, not by this
     * constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        //把Item布局当中的控件找出来，定义到这里，下面findViewById()
        private TextView name, rent,status,room;


        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The setters above take BillAdapter's listener types, not this interface.
     */
    public interface OnItemSelectListener {
        void onItemSelect(View v, int position);
    }

    //自定义接口，提供给外界做监听
    public static interface OnItemClickListener {
        void onItemClick(View v,int position);

        void onItemLongClick(View v,int position);
    }
}
