/*
 * LinearLayoutManager whose vertical scrolling can be switched off at runtime through setScroll.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

//可通过setScroll禁止纵向滚动
public class RVLinearLayoutManager extends LinearLayoutManager {
    public Boolean scroll=true;
    public RVLinearLayoutManager(Context context) {
        super(context);
    }
    public void setScroll(Boolean scroll){
        this.scroll=scroll;
    }
    @Override
    public boolean canScrollVertically() {
        // Both flags must allow it, so a horizontal layout stays vertically unscrollable.
        return scroll&&super.canScrollVertically();
    }
}
