/*
 * Wheel date picker dialog built from NumberPickers: year/month/day, plus hour/minute/second for
 * TYPE_ALLS. The message line shows the picked date in the format given to setMessageFormat; the
 * confirm button hands the picked date to the OnSureLisener and closes the dialog.
 */
package com.obbetia.ApartmentLock.widget.time;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.widget.time.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The dialog is the value listener for all six wheels. Any wheel change runs onValueChange, which
 * rebuilds calendar from every wheel at once.
 */
public class DatePickDialog extends Dialog implements NumberPicker.OnValueChangeListener {
    /**
     * Half-width of the year wheel. With the current year Y and the default 5, it spans Y−5 to
     * Y+5, which is eleven values.
     */
    private int yearLimit = 5;
    private String title;
    private DateType type = DateType.TYPE_ALLS;
    private String messageFormat = "yyyy-MM-dd HH:mm:ss";
    private OnChangeLisener onChangeLisener;
    private OnSureLisener onSureLisener;
    /**
     * Holds the picked date. It starts at the moment the dialog object is built, so confirming
     * without moving a wheel returns that moment, seconds included.
     */
    private final Calendar calendar = Calendar.getInstance();
    private NumberPicker year, month, day, hour, minute, second;
    private TextView message;

    public DatePickDialog(Context context) {
        super(context);
    }

    /**
     * These setters are read only in onCreate, which Dialog runs on the first show. Calls made
     * after that do not change the wheels already built.
     */
    public void setYearLimt(int yearLimit) {
        this.yearLimit = yearLimit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
        this.onChangeLisener = onChangeLisener;
    }

    public void setOnSureLisener(OnSureLisener onSureLisener) {
        this.onSureLisener = onSureLisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView; the reverse order throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_pick);
        ((TextView) findViewById(R.id.date_pick_title)).setText(title);
        message = (TextView) findViewById(R.id.date_pick_message);
        int nowYear = calendar.get(Calendar.YEAR);
        year = picker(R.id.date_pick_year, nowYear - yearLimit, nowYear + yearLimit, nowYear);
        // Calendar months run 0 to 11 and the wheel shows 1 to 12, so the value is shifted by one
        // here and shifted back in onValueChange.
        month = picker(R.id.date_pick_month, 1, 12, calendar.get(Calendar.MONTH) + 1);
        day = picker(R.id.date_pick_day, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        hour = picker(R.id.date_pick_hour, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        minute = picker(R.id.date_pick_minute, 0, 59, calendar.get(Calendar.MINUTE));
        second = picker(R.id.date_pick_second, 0, 59, calendar.get(Calendar.SECOND));
        // Only the time wheels are hidden. Their initial values still feed calendar in
        // onValueChange, so TYPE_YMD dates keep the time of day the dialog was built with.
        if (type != DateType.TYPE_ALLS) {
            hour.setVisibility(View.GONE);
            minute.setVisibility(View.GONE);
            second.setVisibility(View.GONE);
        }
        findViewById(R.id.date_pick_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.date_pick_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSureLisener != null) {
                    onSureLisener.onSure(calendar.getTime());
                }
                dismiss();
            }
        });
        showMessage();
    }

    private NumberPicker picker(int id, int min, int max, int value) {
        NumberPicker picker = (NumberPicker) findViewById(id);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Without this, scrolling past the maximum, such as month 12, would wrap to the minimum
        // instead of stopping.
        picker.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus and raising the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(this);
        return picker;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The day wheel follows the length of the chosen month, e.g. 1..29 for 2024-02.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The day is set to 1 just above so that the year and month changes cannot roll over. A
        // 31st carried into a 30-day month would otherwise land in the following month.
        calendar.set(Calendar.YEAR, year.getValue());
        calendar.set(Calendar.MONTH, month.getValue() - 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // setMaxValue pulls the wheel's value down when it is now too large, and the min below
        // applies the same cap to calendar. For example, day 31 with the month moved to 4 gives
        // maxDay 30 and day 30.
        day.setMaxValue(maxDay);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), maxDay));
        calendar.set(Calendar.HOUR_OF_DAY, hour.getValue());
        calendar.set(Calendar.MINUTE, minute.getValue());
        calendar.set(Calendar.SECOND, second.getValue());
        showMessage();
        if (onChangeLisener != null) {
            onChangeLisener.onChanged(calendar.getTime());
        }
    }

    private void showMessage() {
        // Creates a new SimpleDateFormat on each call, using the default locale and time zone. An
        // invalid pattern passed to setMessageFormat throws here, first during onCreate.
        message.setText(new SimpleDateFormat(messageFormat).format(calendar.getTime()));
    }
}
