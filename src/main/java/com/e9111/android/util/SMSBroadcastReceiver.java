package com.e9111.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the verification code out of an incoming SMS. The manifest registers it, and Android makes
 * a new receiver for each SMS, so the listener is kept in a static field.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Matches any run of 4 to 8 digits. A longer run yields its first 8 digits, e.g. "123456789"
	 * gives "12345678".
	 */
	private static final Pattern CODE = Pattern.compile("\\d{4,8}");
	private static MessageListener listener;

	public interface MessageListener {
		void onReceived(String message);
	}

	public static void setOnReceivedMessageListener(MessageListener l) {
		listener = l;
	}

	/** Drops the listener while it is still l, so that a destroyed screen is not kept. */
	public static void removeOnReceivedMessageListener(MessageListener l) {
		if (listener == l)
			listener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey("pdus"))
			return;
		// Newer platforms set "format"; without it the one-argument createFromPdu is used.
		String format = intent.getStringExtra("format");
		// A long SMS arrives as several PDUs. Their bodies are joined before the search, so a code
		// split across two parts is still found.
		StringBuilder body = new StringBuilder();
		for (Object pdu : (Object[]) extras.get("pdus")) {
			SmsMessage sms = format == null ? SmsMessage.createFromPdu((byte[]) pdu)
					: SmsMessage.createFromPdu((byte[]) pdu, format);
			body.append(sms.getMessageBody());
		}
		// The first run of 4 to 8 digits is the code.
		Matcher m = CODE.matcher(body);
		// With no listener set, the code is dropped.
		if (m.find() && listener != null) {
			listener.onReceived(m.group());
		}
	}
}
