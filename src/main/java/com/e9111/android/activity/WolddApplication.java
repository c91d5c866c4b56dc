/*
 * Application singleton that sets up crash reporting and keeps a process-wide key-value cache.
 * Keys listed in saveTag are also written as strings to the private "cache" preferences and are
 * read back lazily on the first getTag. A value that was set as another type therefore comes back
 * as a String once reloaded. ACRA is set up with a custom sender before super.onCreate.
 */
package com.e9111.android.activity;

import android.app.Application;
import android.content.SharedPreferences;

import com.e9111.android.util.CrashHttpSender;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(customReportContent = {
		ReportField.PACKAGE_NAME, ReportField.ANDROID_VERSION,
		ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
		ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT,
		ReportField.PACKAGE_NAME, ReportField.STACK_TRACE }, mode = ReportingInteractionMode.SILENT, formKey = "YOUR_FORM_KEY")
public class WolddApplication extends Application {
	// Set in onCreate, so getInstance returns null before the application is created.
	private static WolddApplication instance;
	@Override
	public void onCreate() {
		ACRA.init(this);
		//自定义的异常发送
		ACRA.getErrorReporter().setReportSender(new CrashHttpSender());
		
		super.onCreate();
		instance=this;
		// The cache exists only after onCreate, so tag calls must come after it.
		tempCache = new HashMap<String, Object>();
	}

	public static WolddApplication getInstance() {
		return instance;
	}
	
	private static HashMap<String, Object> tempCache;
	private String[] saveTag = new String[] {"lastVersion", "gesture_pwd", "username", "password", "selected_city_id", "selected_city_code"};
	
	public void setTag(String key, Object val) {
		if(needSave(key)) {
			SharedPreferences sp = this.getSharedPreferences("cache", MODE_PRIVATE);
			// commit writes synchronously; the value is stored via toString.
			sp.edit().putString(key, val.toString()).commit();
		}
		tempCache.put(key, val);
	}
	
	private boolean needSave(String key) {
		boolean found = false;
		for(String tag : saveTag) {
			if(tag.equals(key)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public Object getTag(String key) {
		// Preferences are read only on a cache miss, and only a non-null stored value is cached.
		if(needSave(key) && !tempCache.containsKey(key)) {
			SharedPreferences sp = this.getSharedPreferences("cache", MODE_PRIVATE);
			String tag = sp.getString(key, null);
			if(tag != null) {
				tempCache.put(key, tag);
			}
		}
		return tempCache.get(key);
	}

	// Clears the in-memory entry only; a persisted key is read back from preferences by the next
	// getTag.
	public void removeTag(String key) {
		tempCache.remove(key);
	}
}
