/*
 * Supplies the three main tab pages to a lazy pager adapter. Each page is built through
 * FragmentFactory and kept in a map under the same tag. getCurrentFragment reads that map by
 * position, so it returns a page only after getItem has built it, and null before then.
 */
package com.obbetia.ApartmentLock.main.module;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.obbetia.ApartmentLock.base.BaseFragment;
import com.obbetia.ApartmentLock.main.bill.BillFragment;
import com.obbetia.ApartmentLock.main.module.lazyviewpage.LazyFragmentPagerAdapter;
import com.obbetia.ApartmentLock.main.my.MyFragment;
import com.obbetia.ApartmentLock.main.room.RoomFragment;

import java.util.HashMap;
import java.util.Map;

public class MainLazyFragmentPagerAdapter extends LazyFragmentPagerAdapter {

    /**
     * Holds the last fragment built for each tag; a second getItem call for the same position
     * replaces the stored entry.
     */
    public Map<String, Fragment> fragmentMap = new HashMap<>();
    public MainLazyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(ViewGroup container, int position) {
        BaseFragment baseFragment = null;

        // Positions 0, 1 and 2 map to the room, bill and my tabs; any other position leaves
        // baseFragment null and stores nothing.
        switch (position) {
            case 0:
                baseFragment = FragmentFactory.getFragmentByTag(RoomFragment.FRAGMENT_TAG);
                fragmentMap.put(RoomFragment.FRAGMENT_TAG, baseFragment);
                break;

            case 1:
                baseFragment = FragmentFactory.getFragmentByTag(BillFragment.TAG);
                fragmentMap.put(BillFragment.TAG, baseFragment);
                break;

            case 2:
                baseFragment = FragmentFactory.getFragmentByTag(MyFragment.FRAGMENT_TAG);
                fragmentMap.put(MyFragment.FRAGMENT_TAG, baseFragment);
                break;

            default:
                break;
        }

        return baseFragment;
    }


    @Override
    public int getCount() {
        // Must match the positions handled in getItem and getCurrentFragment.
        return 3;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    public Fragment getCurrentFragment(int index) {
        Fragment fragment = null;

        switch (index) {
            case 0:
                fragment = fragmentMap.get(RoomFragment.FRAGMENT_TAG);
                break;
            case 1:
                fragment = fragmentMap.get(BillFragment.TAG);
                break;
            case 2:
                fragment = fragmentMap.get(MyFragment.FRAGMENT_TAG);
                break;

            default:
                break;
        }

        return fragment;
    }
}
