/*
 * Runs a countdown on a TextView. While ticking, the view is disabled and shows the remaining
 * whole seconds; on finish it gets its prompt text back and is re-enabled.
 */
package com.pelralia.mall.util;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CodeCountDownTimer extends CountDownTimer {

    private TextView textView;

    public CodeCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division truncates, so 59999 ms remaining shows as 59s, not 60s.
        textView.setText(millisUntilFinished/1000 + "s");
    }

    @Override
    public void onFinish() {
        textView.setText("获取验证码");
        textView.setEnabled(true);
    }

}
