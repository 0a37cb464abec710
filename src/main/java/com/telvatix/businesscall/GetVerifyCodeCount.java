/*
 * Counts down on a verification-code button, keeping it disabled and showing the remaining seconds
 * each tick, then re-enables it with its request label when time runs out.
 */
package com.telvatix.businesscall;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

public class GetVerifyCodeCount extends CountDownTimer {
	private Context mContext;
	private Button mGetCodeBtn;

	public GetVerifyCodeCount(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
	public GetVerifyCodeCount(Context context, Button getCodeBtn, long millisInFuture, long countDownInterval){
		super(millisInFuture, countDownInterval);
		mContext = context;
		mGetCodeBtn = getCodeBtn;
	}

	@Override
	public void onFinish() {
		mGetCodeBtn.setEnabled(true);
		mGetCodeBtn.setText(R.string.str_get_verify_code);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mGetCodeBtn.setEnabled(false);
		// Integer division truncates, so 59,800 ms left shows as 59.
		mGetCodeBtn.setText(mContext.getResources().getString(R.string.str_reget_verify_code,
				String.valueOf(millisUntilFinished / 1000)));
	}
}
