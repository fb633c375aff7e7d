/*
 * Checks the paged contract list against the backend: the first page holds 20 items, scrolling to
 * the end appends the next page for 25 in all, and a pull to refresh resets the list to 20. The
 * RecyclerView is measured and laid out by hand so that view holders exist for row to read. The
 * last part pulls while a next-page reply is still pending, then checks that paging still works
 * afterwards.
 */
package com.obbetia.ApartmentLock.main.contract;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;

import org.junit.Test;

/** My contracts: first page, next page on scrolling, pull to refresh. */
public class MyContractTest extends BackendTest {

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out. The explicit
     * measure and layout make row 0 available.
     */
    private static String row(RecyclerView list, int position, int id) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void pagedListLoadsMoreOnScrollAndRefreshes() throws Exception {
        loginAsTenant();
        MyContractActivity screen = launch(MyContractActivity.class);
        RecyclerView list = screen.findViewById(R.id.id_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Sunshine Apartments", row(list, 0, R.id.tx_name));
        assertEquals(app.getString(R.string.contracts_status_3), row(list, 0, R.id.tx_state));
        assertEquals(app.getString(R.string.contracts_rent_A), row(list, 0, R.id.tx_rent));
        assertEquals("Building 1 Room 101", row(list, 0, R.id.tx_room_title));

        // Scrolling far past the end reaches the last item, which triggers loading the next page.
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        SwipeRefreshLayout swipe = screen.findViewById(R.id.SwipeRefreshLayout);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        // a pull while the next page's reply is still queued: paging goes on afterwards
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing() && list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        // Runs the main looper dry, then polls for up to 500 × 20 ms = 10 s until something new is
        // queued. That is the next page's reply, so the following pull lands while the reply is
        // still pending.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing() && list.getAdapter().getItemCount() == 20);
        // Scrolling up and then back down makes the list pass its end again, which asks for the
        // next page.
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
    }
}
