/*
 * Maps a tag string to a newly created tab fragment through that fragment's newInstance, logging
 * each request. A tag matching none of the three known tags yields null.
 */
package com.obbetia.ApartmentLock.main.module;

import android.util.Log;

import com.obbetia.ApartmentLock.base.BaseFragment;
import com.obbetia.ApartmentLock.main.bill.BillFragment;
import com.obbetia.ApartmentLock.main.my.MyFragment;
import com.obbetia.ApartmentLock.main.room.RoomFragment;

public class FragmentFactory {

    public static BaseFragment getFragmentByTag(String tag) {
        BaseFragment baseFragment = null;

        Log.d("FragmentFactory", "new " + tag);

        // The three checks are separate ifs, and a null tag throws NullPointerException here.
        if (tag.equals(RoomFragment.FRAGMENT_TAG)) {
            baseFragment = RoomFragment.newInstance();
        }

        if (tag.equals(BillFragment.TAG)) {
            baseFragment = BillFragment.newInstance();
        }

        if (tag.equals(MyFragment.FRAGMENT_TAG)) {
            baseFragment = MyFragment.newInstance();
        }

        return baseFragment;
    }
}
