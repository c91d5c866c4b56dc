package com.e9111.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.view.GestureContentView;
import com.e9111.android.view.GestureDrawline;

/**
 * 设置手势密码: shown after a log-in while no gesture is kept. The pattern is drawn twice; when
 * both drawings match it is kept as "gesture_pwd" (GestureVerifyActivity checks it on the next
 * start) and Main opens.
 */
public class GestureEditActivity extends Activity {
	private TextView mTextTip;
	private GestureContentView mGestureContentView;
	/** The first drawing, waiting to be drawn again; null before it. */
	private String mFirstPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gesture_edit);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		// Each finished drawing arrives in onGestureCodeInput. The first is held, and the second
		// must equal it before anything is kept.
		mGestureContentView = new GestureContentView(this, false, null,
				new GestureDrawline.GestureCallBack() {
					@Override
					public void onGestureCodeInput(String inputCode) {
						mGestureContentView.clearDrawlineState(0L);
						if (mFirstPassword == null) {
							mFirstPassword = inputCode;
							mTextTip.setText(R.string.setup_gesture_pattern_again);
						} else if (mFirstPassword.equals(inputCode)) {
							// The gesture is kept only after two equal drawings.
							// GestureVerifyActivity reads this tag on the next start.
							WolddApplication.getInstance().setTag("gesture_pwd", inputCode);
							startActivity(new Intent(GestureEditActivity.this, Main.class));
							// Finished so that Back from Main does not return to setting the
							// gesture.
							finish();
						} else {
							// The two drawings differ: start again from the first one.
							mFirstPassword = null;
							mTextTip.setText(R.string.setup_gesture_pattern);
							Toast.makeText(GestureEditActivity.this, "两次绘制的手势不一致，请重新绘制",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void checkedSuccess() {
					}

					@Override
					public void checkedFail() {
					}
				});
		mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
	}
}
