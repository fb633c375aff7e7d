/*
 * Robolectric tests of the bill tab, run against the test backend through the RoomScreens helpers.
 * Every test starts with billTab, which logs in, opens the home screen on the bill tab and stores
 * the bill fragment's view in bills; rows and row read lists from that view. pay taps a bill's pay
 * button and either goes straight to the order screen or answers the payment-way chooser first.
 * order reads the PayData that the order screen received. The tests cover the bill lists, the
 * detail screen, Alipay and WeChat payment, cancelling an order, and a stopped server.
 */
package com.obbetia.ApartmentLock.main.bill;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.entity.PayData;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.room.RoomFragment;
import com.obbetia.ApartmentLock.main.room.RoomScreens;
import com.obbetia.ApartmentLock.pay.alipay.ALIPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class BillTest extends RoomScreens {
    /**
     * Matches the create and stop times shown on the order screen; parse throws if the displayed
     * text is in any other form.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set by billTab. rows and row dereference it, so both fail if called before billTab.
     */
    private View bills;

    /** Opens the home screen on the bill tab and waits until it holds the current room's bills; returns the room tab. */
    private View billTab() {
        loginAsTenant();
        main = launch(MainActivity.class);
        main.findViewById(R.id.tab_iv_1_l).performClick();
        View rooms = null;
        // Both fragments sit in the manager after the tab click. The room fragment's view is kept
        // so a test can switch rooms later.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BillFragment) bills = f.getView();
            if (f instanceof RoomFragment) rooms = f.getView();
        }
        // The first room's seed gives two current and two history bills. Tests index rows 0 and 1
        // relying on this.
        waitFor(() -> rows(R.id.bill_list) == 2 && rows(R.id.bill_history_list) == 2);
        return rooms;
    }

    /**
     * Counts child views, which are the laid-out rows rather than adapter items.
     */
    private int rows(int list) {
        return ((RecyclerView) bills.findViewById(list)).getChildCount();
    }

    private View row(int list, int i) {
        return ((RecyclerView) bills.findViewById(list)).getChildAt(i);
    }

    private static List<String> texts(View root, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(text(root, id));
        return out;
    }

    /**
     * Reads the i-th child of a bill's line container as its name, price, start date and end date.
     */
    private static List<String> line(View row, int i) {
        return texts(((ViewGroup) row).getChildAt(i), R.id.billdetailname1, R.id.billdetailprice1, R.id.billdetailstarttime, R.id.billdetailendtime);
    }

    /**
     * ISO date relative to today. For example, day(30) is 30 days ahead, matching the seed's dates
     * computed from now.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /**
     * Taps a current bill's pay button. When the payment way is asked, picks `way` (0 Alipay, 1 WeChat), or returns
     * null if way is -1; returns the order screen that opens.
     */
    private UnPayActivity pay(int bill, int way) {
        // The chooser is remembered before the tap so the wait can tell a newly shown dialog from
        // an older one. A null here works too, since any new dialog differs from it.
        Dialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        row(R.id.bill_list, bill).findViewById(R.id.bt_save).performClick();
        Intent[] next = new Intent[1];
        // The wait ends on either outcome: a bill with a waiting order opens the order screen
        // directly, and otherwise a new chooser appears. next is an array so the lambda can assign
        // it.
        waitFor(() -> (next[0] = started(main, UnPayActivity.class)) != null || ShadowAlertDialog.getLatestAlertDialog() != chooser);
        if (next[0] == null) {
            // With way -1, null means a chooser appeared instead of the order screen. The cancel
            // test uses this to show that no waiting order remains.
            if (way < 0) return null;
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
            waitFor(() -> (next[0] = started(main, UnPayActivity.class)) != null);
        }
        // The captured intent is built into an activity by hand, because Robolectric only records
        // the start.
        return Robolectric.buildActivity(UnPayActivity.class, next[0]).setup().get();
    }

    private static PayData order(UnPayActivity screen) {
        return (PayData) screen.getIntent().getSerializableExtra("paynum");
    }

    @Test
    public void billTabShowsTheRoomsBillsWithTheirLinesAndFollowsTheRoomSwitch() {
        View rooms = billTab();
        View bill = row(R.id.bill_list, 0);
        assertEquals(asList("¥2620.00", "Sunshine Apartments", "Building 1 Room 101"), texts(bill, R.id.totalprice, R.id.apartmentName, R.id.roomName));
        assertEquals(asList("房租", "¥2500.00", day(0), day(30)), line(bill.findViewById(R.id.linear1), 0));
        assertEquals(asList("电费", "¥182.40", day(-30), day(0)), line(row(R.id.bill_list, 1).findViewById(R.id.linear1), 1));

        // The switch in the room tab changes the current room. The bill tab then reloads to that
        // room's single current bill and single history bill.
        rooms.findViewById(R.id.tx_switch).performClick();
        waitFor(() -> rows(R.id.bill_list) == 1 && rows(R.id.bill_history_list) == 1);
        assertEquals(asList("¥1800.00", "Riverside Apartments"), texts(row(R.id.bill_list, 0), R.id.totalprice, R.id.apartmentName));
        assertEquals("¥1800.00", text(row(R.id.bill_history_list, 0), R.id.bill_history_price));
    }

    @Test
    public void aHistoryRowOpensThatBillsDetail() {
        billTab();
        assertEquals(asList("¥246.30", "Sunshine Apartments", "Building 1 Room 101"),
                texts(row(R.id.bill_history_list, 1), R.id.bill_history_price, R.id.bill_history_name, R.id.bill_history_room));
        row(R.id.bill_history_list, 1).performClick();
        View detail = open(main, BillDetailActivity.class).getWindow().getDecorView();
        assertEquals(asList("¥246.30", "Sunshine Apartments", "Building 1 Room 101"),
                texts(detail, R.id.billdetailprice, R.id.billdetailname, R.id.billdetailaddress));
        View lines = detail.findViewById(R.id.billdetaillinearlayout);
        assertEquals(asList("水费", "¥41.20", day(-60), day(-30)), line(lines, 0));
        assertEquals(asList("电费", "¥205.10", day(-60), day(-30)), line(lines, 1));
    }

    @Test
    public void payingWithAlipayShowsTheOrderThenThatThePaymentDidNotGoThrough() {
        billTab();
        UnPayActivity pay = pay(0, 0);
        assertEquals(asList("¥2620.00", "支付宝", "Sunshine Apartments Building 1 Room 101"),
                texts(pay.getWindow().getDecorView(), R.id.unpay_total, R.id.unpay_paystylename, R.id.unpay_payname));
        // The create time must lie within a minute of now, and the stop time must be exactly 30
        // minutes after it.
        LocalDateTime created = LocalDateTime.parse(text(pay, R.id.unpay_create), TIME);
        assertTrue(Duration.between(created, LocalDateTime.now()).getSeconds() < 60);
        assertEquals(30, Duration.between(created, LocalDateTime.parse(text(pay, R.id.unpay_stop), TIME)).toMinutes());

        // Confirming closes the order screen and opens the Alipay result screen, which here
        // reports the payment as not completed.
        pay.findViewById(R.id.unpay_ok).performClick();
        waitFor(pay::isFinishing);
        assertEquals("支付未完成", text(open(pay, ALIPayEntryActivity.class), R.id.tx_pay_result));
    }

    @Test
    public void payingWithWeChatHandsTheServersRequestToTheSdk() throws Exception {
        billTab();
        UnPayActivity pay = pay(1, 1);
        assertEquals(asList("¥218.90", "微信支付"), texts(pay.getWindow().getDecorView(), R.id.unpay_total, R.id.unpay_paystylename));
        // The proxy forwards every call to the real SDK object. For sendReq it also records the
        // request and the returned value, so the test can inspect what the screen sent.
        IWXAPI sdk = BaseActivity.iwxapi;
        List<Object> sent = new ArrayList<>();
        BaseActivity.iwxapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
            Object result = m.invoke(sdk, args);
            if (m.getName().equals("sendReq")) sent.addAll(asList(args[0], result));
            return result;
        });
        pay.findViewById(R.id.unpay_ok).performClick();

        PayReq req = (PayReq) sent.get(0);
        JSONObject json = new JSONObject(order(pay).getPrepay());
        // Expects the prepay id to be "wx" followed by the order id. The other fields must equal
        // the matching keys of the server's prepay JSON, with the fixed package value
        // "Sign=WXPay".
        assertEquals("wx" + order(pay).getId(), req.prepayId);
        assertEquals(asList(json.getString("appid"), json.getString("partnerid"), json.getString("noncestr"),
                json.getString("timestamp"), "Sign=WXPay", json.getString("sign")),
                asList(req.appId, req.partnerId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
        // sendReq returned false, yet the screen has still finished.
        assertEquals(false, sent.get(1));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void cancellingDeletesTheOrderAndAFailedDeleteClosesTheLoadingDialog() {
        billTab();
        UnPayActivity first = pay(0, 0);
        // Finishing the first screen leaves its order waiting on the server, so the next tap
        // reopens that same order.
        first.finish();
        // The bill's waiting order opens without asking the way again.
        UnPayActivity again = pay(0, -1);
        assertEquals(order(first).getId(), order(again).getId());
        again.findViewById(R.id.unpay_cancel).performClick();
        // Taken right after the tap, the latest dialog is the loading dialog shown while the
        // delete request runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(again::isFinishing);
        assertFalse(loading.isShowing());
        // Once the order is deleted, tapping pay brings up the chooser again, so pay returns null.
        assertNull(pay(0, -1));

        // The deleted order again: the server refuses, the dialog goes and the screen stays.
        UnPayActivity stale = Robolectric.buildActivity(UnPayActivity.class, first.getIntent()).setup().get();
        stale.findViewById(R.id.unpay_cancel).performClick();
        Dialog loading2 = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading2.isShowing());
        assertFalse(stale.isFinishing());
    }

    @Test
    public void failedPaymentRequestsCloseTheLoadingDialog() {
        billTab();
        row(R.id.bill_list, 0).findViewById(R.id.bt_save).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The server is stopped only after the chooser is shown, so choosing a way makes the order
        // creation fail.
        server.stop();
        shadowOf(chooser).clickOnItem(0);
        Dialog creating = ShadowDialog.getLatestDialog();
        waitFor(() -> !creating.isShowing());

        // The second tap fails while fetching. assertSame shows that no new chooser was opened.
        row(R.id.bill_list, 0).findViewById(R.id.bt_save).performClick();
        Dialog fetching = ShadowDialog.getLatestDialog();
        waitFor(() -> !fetching.isShowing());
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
    }
}
