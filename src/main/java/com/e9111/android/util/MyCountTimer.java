package com.e9111.android.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.e9111.android.R;

/**
 * Counts down 60 seconds on the "get code" button, which stays disabled meanwhile.
 */
public class MyCountTimer extends CountDownTimer {
	private TextView btn;

	public MyCountTimer(TextView btn) {
		// The timer runs 60 s and ticks every second. onTick shows whole seconds, rounded down:
		// 59500 ms shows 59.
		super(60000, 1000);
		this.btn = btn;
		btn.setEnabled(false);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		btn.setText(btn.getContext().getString(R.string.counting, millisUntilFinished / 1000));
	}

	@Override
	public void onFinish() {
		btn.setText(R.string.end_count);
		btn.setEnabled(true);
	}
}
