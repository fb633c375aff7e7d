package com.obbetia.ApartmentLock.main.room;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.MainActivity;

import org.junit.Test;

public class RoomProbeTest extends BackendTest {
    @Test
    public void probe() {
        loginAsTenant();
        MainActivity main = launch(MainActivity.class);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        waitFor(() -> MainActivity.currentRoom != null);
        RoomFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RoomFragment) tab = (RoomFragment) f;
        System.out.println("TITLE " + ((TextView) tab.getView().findViewById(R.id.tx_room_title)).getText());
        System.out.println("LOG " + ((TextView) tab.getView().findViewById(R.id.log_type_0)).getText());
    }
}
