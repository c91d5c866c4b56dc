/*
 * Base for the request classes. A subclass fills a string map through setParameter, and run copies
 * that map into fresh RequestParams via setParameters and posts it to mFace through HttpsClient.
 * The reply goes to the IResponseHandler with code 0 and the parsed JSON object or array, or with
 * -1 and the Throwable on failure. loadValueFromView fills the map straight from form views and
 * names each parameter after the view's R.id field. Every value passes through alterParameter,
 * which adds a time of day to date-only values.
 */
package com.e9111.android.logic;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.FieldSelectView;
import com.e9111.android.view.ShowItemView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Request implements Runnable {
	protected String TAG = "Request";
	protected Context context;
	protected IResponseHandler respHandler;
	protected String mFace = "";
	protected boolean showProgress = true;
	protected RequestParams mParameter = new RequestParams();
	/**
	 * Holds the parameters to send. Keys are unique, so setting a key again replaces its earlier
	 * value.
	 */
	protected HashMap<String, String> param = new HashMap<String, String>();
	/**
	 * Holds the public fields of R.id, read once and shared by all instances, so that getViewName
	 * can map an id back to its field name.
	 */
	private static Field[] field;
	private boolean isFinished;

	public Request(IResponseHandler respHandler, Context ctx) {
		context = ctx;
		this.respHandler = respHandler;
		if (field == null) {
			field = R.id.class.getFields();
		}
	}

	@Override
	public void run() {
		// A request that a reply starts after its page was left has no context, and no dialog.
		if (showProgress && context != null)
			DialogUtils.showProgressDialog(context);
		// The parameters are rebuilt on each run, so sending again does not carry values over from
		// an earlier send.
		mParameter = new RequestParams();
		// setParameters may also set mFace, which is why the endpoint is logged and posted only
		// after this call.
		setParameters(mParameter);
		// parameter values may hold passwords, so only the endpoint is logged
		Log.i("Request", mFace);
		// The callbacks arrive later: code 0 with the JSON object or array on success, or -1 with
		// the Throwable for each of the three failure forms.
		HttpsClient.post(mFace, mParameter, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				Log.i("Request", "<<<--" + response.toString());
				if (respHandler != null)
					respHandler.handleResponse(Request.this,
							0, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				Log.i("Request", "<<<--" + response.toString());
				if (respHandler != null)
					respHandler.handleResponse(Request.this,
							0, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Log.e("Request", "<<<--" + throwable.getMessage());
				if (respHandler != null)
					respHandler.handleResponse(Request.this,
							-1, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				Log.e("Request", "<<<--" + throwable.getMessage());
				if (respHandler != null)
					respHandler.handleResponse(Request.this,
							-1, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("Request", "<<<--" + responseString + ":" + throwable.getMessage());
				if (respHandler != null)
					respHandler.handleResponse(Request.this,
							-1, throwable);
			}
		});
		isFinished = true;
	}

	public boolean loadValueFromView(int... ids) {
		// Only an Activity context is read; any other context returns true without setting
		// anything.
		if (context instanceof Activity) {
			for (int i = 0; i < ids.length; i++) {
				String key = getViewName(ids[i]);
				String value = null;

				View view = null;
				// Inside Main the ids are looked up in the current fragment's view rather than in
				// the activity.
				if (context instanceof Main) {
					BaseFragment bf = Main.getInstance().getCurrentFragement();
					view = bf.getView().findViewById(ids[i]);
				} else {
					Activity act = (Activity) context;
					view = act.findViewById(ids[i]);
				}
				if (view instanceof EditInputView) {
					value = ((EditInputView) view).getBodyText();
					// A required field left empty shows a toast built from its header text, with
					// colons and spaces stripped, and returns false. Ids earlier in the list keep
					// the values already set.
					if (!((EditInputView) view).isAllowEmpty()
							&& TextUtils.isEmpty(value)) {
						BaseFragment.showToast(((EditInputView) view)
								.getHeaderText().replaceAll(":", "")
								.replaceAll(" ", "")
								+ "不能为空");
						return false;
					}
				} else if (view instanceof FieldSelectView) {
					value = ((FieldSelectView) view).getSelectedValue();
				} else if (view instanceof EditText) {
					value = ((EditText) view).getText().toString();
				} else if (view instanceof ShowItemView) {
					value = ((ShowItemView) view).getBodyText();
				}
				else if(view instanceof RadioGroup){
					RadioGroup vg = (RadioGroup) view;
					// A radio group gives 1 by default and 0 only when its second button is
					// checked; for example, choosing the second of two options sends 0.
					value = "1";
					if(vg.getChildCount() >= 2 
							&& ((RadioButton)vg.getChildAt(1)).isChecked()){
						value = "0";
					}
				}
				// This check comes after the view is read, so an id with no R.id field throws
				// instead of being stored under a null key.
				if (key == null) {
					throw new RuntimeException("id:" + ids[i]
							+ " can't get name");
				}
				// A view of any other type, or one that was not found, stores a null value under
				// its key.
				setParameter(key, value);
			}
		}
		return true;
	}

	public static String getViewName(int viewId) {
		try {
			if (field == null)
				field = R.id.class.getFields();
			for (Field f : field) {
				// The first field whose int value equals the id is returned; no match, or a
				// reflection error, gives null.
				if (f != null && f.getInt(R.id.class) == viewId) {
					return f.getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void setParameters(RequestParams parameter) {
		// A null or empty map adds nothing, so the post carries no parameters from the map.
		if (param == null || param.size() <= 0) {
			return;
		}
		Iterator<String> keys = param.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = param.get(key);
			// Keys come from the map, so each one is added once.
			parameter.add(key, value);
			Log.i("zxl", key);
		}
	}

	public String getParameters(String key) {
		String rs = null;
		if (param != null) {
			// Returns null when the key was never set.
			rs = param.get(key);
		}
		return rs;
	}

	public void setParameter(String key, String value) {
		if (param == null) {
			param = new HashMap<String, String>();
		}
		param.put(key, alterParameter(key, value));
	}

	public String alterParameter(String key, String value) {
		// This applies only to startTime, endTime and expireTime values that contain no colon, and
		// such a value must not be null here. A plain day gets 00:00:00 appended, or 23:59:59 for
		// endTime, so the end bound covers the whole day; a value that already has a time passes
		// through unchanged.
		if ((key.equals("startTime") || key.equals("endTime") || key
				.equals("expireTime")) && value.indexOf(':') == -1) {
			value = value.trim()
					+ (key.equals("endTime") ? " 23:59:59" : " 00:00:00");
		}

		return value;
	}

	public void removeParameter(String key) {
		if (param != null) {
			param.remove(key);
		}
	}
}
