/*
 * Base screen that registers itself with the shared SMS receiver in onCreate and unregisters in
 * onDestroy, where it also closes any open progress dialog; onReceived is empty for subclasses to
 * override.
 */
package com.e9111.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.SMSBroadcastReceiver;

public class BaseActivity extends Activity implements Constant, SMSBroadcastReceiver.MessageListener {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								mSMSBroadcastReceiver.setOnReceivedMessageListener(this);
				}

				@Override
				protected void onDestroy() {
								DialogUtils.dismissProgressDialog();
								mSMSBroadcastReceiver.removeOnReceivedMessageListener(this);
								super.onDestroy();
				}

				@Override
				public void onReceived(String message) {

				}

}
