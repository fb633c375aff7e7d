/*
 * Resend countdown on a "send code" label: disables it and shows the seconds left, then restores
 * the given text, enables it and calls back.
 */
package com.obbetia.ApartmentLock.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CountDownTimerUtils extends CountDownTimer {
    private final TextView mTextView;
    private final onTimeCallBack mCallBack;
    private final String mText;

    public CountDownTimerUtils(TextView textView, onTimeCallBack callBack, long millisInFuture,
                               long countDownInterval, String text) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
        mCallBack = callBack;
        mText = text;
    }

    public void run() {
        cancel();
        mTextView.setEnabled(false);
        start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        mTextView.setText(mText);
        mTextView.setEnabled(true);
        if (mCallBack != null) mCallBack.onFinsh();
    }

    public interface onTimeCallBack {
        void onFinsh();
    }
}
