/*
 * The Bill tab. Shows the current bills of MainActivity.currentRoom (BillAdapter) and its bill
 * history (BillDetailAdapter, a tap opens BillDetailActivity). Lists reload on pull, when the tab
 * shows, once the room tab has loaded the rooms and on "/billswitch" (room changed). Paying: a
 * row's pay button posts "UNPAYLIST"; the bill's paying order is fetched and opened in
 * UnPayActivity. With no such order the user picks Alipay (channel "1") or WeChat (channel "2");
 * once the order is created it is fetched again and opened the same way.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseFragment;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BillData;
import com.obbetia.ApartmentLock.main.entity.PayData;
import com.obbetia.ApartmentLock.main.room.RoomFragment;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class BillFragment extends BaseFragment {
    public static String TAG = BillFragment.class.getSimpleName();
    private BillModel billModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View billEmpty, historyEmpty;
    private List<BillData> bills = new ArrayList<>();
    private List<BillData> history = new ArrayList<>();
    private BillAdapter billAdapter;
    private BillDetailAdapter historyAdapter;
    /**
     * The bill being paid, from the "UNPAYLIST" event until its order is opened.
     */
    private BillData payingBill;
    private Dialog mDialog;

    public static BillFragment newInstance() {
        return new BillFragment();
    }

    @Override
    protected View initLayout() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bill, null);
    }

    @Override
    protected void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.bill_swipe);
        billEmpty = mRootView.findViewById(R.id.bill_empty);
        historyEmpty = mRootView.findViewById(R.id.bill_history_empty);
        RecyclerView billList = (RecyclerView) mRootView.findViewById(R.id.bill_list);
        RecyclerView historyList = (RecyclerView) mRootView.findViewById(R.id.bill_history_list);
        // Both lists sit in one NestedScrollView, so they do not scroll by themselves.
        RVLinearLayoutManager billManager = new RVLinearLayoutManager(getActivity());
        billManager.setScroll(false);
        billList.setLayoutManager(billManager);
        billAdapter = new BillAdapter(getActivity(), bills, billList, billManager);
        billList.setAdapter(billAdapter);
        RVLinearLayoutManager historyManager = new RVLinearLayoutManager(getActivity());
        historyManager.setScroll(false);
        historyList.setLayoutManager(historyManager);
        historyAdapter = new BillDetailAdapter(getActivity(), history);
        historyList.setAdapter(historyAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBills();
            }
        });
    }

    @Override
    protected void initData() {
        billModel = new BillModel(TAG);
    }

    @Override
    public void onResume() {
        // Also called directly by MainActivity when the tab is selected.
        loadBills();
        super.onResume();
    }

    private void loadBills() {
        if (billModel == null) {
            return;
        }
        if (MainActivity.currentRoom == null || MainActivity.currentRoom.getRoomId() == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        billModel.getBilllist(MainActivity.currentRoom.getRoomId());
        billModel.getBillhistorylist(MainActivity.currentRoom.getRoomId());
    }

    private void show(List<BillData> target, List<BillData> data, RecyclerView.Adapter adapter, View empty) {
        target.clear();
        if (data != null) {
            target.addAll(data);
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(target.isEmpty() ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void choosePayWay() {
        String[] ways = {getString(R.string.pay2), getString(R.string.pay1)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bill_pay_way)
                .setItems(ways, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = DialogUtils.createLoadingDialog(getActivity(), getString(R.string.loading));
                        if (which == 0) {
                            billModel.payment2(payingBill.getId(), "1");
                        } else {
                            billModel.payment(payingBill.getId(), "2");
                        }
                    }
                })
                .show();
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        String type = baseMsgEvent.getMessageType();
        if (type.equals(Constant.BILL + TAG)) {
            show(bills, MainActivity.getBillData(), billAdapter, billEmpty);
        } else if (type.equals(Constant.BILLHISTORY + TAG)) {
            show(history, MainActivity.getBillHistoryData(), historyAdapter, historyEmpty);
        } else if (type.equals("/billswitch") || type.equals(Constant.ROOMS + RoomFragment.FRAGMENT_TAG)) {
            // The room tab picks MainActivity.currentRoom on its own "/rooms" reply: load after it.
            swipeRefreshLayout.post(this::loadBills);
        } else if (type.equals("UNPAYLIST")) {
            payingBill = (BillData) baseMsgEvent.getData();
            DialogUtils.closeDialog(mDialog);
            mDialog = DialogUtils.createLoadingDialog(getActivity(), getString(R.string.loading));
            billModel.unpaylist(payingBill.getId());
        } else if (type.equals(Constant.PAYLIST + TAG)) {
            DialogUtils.closeDialog(mDialog);
            if (payingBill == null) {
                return;
            }
            PayData payData = (PayData) baseMsgEvent.getData();
            if (payData != null) {
                payingBill = null;
                Intent intent = new Intent(getActivity(), UnPayActivity.class);
                intent.putExtra("paynum", payData);
                startActivity(intent);
            } else {
                choosePayWay();
            }
        } else if (type.equals("/pay/paymnetali" + TAG) || type.equals(Constant.PAYMENT + TAG)) {
            if (payingBill != null) {
                billModel.unpaylist(payingBill.getId());
            }
        } else if (type.equals("/pay/paylisterror") || type.equals("/pay/paymneterror") || type.equals("/pay/paymnetalierror")) {
            payingBill = null;
            DialogUtils.closeDialog(mDialog);
        }
    }
}
