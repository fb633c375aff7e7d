/*
 * PagerAdapter of fragments created only when their page is first instantiated, through
 * getItem(container, position). Pages leaving the window are detached, not destroyed, and are
 * found again by tag.
 */
package com.obbetia.ApartmentLock.main.module.lazyviewpage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager asks for pages through instantiateItem and destroyItem. Both queue work on one shared
 * transaction, which finishUpdate commits and clears. setPrimaryItem moves the menu and
 * user-visible flags to the selected fragment, and instantiateItem keeps them off on every other
 * page. Subclasses supply only getItem(container, position).
 */
public abstract class LazyFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem and destroyItem across one update pass, and null between passes.
     */
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public LazyFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Same tag format as the support FragmentPagerAdapter: container id 5 and position 2 give
        // "android:switcher:5:2". After a detach or a restore, the lookup below finds the same
        // fragment again instead of calling getItem.
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(container, position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // A newly added or re-attached page starts hidden. Only setPrimaryItem turns the flags on,
        // so an off-screen page neither adds menu items nor counts as visible.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its state in the manager, dropping only its view, which is
        // what lets the tag lookup reuse it.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs synchronously, so the added fragments have views before ViewPager calls
            // isViewFromObject. Allowing state loss avoids the exception a commit after
            // onSaveInstanceState would throw.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares identity with the fragment's current view, so a detached fragment (view null)
        // matches no page view.
        return ((Fragment) object).getView() == view;
    }
}
