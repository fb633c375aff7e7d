/*
 * Shows one bill from the shared history list held by MainActivity, chosen by the "position"
 * string extra. The top shows total price, apartment name and room name, followed by one row per
 * payment detail. addView1 builds the detail rows, and addViewnull placeholders pad them in the
 * same way as the bill list rows.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BillDetailData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.util.List;

public class BillDetailActivity extends BaseActivity implements View.OnClickListener{

    public static String FRAGMENT_TAG = BillDetailActivity.class.getSimpleName();
    private List<BillDetailData> data;
    private BillDetailAdapter billDetailAdapter;//适配器
    private TextView price1,price2,name1,name2,price,address,name;
    /**
     * Index into the bill history, kept as the raw string from the intent.
     */
    String position;
    private LinearLayout mLinearLayout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail_layout, true, R.string.bill_detail);
    }

    @Override
    protected void initViews() {
        price=(TextView)findViewById(R.id.billdetailprice) ;
        name=(TextView)findViewById(R.id.billdetailname);
        address=(TextView)findViewById(R.id.billdetailaddress);
        mLinearLayout = (LinearLayout)findViewById(R.id.billdetaillinearlayout);
    }

    @Override
    protected void initDatas() {
        // The extra must be a decimal integer string within the history list's bounds, and the
        // history must already be set; for example, "2" selects the third bill. Otherwise parseInt
        // or get throws.
        position=getIntent().getStringExtra("position");
        Log.d(FRAGMENT_TAG,"position = "+position);
        // Each field re-reads the static list at the same index, so all reads see the same bill
        // only while the list is not replaced.
        price.setText("¥"+MainActivity.getBillHistoryData().get(Integer.parseInt(position)).getTotalPrice());
        name.setText(MainActivity.getBillHistoryData().get(Integer.parseInt(position)).getApartmentName());
        address.setText(MainActivity.getBillHistoryData().get(Integer.parseInt(position)).getRoomName());
        data=MainActivity.getBillHistoryData().get(Integer.parseInt(position)).getPaymentDetailList();
        // Details are appended in list order. For example, two details give two real rows with one
        // placeholder below them.
        for (int i=0; i<data.size();i++){
            mLinearLayout.addView(addView1(data.get(i)));
        }
        // pad with empty rows so at least three rows are shown
        if (data.size()==0 ){
            mLinearLayout.addView(addViewnull());
            mLinearLayout.addView(addViewnull());
            mLinearLayout.addView(addViewnull());
        }
        if (data.size()==1){
            mLinearLayout.addView(addViewnull());
            mLinearLayout.addView(addViewnull());
        }
        if (data.size()==2){
            mLinearLayout.addView(addViewnull());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }
    /**
     * Uses the same row layout as the detail rows in BillAdapter. Start and end times are cut to
     * their first ten characters, so each must be non-null and at least ten characters long.
     */
    private View addView1(BillDetailData billDetailData){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A null root drops the layout's root params, hence the explicit full-width params below.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_bill_detail_list_item_layout, null);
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
        return view;
    }
    /**
     * Placeholder row with the same width rules, added only by the padding steps in initDatas.
     */
    private View addViewnull(){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_bill_detail_list_item_layout_null, null);
        view.setLayoutParams(lp);
        return view;
    }

}
