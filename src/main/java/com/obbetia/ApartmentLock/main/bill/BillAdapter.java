/*
 * Binds a list of bills to RecyclerView rows that show total price, apartment and room. Each row
 * also gets one child row per payment detail, inflated into linear1 and padded with placeholder
 * rows up to three. The pay button posts an EventBus event carrying that row's BillData. Focus
 * changes report the focused position through OnItemSelectListener, and clicks and long clicks go
 * through OnItemClickListener if it is set before binding. The data list is held by reference, so
 * changes to it need a notify call before rows reflect them.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.BillData;
import com.obbetia.ApartmentLock.main.entity.BillDetailData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillAdapter extends RecyclerView.Adapter<BillAdapter.ViewHolder> {
    /**
     * Must be set before any row gains focus, because the focus listener calls it without a null
     * check.
     */
    private OnItemSelectListener mSelectListener;
    /**
     * Read at bind time, so rows bound while it is null get no click or long-click listeners.
     */
    private OnItemClickListener mListener;
    private LayoutInflater mInflater;
    private Context context;
    private List<BillData> data;
    private RecyclerView recyclerView;
    private BillDetailAdapter billDetailAdapter;
    private RVLinearLayoutManager linearLayoutManager;
    private int currentPosition;
    private String TAG = BillAdapter.class.getSimpleName();


    public void setOnitemSelectListener(OnItemSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public BillAdapter(Context context, List<BillData> data, RecyclerView recyclerView, RVLinearLayoutManager linearLayoutManager) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
        this.recyclerView = recyclerView;
        this.linearLayoutManager = linearLayoutManager;
    }

    /**
     * onCreateViewHolder looks the views up once and caches them here, so binding avoids repeated
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView totalPrice;
        private TextView apartmentName;
        private TextView roomName;
        private Button pay;
        private LinearLayout linear1;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    public interface OnItemSelectListener {
        public void onItemSelect(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent with attachToRoot false, so the row takes its layout params from
        // the RecyclerView while the RecyclerView attaches it.
        View view = mInflater.inflate(R.layout.fragment_bill_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.totalPrice = (TextView) view.findViewById(R.id.totalprice);
        holder.apartmentName = (TextView) view.findViewById(R.id.apartmentName);
        holder.roomName = (TextView) view.findViewById(R.id.roomName);
        holder.linear1 = (LinearLayout) view.findViewById(R.id.linear1);
        holder.pay = (Button) view.findViewById(R.id.bt_save);
        Log.e(TAG,"onCreateViewHolder");
        return holder;
    }
    /**
     * Builds one detail row: charge item name, price prefixed with the yuan sign, and the first
     * ten characters of the start and end times. Both time strings must be non-null and at least
     * ten characters long, or substring throws.
     */
    private View addView1(BillDetailData billDetailData){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflating with a null root drops the layout's root params, so explicit full-width,
        // wrap-height params are set before returning.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_bill_detail_list_item_layout, null);
        TextView name = (TextView) view.findViewById(R.id.billdetailname1);
        TextView price = (TextView) view.findViewById(R.id.billdetailprice1);
        TextView starttime = (TextView) view.findViewById(R.id.billdetailstarttime);
        TextView endtime = (TextView) view.findViewById(R.id.billdetailendtime);
        name.setText(billDetailData.getChargeItemName());
        price.setText("¥"+billDetailData.getPrice());
        String str1= billDetailData.getStartTime();
        starttime.setText(str1.substring(0,10));
        String str2= billDetailData.getEndTime();
        endtime.setText(str2.substring(0,10));
        view.setLayoutParams(lp);
        Log.e(TAG,"addView1");
        return view;
    }
    /**
     * A placeholder row with the same width rules, used only to pad a bill to three rows.
     */
    private View addViewnull(){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.activity_bill_detail_list_item_layout_null, null);
        view.setLayoutParams(lp);
        Log.e(TAG,"addViewnull");
        return view;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        holder.itemView.setLayoutParams(params);
        // Every field is read from data.get(position) at bind time, so the row reflects the list
        // as it is then.
        holder.totalPrice.setText("¥" + data.get(position).getTotalPrice());
        holder.roomName.setText(data.get(position).getRoomName());
        holder.apartmentName.setText(data.get(position).getApartmentName());
        // A recycled holder still carries the previous bill's detail rows, and clearing them first
        // keeps rows from piling up.
        holder.linear1.removeAllViews();
        for (int i=0; i<data.get(position).getPaymentDetailList().size();i++){
            holder.linear1.addView(addView1(data.get(position).getPaymentDetailList().get(i)));
        }
        // Pads to three rows: 0 details give three placeholders, 1 gives two, 2 gives one, and 3
        // or more get none. For example, 5 details show 5 rows.
        if (data.get(position).getPaymentDetailList().size()==0 ){
            holder.linear1.addView(addViewnull());
            holder.linear1.addView(addViewnull());
            holder.linear1.addView(addViewnull());
        }
        if (data.get(position).getPaymentDetailList().size()==1){
            holder.linear1.addView(addViewnull());
            holder.linear1.addView(addViewnull());
        }
        if (data.get(position).getPaymentDetailList().size()==2){
            holder.linear1.addView(addViewnull());
        }
        // Captures the bind-time position, so the posted event, tagged UNPAYLIST, carries the
        // BillData this row was bound to.
        holder.pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMsgEvent baseMsgEvent = new BaseMsgEvent("UNPAYLIST");
                baseMsgEvent.setData(data.get(position));
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
        // Returning false leaves every key event to the default handling.
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        holder.itemView.setTag(position);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The position comes from the item view's tag, set to the bind position above.
                    currentPosition = (int) holder.itemView.getTag();

                    mSelectListener.onItemSelect(holder.itemView, currentPosition);
                }
            }
        });
        if (mListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is read at click time, so it follows moves made after
                    // binding.
                    mListener.onItemClick(view, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mListener.onItemLongClick(view, holder.getLayoutPosition());
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
        Log.e(TAG,"onBindViewHolder");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
