package com.obbetia.ApartmentLock.main.module;

import android.view.View;

public interface LongClick {
    /**
     * item点击事件
     *
     * @param pos 点击的item位置
     */
    public void onItemClick(View view, int pos);
}
