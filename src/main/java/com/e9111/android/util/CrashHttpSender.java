package com.e9111.android.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.BaseYijiRequest;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.Request;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Posts each crash report to the API as service "crashReport", one parameter per report field.
 */
public class CrashHttpSender implements ReportSender {

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// The sending thread blocks on this latch until the response handler has run once.
		final CountDownLatch done = new CountDownLatch(1);
		// The response is passed out of the callback in a one-element array, because the anonymous
		// class can only capture final locals.
		final Object[] result = new Object[1];
		BaseYijiRequest req = new BaseYijiRequest(new IResponseHandler() {
			@Override
			public void handleResponse(Request r, int code, Object obj) {
				result[0] = obj;
				done.countDown();
			}
		}, WolddApplication.getInstance()) {
			{
				service = "crashReport";
				showProgress = false;
			}
		};
		// Each field is sent under the name its ReportField constant gives through toString.
		for (Map.Entry<ReportField, String> e : report.entrySet()) {
			req.setParameter(e.getKey().toString(), e.getValue());
		}
		// a request answers on the looper of the thread that runs it, which ACRA's sending thread
		// lacks, so it runs on a thread of its own
		HandlerThread thread = new HandlerThread("CrashHttpSender");
		thread.start();
		new Handler(thread.getLooper()).post(req);
		// the crashed process may end once send returns, so wait for the answer
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new ReportSenderException("interrupted", e);
		} finally {
			// Quitting in finally ends the looper thread both after an answer and after an
			// interrupt.
			thread.quit();
		}
		// A Throwable given as the response object counts as a failed send. Any other object
		// counts as sent.
		if (result[0] instanceof Throwable) {
			throw new ReportSenderException("crash report not sent",
					(Throwable) result[0]);
		}
	}
}
