/*
 * Runs the sign-up screen: the register button sends the form as a RegistryRequest, the code
 * button sends a GetCaptchaRequest, and the user name and mobile fields are checked with
 * RegistryCheckReq validators. Results return through handleResponse(Request, int, Object), which
 * branches on request type, shows the outcome and closes the progress dialog. The IM callback
 * reports the login result, then opens Main and closes this screen.
 */
package com.e9111.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.imlogic.ImRequest;
import com.e9111.android.imlogic.ImResponseHandler;
import com.e9111.android.logic.GetCaptchaRequest;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.RegistryCheckReq;
import com.e9111.android.logic.RegistryRequest;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistryActivity extends BaseActivity implements
		View.OnClickListener,ImResponseHandler,IResponseHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registry_activity_layout);
		findViewById(R.id.registry).setOnClickListener(this);
		findViewById(R.id.verifyCode).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		((EditInputView)findViewById(R.id.userName)).setServerValidator(new RegistryCheckReq(this, this, 1, R.id.userName));
		((EditInputView)findViewById(R.id.mobileNo)).setServerValidator(new RegistryCheckReq(this, this, 2, R.id.mobileNo));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.registry){
			RegistryRequest rr = new RegistryRequest(this, this);
			// When loadValueFromView returns false nothing is sent; otherwise the two password
			// copies must match before the progress dialog opens and the request runs.
			if(rr.loadValueFromView(new int[]{R.id.userName,R.id.password,R.id.password,R.id.password2,R.id.mobileNo,R.id.captcha,R.id.agent})){
				if(!rr.getParameters("password").equals(rr.getParameters("password2"))){
					BaseFragment.showToast("两次输入的密码不一致，请再输入");
				}else{
					DialogUtils.showProgressDialog(this);
					runOnUiThread(rr);
				}
			}
		}else if(v.getId() == R.id.verifyCode){
			GetCaptchaRequest gr = new GetCaptchaRequest(this, this);
			if(gr.loadValueFromView(new int[]{R.id.userName,R.id.mobileNo})){
				DialogUtils.showProgressDialog(this);
				runOnUiThread(gr);
			}
		}else if(v.getId() == R.id.back){
			onBackPressed();
		}
	}

	@Override
	public void onReceived(String message) {
		((EditInputView)findViewById(R.id.captcha)).setBodyText(message);
		super.onReceived(message);
	}
	
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// A readable JSON answer closes the dialog and returns early; a JSONException is stored in
		// obj so it reaches the error toast below, as does any non-zero code.
		if(req instanceof RegistryRequest){
			if(code == 0 && obj instanceof JSONObject){
				JSONObject dat = (JSONObject)obj;
				try {
					if(dat.getBoolean("success")){
						BaseFragment.showToast("注册成功，请登录");
						this.finish();
					}else{
						Toast.makeText(this, dat.getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
					DialogUtils.dismissProgressDialog();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					obj = e;
				}
			}else{
				DialogUtils.dismissProgressDialog();
			}
		}else if(req instanceof GetCaptchaRequest){
			if(code == 0 && obj instanceof JSONObject){
				JSONObject dat = (JSONObject)obj;
				try {
					if(dat.getBoolean("success")){
						BaseFragment.showToast("短信发送成功");
						// BaseFragment.count gets the verifyCode label on the UI thread, since it
						// touches a view.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								BaseFragment.count((TextView)findViewById(R.id.verifyCode));
							}
						});
					}else{
						Toast.makeText(this, dat.getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
					DialogUtils.dismissProgressDialog();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					obj = e;
				}
			}else{
				DialogUtils.dismissProgressDialog();
			}
		}else if(req instanceof RegistryCheckReq){
			if(code == 0 && obj instanceof JSONObject){
				JSONObject dat = (JSONObject)obj;
				// A failed check names the field through the request's "descript" parameter and
				// clears it when a view id is set.
				if(!BaseFragment.isSuccess(dat)){
					BaseFragment.showToast(req.getParameters("descript")+"已经存在，请选择其它"+req.getParameters("descript")+"注册");
					if(((RegistryCheckReq)req).viewId > 0)
					((EditInputView)findViewById(((RegistryCheckReq)req).viewId)).setBodyText("");
				}
			}
		}
		// Only a Throwable reaches this toast, with its text appended.
		if(obj instanceof Throwable){
			Toast.makeText(this, "服务器繁忙，请稍后再试!"+obj, Toast.LENGTH_LONG).show();
		}
		DialogUtils.dismissProgressDialog();
	}

	@Override
	public void handleResponse(ImRequest req, Object obj) {
		// FALSE means the IM login failed, an Exception carries its message, anything not Boolean
		// gets a network message, and TRUE shows nothing.
		if(obj instanceof Boolean){
			if(Boolean.FALSE.equals(obj)){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegistryActivity.this, "IM服务登录失败。你可能无法使用聊天功能", Toast.LENGTH_LONG).show();
					}
				});
			}
		}else if(obj instanceof Exception){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RegistryActivity.this, "服务器连接失败:"+((Exception)obj).getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RegistryActivity.this, "服务器连接失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Whatever the IM result, the user is taken to Main and this activity closes.
		DialogUtils.dismissProgressDialog();
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

}
