/*
 * Shows the password list as rows. Each bind fills in the username, the start and end time on two
 * lines, the password text, a validity label with icon and color, and a lock status label with
 * color. The list is the caller's own object, kept by reference, so the activity changes it and
 * then calls notifyDataSetChanged. The delete button does not change the list itself: it posts a
 * "delete" event on the default EventBus with the row position, and the listening activity does
 * the delete.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.Password;
import com.obbetia.ApartmentLock.main.module.LongClick;
import com.obbetia.ApartmentLock.main.module.ShortClick;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PwdManagementAdapter extends
        RecyclerView.Adapter<PwdManagementHolder> {

    /**
     * The same List object the caller passed in, not a copy; a null list shows zero rows.
     */
    private List<Password> data;
    /**
     * Both callbacks stay null unless the setters are called, and each holder receives them once,
     * in onCreateViewHolder.
     */
    private ShortClick shortClick;
    private LongClick longClick;
    private Context context;
    public PwdManagementAdapter(Context context, List<Password> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public PwdManagementHolder onCreateViewHolder(final ViewGroup parent,
                                                  int viewType) {
        // Inflated with the parent so it gets layout params, but not attached, since RecyclerView
        // attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_pwd_management, parent, false);
        PwdManagementHolder holder = new PwdManagementHolder(view, longClick,
                shortClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(PwdManagementHolder holder,  final int position) {
        holder.name.setText(data.get(position).getUsername());
        holder.time.setText(data.get(position).getStartTime() + "\n"
                + data.get(position).getEndTime());
        holder.pwd.setText(data.get(position).getPassword());

        // A new listener replaces the old one on every bind, so a recycled row always reports the
        // position it was last bound to; the position is boxed into the event as an Integer, and
        // the receiver casts it back to int.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("点击删除", "i=" + position);
                        BaseMsgEvent co = new BaseMsgEvent("delete");
                        co.setData(position);
                        EventBus.getDefault().post(co);
                    }
                });

        /*realstatus代表密码的有效性
        * 1.生效中
        * 2.未生效
        * 3.已失效
        * 4.未使用
        * */
        if (data.get(position).getRealStatus()==null){
            // A missing real status is shown exactly like status 4: the same label, the overdue
            // icon and red text.
            holder.tx_realstatus.setText(R.string.pwd4);
            holder.state.setImageResource(R.mipmap.ic_pwd_overdue);
            holder.tx_realstatus.setTextColor(context.getResources().getColor(R.color.colorRed));
        }else {
            // The status arrives as a string and must parse as a decimal integer, or parseInt
            // throws during the bind. For example, "2" gives label pwd2, the ic_pwd_notstart icon
            // and blue text.
            int realstatus = Integer.parseInt(data.get(position).getRealStatus());
            switch (realstatus){
                case 1:
                    holder.state.setImageResource(R.mipmap.ic_pwd_using);
                    holder.tx_realstatus.setText(R.string.pwd1);
                    holder.tx_realstatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    break;
                case 2:
                    holder.state.setImageResource(R.mipmap.ic_pwd_notstart);
                    holder.tx_realstatus.setText(R.string.pwd2);
                    holder.tx_realstatus.setTextColor(context.getResources().getColor(R.color.colorBlue));
                    break;
                case 3:
                    holder.tx_realstatus.setText(R.string.pwd3);
                    holder.state.setImageResource(R.mipmap.ic_pwd_overdue);
                    holder.tx_realstatus.setTextColor(context.getResources().getColor(R.color.colorRed));
                    break;
                case 4:
                    holder.tx_realstatus.setText(R.string.pwd4);
                    holder.state.setImageResource(R.mipmap.ic_pwd_overdue);
                    holder.tx_realstatus.setTextColor(context.getResources().getColor(R.color.colorRed));
                    break;
                // Values outside 1 to 4 set only the icon; this branch sets neither the label text
                // nor its color.
                default:
                    holder.state.setImageResource(R.mipmap.ic_pwd_overdue);
            }
        }


        /* 门锁状态，1-5 蓝色，6-10 绿色，11-15 红色 */
        switch (data.get(position).getStatus()){
            // Each status picks its own string, while the color follows the ranges in the comment
            // above: 7 falls in 6 to 10, so it shows status7 in green.
            case 1:
                holder.tx_status.setText(R.string.status1);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 2:
                holder.tx_status.setText(R.string.status2);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                holder.tx_status.setText(R.string.status3);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 4:
                holder.tx_status.setText(R.string.status4);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 5:
                holder.tx_status.setText(R.string.status5);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 6:
                holder.tx_status.setText(R.string.status6);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;
            case 7:
                holder.tx_status.setText(R.string.status7);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;
            case 8:
                holder.tx_status.setText(R.string.status8);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;
            case 9:
                holder.tx_status.setText(R.string.status9);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;
            case 10:
                holder.tx_status.setText(R.string.status10);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;
            case 11:
                holder.tx_status.setText(R.string.status11);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorRed));
                break;
            case 12:
                holder.tx_status.setText(R.string.status12);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorRed));
                break;
            case 13:
                holder.tx_status.setText(R.string.status13);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorRed));
                break;
            case 14:
                holder.tx_status.setText(R.string.status14);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorRed));
                break;
            case 15:
                holder.tx_status.setText(R.string.status15);
                holder.tx_status.setTextColor(context.getResources().getColor(R.color.colorRed));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows instead of throwing.
        return data != null ? data.size() : 0;
    }

    /**
     * Only holders created after this call receive the callback.
     */
    public void setOnItemClickListener(ShortClick shortClick) {
        this.shortClick = shortClick;
    }

    /**
     * Like the short-click setter, this reaches only holders created afterwards.
     */
    public void serOnItemLongClickListener(LongClick longClick) {
        this.longClick = longClick;
    }

}
