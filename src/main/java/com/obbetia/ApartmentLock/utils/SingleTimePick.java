/*
 * Subclass that adds nothing to TimePickerDialog; the constructor passes every argument straight
 * through.
 */
package com.obbetia.ApartmentLock.utils;

import android.app.TimePickerDialog;
import android.content.Context;

//单独的时间选择框
public class SingleTimePick extends TimePickerDialog {
    public SingleTimePick(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
