/*
 * Shows the user's contracts in a paged list with pull-to-refresh. initDatas creates the model and
 * requests page 1. Replies arrive in handleMsgEvent, which reads the latest page from
 * MainActivity's shared contract data and then does one of three things: it builds the adapter for
 * the first page, appends later pages, or, while refreshing, stops the spinner. Scrolling asks for
 * the next page while fewer rows are loaded than the reported total, and isLoading blocks further
 * requests until the pending page has been appended.
 */
package com.obbetia.ApartmentLock.main.contract;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.ContractsDetail;
import com.obbetia.ApartmentLock.main.my.MyInfoModel;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.util.List;

public class MyContractActivity extends BaseActivity implements View.OnClickListener{
    public static String FRAGMENT_TAG = MyContractActivity.class.getSimpleName();
    private RecyclerView mRcView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ContractAdapter adapter;
    private MyInfoModel myInfoModel;
    /**
     * The same list object is handed to the adapter, and later pages are appended to it.
     */
    private List<ContractsDetail> datas;
    private List<ContractsDetail> datasAdd;

    /**
     * Number of the page most recently requested, starting at 1; count is the page size sent with
     * every request.
     */
    private int page = 1;
    private int count = 20;
    /**
     * True when no page request is pending; cleared when a request is sent and set again once its
     * page is appended.
     */
    private Boolean isLoading = true;
    /**
     * Becomes true once the first page is shown, so scrolling cannot request more pages before
     * datas exists.
     */
    private Boolean isFirst  = false;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contract_layout, true, R.string.my_contract);
    }

    @Override
    protected void initViews() {
        mRcView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRcView.setHasFixedSize(true);
        mRcView.setLayoutManager(new LinearLayoutManager(this));
        mRcView.setItemAnimator(new DefaultItemAnimator());

        mRcView .addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,  int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true whenever the list is away from its top. For
                // example, with 20 of 45 rows loaded a scroll asks for page 2, at 40 rows it asks
                // for page 3, and at 45 rows nothing is requested.
                if (recyclerView.canScrollVertically(-1) && isLoading.equals(true))
                {
                    if(isFirst && datas.size() < Integer.parseInt(MainActivity.getmContractsData().getTotalCount())) {
                        isLoading = false;
                        page  = page + 1;
                        // The reply comes back through handleMsgEvent.
                        myInfoModel.contractsList(MainActivity.getCurrentUser().getId(), page, count);
                    }

                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.SwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(FRAGMENT_TAG,"正在刷新");
                // A refresh restarts at page 1, and because the spinner is still showing, its
                // reply takes the refreshing branch in handleMsgEvent. A page still pending is
                // then not appended, so paging is reopened here.
                page = 1;
                isLoading = true;
                myInfoModel.contractsList(MainActivity.getCurrentUser().getId(), page, count);

            }
        });
    }

    @Override
    protected void initDatas() {
        myInfoModel = new MyInfoModel(FRAGMENT_TAG);
        // First request; its reply takes the page == 1 branch that creates the adapter.
        myInfoModel.contractsList(MainActivity.getCurrentUser().getId(), page, count);
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        //更新数据
        if (baseMsgEvent.getMessageType().equals(Constant.CONTRACTSLIST + FRAGMENT_TAG)) {
            // The first page, when not refreshing, gets a new adapter bound to the result list.
            if(page == 1 && !swipeRefreshLayout.isRefreshing()) {
                datas = MainActivity.getmContractsData().getResult();
                adapter = new ContractAdapter(MyContractActivity.this, datas);
                mRcView.setAdapter(adapter);
                isFirst = true;
            }
            else {
                // Pages that arrive during a refresh are not appended; the refresh branch below
                // handles them.
                if (!swipeRefreshLayout.isRefreshing()) {
                    datasAdd = null;
                    datasAdd = MainActivity.getmContractsData().getResult();
                    datas.addAll(datasAdd);
                    Log.d(FRAGMENT_TAG, "datas.size" + datas.size());
                    adapter.notifyDataSetChanged();
                    // Reopens paging so the next scroll can request another page.
                    isLoading  = true;
                }
            }

            //用于刷新
            if(swipeRefreshLayout.isRefreshing()) {//如果正在刷新，
                //取消刷新动画
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(FRAGMENT_TAG, "停止刷新");
                        swipeRefreshLayout.setRefreshing(false);
                        datas.clear();
                        datas.addAll(MainActivity.getmContractsData().getResult());
                        Log.d(FRAGMENT_TAG, "停止刷新 datas ");
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }
}
