/*
 * Unlocks the app by gesture instead of a typed password. The screen shows the kept username and
 * builds a gesture view from the application's "gesture_pwd" tag. When a gesture is accepted, it
 * replays the username and password tags through a LoginRequest. A successful login stores the
 * returned keys, then starts an IM login on its own thread and a city list request. The IM result,
 * whatever it is, opens Main. Choosing "forget gesture" or "other account" wipes the kept gesture
 * and sends the user to LoginActivity.
 */
package com.e9111.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.imlogic.ImRequest;
import com.e9111.android.imlogic.ImResponseHandler;
import com.e9111.android.imlogic.LoginImRequest;
import com.e9111.android.logic.CarrierListReq;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.LoginRequest;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.GestureContentView;
import com.e9111.android.view.GestureDrawline;
import com.e9111.android.view.ShowItemView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gesture处理页面
 * 
 */
public class GestureVerifyActivity extends Activity implements OnClickListener,
				ImResponseHandler, IResponseHandler {
				private TextView mTextForget;
				private TextView mTextOther;
				private FrameLayout mGestureContainer;
				/**
				 * Built in setUpViews and also used from inside its own callbacks, which clear its
				 * drawn state after each check.
				 */
				private GestureContentView mGestureContentView;

				private ShowItemView userName;

				/**
				 * setUpViews must run before setUpListeners, because the listeners attach to text
				 * views that setUpViews looks up; in the other order mTextForget would still be
				 * null.
				 */
				@Override
				public void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								requestWindowFeature(Window.FEATURE_NO_TITLE);
								setContentView(R.layout.activity_gesture_verify);
								setUpViews();
								setUpListeners();
				}

				private void setUpViews() {

								userName = (ShowItemView) findViewById(R.id.userName);
								// LoginActivity stores this tag after a successful login, so it
								// holds the last account that signed in.
								String uname = (String) WolddApplication
																.getInstance().getTag("username");
								userName.setBodyText(uname);
								findViewById(R.id.right_btn).setVisibility(
																View.INVISIBLE);
								mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
								mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
								mTextOther = (TextView) findViewById(R.id.text_other_account);

								findViewById(R.id.back).setOnClickListener(this);

								// The view receives the stored "gesture_pwd" tag and a callback.
								// The callback's checkedSuccess and checkedFail branches drive the
								// rest of this screen; onGestureCodeInput does nothing here.
								mGestureContentView = new GestureContentView(
																this,
																true,
																(String) WolddApplication
																								.getInstance()
																								.getTag("gesture_pwd"),
																new GestureDrawline.GestureCallBack() {
																				@Override
																				public void onGestureCodeInput(
																												String inputCode) {

																				}

																				@Override
																				public void checkedSuccess() {
																								// Clears the drawn path with 0L, against 1300L in
																								// checkedFail. It then sends the credentials kept
																								// from the last typed login, so the accepted gesture
																								// takes the place of typing the password. The answer
																								// comes back in handleResponse(Request, int,
																								// Object).
																								mGestureContentView
																																.clearDrawlineState(0L);

																								LoginRequest lr = new LoginRequest(
																																GestureVerifyActivity.this,
																																GestureVerifyActivity.this);
																								lr.setParameter(
																																"username",
																																(String) WolddApplication
																																								.getInstance()
																																								.getTag("username"));
																								lr.setParameter(
																																"password",
																																(String) WolddApplication
																																								.getInstance()
																																								.getTag("password"));
																								// LoginRequest is used as a Runnable. runOnUiThread
																								// runs it at once when already on the UI thread, and
																								// otherwise posts it there.
																								runOnUiThread(lr);
																				}

																				@Override
																				public void checkedFail() {
																								// No request is sent on failure. The path is cleared
																								// with 1300L and the container shakes, so the user
																								// can simply draw again.
																								mGestureContentView
																																.clearDrawlineState(1300L);
																								mGestureContainer.startAnimation(AnimationUtils
																																.loadAnimation(
																																								GestureVerifyActivity.this,
																																								R.anim.shake));
																				}
																});
								// 设置手势解锁显示到哪个布局里面
								mGestureContentView.setParentView(mGestureContainer);
				}

				@Override
				public void onBackPressed() {
								finish();
				}

				private void setUpListeners() {
								mTextForget.setOnClickListener(this);
								mTextOther.setOnClickListener(this);
				}

				@Override
				public void onClick(View v) {
								switch (v.getId()) {
								case R.id.text_forget_gesture:
								case R.id.text_other_account:
												// the log-in that follows sets a new gesture
												WolddApplication.getInstance().removeTag("gesture_pwd");
												// The gesture is removed both from the in-memory tag
												// and from the "cache" preferences. commit writes
												// synchronously before LoginActivity starts, so
												// neither copy survives. With the tag gone,
												// LoginActivity routes to GestureEditActivity after
												// its login.
												getSharedPreferences("cache", MODE_PRIVATE).edit().remove("gesture_pwd").commit();
												startActivity(new Intent(this,
																				LoginActivity.class));
												finish();
												break;
								case R.id.back:
												onBackPressed();
												break;
								}
				}

				@Override
				public void handleResponse(Request req, int code, Object obj) {
								if (req instanceof LoginRequest) {
												if (code == 0) {
																JSONObject dat = (JSONObject) obj;
																try {
																				// On success the keys are saved and the method
																				// returns. The return skips the error toast below
																				// and leaves navigation to the IM response handler.
																				if (dat.getBoolean("success")) {
																								String accessKey = dat.getString("accessKey");
																								WolddApplication
																																.getInstance()
																																.setTag("accessKey",
																																								accessKey);
																								WolddApplication
																																.getInstance()
																																.setTag("secretKey",
																																								dat.getString("secretKey"));

																								// The IM login runs on a new thread, so it does not
																								// block the UI. Its outcome arrives in
																								// handleResponse(ImRequest, Object), which opens
																								// Main.
																								new Thread(
																																new LoginImRequest(
																																								this,
																																								this,
																																								req.getParameters("username"),
																																								"IM_PASSWORD_PLACEHOLDER"))
																																.start();
																								// the cities of the city picker, as LoginActivity fetches them
																								runOnUiThread(new CarrierListReq(this, this));
																								return;
																				} else {
																								Toast.makeText(
																																this,
																																dat.getString("resultMessage"),
																																Toast.LENGTH_LONG)
																																.show();
																				}
																				DialogUtils.dismissProgressDialog();
																} catch (JSONException e) {
																				e.printStackTrace();
																				// Reassigning obj to the exception routes a
																				// malformed response into the Throwable block below,
																				// which shows the toast and closes the dialog.
																				obj = e;
																}
												} else {
																DialogUtils.dismissProgressDialog();
												}
								} else if (req instanceof CarrierListReq && code == 0) {
												// Unlike LoginActivity, this only stores the parsed
												// city list. It picks no default city and does not
												// navigate, because Main is opened by the IM
												// handler.
												WolddApplication.getInstance().setTag("all_citys",
																				BaseFragment.parseResp((JSONObject) obj, CollectionResult.class));
								}

								// Reached with a Throwable either when the request layer passed
								// one in as obj, or when a JSONException was reassigned above. The
								// exception text is appended to the busy message.
								if (obj instanceof Throwable) {
												Toast.makeText(this,
																"服务器繁忙，请稍后再试!" + obj,
																Toast.LENGTH_LONG).show();
												DialogUtils.dismissProgressDialog();
								}
				}

				@Override
				public void handleResponse(ImRequest req, Object obj) {
								if (obj instanceof Boolean) {
												if (Boolean.FALSE.equals(obj)) {
																runOnUiThread(new Runnable() {

																				@Override
																				public void run() {
																								Toast.makeText(
																																GestureVerifyActivity.this,
																																"IM服务登录失败。你可能无法使用聊天功能",
																																Toast.LENGTH_LONG)
																																.show();
																				}
																});
												}
								} else if (obj instanceof Exception) {
												runOnUiThread(new Runnable() {

																@Override
																public void run() {
																				Toast.makeText(
																												GestureVerifyActivity.this,
																												"服务器连接失败:"
																																+ ((Exception) obj)
																																				.getMessage(),
																												Toast.LENGTH_SHORT)
																												.show();
																}
												});

								} else {
												runOnUiThread(new Runnable() {

																@Override
																public void run() {

																				Toast.makeText(
																												GestureVerifyActivity.this,
																												"服务器连接失败，请检查网络",
																												Toast.LENGTH_SHORT)
																												.show();
																}
												});
								}
								// Runs for every IM outcome, so a failed IM login still lets the
								// user into Main; the chat warning above is only informational.
								DialogUtils.dismissProgressDialog();
								Intent it = new Intent(this, Main.class);
								startActivity(it);
								finish();
				}
}
