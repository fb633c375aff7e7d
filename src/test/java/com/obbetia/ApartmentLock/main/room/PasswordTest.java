/*
 * Tests password management with no lock connected, so each change goes to the backend. It checks
 * the list's statuses, a delete that leaves the row marked as deleting, and an add whose result
 * reloads the list. It also fills the add form one field at a time, in the order the form reports
 * its checks, until only the server can refuse.
 */
package com.obbetia.ApartmentLock.main.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obbetia.ApartmentLock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

/** Passwords through the server while the lock is not connected. */
public class PasswordTest extends RoomScreens {
    private PwdManagementActivity manager;
    private RecyclerView list;

    private void openManager() {
        roomTab().getView().findViewById(R.id.rl_pwd_detail).performClick();
        manager = open(main, PwdManagementActivity.class);
        list = manager.findViewById(R.id.id_recyclerview);
    }

    /** The row at position, scrolled into view. */
    private View row(int position) {
        // Scrolling lays the row out first, since findViewHolderForAdapterPosition gives null
        // until then.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AddPwdActivity openAdd() {
        openManager();
        click(manager, R.id.bt_add_pwd);
        return open(manager, AddPwdActivity.class);
    }

    /**
     * This reads the latest toast right after the click, so the check under test must show its
     * toast before click returns; otherwise the previous step's toast would be read.
     */
    private static void confirmShows(Activity add, String toast) {
        click(add, R.id.bt_confirm);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void pick(Activity add, int id, LocalDateTime t) {
        click(add, id);
        pickDate(t);
    }

    @Test
    public void managementShowsStatusesAndDeletesThroughTheServer() {
        openManager();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("生效中", text(row(0), R.id.tx_realstatus));
        assertEquals("添加成功", text(row(0), R.id.tx_status));
        assertEquals("未生效", text(row(2), R.id.tx_realstatus));
        assertEquals("已失效", text(row(3), R.id.tx_realstatus));

        // With no lock, the delete goes only to the server, so the row stays with the same name
        // and its status changes to the deleting one.
        row(1).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> text(row(1), R.id.tx_status).equals("删除中"));
        assertEquals("Zhang San", text(row(1), R.id.tx_name));
    }

    @Test
    public void addedPasswordReachesTheServerAndTheList() {
        AddPwdActivity add = openAdd();
        type(add, R.id.ed_username, "Guest");
        type(add, R.id.ed_pwd, "135246");
        pick(add, R.id.ed_starttime, LocalDateTime.now());
        pick(add, R.id.ed_endtime, LocalDateTime.now().plusDays(10));
        click(add, R.id.bt_confirm);
        waitFor(add::isFinishing);
        // The manager reloads only on an activity result, which is not passed back here by itself,
        // so the test hands over the add screen's result code.
        shadowOf(manager).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        // The room had four passwords, so the new one lands last, at position 4, and is still
        // marked as being added.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Guest", text(row(4), R.id.tx_name));
        assertEquals("添加中", text(row(4), R.id.tx_status));
    }

    @Test
    public void addPasswordChecksInOrderThenTheServerRefusesALockPassword() {
        AddPwdActivity add = openAdd();
        LocalDateTime now = LocalDateTime.now();
        confirmShows(add, "请输入密码名称");
        type(add, R.id.ed_username, "Guest");
        confirmShows(add, "请输入密码");
        type(add, R.id.ed_pwd, "12345");
        confirmShows(add, "请输入6位数字密码");
        type(add, R.id.ed_pwd, "012345");
        confirmShows(add, "密码不能以0开头");
        type(add, R.id.ed_pwd, "112233");
        confirmShows(add, "请选择开始时间");
        pick(add, R.id.ed_starttime, now.minusDays(3));
        confirmShows(add, "请选择结束时间");
        // An end one day before the start fails the order check.
        pick(add, R.id.ed_endtime, now.minusDays(4));
        confirmShows(add, "结束时间必须晚于开始时间");
        // An end three hundred days ahead passes the order check but lies past the lease.
        pick(add, R.id.ed_endtime, now.plusDays(300));
        confirmShows(add, "结束时间不能晚于租约到期时间");
        // Yesterday is after the start and inside the lease, which leaves only the check against
        // the current time.
        pick(add, R.id.ed_endtime, now.minusDays(1));
        confirmShows(add, "结束时间必须晚于当前时间");

        // Every local check passes now, so the refusal comes from the server, and the form must
        // stay open for another password.
        pick(add, R.id.ed_endtime, now.plusDays(10));
        click(add, R.id.bt_confirm);
        waitFor(() -> "该密码已被门锁禁用，请更换密码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }
}
